package com.brisato.seabattle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmaps of the on-screen joystick and of the three fire buttons, scaled by the control size.
 * GameControls draws them.
 */
public class GameJoystick
{
    public Bitmap buttonBomb;
    public Bitmap buttonTorp;
    public Bitmap buttonUnTorp;
    private Bitmap _joystickBg;
    private Bitmap _joystickBgYel;
    private Bitmap _joystickBgRed;
    private Bitmap _joystick;
    private Resources res;
    private BitmapFactory.Options ops = new BitmapFactory.Options();

    public GameJoystick(Context ctx, Resources _res, float size)
    {
    	res = _res;
    	// As in MainTask, the drawables keep their pixel size and only size scales them.
    	ops.inDensity = res.getDisplayMetrics().densityDpi;
    	reSize(size);
    }

    public void reSize(float size)
    {
    	// Each call scales the drawables anew, so sizes do not compound.
    	_joystickBg    = load(R.drawable.joystick_bg, size, 1);
    	_joystickBgYel = load(R.drawable.joystick_bg_yel, size, 1);
    	_joystickBgRed = load(R.drawable.joystick_bg_red, size, 1);
    	_joystick      = load(R.drawable.joystick, size, 1);
    	buttonBomb     = load(R.drawable.bomba, size, 1);
    	// torpeda points up, as the subs' torpedoes rise. The ship's torpedo falls, so button 2
    	// shows it turned over; button 3 shows the rising torpedo that it shoots down.
    	buttonTorp     = load(R.drawable.torpeda, size, -1);
    	buttonUnTorp   = load(R.drawable.torpeda, size, 1);
    }

    private Bitmap load(int id, float size, int directY)
    {
    	Bitmap bitmap = BitmapFactory.decodeResource(res, id, ops);
    	return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * size), Math.round(bitmap.getHeight() * size) * directY, false);
    }

    public Bitmap get_joystickBg()
    {
    	return _joystickBg;
    }

    public Bitmap get_joystickBgYel()
    {
    	return _joystickBgYel;
    }

    public Bitmap get_joystickBgRed()
    {
    	return _joystickBgRed;
    }

    public Bitmap get_joystick()
    {
    	return _joystick;
    }
}
