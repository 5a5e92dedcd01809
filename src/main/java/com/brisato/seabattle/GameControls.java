/*
 * Turns multi-touch input into a draggable joystick and three fire buttons, and draws their round
 * counts and cooldown bars. onTouch checks each pressed finger against square areas around the
 * joystick centre and the three button centres, and stores which pointer id owns the joystick and
 * each button. update then clamps the knob to the joystick square. Buttons two and three fire the
 * shared Callable as soon as they are pressed, while button one starts a charge bar and fires when
 * its finger lifts. Timers move forward only when doDrawJoystick calls refire, so they advance at
 * the rate that method is called. Hit tests and drawing read the same centre fields, which the
 * setPosition methods move.
 */
package com.brisato.seabattle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

public class GameControls implements View.OnTouchListener
{
    public int idf;
    public int idj;
    /**
     * Rounds given back to button one over one full cooldown: with dec 1, refire adds
     * fstart1/refire1 = 0.005 per frame for 1000 frames, which is 5.
     */
    public float  fstart1=5;
    public float  fstart2=20;
    /**
     * Upper limit for slow regrowth of button one, and the count at which its green bar spans its
     * full width.
     */
    public float  ftotal1=5;
    public float  ftotal2=20;
    public float  frem2=20;
    /**
     * Live round count of button one; it is fractional because it regrows a little each frame, and
     * it is drawn rounded.
     */
    public float  frem1=5;
    /**
     * Joystick centre; a touch within touchRadius of it on both axes starts a drag.
     */
    public float  initx=425;
    public float  inity=267;
    /**
     * Centre of button one; its hit area is the square of half-side interval around this point.
     */
    public float  initxf1=425;
    public float  inityf1=267;
    public float  initxf2=425;
    public float  inityf2=267;
    public float  initxf3=425;
    public float  inityf3=267;
    /**
     * Half-side of the joystick hit square and of the box the knob is clamped into; the
     * constructor scales it by size.
     */
    public float  touchRadius=50;
    /**
     * Knob position drawn each frame; setPosition makes this the caller's own Point object, so
     * update writes into that object.
     */
    public Point _touchingPoint=new Point(425,267);
    public Point _pointerPosition=new Point(220,150);
    /**
     * Set when a button fires; while set, that button's background is drawn red.
     */
    public boolean fire1=false;
    public boolean fire2=false;
    public boolean fire3=false;
    public int downPI=0;
    public int upPI=0;
    boolean inTouch=false;
    public float distance=0;
    // Start touching?
    private Boolean _dragging = false;
    /**
     * True from a press on button one until its release; it shows the charge bar and lets time0
     * grow.
     */
    public boolean dragFire = false;
    public boolean useJoystick = true;
    public Vibrator vb = null;
    
    /**
     * Joystick is held; this picks the yellow joystick background.
     */
    public boolean jt = false;
    /**
     * While true, button one ignores presses and is drawn red; refire clears it once time1 is
     * zero.
     */
    public boolean ft1 = false;
    public boolean ft2 = false;
    public boolean ft3 = false;
    public boolean useVibrate = true;
    /**
     * Half-side of each button's square hit area; reSize sets it to 50 * size, e.g. 75 at size
     * 1.5.
     */
    public int  interval = 50;
    /**
     * Cooldown frames left for button one; while above zero, slow regrowth is skipped and the bar
     * shows the cooldown instead of the count.
     */
    public int  time1 = 0;
    public int  time2 = 0;
    public int  time3 = 0;
    /**
     * Charge of the held button one, counting up by 2 per frame to refire0.
     */
    public int  time0 = 0;
    public float size=1;
    public boolean touchFire = false;
    /**
     * Frames advanced by each refire call; every timer drops by dec and every refill scales with
     * it.
     */
    public int  dec = 1;
    /**
     * refire1, refire2 and refire0 are, in frames, the cooldowns of buttons one and two and the
     * full charge of button one.
     */
    public float refire1 = 1000;
    public float refire2 = 500;
    public float refire0 = 300;
    public float radiusFire=80;
    public Paint paint = new Paint();
    public Paint paintFire = new Paint();
    public Paint paintTxt = new Paint();
    public Paint paintFireFull = new Paint();
    /**
     * Pointer ids that own the joystick and the buttons, with -1 for none; a release is matched by
     * id because pointer indexes shift as fingers lift.
     */
    private int idDragPointer = 0;
    private int idFirePointer = 0;
    private int idFirePointer1 = -1;

