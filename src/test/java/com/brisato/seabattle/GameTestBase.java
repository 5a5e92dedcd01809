package com.brisato.seabattle;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Starts the game as the README's start does, on the same screen, and plays it as a player would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SurfaceSeaBattle.MainTask task;

    /** The game as it starts, its timer running. */
    protected void startWithTimer() throws InterruptedException {
        controller = HostSurface.start();
        activity = controller.get();
        task = activity.sv.RunTask;
        idle();
    }

    /** The game as it starts, with its timer stopped, so that the test ticks it with tick(). */
    protected void start() throws InterruptedException {
        startWithTimer();
        stopTimer();
    }

    /** Threads of game timers still scheduled or ending; an unused Timer's thread waits untimed. */
    protected List<Thread> timerThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.getState() != Thread.State.WAITING) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** A new easy game after its first frame, which brings the ship and the first submarine. */
    protected void startPlaying() throws InterruptedException {
        start();
        newGame(R.id.btneasy);
        tick(1);
    }

    /** Cancels the game timer and waits for a tick under way to end. */
    protected void stopTimer() throws InterruptedException {
        activity.sv.MainTimer.cancel();
        for (Thread thread : timerThreads()) {
            thread.join(10000);
        }
    }

    /** The player leaves the screen. */
    protected void leave() {
        controller.pause().stop();
        controller = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            leave();
        }
        if (activity != null) {
            stopTimer();
        }
    }

    protected void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    protected void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            task.run();
        }
    }

    /** The topmost showing dialog that holds the view, or null. */
    protected Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    protected void click(int id) {
        dialogWith(id).findViewById(id).performClick();
        idle();
    }

    protected String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected void newGame(int difficulty) {
        click(R.id.btnewgame);
        click(difficulty);
    }

    protected int stored(String table, String column) {
        try (Cursor cursor = MainActivity.dbopen.getReadableDatabase().rawQuery("SELECT " + column + " FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The task's private list Subs, Ships or Weapons. */
    @SuppressWarnings("unchecked")
    protected <T> List<T> units(String name) throws ReflectiveOperationException {
        Field field = SurfaceSeaBattle.MainTask.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<T>) field.get(task);
    }
}
