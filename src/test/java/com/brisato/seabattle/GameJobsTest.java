/*
 * Plays the game through MainActivity as a player would, one test per job: starting, the main
 * menu, a new game, settings, play, steering and firing, the level summary, game over, the options
 * menu and leaving. Each test starts the activity through GameTestBase, then drives it with clicks
 * on dialog views, key and touch events and hand-run ticks of the task. It then checks the task's
 * fields, the first rows of the settings and tvalues tables, the window flags and pixels of the
 * HostSurface screen. Tests that stop the timer advance the game only with tick(), so their
 * results do not depend on timing; playTicksSpawnsUnitsAndDrawsTheScreen and
 * leavingStoresTheProgressAndTheNextStartRestoresIt keep the timer running.
 */
package com.brisato.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** One test for each job in ../shared/jobs.md, played as a player plays it. */
public class GameJobsTest extends GameTestBase {
    /**
     * Background colour of the sea; the pixel checks count pixels that differ from it to tell that
     * something was drawn there.
     */
    private static final int SEA = Color.rgb(0x7E, 0xC3, 0xEA);

    /**
     * A whole key press, down then up. The DPAD steering in controlsSteerTheShipAndFire instead
     * sends only ACTION_DOWN, so that the key stays held through the tick.
     */
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * A one-finger touch sent to the game's SurfaceView, so it passes through the view's touch
     * routing before reaching GameControls.
     */
    private void touch(int action, float x, float y) {
        activity.sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void startOpensTheDatabaseAppliesTheSettingsAndShowsTheMenu() throws Exception {
        start();

        // A fresh start already holds a row in each table; stored() reads the first row.
        assertEquals(50, stored("settings", "sbunit"));
        assertEquals(1, stored("tvalues", "level"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The joystick is off until the gravity label in the settings is clicked, as the settings
        // and controls tests show.
        assertFalse(task._controls.useJoystick);
        assertTrue(task.useSound && task.useVibrate);
        // Unit size is gsize times 0.5 + sbunit / 100: here 50 gives a factor of 1, and in the
        // settings test 80 gives the label "Unit size: 1.3".
        assertEquals(activity.sv.gsize, task.usize, 0.001);
        assertSame(activity.sv, shadowOf(activity).getContentView());
        // The main menu is found by its layout; its first child is the ad banner.
        LinearLayout menu = dialogWith(R.id.menuLayout).findViewById(R.id.menuLayout);
        assertTrue(menu.getChildAt(0) instanceof AdView);
        assertTrue(task.pause);
        // On the start screen, clicking btnext does not resume the game.
        click(R.id.btnext);
        assertTrue(task.pause);
    }

    @Test
    public void mainMenuStoresCareerContinuesAndExits() throws Exception {
        start();
        CheckBox career = dialogWith(R.id.chCareer).findViewById(R.id.chCareer);
        assertTrue(career.isChecked());
        // Unticking career is stored at once, without pressing OK in any dialog.
        career.performClick();
        assertEquals(0, stored("settings", "career"));
        assertFalse(task.career);
        // Continue stays disabled until a game has been started.
        assertFalse(dialogWith(R.id.btncnt).findViewById(R.id.btncnt).isEnabled());

        click(R.id.btnsetting);
        assertNotNull(dialogWith(R.id.btnok));
        // Cancelling the settings dialog stores nothing.
        dialogWith(R.id.btnok).cancel();

        newGame(R.id.btneasy);
        activity.onBackPressed();
        // The back press posts the menu dialog, so the looper must run before the dialog is shown.
        idle();
        assertTrue(dialogWith(R.id.btncnt).findViewById(R.id.btncnt).isEnabled());
        click(R.id.btncnt);
        // Continue closes the menu and resumes play.
        assertNull(dialogWith(R.id.btncnt));
        assertFalse(task.pause);

        activity.onBackPressed();
        idle();
        click(R.id.btnexit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newGameSetsTheDifficultyAndResetsTheGame() throws Exception {
        start();
        // The game is dirtied first, so the asserts below show what a new game resets.
        task.level = 7;
        task.countSubs = 5;
        task.levelsubs = 3;
        task.bonus = 40;

        newGame(R.id.btndifficult);

        assertEquals(2, task.startgame);
        assertEquals(2, stored("settings", "startgame"));
        assertEquals(1, task.level);
        assertEquals(100000, task.countDollars);
        assertEquals(0, task.countSubs + task.levelsubs + task.bonus);
        // The bonus of the game being replaced is kept as the best bonus before it is reset.
        assertEquals(40, stored("tvalues", "bonusmax"));
        assertNull(dialogWith(R.id.btneasy));
        assertFalse(task.pause);
    }

    @Test
    public void settingsStoreEveryValueAndApplyThemAtOnce() throws Exception {
        start();
        click(R.id.btnsetting);
        // The rank bar is locked while career is on; unticking career at the next line unlocks it.
        assertFalse(((SeekBar) dialogWith(R.id.gameBar).findViewById(R.id.gameBar)).isEnabled());
        dialogWith(R.id.btnok).cancel();
        dialogWith(R.id.chCareer).findViewById(R.id.chCareer).performClick();

        click(R.id.btnsetting);
        Dialog settings = dialogWith(R.id.btnok);
        // Clicking a label toggles its checkbox, as the unchecked sound box shows.
        for (int label : new int[] {R.id.txtsound, R.id.txtgravity, R.id.txtvibrate, R.id.txtfullscreen}) {
            settings.findViewById(label).performClick();
        }
        assertFalse(((CheckBox) settings.findViewById(R.id.sound)).isChecked());
        ((SeekBar) settings.findViewById(R.id.sizeBar)).setProgress(80);
        ((SeekBar) settings.findViewById(R.id.sizeControlBar)).setProgress(100);
        ((SeekBar) settings.findViewById(R.id.speedGame)).setProgress(0);
        SeekBar rank = settings.findViewById(R.id.gameBar);
        assertTrue(rank.isEnabled());
        rank.setProgress(2);
        SeekBar armor = settings.findViewById(R.id.armorBar);
        // Only three armor steps exist, 0 to 2.
        assertEquals(2, armor.getMax());
        armor.setProgress(2);
        ((SeekBar) settings.findViewById(R.id.powerBar)).setProgress(1);
        // Every bar maps progress p to 0.5 + p / 100: 80 gives 1.3, 100 gives 1.5 and 0 gives 0.5.
        // The labels change as the bars move, before OK is pressed.
        assertEquals("Unit size: 1.3", text(settings, R.id.textSizeBar));
        assertEquals("Control size: 1.5", text(settings, R.id.textSizeControlBar));
        assertEquals("Game speed: 0.5", text(settings, R.id.textSpeedGame));
        assertEquals("Captain", text(settings, R.id.textGameBar));
        assertEquals("Armor for a new ship : 30/$20000.0", text(settings, R.id.textArmorBar));
        assertEquals("Torpedo power : 20/$200", text(settings, R.id.textPowerBar));

        // OK stores every value and applies it without a restart.
        click(R.id.btnok);

        assertNull(dialogWith(R.id.btnok));
        String[] columns = {"sound", "gravity", "vibrate", "fullscreen", "sbunit", "sbcontrol", "sbspeedgame", "sbgame", "sbarmor", "sbpower"};
        int[] values = {0, 0, 0, 0, 80, 100, 0, 2, 2, 1};
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], values[i], stored("settings", columns[i]));
        }
        float gsize = activity.sv.gsize;
        assertEquals(1.3f * gsize, task.usize, 0.001);
        // The control interval is 50 pixels times the control factor times gsize: 50 × 1.5 ×
        // gsize, rounded.
        assertEquals(Math.round(50 * 1.5f * gsize), task._controls.interval);
        assertEquals(0.5f, task.speedgame, 0.001);
        assertEquals(2, task.game);
        assertEquals(2, task.armorShip);
        assertEquals(1, task.powerTorp);
        assertFalse(task.useSound || task.useVibrate || task._controls.useVibrate);
        assertTrue(task._controls.useJoystick);
        // Turning fullscreen off sets FORCE_NOT_FULLSCREEN, not merely clearing FULLSCREEN.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);

        activity.onBackPressed();
        // The new rank is announced by the next tick after the menu closes.
        tick(1);
        idle();
        assertEquals("Your rank: Captain !", text(dialogWith(R.id.levelinfo), R.id.levelinfo));
        click(R.id.btnext);
        assertFalse(task.pause);
    }

    @Test
    public void playTicksSpawnsUnitsAndDrawsTheScreen() throws Exception {
        startWithTimer();
        newGame(R.id.btnnormal);
        // Waits up to 100 × 50 ms for the running timer to reach ten ticks.
        for (int wait = 0; wait < 100 && task.leveltime < 10; wait++) {
            Thread.sleep(50);
        }
        HostSurface surface = (HostSurface) task.sh;
        // Destroying and recreating the surface must restart drawing; a new frame is awaited
        // below.
        activity.sv.surfaceDestroyed(surface);
        activity.sv.surfaceCreated(surface);
        int frames = surface.frames;
        surface.waitForFrames(1);
        assertTrue(surface.frames > frames);
        // The timer is stopped before the counts are read, so they cannot change between asserts.
        stopTimer();
        assertTrue(task.leveltime >= 10);
        assertEquals(1, units("Ships").size());
        assertFalse(units("Subs").isEmpty());

        // One more hand-run tick, so the screen holds a frame drawn with the timer stopped.
        tick(1);
        Bitmap screen = surface.screen;
        GameControls controls = task._controls;
        // The left edge is open sea, while the second fire button is drawn at its centre.
        assertEquals(SEA, screen.getPixel(2, 60));
        assertTrue(screen.getPixel(Math.round(controls.initxf2), Math.round(controls.inityf2)) != SEA);
        int statusLine = 0;
        // Row 12 between x 250 and 800 must show more than 20 non-sea pixels, taken as the drawn
        // status line.
        for (int x = 250; x < 800; x++) {
            statusLine += screen.getPixel(x, 12) != SEA ? 1 : 0;
        }
        assertTrue(statusLine > 20);
    }

    @Test
    public void controlsSteerTheShipAndFire() throws Exception {
        startPlaying();
        SurfaceSeaBattle.Ship ship = (SurfaceSeaBattle.Ship) units("Ships").get(0);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        tick(1);
        // A held left key gives speed -4 after one tick.
        assertEquals(-4, ship.SPEED);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // After the key is released, a tilt of 2 on the accelerometer's x axis gives speed 3.
        activity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {2, 0, 9.8f});
        tick(1);
        assertEquals(3, ship.SPEED);

        // Weapons are cleared so that nothing the new shots hit can change the balance.
        units("Weapons").clear();
        press(KeyEvent.KEYCODE_X);
        press(KeyEvent.KEYCODE_SPACE);
        press(KeyEvent.KEYCODE_Z);
        assertEquals(1, task.levelmine);
        assertEquals(1, task.leveltorp);
        // The three fire keys together cost 400 dollars and count one mine and one torpedo.
        assertEquals(100000 - 300 - 100, task.countDollars);

        activity.onBackPressed();
        idle();
        click(R.id.btnsetting);
        // The gravity label turns the joystick on, so the touches below steer the ship.
        click(R.id.txtgravity);
        click(R.id.btnok);
        click(R.id.btncnt);
        GameControls controls = task._controls;
        touch(MotionEvent.ACTION_DOWN, controls.initx, controls.inity);
        // A 30-pixel drag to the right of the joystick centre gives speed 3; releasing it stops
        // the ship.
        touch(MotionEvent.ACTION_MOVE, controls.initx + 30, controls.inity);
        tick(1);
        assertTrue(controls.jt);
        assertEquals(3, ship.SPEED);
        touch(MotionEvent.ACTION_UP, controls.initx + 30, controls.inity);
        tick(1);
        assertEquals(0, ship.SPEED);

        // A tap on the second fire button fires a torpedo and no mine.
        touch(MotionEvent.ACTION_DOWN, controls.initxf2, controls.inityf2);
        touch(MotionEvent.ACTION_UP, controls.initxf2, controls.inityf2);
        assertEquals(2, task.leveltorp);
        assertEquals(1, task.levelmine);
    }

    @Test
    public void sinkingTheTargetRaisesTheLevelAndShowsTheSummary() throws Exception {
        startPlaying();
        // One sub short of the 20-sub target, with the first sub already at zero armor.
        task.levelsubs = 19;
        ((SurfaceSeaBattle.Submarine) units("Subs").get(0)).setArmor(0);

        // Two ticks are needed: the sub sinks first and the level rises after that.
        tick(2);
        assertEquals(2, task.level);
        assertEquals(2, stored("tvalues", "level"));
        assertTrue(task.pause);
        idle();
        Dialog summary = dialogWith(R.id.levelinfo);
        assertTrue(text(summary, R.id.levelinfo).startsWith("Your rank: Sailor\r\nBonus: "));
        // The summary counts 20 submarines, which is the level target.
        assertTrue(text(summary, R.id.levelinfo).contains("Submarines: 20\r\nShips: 0\r\n $ : "));
        assertEquals("Next level 2", text(summary, R.id.btnext));
        LinearLayout layout = summary.findViewById(R.id.levelLayout);
        AdView banner = (AdView) layout.getChildAt(0);

        click(R.id.btnext);
        assertFalse(task.pause);
        // Going to the next level detaches the summary's banner and resets the sub count.
        assertNull(banner.getParent());
        assertEquals(0, task.levelsubs);
    }

    @Test
    public void gameOverStoresTheBestBonusAndItsButtonOpensTheMenu() throws Exception {
        startPlaying();
        // Game over needs both conditions: no ship and a negative balance.
        task.removeShip();
        task.countDollars = -500;
        task.bonus = 70;

        tick(1);
        // A bonus of 70 is above the stored best, so it becomes the new best.
        assertEquals(70, stored("tvalues", "bonusmax"));
        idle();
        Dialog over = dialogWith(R.id.levelinfo);
        assertTrue(text(over, R.id.levelinfo).endsWith("Bonus: 70 / Max: 70"));
        assertEquals("Menu", text(over, R.id.btnext));

        // On game over, the button reads "Menu" and opens the main menu instead of starting the
        // next level.
        click(R.id.btnext);
        assertFalse(over.isShowing());
        assertNotNull(dialogWith(R.id.btnewgame));
    }

    @Test
    public void optionsMenuAndBackPauseResumeAndOpenTheMenu() throws Exception {
        start();
        newGame(R.id.btneasy);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The three menu items are Menu, Pause and Resume, in that order.
        assertEquals("Menu Pause Resume", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());

        activity.openOptionsMenu();
        assertTrue(task.pause);
        int time = task.leveltime;
        tick(1);
        // While paused, a tick does not advance the level time, but it still draws the frame.
        assertEquals(time, task.leveltime);
        Bitmap screen = ((HostSurface) task.sh).screen;
        assertEquals(SEA, screen.getPixel(5, 400));
        int pauseText = 0;
        // Row 210 between x 300 and 500 must show more than 10 non-sea pixels, taken as the pause
        // text.
        for (int x = 300; x < 500; x++) {
            pauseText += screen.getPixel(x, 210) != SEA ? 1 : 0;
        }
        assertTrue(pauseText > 10);
        activity.onBackPressed();
        assertFalse(task.pause);

        // Item ids are 1 Menu, 2 Pause and 3 Resume.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(task.pause);
        shadowOf(activity).clickMenuItem(3);
        assertFalse(task.pause);
        activity.onBackPressed();
        idle();
        assertNotNull(dialogWith(R.id.btnewgame));
        click(R.id.btncnt);
        shadowOf(activity).clickMenuItem(1);
        idle();
        assertNotNull(dialogWith(R.id.btnewgame));
    }

    @Test
    public void leavingStoresTheProgressAndTheNextStartRestoresIt() throws Exception {
        startWithTimer();
        newGame(R.id.btneasy);
        task.countDollars = 54321;
        task.level = 3;
        task.countSubs = 12;
        List<Thread> timers = timerThreads();
        assertFalse(timers.isEmpty());

        // Pausing and stopping the activity stores the progress.
        leave();
        assertEquals(54321, stored("tvalues", "dollcount"));
        for (Thread timer : timers) {
            // Each timer thread must end within five seconds after leaving.
            timer.join(5000);
            assertFalse(timer.isAlive());
        }

        // A new start reads the stored progress back and enables Continue.
        start();
        assertEquals(54321, task.countDollars);
        assertEquals(3, task.level);
        assertEquals(12, task.countSubs);
        assertTrue(dialogWith(R.id.btncnt).findViewById(R.id.btncnt).isEnabled());
    }
}
