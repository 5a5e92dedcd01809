/*
 * Tests the rules beneath the jobs directly on GameControls, MainTask and sbdbopen: fire
 * cooldowns, touch areas, shot costs, level targets and career ranks, game over, hits, and the
 * schema. GameControls is built on its own, with a fire callback that counts into fired. The
 * MainTask methods doWeaponShipRun, levelMon and doMonitoring are called directly on a started
 * game whose timer is stopped. Weapons are placed by hand into the task's Weapons list, which
 * units() reaches through reflection.
 */
package com.brisato.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules that the jobs rest on: controls, shots, levels, hits and the database. */
public class GameRulesTest extends GameTestBase {
    /**
     * Number of times GameControls has called the fire callback.
     */
    private int fired;

    private GameControls controls(float size) {
        // The callback counts each shot and returns true. The controls get Robolectric's
        // application as their Context and null as the third argument.
        return new GameControls(() -> ++fired > 0, RuntimeEnvironment.getApplication(), null, size);
    }

    private void touch(GameControls controls, int action, float x, float y) {
        // A one-finger event passed straight to onTouch with no view.
        controls.onTouch(null, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A touch of two fingers, with ids 0 and 1. */
    private void touch(GameControls controls, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The second pointer gets id 1; the first keeps the default id 0.
        properties[1].id = 1;
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Two pointers, with precision 1 on both axes and no meta state, edge flags or flags.
        controls.onTouch(null, MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private SurfaceSeaBattle.Weapon weapon(float x, float y, int directY, int armor) throws ReflectiveOperationException {
        // A torpedo-drawn weapon whose armor acts as its damage. The hit test expects 10 armor
        // lost per point: a 5-point weapon takes a sub from 100 to 50.
        SurfaceSeaBattle.Weapon weapon = activity.sv.new Weapon(task.sh, activity, R.drawable.torpeda, R.drawable.bombexpl, null, null, 1);
        // A y offset of 1 moves the weapon down, like a mine; -1 moves it up, like a sub's rising
        // torpedo.
        weapon.ofset = new PointF(0, directY);
        weapon.setArmor(armor);
        // Location is the top-left corner, so half the size is subtracted to put the centre at (x,
        // y).
        weapon.location.set(x - weapon.W / 2, y - weapon.H / 2);
        units("Weapons").add(weapon);
        return weapon;
    }

    private boolean gameOverShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The game-over dialog is told apart from the level summary by text starting with "$:
            // ".
            if (dialog.isShowing() && dialog.findViewById(R.id.levelinfo) != null && text(dialog, R.id.levelinfo).startsWith("$: ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fireButtonsCountShotsAndCoolDown() {
        GameControls controls = controls(1);
        // Twenty shots use up the second button's charge: frem2 drops to 0 and its cooldown
        // becomes 500 frames.
        for (int shot = 0; shot < 20; shot++) {
            controls.touchFire2();
        }
        assertEquals(20, fired);
        assertEquals(0, controls.frem2, 0);
        assertEquals(500, controls.time2);
        controls.ft2 = true;
        // The charge refills by 20 / 500 = 0.04 per frame; ft2 clears only on the 501st refire.
        for (int frame = 0; frame < 500; frame++) {
            controls.refire();
        }
        assertTrue(controls.ft2);
        assertEquals(20, controls.frem2, 0.01);
        controls.refire();
        assertFalse(controls.ft2);

        controls.frem1 = 2;
        controls.refire();
        // The first button refills by 0.003 per frame.
        assertEquals(2.003, controls.frem1, 0.0001);
        for (int shot = 0; shot < 2; shot++) {
            controls.touchFire1();
        }
        assertEquals(1000, controls.time1);

        controls.touchFire3();
        controls.ft3 = true;
        // The third button's cooldown holds for 10 frames and clears on the 11th.
        for (int frame = 0; frame < 10; frame++) {
            controls.refire();
        }
        assertTrue(controls.ft3);
        controls.refire();
        assertFalse(controls.ft3);

        controls.touchFire1();
        for (int frame = 0; frame < 151; frame++) {
            controls.refire();
        }
        // After a first-button shot and 151 frames, time0 reads 300.
        assertEquals(300, controls.time0);
    }

    @Test
    public void touchAreasOfTheFireButtonsAndTheJoystick() {
        GameControls controls = controls(2);
        // Positions are centres. At size 2, touches up to 90 pixels off a button centre still hit
        // it.
        controls.setPositionFire1(new Point(150, 150));
        controls.setPositionFire2(new Point(400, 150));
        controls.setPositionFire3(new Point(650, 150));
        controls.setPosition(new Point(400, 450));

        touch(controls, MotionEvent.ACTION_DOWN, 490, 150);
        // The second button fires on release.
        touch(controls, MotionEvent.ACTION_UP, 490, 150);
        assertTrue(controls.fire2);
        assertFalse(controls.fire1);
        assertEquals(1, fired);

        touch(controls, MotionEvent.ACTION_DOWN, 70, 150);
        // A touch on the first button only starts a drag; it fires on release.
        assertTrue(controls.dragFire);
        assertFalse(controls.fire1);
        assertEquals(1, fired);
        touch(controls, MotionEvent.ACTION_UP, 70, 150);
        assertTrue(controls.fire1);
        assertEquals(2, fired);

        touch(controls, MotionEvent.ACTION_DOWN, 650, 240);
        // The third button fires on the down event.
        assertTrue(controls.fire3);
        touch(controls, MotionEvent.ACTION_UP, 650, 240);
        // This point is 190 above the joystick and 110 below a button, so it hits nothing.
        touch(controls, MotionEvent.ACTION_DOWN, 400, 260);
        assertFalse(controls.jt);
        assertEquals(3, fired);

        touch(controls, MotionEvent.ACTION_DOWN, 450, 450);
        assertTrue(controls.jt);
        assertEquals(new Point(450, 450), controls._touchingPoint);
        touch(controls, MotionEvent.ACTION_MOVE, 700, 150);
        // The drag to (700, 150) is clamped to 100 pixels on each axis: an offset of (300, -300)
        // becomes (100, -100) from the centre.
        assertEquals(new Point(500, 350), controls._touchingPoint);
        touch(controls, MotionEvent.ACTION_UP, 700, 150);
        assertFalse(controls.jt);
        // Releasing the joystick sends it back to its centre.
        assertEquals(new Point(400, 450), controls._touchingPoint);

        touch(controls, MotionEvent.ACTION_DOWN, 490, 150);
        touch(controls, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 490, 150, 400, 450);
        touch(controls, MotionEvent.ACTION_MOVE, 490, 150, 430, 470);
        // With one finger on a button, the second finger steers the joystick, tracked through its
        // pointer index.
        assertEquals(new Point(430, 470), controls._touchingPoint);
        touch(controls, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 490, 150, 430, 470);
        touch(controls, MotionEvent.ACTION_UP, 490, 150);

        controls.useJoystick = false;
        // With the joystick off, a touch on it is ignored.
        touch(controls, MotionEvent.ACTION_DOWN, 450, 450);
        assertFalse(controls.jt);
    }

    @Test
    public void shotsCostMoneyAndNeedMoney() throws Exception {
        startPlaying();
        SurfaceSeaBattle.Ship ship = (SurfaceSeaBattle.Ship) units("Ships").get(0);
        units("Weapons").clear();
        GameControls controls = task._controls;
        task.game = 1;
        // Rank 1 and torpedo power 2 give the prices checked below.
        task.powerTorp = 2;

        controls.fire1 = true;
        controls.time0 = 300;
        // With time0 at 300, the first weapon costs 750 and starts its cooldown.
        task.doWeaponShipRun();
        assertEquals(100000 - 750, task.countDollars);
        assertTrue(controls.ft1);
        controls.fire2 = true;
        task.doWeaponShipRun();
        assertEquals(100000 - 750 - 300, task.countDollars);

        controls.fire3 = true;
        task.doWeaponShipRun();
        // With no rising torpedo, the third weapon costs nothing and fire3 is still cleared.
        assertEquals(100000 - 1050, task.countDollars);
        assertFalse(controls.fire3);
        SurfaceSeaBattle.Weapon rising = weapon(ship.location.x + 20, ship.location.y + 150, -1, 1);
        weapon(ship.location.x + 20, ship.location.y + 250, -1, 1);
        List<SurfaceSeaBattle.Weapon> weapons = units("Weapons");
        controls.ft3 = false;
        controls.fire3 = true;
        // With rising torpedoes present, a falling counter-shot costs 100 and is aimed at the x of
        // a rising torpedo's centre.
        task.doWeaponShipRun();
        assertEquals(100000 - 1150, task.countDollars);
        SurfaceSeaBattle.Weapon counter = weapons.get(weapons.size() - 1);
        assertEquals(rising.location.x + rising.W / 2, counter.location.x, 0.01);
        assertEquals(1, counter.ofset.y, 0);

        task.countDollars = 0;
        controls.ft2 = false;
        controls.fire2 = true;
        int torpedoes = task.leveltorp;
        // With a zero balance, no torpedo is fired and nothing is charged.
        task.doWeaponShipRun();
        assertEquals(0, task.countDollars);
        assertEquals(torpedoes, task.leveltorp);
    }

    @Test
    public void levelTargetBossAndCareerRank() throws Exception {
        startPlaying();
        task.career = false;
        task.game = task.gameOld = 1;
        task.levelsubs = 19;
        // Outside career, 19 sinkings are not enough; 20 raises the level and pauses.
        task.levelMon();
        assertEquals(1, task.level);
        task.levelsubs = 20;
        task.levelMon();
        assertEquals(2, task.level);
        assertTrue(task.pause);

        task.career = true;
        task.game = task.gameOld = 0;
        task.level = 4;
        task.levelsubs = 19;
        List<SurfaceSeaBattle.Submarine> subs = units("Subs");
        int before = subs.size();
        // In career, at level 4 one sub short of the target, a boss sub is added to the end of the
        // list.
        task.levelMon();
        assertTrue(task.boss);
        assertEquals(before + 1, subs.size());
        assertTrue(subs.get(before).boss);
        assertFalse(subs.get(0).rebound);

        task.level = 5;
        task.levelsubs = 0;
        // Reaching level 5 in career promotes the rank to 1. This also sets armor and power and
        // stores sbpower, with ftotal1 becoming 7.5.
        task.levelMon();
        assertEquals(1, task.game);
        assertEquals(1, task.armorShip);
        assertEquals(1, stored("settings", "sbpower"));
        assertEquals(7.5, task._controls.ftotal1, 0);
        idle();
        assertEquals("Your rank: Boatswain !", text(dialogWith(R.id.levelinfo), R.id.levelinfo));
        task.level = 17;
        // Level 17 gives rank 3.
        task.levelMon();
        assertEquals(3, task.game);
    }

    @Test
    public void gameOverNeedsNoShipAndANegativeBalance() throws Exception {
        startPlaying();
        task.countDollars = -1;
        // A negative balance alone does not end the game and is left as it is.
        task.levelMon();
        assertEquals(-1, task.countDollars);
        task.removeShip();
        task.countDollars = 0;
        // No ship with a zero balance does not end the game either.
        task.levelMon();
        idle();
        assertFalse(gameOverShown());

        task.countDollars = -1;
        // No ship and a negative balance end the game, and the balance is reset to 0.
        task.levelMon();
        assertEquals(0, task.countDollars);
        idle();
        assertTrue(gameOverShown());
    }

    @Test
    public void hitsLowerArmorSinkSubsAndShips() throws Exception {
        startPlaying();
        SurfaceSeaBattle.Ship ship = (SurfaceSeaBattle.Ship) units("Ships").get(0);
        SurfaceSeaBattle.Submarine sub = (SurfaceSeaBattle.Submarine) units("Subs").get(0);
        units("Weapons").clear();
        sub.location.set(100, 300);
        sub.setArmor(100);
        SurfaceSeaBattle.Weapon mine = weapon(sub.location.x + sub.W / 2, sub.location.y + sub.H / 2, 1, 5);
        task.doMonitoring();
        // A 5-point mine at the sub's centre halves its armor from 100 to 50, and the mine is used
        // up.
        assertEquals(50, sub.getArmor(), 0.01);
        assertTrue(mine.lost);

        units("Weapons").clear();
        sub.setArmor(0);
        int dollars = task.countDollars;
        // A sub at zero armor sinks on the next check. This pays its dollars, adds a hundredth of
        // them as bonus and counts one sinking for the level and one overall.
        task.doMonitoring();
        assertTrue(sub.lost);
        assertEquals(dollars + sub.dollars, task.countDollars);
        assertEquals(sub.dollars / 100, task.bonus);
        assertEquals(1, task.levelsubs);
        assertEquals(1, task.countSubs);

        assertEquals(20, ship.getArmor(), 0);
        weapon(ship.location.x + ship.W / 2, ship.location.y + ship.H / 2, -1, 1);
        task.doMonitoring();
        // A 1-point torpedo takes the ship's armor from 20 to 10; a 3-point one then sinks it,
        // costing 10000 dollars.
        assertEquals(10, ship.getArmor(), 0.01);
        units("Weapons").clear();
        weapon(ship.location.x + ship.W / 2, ship.location.y + ship.H / 2, -1, 3);
        dollars = task.countDollars;
        task.doMonitoring();
        assertTrue(ship.lost);
        assertEquals(dollars - 10000, task.countDollars);
        assertEquals(1, task.levelships);
    }

    @Test
    public void databaseMakesBothTablesAndUpgradeRemakesThem() {
        sbdbopen helper = new sbdbopen(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO settings (sound) VALUES (1)");
        db.execSQL("INSERT INTO tvalues (level) VALUES (3)");
        try (Cursor settings = db.rawQuery("SELECT * FROM settings", null);
             Cursor values = db.rawQuery("SELECT * FROM tvalues", null)) {
            // The settings table has 13 columns and tvalues has 12.
            assertEquals(13, settings.getColumnCount());
            assertEquals(12, values.getColumnCount());
            // A product of 1 means each table holds exactly one row.
            assertEquals(1, settings.getCount() * values.getCount());
        }

        // A second onCreate on the same database throws, since the tables already exist.
        assertThrows(SQLException.class, () -> helper.onCreate(db));

        helper.onUpgrade(db, 1, 2);
        try (Cursor settings = db.rawQuery("SELECT * FROM settings", null);
             Cursor values = db.rawQuery("SELECT * FROM tvalues", null)) {
            assertEquals(13, settings.getColumnCount());
            // The upgrade rebuilds both tables empty, with the same columns.
            assertEquals(0, settings.getCount() + values.getCount());
        }
        helper.close();
    }
}
