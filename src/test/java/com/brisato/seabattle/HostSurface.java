// Stand-in for the host's part that Robolectric leaves out, not game code: the surface that Android
// gives the game's SurfaceView (a Canvas on a screen-sized Bitmap, created and sized as Android does),
// and the media info that stands for Android decoding the explosion sound, so that MediaPlayer.create
// gives the game a player.
package com.brisato.seabattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import dalvik.system.CloseGuard;

public class HostSurface implements SurfaceHolder {
    public final Bitmap screen;
    /** Frames that the game has posted. */
    public volatile int frames;

    public HostSurface(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Starts MainActivity as Android does, then gives its game the surface and waits for the first
     * frame: Android creates the surface before the menu that onCreate posts comes up.
     */
    public static ActivityController<MainActivity> start() throws InterruptedException {
        // Android reports unclosed cursors only when StrictMode asks for it; Robolectric always does.
        CloseGuard.setEnabled(false);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceSeaBattle sv = controller.get().sv;
        DisplayMetrics metrics = controller.get().getResources().getDisplayMetrics();
        HostSurface surface = new HostSurface(metrics.widthPixels, metrics.heightPixels);
        sv.RunTask.sh = surface;
        sv.surfaceCreated(surface);
        sv.surfaceChanged(surface, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        surface.waitForFrames(1);
        return controller;
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames++;
    }

    public void waitForFrames(int count) throws InterruptedException {
        int until = frames + count;
        for (int wait = 0; wait < 1000 && frames < until; wait++) {
            Thread.sleep(5);
        }
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
