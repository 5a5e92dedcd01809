package com.brisato.seabattle;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's start (README): runs MainActivity on a landscape phone screen with the host's surface,
 * lets the game show its menu, writes what the screen shows to target/screen.png, prints the texts
 * of the dialogs, then stops the activity as Android does when the player leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = HostSurface.start();
        MainActivity activity = controller.get();
        HostSurface surface = (HostSurface) activity.sv.RunTask.sh;
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        surface.waitForFrames(2);

        Bitmap shown;
        synchronized (surface) {
            shown = surface.screen.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(shown);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View decor = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((shown.getWidth() - decor.getWidth()) / 2f, (shown.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
            System.out.println("Dialog:");
            printTexts(decor);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());

        controller.pause().stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