    /**
     * Action shared by all three buttons, called each time one fires.
     */
    Callable<Boolean> _fire;
    public Context ctx;
    
    // This game control joystick with dynamic position
    public GameControls(Callable<Boolean> fire, Context _ctx, Vibrator _vb, float _size)
    {
    	_fire = fire;
    	ctx = _ctx;
    	vb = _vb ;
    	reSize( _size );
    	// Only touchRadius and the text size scale here; the button hit squares scale through
    	// reSize.
    	touchRadius =touchRadius*_size;
    	paint.setColor(Color.RED);
    	paintFire.setStrokeWidth(5);
    	paintFire.setColor(Color.RED);
    	paintTxt.setTextSize(20*_size);
    	paintFireFull.setColor(Color.GREEN);
    	size = _size;
	}
    
    public void reSize(float _size)
    {
    	interval = Math.round( 50*_size );
    }
    
    /**
     * Spends one round of button one but does not fire; the shot waits for untouchFire1. Once the
     * rounded count reaches 0 it is pinned at 0 and a cooldown of refire1 frames starts, e.g.
     * frem1 0.6 becomes -0.4, which rounds to 0, giving frem1 0 and time1 1000.
     */
    public void touchFire1()
    {
    	frem1=frem1-1;
    	if (Math.round(frem1)<=0)
    	{
    	  frem1=0;
    	  time1 = Math.round(refire1);
    	}
    	paintFire.setColor(Color.RED);
		dragFire = true;
		time0 = 0;
    }
    
    /**
     * Spends one round of button two and fires at once, with the same empty rule as button one but
     * using refire2; vibration and the callback run even on the press that empties the count.
     */
    public void touchFire2()
    {
    	fire2=true;
    	frem2=frem2-1;
    	if (Math.round(frem2)<=0)
    	{
    	  frem2=0;		
    	  time2 = Math.round(refire2);
    	}
    	
    	if ((vb != null )&( useVibrate ))
    	{
            vb.vibrate(50);
    	}
        // An exception from the callback is caught and dropped, so the touch event still
        // completes.
        try
        {
            _fire.call();
        }
        catch (Exception e)
        {

        }
    }
    
