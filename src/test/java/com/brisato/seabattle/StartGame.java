package com.brisato.seabattle;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's start (README): runs MainActivity on a landscape phone screen with the host's surface,
 * lets the game show its menu, writes what the screen shows to target/screen.png, prints the texts
 * of the dialogs, then stops the activity as Android does when the player leaves.
 */
public class StartGame extends GameTestBase {
    @Test
    public void startGame() throws Exception {
        startWithTimer();
        HostSurface surface = (HostSurface) task.sh;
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

        leave();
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