    /**
     * Fires button three without any round count; only a fixed 10-frame cooldown, shown by its
     * bar, follows.
     */
    public void touchFire3()
    {
    	fire3=true;
    	time3 = 10;    
    	if ((vb != null )&( useVibrate ))
    	{
            vb.vibrate(50);
    	}
        try
        {
            _fire.call();
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Fires button one when its finger lifts and ends the charge; time0 keeps its value until the
     * next press resets it.
     */
    public void untouchFire1()
    {
    	fire1 = true;
		if ((vb != null )&( useVibrate ))
    	{
            vb.vibrate(50);
    	}
        try
        {
            _fire.call();
        }
        catch (Exception e)
        {

        }
		
    	dragFire = false;
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Index of the finger this down or up event concerns.
		int pointerIndex=event.getActionIndex();
		int maskedAction = event.getActionMasked();
		boolean touchDown=false;
		boolean touchUp=false;
		// First and later fingers are handled alike, so each finger is tested on its own down
		// event.
		touchDown = touchDown | (maskedAction == MotionEvent.ACTION_DOWN);
	    touchDown = touchDown | (maskedAction == MotionEvent.ACTION_POINTER_DOWN);
		touchUp = touchUp | (maskedAction == MotionEvent.ACTION_UP);
		touchUp = touchUp | (maskedAction == MotionEvent.ACTION_POINTER_UP);
		if (touchDown)
	    {
			boolean inFire1Area = true;
			inFire1Area = inFire1Area & (!ft1);
			inFire1Area = inFire1Area & (event.getX(pointerIndex) < initxf1+interval);
			inFire1Area = inFire1Area & (event.getX(pointerIndex) > initxf1-interval);
			inFire1Area = inFire1Area & (event.getY(pointerIndex) < inityf1+interval);
			inFire1Area = inFire1Area & (event.getY(pointerIndex) > inityf1-interval);
			if (inFire1Area)
			{
				  // Stored so that only the lifting of this same finger fires button one.
				  idFirePointer1 = event.getPointerId(pointerIndex);
				  touchFire1();
			} 

			// Buttons one and two are tested separately, so one touch can hit both if their
			// squares overlap; button three is tested only when button two was missed.
			boolean inFire2Area = true;
			inFire2Area = inFire2Area & (!ft2);
			inFire2Area = inFire2Area & (event.getX(pointerIndex) < initxf2+interval);
			inFire2Area = inFire2Area & (event.getX(pointerIndex) > initxf2-interval);
			inFire2Area = inFire2Area & (event.getY(pointerIndex) < inityf2+interval);
			inFire2Area = inFire2Area & (event.getY(pointerIndex) > inityf2-interval);
			if (inFire2Area)
			{
				  idFirePointer = event.getPointerId(pointerIndex);
				  touchFire2();
			} 
			else
			{
				  boolean inFire3Area = true;
				  inFire3Area = inFire3Area & (!ft3);
				  inFire3Area = inFire3Area & (event.getX(pointerIndex) < initxf3+interval);
				  inFire3Area = inFire3Area & (event.getX(pointerIndex) > initxf3-interval);
				  inFire3Area = inFire3Area & (event.getY(pointerIndex) < inityf3+interval);
				  inFire3Area = inFire3Area & (event.getY(pointerIndex) > inityf3-interval);
				  if (inFire3Area)
				  {
					  idFirePointer = event.getPointerId(pointerIndex);
					  touchFire3();
				  }
			}
			
			// Joystick hit test; it always fails when useJoystick is false.
			boolean inPivot = useJoystick;
			inPivot = inPivot & (event.getX(pointerIndex) < initx + touchRadius);
			inPivot = inPivot & (event.getX(pointerIndex) > initx - touchRadius);
			inPivot = inPivot & (event.getY(pointerIndex) > inity - touchRadius);
			if ((event.getY(pointerIndex) < inity+ touchRadius) & inPivot)
			{
			  _dragging = true;
			  jt = true;
			  
				if ((vb != null )&( useVibrate ))
			    {
                    vb.vibrate(50);
			    }
				idDragPointer = event.getPointerId(pointerIndex);
			}
	    }
		
		if (touchUp)
		{
			// Lifting any other finger leaves button one held.
			if (event.getPointerId(pointerIndex) == idFirePointer1)
			{
				untouchFire1();
				idFirePointer1 = -1;
			}
			if (event.getPointerId(pointerIndex) == idFirePointer)
			{
				idFirePointer = -1;
			}
			if (event.getPointerId(pointerIndex) == idDragPointer)
			{
			  _dragging = false;
			  jt = false;
			  idDragPointer = -1;
			}
		}
		// Runs for every action. ACTION_MOVE carries every pointer with an action index of 0, so a
		// move is read from the index of the pointer that drags the joystick.
		if ((maskedAction == MotionEvent.ACTION_MOVE) & (event.findPointerIndex(idDragPointer) >= 0))
			pointerIndex = event.findPointerIndex(idDragPointer);
		// Runs for every action, so the knob follows moves and snaps back once the drag ends.
		update(event,pointerIndex);
		
		return true;
	}
	
	/**
	 * Advances all timers by dec frames. Outside a cooldown, counts below their total regrow
	 * slowly: with dec 1, button two gains 8/500 = 0.016 a frame and button one 3/1000 = 0.003.
	 * During a cooldown, fstart*dec*((dec-1)/2+1)/refire is added instead; with dec 1 that is
	 * 20/500 = 0.04 for button two, so 500 frames give back 20.
	 */
	public void refire()
	{
            if (time2 <= 0)
            {
              if (frem2<ftotal2)
              {        
              frem2=frem2+((dec)*8/refire2);
              }
            }
            if (time1 <= 0)
            {
              if (frem1<ftotal1)
              {        
              frem1=frem1+((dec)*3/refire1);
              }	
            }
			// The slow-regrowth check above reads time1 before this decrement, so the frame in
			// which time1 reaches 0 gets neither slow regrowth nor the ft1 reset.
			if (time1>0)
			{
				time1=time1-(dec);
				time1=(time1<0)?0:time1;
				frem1=frem1+(fstart1*dec)*((dec-1)/2f+1)/refire1;
			} 
			else
			{
				ft1 = false;
			}
			if (time2>0)
			{
				time2=time2-(dec);
				time2=(time2<0)?0:time2;
				frem2=frem2+(fstart2*dec)*((dec-1)/2f+1)/refire2;
			}
			else
			{
				ft2 = false;
			}
			if (time3>0)
			{
				time3=time3-(dec) ;
				time3=(time3<0)?0:time3;
			} 
			else
			{
				ft3 = false;
			}
			
			// Charge rises by 2 per frame while button one is held and stops at round(refire0), so
			// with 300 it is full after 150 frames.
			if (time0 < refire0 & dragFire)
			{
				time0=time0 + 2;
				time0 = (time0>(Math.round(refire0)))?Math.round(refire0):time0;
			}

	}

	/**
	 * Draws the joystick and then calls refire, so timers advance once per drawn frame before the
	 * bars read them.
	 */
	public void doDrawJoystick(Canvas canvas, GameJoystick _joystick) 
	{
			if (useJoystick)
			{ 
		    	// Draw joystickBg and joystick at different Points according to the Point of touching
				canvas.drawBitmap((jt)? _joystick.get_joystickBgYel():_joystick.get_joystickBg(),initx-_joystick.get_joystickBg().getWidth()/2,inity-_joystick.get_joystickBg().getHeight()/2,  null);
				canvas.drawBitmap(_joystick.get_joystick(), _touchingPoint.x - _joystick.get_joystick().getWidth()/2,_touchingPoint.y - _joystick.get_joystick().getHeight()/2, null);
			}
			refire();
			// The bar runs from initxf1 - w/2.3 to fmidcent1, where w is the background width. The
			// factor 2*v/max - 1 maps 0..max to -1..1: during a cooldown v is time1 (red,
			// shrinking as time1 falls), otherwise it is frem1 out of ftotal1 (green), e.g. frem1
			// 2.5 of 5 ends at the centre.
			float frcent1=initxf1-_joystick.get_joystickBg().getWidth() /2.3f;
			float fupcent1=inityf1-_joystick.get_joystickBg().getHeight() /8;
			float fdwcent1=inityf1+_joystick.get_joystickBg().getHeight() /8;
			float fmidcent1 = initxf1+((time1>0)? ((time1*2/refire1-1)*_joystick.get_joystickBg().getWidth() /2.3f):((frem1*2/ftotal1-1)*_joystick.get_joystickBg().getWidth() /2.3f));
			canvas.drawRect(frcent1, fupcent1, fmidcent1, fdwcent1,(time1>0)?paint:paintFireFull);
			
			float frcent2=initxf2-_joystick.get_joystickBg().getWidth() /2.3f;
			float fupcent2=inityf2-_joystick.get_joystickBg().getHeight() /8;
			float fdwcent2=inityf2+_joystick.get_joystickBg().getHeight() /8;
			float fmidcent2=initxf2+((time2>0)? ((time2*2/refire2-1)*_joystick.get_joystickBg().getWidth() /2.3f):((frem2*2/ftotal2-1)*_joystick.get_joystickBg().getWidth() /2.3f));
			canvas.drawRect(frcent2, fupcent2, fmidcent2, fdwcent2,(time2>0)?paint:paintFireFull);
			
			float frcent3=initxf3-_joystick.get_joystickBg().getWidth() /2.3f;
			float fupcent3=inityf3-_joystick.get_joystickBg().getHeight() /8;
			float fdwcent3=inityf3+_joystick.get_joystickBg().getHeight() /8;
			// Button three's bar always uses the red paint; it is full at time3 10 and empty at 0.
			float fmidcent3=initxf3+_joystick.get_joystickBg().getWidth() /2.3f*(time3*2/10f-1f);
			canvas.drawRect(frcent3, fupcent3, fmidcent3, fdwcent3,paint);
			
			canvas.drawBitmap(((fire1 | ft1 ))? _joystick.get_joystickBgRed():_joystick.get_joystickBg(),initxf1-_joystick.get_joystickBg().getWidth()/2,inityf1-_joystick.get_joystickBg().getHeight()/2,null);
			canvas.drawBitmap(((fire2 | ft2 ))? _joystick.get_joystickBgRed():_joystick.get_joystickBg(),initxf2-_joystick.get_joystickBg().getWidth()/2,inityf2-_joystick.get_joystickBg().getHeight()/2,null);
			canvas.drawBitmap(((ft3 ))? _joystick.get_joystickBgRed():_joystick.get_joystickBg(),initxf3-_joystick.get_joystickBg().getWidth()/2,inityf3-_joystick.get_joystickBg().getHeight()/2,null);
			canvas.drawBitmap(_joystick.buttonUnTorp,initxf3-_joystick.buttonUnTorp.getWidth()/2,inityf3-_joystick.buttonUnTorp.getHeight()/2,null);
			canvas.drawBitmap(_joystick.buttonBomb,initxf1-_joystick.buttonBomb.getWidth()/2,inityf1-_joystick.buttonBomb.getHeight()/2,null);
			canvas.drawBitmap(_joystick.buttonTorp,initxf2-_joystick.buttonTorp.getWidth()/2,inityf2-_joystick.buttonTorp.getHeight()/2,null);
			canvas.drawText(""+Math.round(frem1), initxf1-_joystick.get_joystickBg().getWidth() /2.4f, inityf1+_joystick.get_joystickBg().getHeight() /9, paintTxt);
			canvas.drawText(""+Math.round(frem2),initxf2-_joystick.get_joystickBg().getWidth() /2.4f, inityf2+_joystick.get_joystickBg().getHeight() /9, paintTxt);
			// The charge bar sits above button one's bar, between about a third and a sixth of the
			// background height above its centre, and fills as time0 goes from 0 to refire0.
			if (dragFire)
			{
			float frcent0=initxf1-_joystick.get_joystickBg().getWidth() /2.3f;
			float fupcent0=inityf1-_joystick.get_joystickBg().getHeight() /6*2;
			float fdwcent0=inityf1-_joystick.get_joystickBg().getHeight() /6;
			float fmidcent0=initxf1+(_joystick.get_joystickBg().getWidth() /2.3f*(time0*2/refire0-1f));
			canvas.drawRect(frcent0, fupcent0, fmidcent0, fdwcent0,paintFire);
			}
	}
	
	/**
	 * Moves the joystick centre and resets the knob onto the caller's Point.
	 */
	public void setPosition(Point p)
    {
        initx = p.x;
        inity = p.y;
        _touchingPoint=p;
    }
	        
	public void setPositionFire1(Point p)
    {
	      initxf1=p.x;
	      inityf1=p.y;
    }
	
	public void setPositionFire2(Point p)
    {
	      initxf2=p.x;
	      inityf2=p.y;
    }
	
	public void setPositionFire3(Point p)
    {
	      initxf3=p.x;
	      inityf3=p.y;
    }

    
    /**
     * Moves the knob only for the dragging finger, clamped to the square of half-side touchRadius,
     * e.g. centre x 425 with radius 50 limits x to 375..475. Events from other fingers during a
     * drag leave the knob as it is; with no drag it returns to the centre.
     */
    public void update(MotionEvent event,int pointerIndex)
    {
    	if ((event.getPointerId(pointerIndex) == idDragPointer) & _dragging)
        {
            // the touch Point should not leave the square of touchRadius around the joystick centre
            _touchingPoint.x=(int)event.getX(pointerIndex);
            _touchingPoint.y = (int) event.getY(pointerIndex);
            if ((_touchingPoint.x) < (initx - touchRadius)) _touchingPoint.x = Math.round(initx - touchRadius);
            if ((_touchingPoint.x) > (initx + touchRadius)) _touchingPoint.x = Math.round(initx + touchRadius);
            if ((_touchingPoint.y) < (inity - touchRadius)) _touchingPoint.y = Math.round(inity - touchRadius);
            if ((_touchingPoint.y) > (inity + touchRadius)) _touchingPoint.y = Math.round(inity + touchRadius);
        }
        else
        {
            if (!_dragging)
            {
                _touchingPoint.x = (int) initx;
                _touchingPoint.y = (int) inity;
            }
        }

    }
}
