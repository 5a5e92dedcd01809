/*
 * Runs a sea-battle game on an Android SurfaceView. A java.util.Timer calls MainTask.run at a
 * fixed period. Each tick locks the surface canvas, advances level and spawn logic, resolves
 * firing and collisions, then moves and draws every unit. Ships, submarines, weapons and bubbles
 * all extend DriveUnit and live in four lists owned by MainTask; MainTask changes their bounds,
 * directions and armor, and each unit moves itself in doDraw. Dialogs are posted to a Handler
 * after 100 ms and stop play only through the pause flag. Settings and progress live in two SQLite
 * tables, reached through MainActivity's shared database fields and opened and closed around each
 * access.
 */
package com.brisato.seabattle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Owns the timer and the single game task. The surface callbacks start the timer when the surface
 * exists, pass size changes to the task, and cancel the timer when the surface is destroyed.
 */
public class SurfaceSeaBattle extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * The one game task that holds all state. Each new timer wraps it in a fresh TimerTask, so its
	 * fields survive timer restarts.
	 */
	public MainTask RunTask;
	/**
	 * Replaced on every startTimer call; surfaceDestroyed cancels whichever instance is current.
	 */
	public Timer 	MainTimer = new Timer();
	
	SurfaceHolder sh;
	Context ctx;
	/**
	 * Scale factor derived from the screen diagonal in the constructor; every pixel size, text
	 * size and control position is multiplied by it.
	 */
	public float gsize = 1;

	public enum Direct
	{
	    stop,up,down,right,rightUp,rightDown,left,leftUp,leftDown
	}
	
	public void startTimer(float speedgame)
	{
		// Cancelling first keeps a single timer driving RunTask; without it a restart would leave
		// two schedules ticking the same task.
		if (MainTimer != null)
			MainTimer.cancel();
		MainTimer = new Timer();	
		// The period in ms is round(20/speedgame): 40 at speed 0.5, 20 at 1, 13 at 1.5. A
		// cancelled Timer accepts no new tasks, hence the new instance. A TimerTask is scheduled only
		// once, so each timer gets a new task that runs RunTask.
		MainTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				RunTask.run();
			}
		}, 0, Math.round(20 / speedgame));
	}

	/**
	 * The context is cast to Activity here and in MainTask, so it must be an Activity.
	 */
	public SurfaceSeaBattle(Context context,float isize)
	{
		super(context);
		
		ctx = context;
		sh = getHolder();
		sh.addCallback(this);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		int screenHeight = displaymetrics.heightPixels;
		int screenWidth  = displaymetrics.widthPixels;
		
		// gsize is the diagonal in pixels divided by 1000·isize. Example: 1080×1920 gives a
		// diagonal of about 2203, so isize 1 yields gsize ≈ 2.2.
		gsize = (float)Math.sqrt(screenWidth*screenWidth+screenHeight*screenHeight)/(1000*isize);
			
		// gsize must be set before MainTask is built, because its constructor sizes the controls
		// and sets usize from gsize.
		RunTask = new MainTask(sh,ctx);
		// The unit lists are still empty at this point, so this call changes nothing until units
		// exist.
		RunTask.doStart();
		// Touches go to the GameControls object that MainTask created while it was being
		// constructed.
		this.setOnTouchListener(RunTask._controls);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// speedgame is whatever setSettings last loaded, so a changed game speed takes effect only
		// when the surface is created again.
		startTimer(RunTask.speedgame);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Width and Height stay 0 until this callback, and every bound and control position is
		// recomputed from them.
		RunTask.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Stops the ticks; the next surfaceCreated schedules a new timer.
		MainTimer.cancel();
	}
	
	/**
	 * Holds the whole game: unit lists, money and level counters, rank and difficulty, settings,
	 * dialogs and the per-tick logic. It is a TimerTask but is never scheduled itself; the outer
	 * class wraps its run in a new TimerTask for each timer.
	 */
	public class MainTask extends TimerTask
	{
	   
	    /**
	     * Touch input and fire buttons. fireN marks a pressed button and ftN stays set after a
	     * shot has been taken, so one press fires once.
	     */
	    public GameControls 	_controls;
	    public GameJoystick 	_joystick;
	    
	    public Direct 			direct;
	    
	    public boolean 			subTouchFire = false;
	    /**
	     * Count of submarines not yet sunk, recomputed at the start of each subNew call.
	     */
	    private int				subcount = 0;
	    /**
	     * True while a boss submarine is alive. It blocks regular spawns in subNew and a second
	     * boss in levelMon, and is cleared when the boss is sunk.
	     */
	    public boolean  		boss = false;
	    /**
	     * Each sunk submarine adds its dollars/100 to bonus; bonusmax keeps the highest bonus
	     * reached and is saved to the database.
	     */
	    public int		 		bonus = 0;
	    public int		 		bonusmax = 0;
	    /**
	     * Rank 0 to 3. It picks rank names, spawn rates and sizes. In career mode levelMon derives
	     * it from the level; otherwise it comes from the sbgame setting.
	     */
	    public int		 		game = 0;
	    /**
	     * Tick-rate multiplier between 0.5 and 1.5, mapped from the sbspeedgame slider by
	     * setSettings.
	     */
	    public float 			speedgame = 1;
	    
	    
	    /**
	     * paint draws HUD text. paint$ draws the money text and turns red when money drops, black
	     * when it rises. paintBig draws the pause label.
	     */
	    private Paint paint  	 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    private Paint paint$ 	 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    private Paint paintBig 	 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
	    /**
	     * Live units. They are read and changed by the tick under the SurfaceHolder lock and
	     * removed in doDraw once they leave their bounds.
	     */
	    private List<Submarine> Subs = new ArrayList<Submarine>();
	    private List<Ship> 		Ships  = new ArrayList<Ship>();
	    private List<Weapon> 	Weapons = new ArrayList<Weapon>();
	    private List<Booble> 	Boobles = new ArrayList<Booble>();

	    public Vibrator	 		vb = null;
	    public boolean	 		useVibrate = true;
	    public boolean	 		useSound = true;
	    /**
	     * Current surface size in pixels, set by setSurfaceSize and used for all spawn bounds and
	     * control positions.
	     */
	    int Width = 0;
	    int Height = 0;

	    /**
	     * natura is the background and line is a strip drawn near the bottom; both are rescaled to
	     * the surface in setSurfaceSize.
	     */
	    Bitmap natura 			  = null;
	    Bitmap line 			  = null;
	    Bitmap buttonBomb 		  = null;
	    Bitmap buttonTorp 		  = null;

	    private Context 		ctx;
	    public Timer 			timer  = new Timer();
	    public SurfaceHolder	sh;

	    /**
	     * countSubs counts all sunk submarines. countDollars is spent on each weapon, earned from
	     * each sunk submarine and charged for a lost ship; a negative balance with no ship ends
	     * the game.
	     */
	    public int				countSubs = 0;
	    public int				countDollars = 0;
	    public int				level = 1;
	    /**
	     * Starting at -1 means the first levelMon call always sees a rank change, shows the rank
	     * dialog and applies the rank's control and armor values.
	     */
	    public int				gameOld = -1;
	    /**
	     * Read only in doDraw when useGravity is on, where gravity·1.5 rounded becomes the ship's
	     * signed speed.
	     */
	    public float			gravity = 0;
	    public boolean			useGravity = true;
	    public int				subForLevel = 20;
	    
	    /**
	     * Per-level statistics shown by levelInfo and zeroed after the level and game-over dialogs
	     * are built.
	     */
	    public int				leveltorp = 0;
	    public int				levelmine = 0;
	    public int				levelsubs = 0;
	    public int				levelships = 0;
	    public int				level$plus = 0;
	    public int				level$minus = 0;
	    public int				leveltime = 0;
	    /**
	     * Unit scale: the sbunit slider factor times gsize. New submarines, ships, weapons and
	     * bubbles are created with it.
	     */
	    public float			usize = 1;
	    /**
	     * One explosion sound shared by every weapon; each explosion rewinds and restarts it.
	     */
	    public MediaPlayer 		mp;
	    /**
	     * Ship armor level and torpedo power level, 0 up to the current rank. They set the new
	     * ship's armor and price and the torpedo's size, armor and price.
	     */
	    public int 				armorShip = 10;
	    public int 				powerTorp = 10;
	    public boolean 			career  = true;
	    public boolean 			levelchange  = false;
	    /**
	     * Difficulty 0, 1 or 2 chosen in the new-game dialog. It raises spawn rate, submarine
	     * armor and firing rate, and at 2 makes every submarine regenerate.
	     */
	    public int  			startgame = 0;
	    
	    /**
	     * false locks landscape and true follows the sensor; setSettings always passes false.
	     */
	    public void setRotation(boolean rotate)
	    {
	    	if (rotate == false)
	    		((Activity)ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	else
	    		((Activity)ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

	    }
	    public void fullScreen(boolean fullScreen)
	    {
	    	if (fullScreen)
	    		((Activity)ctx).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	else
	        	((Activity)ctx).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    }

	    
	    /**
	     * Opens a writable database into the shared MainActivity.db, which the caller must close.
	     * On an empty settings table it inserts one default row and queries again, so the returned
	     * cursor always sits on a row. Slider defaults of 50 map to a factor of 1.
	     */
	    public Cursor getCursorSettings()
	    {
	    	MainActivity.db = MainActivity.dbopen.getWritableDatabase();
			Cursor curset = MainActivity.db.query("settings", new String[] {"*"}, null, null, null, null, null);
			if (curset.getCount() == 0)
			{
		    	MainActivity.db.execSQL("insert into settings ("+
		    			"sound,vibrate,gravity,landscape,fullscreen,"+
		    			"sbunit,sbcontrol,sbarmor,sbpower,"+
		    			"career,startgame,sbgame,sbspeedgame"+
		    			") values(1,1,1,1,1,50,50,0,0,1,0,0,50)");
				curset.close();
				// The recursion ends on the second call because the insert has left exactly one
				// row.
				curset = getCursorSettings();
			}
			
	    	curset.moveToFirst();
	    	
	    	return curset;
	    }
	    
	    /**
	     * Same pattern as getCursorSettings, but an empty tvalues table is seeded with the current
	     * in-memory counters.
	     */
	    public Cursor getCursorValues()
	    {
	    	MainActivity.db = MainActivity.dbopen.getWritableDatabase();
			Cursor curval = MainActivity.db.query("tvalues", new String[] {"*"}, null, null, null, null, null);
			if (curval.getCount() == 0)
			{
		    	MainActivity.db.execSQL("insert into tvalues ("+
		    			"dollcount,subcount,leveltorps,"+
		    			"levelmines,levelsubs,levelships,"+
		    			"levelplus,levelminus,bonus,"+
		    			"bonusmax,level,leveltime"+
		    			") values("+
		    			countDollars+","+countSubs+","+leveltorp+","+levelmine+","+levelsubs+","+levelships+","+level$plus+","+level$minus+","+bonus+","+bonusmax+","+level+","+leveltime+")");
				curval.close();
				curval = getCursorValues();
			}
			
	    	curval.moveToFirst();
	    	return curval;
	    }

	    
	    /**
	     * Loads saved progress into the fields, then closes both the cursor and the shared
	     * database.
	     */
	    public void setValues()
	    {
	    	Cursor curval = getCursorValues();
			countDollars = curval.getInt(curval.getColumnIndex("dollcount"));
			countSubs 	 = curval.getInt(curval.getColumnIndex("subcount"));
			leveltorp 	 = curval.getInt(curval.getColumnIndex("leveltorps"));
			levelmine 	 = curval.getInt(curval.getColumnIndex("levelmines"));
			levelsubs    = curval.getInt(curval.getColumnIndex("levelsubs"));
			levelships   = curval.getInt(curval.getColumnIndex("levelships"));
			level$plus   = curval.getInt(curval.getColumnIndex("levelplus"));
			level$minus  = curval.getInt(curval.getColumnIndex("levelminus"));
			leveltime    = curval.getInt(curval.getColumnIndex("leveltime"));
			level    = curval.getInt(curval.getColumnIndex("level"));
			bonus    = curval.getInt(curval.getColumnIndex("bonus"));
			bonusmax = curval.getInt(curval.getColumnIndex("bonusmax"));
			curval.close();
			MainActivity.db.close();
	    }
 
	    /**
	     * Each slider value v from 0 to 100 becomes a factor (v−50)/100+1, from 0.5 to 1.5.
	     * Example: sbunit 80 gives 1.3, so usize = 1.3·gsize. Boolean columns count as true when
	     * greater than 0.
	     */
	    public void setSettings()
	    {
			Cursor curset = getCursorSettings();
			career 		  = curset.getInt(curset.getColumnIndex("career")) > 0 ? true : false;
			game   		  = curset.getInt(curset.getColumnIndex("sbgame"));
			// Example: sbspeedgame 100 gives 1.5, so the next startTimer uses a period of
			// round(20/1.5) = 13 ms.
			speedgame   = ((curset.getInt(curset.getColumnIndex("sbspeedgame"))-50) / 100f) +1f;
			startgame   = curset.getInt(curset.getColumnIndex("startgame"));
			armorShip   = curset.getInt(curset.getColumnIndex("sbarmor"));
			powerTorp   = curset.getInt(curset.getColumnIndex("sbpower"));
			usize  		  = ((curset.getInt(curset.getColumnIndex("sbunit"))-50) / 100f) +1f;
			usize		  = usize * gsize;
			// Controls and joystick are resized by the sbcontrol factor; the same factor is
			// computed twice from the one column.
			_controls.reSize((((curset.getInt(curset.getColumnIndex("sbcontrol"))-50) / 100f) +1f) * gsize);
			_joystick.reSize((((curset.getInt(curset.getColumnIndex("sbcontrol"))-50) / 100f) +1f) * gsize);
			useGravity    = curset.getInt(curset.getColumnIndex("gravity")) > 0 ? true : false;
			useVibrate    = curset.getInt(curset.getColumnIndex("vibrate")) > 0 ? true : false;
			_controls.useVibrate = useVibrate;
			// With gravity off the ship is steered by the on-screen joystick instead.
			_controls.useJoystick = !useGravity;
			// setControlPosition branches on useGravity, so it must follow the assignment above.
			setControlPosition();
			useSound	  = curset.getInt(curset.getColumnIndex("sound")) > 0 ? true : false;
			setRotation(false);
			fullScreen(curset.getInt(curset.getColumnIndex("fullscreen")) > 0 ? true : false);
			curset.close();
			MainActivity.db.close();
	    }
	    
	    /**
	     * The UPDATE has no WHERE clause, so every tvalues row receives the counters;
	     * getCursorValues inserts only into an empty table.
	     */
	    public void updatevalues()
	    {
	    	try
	    	{
	    		MainActivity.db = MainActivity.dbopen.getWritableDatabase();
		    	MainActivity.db.execSQL("UPDATE tvalues"+
		    			" SET "+
		    			"dollcount="+countDollars+","+"subcount="+countSubs+","+
		    			"leveltorps="+leveltorp+","+"levelmines="+levelmine+","+
		    			"levelsubs="+levelsubs+","+"levelships="+levelships+","+
		    			"levelplus="+level$plus+","+"levelminus="+level$minus+","+
		    			"bonus="+bonus+","+
		    			"bonusmax="+bonusmax+","+
		    			"level="+level+","+
		    			"leveltime="+leveltime
		    			);
		    	MainActivity.db.close();
	    	}
	    	catch(Exception ex)
	    	{
	    		// A failed write is logged and swallowed, and the in-memory counters stay as they
	    		// are.
	    		Log.i("sb-uv",String.valueOf(ex.getMessage()));
	    	}
	    	
	    }

	    /**
	     * Decodes the four bitmaps, gets the vibrator and explosion sound, and sets up paints and
	     * controls. Any exception is swallowed, leaving the remaining fields at their defaults.
	     */
	    public MainTask(SurfaceHolder surfaceHolder,Context context)
	    {
	    	try
	    	{
		    	sh = surfaceHolder;
		    	ctx = context; 
		    	BitmapFactory.Options ops = new BitmapFactory.Options();
		    	// Setting inDensity to the device density keeps the decoded bitmaps at their file
		    	// pixel size; setSurfaceSize later rescales the background and strip to the
		    	// surface.
		    	ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
		    	natura 	     = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.natura,ops);
		    	line   	     = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.line_20,ops);
		    	buttonBomb   = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.bomba,ops);
		    	buttonTorp   = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.torpeda,ops); 
	
		    	vb = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		    	mp = new MediaPlayer();
		    	mp.release();
		    	// Replaces the released player with one loaded with the explosion sound.
		    	mp = MediaPlayer.create(ctx, R.raw.expl2);
		    	paint.setColor(Color.BLACK);
			    paint.setStyle(Style.FILL_AND_STROKE);
			    paint$.setColor(Color.BLACK);
			    paint$.setStyle(Style.FILL_AND_STROKE);
		    	paintBig.setColor(Color.BLACK);
		    	paintBig.setStyle(Style.FILL_AND_STROKE); 
		    	paintBig.setStrokeWidth(5);
		    	
		    	// Builds controls at plain gsize and sets usize to gsize; setSettings later
		    	// applies the slider factors on top.
		    	setControlsBySize();
		    	usize = gsize;
	    	}
	    	catch(Exception ex)
	    	{
	    		
	    	}
	    }
	    
	    /**
	     * Releases the shared sound and cancels this task's own timer when the task is collected.
	     */
	    @Override
		public void finalize()
		{
	    	mp.release();
	    	timer.cancel();
		}

	    
		/**
		 * menuGame, newGameMenu and settings each post their dialog runnable to handler after 100
		 * ms. handler is bound to the looper of the thread that built MainTask, so the dialog is
		 * built there and not on the calling thread.
		 */
		public void menuGame()
		{
				handler.postDelayed(menu, 100L);
		}

		public void newGameMenu()
		{
				handler.postDelayed(newgamemenu, 100L);
		}

		public void settings()
		{
				handler.postDelayed(settings, 100L);
		}
		
		/**
		 * Builds the settings dialog from the saved row. OK writes every checkbox and slider back
		 * to the table, reloads them through setSettings and closes the dialog. It pauses play
		 * without resuming; in the shown code it opens only from the main menu, whose cancel
		 * resumes play.
		 */
		Runnable settings = new Runnable() {
	        @Override
	        public void run() {
	    		final Cursor curset = getCursorSettings();
	    		
	    		pause();
	    		final Dialog dialog = new Dialog(ctx);
	    		// A Dialog keeps only one cancel listener, so this one is replaced by the empty
	    		// listener set further down.
	    		dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				    	MainActivity.db.close();
					}
				});
	    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialog.setContentView(R.layout.settings);		    		
	    		
	    		final SeekBar sizeControlBar = (SeekBar) dialog.findViewById(R.id.sizeControlBar);
	    		sizeControlBar.setMax(100);
	    		sizeControlBar.setProgress(curset.getInt(curset.getColumnIndex("sbcontrol")));

	    		
	    		final SeekBar sizeBar = (SeekBar) dialog.findViewById(R.id.sizeBar);
	    		sizeBar.setMax(100);
	    		sizeBar.setProgress(curset.getInt(curset.getColumnIndex("sbunit")));

	    		final SeekBar gameBar = (SeekBar) dialog.findViewById(R.id.gameBar);
	    		gameBar.setMax(3);
	    		// In career mode the rank follows the level, so the bar shows the current rank and
	    		// cannot be moved.
	    		gameBar.setProgress(career==true?game:curset.getInt(curset.getColumnIndex("sbgame")));
	    		gameBar.setEnabled( career == true ? false : true );
	    		
	    		final SeekBar speedGameBar = (SeekBar) dialog.findViewById(R.id.speedGame);
	    		speedGameBar.setMax(100);
	    		speedGameBar.setProgress(curset.getInt(curset.getColumnIndex("sbspeedgame")));
	    		
	    		final SeekBar armorBar = (SeekBar) dialog.findViewById(R.id.armorBar);
	    		// Armor and power can be raised only up to the current rank. Example: game 2 gives
	    		// each bar a range of 0 to 2.
	    		armorBar.setMax(game);
	    		armorBar.setProgress(curset.getInt(curset.getColumnIndex("sbarmor")));

	    		final SeekBar powerBar = (SeekBar) dialog.findViewById(R.id.powerBar);
	    		powerBar.setMax(game);
	    		powerBar.setProgress(curset.getInt(curset.getColumnIndex("sbpower")));
	    		
	    		Button btnset = (Button) dialog.findViewById(R.id.btnok);
	    		btnset.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							MainActivity.db = MainActivity.dbopen.getWritableDatabase();
							MainActivity.db.execSQL("UPDATE settings"+
									" SET "+
									"sound="+(((CheckBox)dialog.findViewById(R.id.sound)).isChecked()?"1":"0")+","+
									"gravity="+(((CheckBox)dialog.findViewById(R.id.usegravity)).isChecked()?"1":"0")+","+
									"vibrate="+(((CheckBox)dialog.findViewById(R.id.vibrate)).isChecked()?"1":"0")+","+
									"fullscreen="+(((CheckBox)dialog.findViewById(R.id.fullscreen)).isChecked()?"1":"0")+","+
									"sbunit="+((SeekBar)(dialog.findViewById(R.id.sizeBar))).getProgress()+","+
									"sbcontrol="+((SeekBar)(dialog.findViewById(R.id.sizeControlBar))).getProgress()+","+
									"sbarmor="+((SeekBar)(dialog.findViewById(R.id.armorBar))).getProgress()+","+
									"sbpower="+((SeekBar)(dialog.findViewById(R.id.powerBar))).getProgress()+","+
									"sbgame="+((SeekBar)(dialog.findViewById(R.id.gameBar))).getProgress()+","+
									"sbspeedgame="+((SeekBar)(dialog.findViewById(R.id.speedGame))).getProgress()
									);
							
							MainActivity.db.close();
							// Reapplies all settings at once, including control positions and
							// screen flags; a changed game speed reaches the timer only on its
							// next start.
							setSettings();
				    		dialog.cancel();
						}
						catch(Exception ex)
						{
							Log.i("sb-oc",String.valueOf(ex.getMessage()));
						}
						
					}
				});
	    		
	    		TextView txtUnit = (TextView) dialog.findViewById(R.id.textSizeBar);
	    		// Shows the factor rather than the raw slider value. Example: slider 30 shows 0.8.
	    		txtUnit.setText(getResources().getString(R.string.sizeunit)+": "+(1+((curset.getInt(curset.getColumnIndex("sbunit"))-50)/100f)));
	    		sizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						((TextView) dialog.findViewById(R.id.textSizeBar)).setText(getResources().getString(R.string.sizeunit)+": "+(1+ ((progress-50)/100f) ));
					}
				});

	    		String txtgame = "";
	    		// Maps rank 0 to 3 to its name; the listener below repeats this mapping as the bar
	    		// moves.
	    		switch (gameBar.getProgress()) {
				case 0:txtgame = getResources().getString(R.string.sailor);break;
				case 1:txtgame = getResources().getString(R.string.boatswain);break;
				case 2:txtgame = getResources().getString(R.string.captain);break;
				case 3:txtgame = getResources().getString(R.string.admiral);break;
				}
	    		
	    		TextView txtgameBar = (TextView) dialog.findViewById(R.id.textGameBar);
	    		txtgameBar.setText(txtgame);
	    		gameBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	    			SeekBar larmorBar = (SeekBar) dialog.findViewById(R.id.armorBar);
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						String txtgame = "";
						switch (progress) {
						case 0:txtgame = getResources().getString(R.string.sailor);break;
						case 1:txtgame = getResources().getString(R.string.boatswain);break;
						case 2:txtgame = getResources().getString(R.string.captain);break;
						case 3:txtgame = getResources().getString(R.string.admiral);break;
						}
						((TextView) dialog.findViewById(R.id.textGameBar)).setText(txtgame);
						((SeekBar)  dialog.findViewById(R.id.armorBar)).setMax(progress);
						((SeekBar)  dialog.findViewById(R.id.powerBar)).setMax(progress);
					}
				});

	    		TextView txtarmor = (TextView) dialog.findViewById(R.id.textArmorBar);
	    		// Level p gives armor 10·(p+1) for a price of 10000·(p·0.5+1). Example: p 2 shows
	    		// 30/$20000.0, since the price is a double. newShip charges the same price.
	    		txtarmor.setText(getResources().getString(R.string.armorfornewship)+
	    				" : "+(10*(armorBar.getProgress()+1))+"/$"+
	    				(10000*(armorBar.getProgress()*0.5+1))
	    				);
	    		armorBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	    			SeekBar lgameBar = (SeekBar) dialog.findViewById(R.id.gameBar);
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						TextView txtarmor = (TextView) dialog.findViewById(R.id.textArmorBar);
						// While the thumb is held, the label shows the rank's maximum instead of
						// the price.
						txtarmor.setText(getResources().getString(R.string.maxarmor)+": "+(10*(lgameBar.getProgress()+1))+" "+getResources().getString(R.string.forthisrank));
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						TextView txtarmor = (TextView) dialog.findViewById(R.id.textArmorBar);
						txtarmor.setText(getResources().getString(R.string.armorfornewship)+" : "+(10*(progress+1))+"/$"+
								(10000*(progress*0.5+1))
								);
					}
				});

	    		TextView txtpower = (TextView) dialog.findViewById(R.id.textPowerBar);
	    		// Level p gives power 10·(p+1) for 100·(p+1) per torpedo. Example: p 1 shows
	    		// 20/$200, the cost doWeaponShipRun charges for a power-1 torpedo.
	    		txtpower.setText(getResources().getString(R.string.powerfortorpeds)+" : "+(10*(powerBar.getProgress()+1))+"/$"+(100*(powerBar.getProgress()+1)));
	    		powerBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	    			SeekBar lgameBar = (SeekBar) dialog.findViewById(R.id.gameBar);
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						TextView txtpower = (TextView) dialog.findViewById(R.id.textPowerBar);
						txtpower.setText(getResources().getString(R.string.maxpower)+": "+(10*(lgameBar.getProgress()+1))+" "+getResources().getString(R.string.forthisrank));
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						TextView txtpower = (TextView) dialog.findViewById(R.id.textPowerBar);
						txtpower.setText(getResources().getString(R.string.powerfortorpeds)+" : "+(10*(progress+1))+"/$"+(100*(progress+1)));
					}
				});
	    		
	    		TextView txtsizecontrol = (TextView) dialog.findViewById(R.id.textSizeControlBar);
	    		txtsizecontrol.setText(getResources().getString(R.string.sizecontrols)+": "+(1+((curset.getInt(curset.getColumnIndex("sbcontrol"))-50)/100f)));
	    		sizeControlBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						((TextView) dialog.findViewById(R.id.textSizeControlBar)).setText(getResources().getString(R.string.sizecontrols)+": "+(1+ ((progress-50)/100f) ));
					}
				});

	    		TextView txtSpeedGame = (TextView) dialog.findViewById(R.id.textSpeedGame);
	    		txtSpeedGame.setText(getResources().getString(R.string.speedgame)+": "+(1+((curset.getInt(curset.getColumnIndex("sbspeedgame"))-50)/100f)));
	    		speedGameBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						((TextView) dialog.findViewById(R.id.textSpeedGame)).setText(getResources().getString(R.string.speedgame)+": "+(1+ ((progress-50)/100f) ));
					}
				});

	    		// This empty listener replaces the one set when the dialog was created, so
	    		// cancelling the dialog runs no code.
	    		dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});

	    		((CheckBox)dialog.findViewById(R.id.sound)).setChecked(curset.getInt(curset.getColumnIndex("sound"))>0);
	    		((CheckBox)dialog.findViewById(R.id.usegravity)).setChecked(curset.getInt(curset.getColumnIndex("gravity"))>0);
	    		((CheckBox)dialog.findViewById(R.id.vibrate)).setChecked(curset.getInt(curset.getColumnIndex("vibrate"))>0);
	    		((CheckBox)dialog.findViewById(R.id.fullscreen)).setChecked(curset.getInt(curset.getColumnIndex("fullscreen"))>0);
	    		
	    		((TextView)dialog.findViewById(R.id.txtsound)).setOnClickListener(new OnClickListener() {
					
					// Tapping a label vibrates for 50 ms and flips its checkbox, like tapping the
					// box itself; the four label handlers are identical.
					@Override
					public void onClick(View v) {
						vb.vibrate(50);
						((CheckBox)dialog.findViewById(R.id.sound)).setChecked(!((CheckBox)dialog.findViewById(R.id.sound)).isChecked());
					}
				});
	    		
	    		((TextView)dialog.findViewById(R.id.txtgravity)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vb.vibrate(50);
						((CheckBox)dialog.findViewById(R.id.usegravity)).setChecked(!((CheckBox)dialog.findViewById(R.id.usegravity)).isChecked());						
					}
				});

	    		((TextView)dialog.findViewById(R.id.txtvibrate)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vb.vibrate(50);
						((CheckBox)dialog.findViewById(R.id.vibrate)).setChecked(!((CheckBox)dialog.findViewById(R.id.vibrate)).isChecked());
					}
				});

	    		((TextView)dialog.findViewById(R.id.txtfullscreen)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vb.vibrate(50);
						((CheckBox)dialog.findViewById(R.id.fullscreen)).setChecked(!((CheckBox)dialog.findViewById(R.id.fullscreen)).isChecked());
					}
				});

	    		
	    		// The cursor's values are already in the widgets, so the cursor and the database are
	    		// closed before the dialog shows.
	    		curset.close();
	    		MainActivity.db.close();
	    		dialog.show();

	        }
	    };
		
		/**
		 * Creates new joystick and control objects at gsize and gives the controls the fireWeapons
		 * callback, so button presses lead to doWeaponShipRun. Text sizes scale with gsize too.
		 */
		public void setControlsBySize()
		{
		    _joystick  = new GameJoystick(ctx,SurfaceSeaBattle.this.getContext().getResources(),gsize);
    		_controls  = new GameControls(fireWeapons,ctx,vb,gsize);
			paint$.setTextSize(20*gsize);
			paint.setTextSize(20*gsize);
			paintBig.setTextSize(50*gsize);
		}
		
		/**
		 * Shows the new rank after levelMon detects a rank change. Cancelling records gameOld
		 * again and resumes only if play was running when the dialog opened.
		 */
		public Runnable careerinfo = new Runnable() {
	        @Override
	        public void run() {
	    		Dialog dialog = new Dialog(ctx);
	    		// Closing the dialog resumes the game only if the dialog paused it.
	    		final boolean wasPaused = pause;
	    		pause();
	       		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialog.setContentView(R.layout.level);		
	    		dialog.setCanceledOnTouchOutside(false);
	    		Button btnext = (Button) dialog.findViewById(R.id.btnext);
	    		btnext.setText("OK");btnext.setOnClickListener
	    		(
	    			new android.view.View.OnClickListener() 
	    			{
	    				@Override
	    				public void onClick(View v) 
	    				{
	    					dialog.cancel();
	    				}
	    			}			
		    	);
	    		
		    		dialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
				    		gameOld = game;
				    		if (!wasPaused)
				    			resume();
						}
					});

		    		String txtgame = "";
		    		switch (game) 
		    		{
			    		case 0:txtgame = getResources().getString(R.string.sailor);break;
			    		case 1:txtgame = getResources().getString(R.string.boatswain);break;
			    		case 2:txtgame = getResources().getString(R.string.captain);break;
			    		case 3:txtgame = getResources().getString(R.string.admiral);break;
		    		}
		    		
		    		TextView txtlevel = (TextView) dialog.findViewById(R.id.levelinfo);
		    		txtlevel.setText(getResources().getString(R.string.yourank)+": "+txtgame+" !");
		    		dialog.show();
	        }
	    };

	    /**
	     * Shows the finished level's statistics, then zeroes the per-level counters, levelsubs
	     * included. The zeroing comes after the text is built so the dialog still shows the old
	     * values. Cancelling resumes the pause set by levelMon.
	     */
	    public Runnable levelInfo = new Runnable() {
	        @Override
	        public void run() {
	    		Dialog dialog = new Dialog(ctx);
	    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialog.setContentView(R.layout.level);		
	    		dialog.setCanceledOnTouchOutside(false);
	    		MainActivity.displayBaner(dialog,R.id.levelLayout,getResources().getDisplayMetrics().density);
	    		Button btnext =	(Button) dialog.findViewById(R.id.btnext);
	    		btnext.setText(getResources().getString(R.string.nextlevel)+" "+level);
	    		btnext.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				dialog.cancel();
	    			}
	    		});
	    		dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						resume();
						MainActivity.disableAd(dialog,R.id.levelLayout);
					}
				});

	    		String txtgame = "";
	    		switch (game) 
	    		{
		    		case 0:txtgame = getResources().getString(R.string.sailor);break;
		    		case 1:txtgame = getResources().getString(R.string.boatswain);break;
		    		case 2:txtgame = getResources().getString(R.string.captain);break;
		    		case 3:txtgame = getResources().getString(R.string.admiral);break;
	    		}
	    		
	    		TextView txtlevel = (TextView) dialog.findViewById(R.id.levelinfo);
	    		// The money line is the level's net result: earnings minus spending.
	    		txtlevel.setText(getResources().getString(R.string.yourank)+": "+txtgame+"\r\n"+
	    				getResources().getString(R.string.bonus)+": "+bonus+"\r\n"+
	    				getResources().getString(R.string.torpeds)+": "+leveltorp+"\r\n"+
	    				getResources().getString(R.string.mines)+": "+levelmine+"\r\n"+
	    				getResources().getString(R.string.submarines)+": "+levelsubs+"\r\n"+
	    				getResources().getString(R.string.ships)+": "+levelships+
	    				"\r\n $ : "+(level$plus-level$minus)
	    				);
	    		leveltorp = 0;
	    		levelmine = 0;
	    		levelsubs = 0;
	    		levelships = 0;
	    		level$plus = 0;
	    		level$minus = 0;
	    		leveltime   = 0;
	    		dialog.show();
	        }
	    };

	    /**
	     * Runs every posted dialog runnable.
	     */
	    public Handler handler = new Handler();
	    /**
	     * Offers three difficulties. Each button sets startgame, restarts through resetGame and
	     * closes the dialog. The cancel handler saves startgame and resumes play; it runs for any
	     * of the three buttons.
	     */
	    public Runnable newgamemenu = new Runnable() {
	        @Override
	        public void run() {
	    		try {
					
	        	
	    		pause();
	    		Dialog dialog = new Dialog(ctx);
	    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialog.setContentView(R.layout.newgamemenu);		
	    		dialog.setCanceledOnTouchOutside(false);
	    		Button btneasy =	(Button) dialog.findViewById(R.id.btneasy);
	    		btneasy.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				startgame = 0;
	    				resetGame();
	    				dialog.cancel();
	    			}
	    		});
	    		Button btnnormal =	(Button) dialog.findViewById(R.id.btnnormal);
	    		btnnormal.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				startgame = 1;
	    				resetGame();
	    				dialog.cancel();
	    			}
	    		});
	    		Button btndifficult =	(Button) dialog.findViewById(R.id.btndifficult);
	    		btndifficult.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				startgame = 2;
	    				resetGame();
	    				dialog.cancel();
	    			}
	    		});
	    		
	    		dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						MainActivity.db = MainActivity.dbopen.getWritableDatabase();
				    	MainActivity.db.execSQL("UPDATE settings SET startgame="+startgame);
				    	MainActivity.db.close();
				    	resume();
					}
				});
	    		
	    		dialog.show();
	    		} catch (Exception e) {
					Log.i("sb-ng",String.valueOf(e.getMessage()));
				}

	        }
	    };
		
	    
	    /**
	     * Shows final money and bonus, then zeroes the per-level counters. It does not pause;
	     * levelMon has already set countDollars to 0. Its button opens the main menu, which
	     * pauses.
	     */
	    public Runnable gameover = new Runnable() 
	    {
	        @Override
	        public void run() 
	        {
	    		Dialog dialog = new Dialog(ctx);
	    		dialog.setTitle(getResources().getString(R.string.gameover));
	    		dialog.setContentView(R.layout.level);		
	    		dialog.setCanceledOnTouchOutside(false);
	    		Button btnmenu =	(Button) dialog.findViewById(R.id.btnext);
	    		btnmenu.setText(getResources().getString(R.string.menugame));
	    		btnmenu.setOnClickListener(
	    				new android.view.View.OnClickListener() 
	    				{
	    					@Override
	    					public void onClick(View v) 
	    					{
	    						menuGame();
	    						dialog.cancel();
	    					}
	    				});
	    		dialog.setOnCancelListener(
	    				new OnCancelListener() 
	    				{
	    					@Override
	    					public void onCancel(DialogInterface dialog) 
	    					{
	    					}
	    				});

	    		TextView txtlevel = (TextView) dialog.findViewById(R.id.levelinfo);
	    		txtlevel.setText
	    		(
	    			"$: "+countDollars+"\r\n"+
	    			getResources().getString(R.string.bonus)+": "+bonus+" / "+
	    			getResources().getString(R.string.max)+": "+bonusmax
	    		);

	    		leveltorp = 0;
	    		levelmine = 0;
	    		levelsubs = 0;
	    		levelships = 0;
	    		level$plus = 0;
	    		level$minus = 0;
	    		leveltime   = 0;
	    		dialog.show();
	        }
	    };

	    /**
	     * Main menu. The career checkbox is saved as soon as it changes. Continue is enabled only
	     * while money is positive. Exit closes the activity. Cancelling closes the shared database
	     * and resumes play.
	     */
	    public Runnable menu = new Runnable() {
	        @Override
	        public void run() {
	    		try {
					
	        	
	    		pause();
	    		final Dialog dialog = new Dialog(ctx);
	    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialog.setContentView(R.layout.menu);		
	    		dialog.setCanceledOnTouchOutside(false);
	    		MainActivity.displayBaner(dialog,R.id.menuLayout,getResources().getDisplayMetrics().density);
	    		CheckBox chBox  = (CheckBox) dialog.findViewById(R.id.chCareer);
	    		chBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						career = isChecked;
						MainActivity.db = MainActivity.dbopen.getWritableDatabase();
				    	MainActivity.db.execSQL("UPDATE settings SET career="+(career?1:0));
				    	MainActivity.db.close();
					}
				});
	    		
	    		Button btnewGame =	(Button) dialog.findViewById(R.id.btnewgame);
	    		btnewGame.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
    					newGameMenu();
	    				dialog.cancel();
	    			}
	    		});
	    		
	    		Button btnContinue =	(Button) dialog.findViewById(R.id.btncnt);
	    		// A new game or a game-over state leaves 0 or less, so Continue is offered only
	    		// for a game still in progress.
	    		btnContinue.setEnabled(countDollars > 0 ? true : false);
	    		btnContinue.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				dialog.cancel();
	    			}
	    		});

	    		Button btnSettings =	(Button) dialog.findViewById(R.id.btnsetting);
	    		btnSettings.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				settings();
	    			}
	    		});
	    		
	    		Button btnExit =	(Button) dialog.findViewById(R.id.btnexit);
	    		btnExit.setOnClickListener(new android.view.View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				dialog.cancel();
	    				((Activity)ctx).finish();
	    			}
	    		});
	    		
	    		dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						MainActivity.db.close();
						resume();
						MainActivity.disableAd(dialog,R.id.menuLayout);
					}
				});
	    		
	    		Cursor curset = getCursorSettings();
	    		// The listener is already attached, so checking the box here also runs it and
	    		// writes the same career value again.
	    		chBox.setChecked(curset.getInt(curset.getColumnIndex("career"))>0?true:false);
	    		MainActivity.db.close();
	    		dialog.show();
	    		
	    		} catch (Exception e) {
					Log.i("sb-ng",String.valueOf(e.getMessage()));
				}

	        }
	    };
	    
	    /**
	     * Handed to GameControls so the controls can run the firing logic; it always returns true.
	     */
	    Callable<Boolean> fireWeapons = new Callable<Boolean>(){//получаем ссылку на нужную функцию

			@Override
			public Boolean call()
			{
				return doWeaponShipRun();
			}};

	    /**
	     * While true, run only draws the background and pause label, and no game logic advances.
	     */
	    public boolean pause = false;
	    
	    public void pause()
	    {
	    	pause = true;
	    }
	    public void resume()
	    {
	    	pause = false;
	    }

		/**
		 * Scales every unit by isize·gsize through setSizeUnit; any exception is swallowed.
		 */
		public void reSizeUnits(float isize) 
		{
			try
			{
				float size = isize * gsize;
		    	Submarine sub;
		    	for (int is = 0; is < Subs.size(); is++) 
		    	{
		    		sub = Subs.get(is);
					sub.setSizeUnit(size);
				}
		    	
		    	Ship ship;
		    	for (int ish = 0; ish < Ships.size(); ish++) 
		    	{
		    		ship = Ships.get(ish);
					ship.setSizeUnit(size);
				}
		    	
		    	Weapon wp;
		    	for (int iwp = 0; iwp < Weapons.size(); iwp++) 
		    	{
		    		wp = Weapons.get(iwp);
					wp.setSizeUnit(size);
				}

		    	Booble bbl;
		    	for (int ibbl = 0; ibbl < Boobles.size(); ibbl++) 
		    	{
		    		bbl = Boobles.get(ibbl);
		    		bbl.setSizeUnit(size);
				}

				
			}
			catch(Exception ex)
			{
				
			}
		}

		/**
		 * Creates the player's ship with the image set for the given rank. Its price and armor
		 * come from armorShip. Example: armorShip 2 gives dollars 20000 and armor 40. It moves
		 * only sideways (ofset 1,0) from the centre at 4/20 of the height, and boundStop halts it
		 * at an edge instead of turning it.
		 */
		public void newShip(int rank) 
		{
			try 
			{

			Ship ship = new Ship(sh,ctx,
					(rank==0?R.drawable.kreiser:(rank==1?R.drawable.kreiserb:(rank==2?R.drawable.kreiserc:R.drawable.kreisera)))
					,(rank==0?R.drawable.kreiser1:(rank==1?R.drawable.kreiserb1:(rank==2?R.drawable.kreiserc1:R.drawable.kreisera1)))
					,usize
					);
			ship.dollars = Math.round(10000*(armorShip*0.5f+1));
			ship.setArmor((armorShip+2)*10);
			ship.showLife = true;
			ship.paintLife1.setColor(rank < 3 ? Color.GRAY : Color.BLACK);
			ship.ofset = new PointF(1, 0);
			ship.rebound = true;
			ship.scaledX = true;
			ship.SPEED = 1;
			ship.directScaledX = true;
			ship.boundStop = true;
			ship.boundMin = new PointF(0, 0);
			ship.boundMax = new PointF(Width, Height);
			ship.doStart(Width/2,Height*4/20);
			Ships.add(ship);
			
			}
			catch(Exception ex)
			{
				
			}

		}
		
		public void removeShip()
		{
			try
			{
			
			Ship ship;
	    	int size = Ships.size(); 
	    	// Walks backwards so removing an item does not shift the items still to be visited.
	    	for (int is = size-1; is >= 0; is--) 
	    	{
	    		ship = Ships.get(is);
	    		ship.dispose();
	    		Ships.remove(ship);
			}

			}
			catch(Exception _ex)
			{
				
			}

		}

		/**
		 * Despite its name, it disposes and removes every submarine, walking backwards like
		 * removeShip.
		 */
		public void removeWeapons() 
		{
			try
			{
		    	Submarine sub;
		    	int size = Subs.size(); 
		    	for (int is = size-1; is >= 0; is--) 
		    	{
		    		sub = Subs.get(is);
		    		sub.dispose();
		    		Subs.remove(sub);
				}
			}
			catch(Exception ex)
			{
				
			}
		}

		
		/**
		 * Removes non-boss submarines at index release or above, keeping the first release entries
		 * and any boss. Example: 8 subs with release 5 checks indexes 7, 6 and 5.
		 */
		public void removeSubs(int release) 
		{
			try
			{
		    	Submarine sub;
		    	int size = Subs.size(); 
		    	for (int is = size-1; is >= release; is--) 
		    	{
		    		sub = Subs.get(is);
		    		if (!sub.boss){
		    			sub.dispose();
		    			Subs.remove(sub);
		    		}
				}
			}
			catch(Exception ex)
			{
				
			}

		}

		/**
		 * For each ship, fires up to three weapon types depending on the control flags. A shot
		 * needs its button pressed (fireN), its lock (ftN) clear and money above 0. Each shot
		 * charges its price to countDollars and level$minus, clears fireN and sets ftN.
		 */
		public Boolean doWeaponShipRun() 
		{
		  try
		  {
			  Ship ship;
			  for (int ish = 0; ish < Ships.size(); ish++) 
			  {
				ship = Ships.get(ish);
				
				boolean fire1 = _controls.fire1 & !_controls.ft1 ;
				if (countDollars > 0 &  fire1)
				{
			    	// The mine grows with charge time and rank: 1 + (game·0.5+1)·(time0/refire0).
			    	// Example: rank 0 and a ratio of 0.5 give size 1.5 and a price of 450.
			    	float sizeMine = 1 + (game*0.5f+1) * (_controls.time0 / _controls.refire0);
			    	Weapon torpShip = new Weapon(sh, ctx, R.drawable.bomba, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp:null, usize*sizeMine);
					torpShip.dollars = Math.round(300*sizeMine);
					torpShip.setArmor(5);
					torpShip.ofset = new PointF(0, 1);
					torpShip.rebound = true;
					torpShip.SPEED = 1;
					torpShip.boundMin = new PointF(0, 0);
					// The mine sinks to a random depth between half and the full height; rebound
					// with boundStop sets its SPEED to 0 there, so it stays as a stationary mine.
					torpShip.boundMax = new PointF(Width, Math.round((1+Math.random()) * (Height/2)));
					torpShip.boundStop = true;
					torpShip.doStart(ship.location.x + ship.W/2, ship.location.y + ship.H/2);
					Weapons.add(torpShip);
					
					countDollars -= torpShip.dollars;
					level$minus  += torpShip.dollars;
					
					_controls.fire1 = false;
					_controls.ft1 = true;
					_controls.time0 = 0;
					levelmine ++;
				}
				
				boolean fire2 = _controls.fire2 & !_controls.ft2;
				if (countDollars > 0 & (fire2)) 
				{
					// The downward torpedo's size, armor and price grow with powerTorp. Example:
					// power 2 gives size usize·1.2, armor 3 and price 300.
					Weapon torpShip = new Weapon(sh, ctx, R.drawable.torpeda, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp:null, usize*(1+powerTorp/10f));
					torpShip.dollars = (powerTorp+1)*100;
					torpShip.setArmor(powerTorp+1);
					torpShip.ofset = new PointF(0, 1);
					torpShip.rebound = false;
					torpShip.SPEED = 3;
					torpShip.boundMin = new PointF(0, 0);
					torpShip.boundMax = new PointF(Width, Height);
					torpShip.boundStop = false;
					torpShip.doStart(ship.location.x + ship.W/2, ship.location.y + ship.H/2);
					torpShip.setSizeUnit(2,-1);
					Weapons.add(torpShip);
					
					countDollars -= torpShip.dollars;
					level$minus  += torpShip.dollars;
					
					_controls.fire2 = false;
					_controls.ft2 = true;
					leveltorp ++;
				}
				
				// Looks for the live upward weapon (ofset.y −1) that overlaps the ship
				// horizontally, choosing the one with the smallest y, and fires a cheap torpedo
				// down at its x.
				boolean fire3 = _controls.fire3 & !_controls.ft3;
				if (countDollars > 0 & (fire3
						)) 
				{
					Weapon wpd = null;
					Weapon wp  = null;
					for (int iwp = 0; iwp < Weapons.size(); iwp++) {
						wp = Weapons.get(iwp);
						if (
								    (wp.lost == false) & 
								    (wp.ofset.y == -1) &
								    (wp.location.x + wp.W > ship.location.x ) &
								    (wp.location.x < ship.location.x + ship.W )
								   )
							if (wpd == null || wp.location.y < wpd.location.y)
								wpd = wp;
					}
					if (wpd != null)
					{
						Weapon torpShip = new Weapon(sh, ctx, R.drawable.torpeda, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp:null, usize);
						torpShip.dollars = 100;
						torpShip.setArmor(1);
						torpShip.ofset = new PointF(0, 1);
						torpShip.rebound = false;
						torpShip.SPEED = 3;
						torpShip.boundMin = new PointF(0, 0);
						torpShip.boundMax = new PointF(Width, Height);
						torpShip.boundStop = false;
						torpShip.doStart(wpd.location.x + wpd.W/2,  ship.location.y + ship.H/2);
						torpShip.setSizeUnit(2,-1);
						Weapons.add(torpShip);
						
						countDollars -= torpShip.dollars;
						level$minus  += torpShip.dollars;
						
						leveltorp ++;
					}
					// The button is consumed even when no target is found; in that case nothing is
					// fired or charged.
					_controls.fire3 = false;
					_controls.ft3 = true;
				}
			}
		  }
		  catch(Exception ex)
		  {
			  
		  }
		  
		  // Always returns true; any exception inside the loop is swallowed.
		  return true;
	   }

		/**
		 * Gives every submarine, ship and weapon a new random position within its bounds, under
		 * the SurfaceHolder lock.
		 */
		public void doStart() 
		{
			synchronized (sh)
			{
			  try
			  {
				Submarine sub;
			    for (int is = 0; is < Subs.size(); is++) 
			    {
			    	sub = Subs.get(is);
			    	sub.doStart();
				}
			    
			    Ship ship;
			    for (int ish = 0; ish < Ships.size(); ish++) 
			    {
			    	ship = Ships.get(ish);
			    	ship.doStart();
			    }
			    
			    Weapon wp;
			    for (int iwp = 0; iwp < Weapons.size(); iwp++) 
			    {
			    	wp = Weapons.get(iwp);
			    	wp.doStart();
			    }
			  }
			  catch(Exception ex)
			  {
				  Log.i("sb-ds",String.valueOf(ex.getMessage()));
			  }
			}
		}

		/**
		 * One game tick. The order is level checks, spawning, AI and collisions on current
		 * positions, then doDraw, which moves and draws the units. All of it runs under the
		 * SurfaceHolder lock, which the unit doStart methods and setSurfaceSize also take.
		 */
		@Override
		public void run()
		{
			Canvas c = null;
		    try 
		    {
		    	c = sh.lockCanvas(null);
			    synchronized (sh) 
			    {
			    	if (pause == false)
			    	{
				    	leveltime ++;
				    	levelMon();
				    	subNew();
				    	doMonitoring();
				        doDraw(c);
			    	}
			    	else
			    	{
			    		// While paused, only the background and the pause label are drawn, so
			    		// units vanish from view but keep their state.
			    		c.drawBitmap(natura, 0, 0, paint);
			    		c.drawText(getResources().getString(R.string.pause), Width/2 - 100 * gsize, Height/2  - 25 * gsize, paintBig);
			    	}

			    }
		    } 
		    catch(Exception ex)
		    {
		    	Log.i("sb-run","MainTask exception");
		    }
		    finally 
		    {
		        // Posts only a canvas that was actually locked.
		        if (c != null)
		            sh.unlockCanvasAndPost(c);
		    }
		}
	
		/**
		 * delayNewSub counts ticks until the next spawn check; countDollOld holds the previous
		 * tick's money for the colour change in levelMon.
		 */
		public int delayNewSub = 0;
		public int countDollOld = 0;
		public void subNew()
		{
			Submarine sub;
			
			subcount = 0;
			for (int is = 0; is < Subs.size(); is++) 
			{
				sub = Subs.get(is);
				if (sub.lost == false) subcount ++;
			}
			
			delayNewSub --;
			// A spawn check runs when the delay expires or when no live submarine remains.
			if (delayNewSub < 0 | subcount == 0)
			{
				// Example: rank 1, difficulty 0, level 3 gives a delay of 130−20−3 = 107 ticks.
				// The cap below is (game+1+startgame)·4, so 8 live subs at rank 1.
				delayNewSub = (130-(game+startgame)*20)-level;
				if (subcount < ((game+1+startgame)*4) & boss == false)
				{
					// rank 0, 1 or 2, each step decided by a fresh random draw
					newSub(false, Math.random() > 0.2f+(game/6f)?0:Math.random() > 0.2f+(game/6f)?1:2);
				}
			}

			
			// A new ship appears only while money is positive; its rank image follows the current
			// rank.
			if (Ships.size() < 1 & countDollars > 0)
			{
				newShip(game);
			}

		}
		
		/**
		 * Three passes under the SurfaceHolder lock: ship repair and smoke, then each submarine's
		 * firing, death, bubbles and speed, then each weapon against submarines, other weapons and
		 * ships. Any exception ends the pass silently.
		 */
		public void doMonitoring() 
		{
				synchronized (sh)
				{
				try
				{
				int is = 0;
			    Ship ship;
			    for (int ish = 0; ish < Ships.size(); ish++) 
			    {
			    	ship = Ships.get(ish);
	            	if (ship.armorsize > ship.getArmor())
	            	{
	            		// A damaged ship regains 0.02 armor per tick. shipTimer drops by the
	            		// missing armor each tick, so heavier damage smokes more often. Example:
	            		// 30 missing puts out a puff about every 10 ticks after the reset to 300.
	            		ship.incArmor(0.02f);
	            		float missingArmor = ship.armorsize - ship.getArmor();
	            		ship.shipTimer = (int) (ship.shipTimer - missingArmor);
	            		// At most 50 bubbles and smoke puffs exist at once.
	            		if (Boobles.size() < 50 & (ship.shipTimer < 0 | ship.lost) & ship.smoke) 
	            		{
	            			Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2,usize);
	            			bbl.ofset = new PointF(0, -1);
	            			bbl.rebound = false;
	            			bbl.SPEED = 2;
	            			bbl.scaledY = false;
	            			bbl.boundMin = new PointF(0, 0);
	            			bbl.boundMax = new PointF(Width, Height);
	            			bbl.boundStop = false;
	            			bbl.fire = true;
	            			bbl.doStart( ship.location.x + ship.W / 2-(ship.lost?bbl.Wl/2:bbl.W/2), ship.location.y + ship.H/2 - bbl.H);
	            			Boobles.add(bbl);
	            			ship.shipTimer = 300;
	            			// A sunk ship puts out one final puff in its lost image, then smoke is
	            			// turned off so it puts out no more.
	            			if (ship.lost)
	            			{
	            				bbl.SetLost();
	            				ship.smoke = false;
	            			}
	            		}
	            	}
				}
				
				
				
				Submarine sub;
				Weapon wp, wpd;
			    for (is = 0; is < Subs.size(); is++) 
			    {
			    	sub = Subs.get(is);
			    	wpd = null;
			    	// On difficulty 2 every submarine regenerates; otherwise only the boss does.
			    	if (startgame > 1 | sub.boss == true)
			    	{
			    		sub.incArmor(0.02f);
			    	}
			    	// Shielded subs look for a falling, moving, live weapon that overlaps them
			    	// horizontally and whose bottom is 0 to 100 px above the sub, skipping the
			    	// subs' own upward torpedoes, and choose the one with the smallest y.
			    	for (int iwp = 0; iwp < Weapons.size(); iwp++) 
			    	{
			    		wp = Weapons.get(iwp);
			    		float dify = (sub.location.y - (wp.location.y + wp.H));
			    		if (
			    			    sub.shield & 
			    			    (dify < 100) &
			    			    (dify > 0) &
			    			    wp.ofset.y != -1 &

			    			    wp.SPEED > 0 & 
			    			    sub.fire == false &
			    			    wp.lost == false & 
			    			    (sub.lost == false) &
							    (wp.location.x + wp.W > sub.location.x ) &
							    (wp.location.x < sub.location.x + sub.W ) &			    			
			    			    (wpd == null || wp.location.y < wpd.location.y)
						   )
			    			wpd = wp;
			    		
			    	}
			    	
			    	// The interceptor is launched upward from the sub's top at the threat's x,
			    	// with at most 30 weapons in play; fire then locks the shield until refire
			    	// runs out.
			    	if (Weapons.size() < 30 & wpd != null)
			    	{
			    		Weapon torp = new Weapon(sh,ctx, R.drawable.torpeda, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp:null, sub.boss?usize*(1+game/10f):usize);
						torp.ofset = new PointF(0, -1);
						torp.rebound = false;
						torp.SPEED = sub.boss?7:3;
						torp.setArmor(sub.boss?3:1);
						torp.scaledY = false;
						torp.boundMin = new PointF(0, Height/4);
						torp.boundMax = new PointF(Width, Height);
						torp.boundStop = false;
						torp.doStart(wpd.location.x + wpd.W/2, sub.location.y);
						torp.setSizeUnit(2,1);
						Weapons.add(torp);
						
						sub.fire = true;
						// Non-boss cooldown is 60/(game+startgame+1)+10 ticks with integer
						// division, the boss's always 10. Example: rank 1, difficulty 0 gives 40
						// ticks.
						sub.refire = (sub.boss?0:1) * (60/(game+startgame+1))+10;
			    	}
			    	
					if (sub.refire >= 0 & sub.fire)
					{
						sub.refire --;
						if (sub.refire < 0)
							sub.fire = false;
					}
					
					// Setting lost below ensures the kill is counted once. During a boss fight
					// only the boss's death adds to levelsubs, and it clears boss; the reward is
					// paid for every kill.
					if (sub.lost == false  &  sub.getArmor() <= 0)
					{
						if (boss == false | sub.boss)
						{
							levelsubs ++;
							boss = false;
						}
						
						// Example: a sub worth 1500 adds 15 to the bonus.
						bonus += sub.dollars/100;
						bonusmax = bonus > bonusmax ? bonus : bonusmax;
						countSubs ++;
						countDollars += sub.dollars;
						level$plus += sub.dollars;
						sub.SetLost();
						sub.ofset = new PointF(0, 1);
						sub.rebound = false;
					}
					
					// Damaged subs count subTimer down by the missing armor, at most 50 per tick,
					// and release a bubble when it drops below 0 or when sunk. The timer resets to
					// 1000, so more damage means more frequent bubbles.
					if (sub.armorsize == 0 | sub.armorsize > sub.getArmor())
					{
						float missingArmor = sub.armorsize - sub.getArmor();
						
						sub.subTimer = (int) (sub.subTimer - (missingArmor<50?missingArmor:50)); 

						if (Boobles.size() < 50 & sub.air & (sub.subTimer < 0 | sub.lost))
						{
							Booble bbl = new Booble(sh, ctx, R.drawable.booble, R.drawable.boobles2,usize);
							bbl.ofset = new PointF(0, -1);
							bbl.rebound = false;
							bbl.SPEED = 2;
							bbl.scaledY = false;
							bbl.boundMin = new PointF(0, Height/4);
							bbl.boundMax = new PointF(Width, Height);
							bbl.boundStop = false;
							// Bubbles are shrunk to 0.2 of their created size.
							bbl.setSizeUnit(0.2f);
							bbl.fire = true;
							bbl.doStart( sub.location.x + sub.W / 2 - bbl.W/2, sub.location.y + sub.H / 2 - bbl.H);
							Boobles.add(bbl);
							sub.subTimer = 1000;
							if (sub.lost)
							{
								bbl.SetLost();
								sub.air = false;
							}
						}
					}
			    			
			    	// Checks this sub against each ship for an upward shot. canFire needs fewer
			    	// than 30 weapons, ship and sub both afloat, and fire2 clear, or on difficulty
			    	// 2 fire clear. rebound clears fire2 each time the sub turns or meets a
			    	// vertical bound.
			    	for (int ish = 0; ish < Ships.size(); ish++) 
			    	{
			    		ship = Ships.get(ish);
			    		float difxShipSub = (ship.location.x + ship.W/2) - (sub.location.x + sub.W/2);
			    		float difyShipSub = Math.abs((ship.location.y + ship.H/2) - (sub.location.y + sub.H/2));
			    		// twp estimates the torpedo's travel time in ticks as the vertical gap
			    		// over 3, or over 6 for a boss; tsh is the ship's time to close the
			    		// horizontal gap.
			    		float twp = difyShipSub/(sub.boss?6:3);
			    		float tsh = 0;
			    		
			    		// A stopped ship keeps tsh at 0 and is not divided by.
			    		if (ship.SPEED != 0)
			    			tsh = Math.abs(difxShipSub/ship.SPEED);
			    				    		
				    	boolean canFire = Weapons.size() < 30 &
				    			ship.lost == false &
				    			(
				    			 (sub.fire2 == false  | (startgame > 1 & (sub.fire == false)))
				    			) &
				    			sub.lost == false;
				    	// underShip means the sub is almost directly under the ship, within 10 px
				    	// centre to centre.
				    	boolean underShip = Math.abs(difxShipSub) < 10;
				    	// leadShot (from level 2) aims ahead: the ship is heading toward the sub
				    	// and would arrive within 5 ticks of the torpedo. Example: a gap of 300
				    	// gives twp 100, and a ship 200 px away at SPEED 2 gives tsh 100, so the
				    	// sub fires.
				    	boolean leadShot = (level > 1) & (ship.SPEED * difxShipSub < 0) & 
				        		(
				    			    Math.abs(Math.abs(tsh)-twp)<=5
								);
	
				    	if ((underShip | leadShot) & canFire )
				    	{
				    		Weapon torp = new Weapon(sh, ctx, R.drawable.torpeda, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp:null, sub.boss?usize*(1+game/10f):usize);
							torp.ofset = new PointF(0, -1);
							torp.rebound = false;
							torp.SPEED = sub.boss?7:3;
							torp.setArmor(sub.boss?3:1);
							torp.scaledY = false;
							torp.boundMin = new PointF(0, Height/4);
							torp.boundMax = new PointF(Width, Height);
							torp.boundStop = false;
							torp.doStart(sub.location.x + sub.W/2,  sub.location.y); 
							torp.setSizeUnit(2,1);
							Weapons.add(torp);	
							
							sub.fire2 = true;
							// On difficulty 2 this shot also starts the refire cooldown, so the
							// shield and the ship attack share one lock.
							if (startgame > 1)
							{
								sub.fire = true;
								sub.refire = (sub.boss?0:1) * (60/(game+startgame+1))+10;
							}
							
				    	}
	
			    	}
			    	
			    	// Reset every tick; the weapon pass lowers it while a weapon is close.
			    	sub.toweapon = 1000;
			    	// subTimer2 is the dodge cooldown, falling by 10+10·game per tick. Example:
			    	// rank 1 takes 50 ticks from 1000 to 0.
			    	if (sub.subTimer2 > 0)
			    		sub.subTimer2 = sub.subTimer2 - (10 + game*10);
			    	
					// subTimer3 is an acceleration level. It rises by 20+20·game while the sub
					// felt threatened last tick (acc) and decays otherwise.
					if (sub.subTimer3 > 0  & sub.acc == false)
						sub.subTimer3 = sub.subTimer3 - (10 + game*10);
			    	
					if (sub.subTimer3 < 1000 & sub.acc)
						sub.subTimer3 = sub.subTimer3 + (20 + game*20); 
			    	// acc is cleared before the weapon pass sets it again, so the value is used on
			    	// the following tick.
			    	sub.acc = false;
			    	// Speed is round(((game+startgame)/2+1)·subTimer3/(1000·subSize)+1). Example:
			    	// rank 1, difficulty 0, subTimer3 1000, subSize 1 gives round(2.5) = 3; the
			    	// starting value −1 gives 1.
			    	sub.SPEED = Math.round(((game+startgame)/2f+1) * (sub.subTimer3 / (1000f*sub.subSize)) +1);
				}
			    

			    for (int iwp = 0; iwp < Weapons.size(); iwp++) 
			    {
			    	wp = Weapons.get(iwp);
			    	for (is = 0; is < Subs.size(); is++) 
			    	{
			    		sub = Subs.get(is);
			    		float difx = wp.location.x + wp.W / 2 - (sub.location.x + sub.W / 2);
			    		float dify = wp.location.y + wp.H / 2 - (sub.location.y + sub.H / 2);
			    		
			    		// A weapon is noticed only while it moves, except by a boss, which also
			    		// notices stationary mines.
			    		boolean detectable = wp.SPEED != 0 | sub.boss;
						// Near means a live weapon that is not a submarine's own upward torpedo
						// and whose centre is within 30 px plus both half widths.
						boolean nearInX = (sub.lost == false)
							& (wp.ofset.y != -1)
							& wp.lost == false
							& (Math.abs(difx) < wp.W / 2 + sub.W / 2 + 30)
							& (detectable)
							;
			    		
			    		if (nearInX & (Math.abs(dify) < wp.H / 2 + sub.H / 2 + 30)
			    			)
			    			if (sub.radar)
			    				if (dify-sub.H-wp.H/2 < 0 & sub.toweapon > Math.abs(difx))
			    					if (sub.toweapon > Math.abs(difx))
			    					{
			    						sub.toweapon = difx > dify ? dify : difx;
			    						if (sub.subTimer2 <=0)
			    						{
			    							if (difx > 0) 
			    								sub.ofset.x = -1;
			    							if (difx < 0) 
			    								sub.ofset.x = 1;
			    							sub.ofset.y = 1;
			    							sub.subTimer2 = 1000;
			    						}
			    						
			    						sub.acc = true;
			    					}
			    		
			    		// Exploding weapons still hit while their blast size is above 0, so an
			    		// explosion damages every sub it overlaps.
			    		boolean overlapsInX = (sub.lost == false) & 
						    (wp.ofset.y != -1) & 
						    (
						    (wp.lostSize > 0) |
						    (wp.lost == false)
						    )&
						    Math.abs(difx) < wp.W / 2 + sub.W / 2;
						if (
							overlapsInX
							& Math.abs(dify) < wp.H / 2 + sub.H / 2
				    		)
						{
							// A live hit does ten times the weapon's armor; a blast does half of
							// it on every tick of overlap. Example: a power-2 torpedo with armor 3
							// does 30 on contact, then 1.5 per tick. Armor is clamped at 0.
							sub.setArmor(sub.getArmor() - wp.getArmor()/(wp.lost?2f:0.1f));
							if (sub.getArmor() < 0)
								sub.setArmor(0);
							wp.lost = true;
						}
			    	}
			    	
			    	for (int jwp = 0; jwp < Weapons.size(); jwp++) 
			    	{
			    		Weapon wp2 = Weapons.get(jwp);
			    		float difx = Math.abs(wp.location.x + wp.W / 2 - (wp2.location.x + wp2.W / 2));
			    		float dify = Math.abs(wp.location.y + wp.H / 2 - (wp2.location.y + wp2.H / 2));
						if (wp2.equals(wp) == false)
						{
							// Live weapons moving in opposite vertical directions destroy each
							// other on contact. setsOffWp2 and setOffByWp2 let an explosion set off a
							// stationary weapon (SPEED 0, such as a mine halted at its stop
							// depth), so mines can chain.
							boolean headOn = wp2.lost == false 
									& wp.lost == false
									& wp.ofset.y*wp2.ofset.y == -1;
							
							boolean setsOffWp2 = wp2.SPEED == 0 & wp.lost == true & wp.lostSize > 0;
							boolean setOffByWp2 = wp.SPEED == 0 & wp2.lost==true;
							
							boolean collidesInX = ((headOn)| ((wp2.lostSize > 0 & setOffByWp2)| setsOffWp2)) &
									difx < wp.W / 2 + wp2.W / 2;
							
							// Marking both lost starts their explosion animation in Weapon.doDraw
							// on the next draw.
							if (dify < wp.H / 2 + wp2.H / 2 & collidesInX)
							{
								wp.lost = true;
								wp2.lost = true;
							}
								
						}
			    	}
			    	
			    	for (int ish = 0; ish < Ships.size(); ish++) 
			    	{
			    		ship = Ships.get(ish);
			    		float difx = Math.abs(wp.location.x + wp.W / 2 - (ship.location.x + ship.W / 2));
			    		float dify = Math.abs(wp.location.y + wp.H / 2 - (ship.location.y + ship.H / 2));
			    		// The ship is hit by live weapons not moving down, which excludes its own
			    		// mines and torpedoes, and by any blast, its own included. The vertical
			    		// test uses only a sixth of the ship's height.
			    		boolean liveFromBelow = wp.lost == false   & wp.ofset.y != 1;
						boolean exploding = (wp.lost == true) & (wp.lostSize > 0) ;
						boolean hitsInX = (liveFromBelow | exploding) & (difx < wp.W / 2 + ship.W / 2);
			    		if (dify < wp.H / 2 + ship.H / 6 & hitsInX) 
			    		{
			    			// A live hit does ten times the weapon's armor and a blast a tenth of
			    			// it per tick. Example: an armor-1 torpedo does 10, and a 40-armor
			    			// ship sinks on its fourth hit.
			    			ship.setArmor(ship.getArmor() - wp.getArmor()/(wp.lost?10f:0.1f));
			    			if (ship.getArmor() <=0)
			    			{
			    				// The ship's price is charged once, on the tick it sinks.
			    				if (ship.lost == false)
			    				{
				    				countDollars -= ship.dollars;
									level$minus  += ship.dollars;
									levelships ++;
			    				}
			    				ship.SetLost();
			    				ship.ofset = new PointF(0, 1);
			    				ship.rebound = false;
			    			}
			    			wp.lost = true;
			    		}
			    	}
			    }
				}
				catch(Exception ex)
				{
					
				}
			}

		}
		
		
		/**
		 * Places the fire buttons along the bottom edge at 50·gsize above it. Example: 1920×1080
		 * at gsize 1 with gravity on puts the controls and fire2 at x 1820, fire3 at 100 and fire1
		 * at 1670. Joystick mode lines up fire2, fire1 and fire3 from x 60 in steps of 125.
		 */
		public void setControlPosition()
		{
            int interval = Math.round(100 * gsize);
            int interval2 = Math.round(100 * gsize);
            int interval3 = Math.round(50 * gsize);
            
            int interval5 = Math.round(60 * gsize);
            int interval4 = Math.round(125 * gsize);
            if (Width > Height)
            {
                // Buttons are spaced 125 apart in landscape and 100 in portrait.
                interval = Math.round(125 * gsize);
            }
            
            if (useGravity)
            {
				_controls.setPosition(new Point(Width - interval2, Height - interval3));
				_controls.setPositionFire3(new Point(interval2, Height - interval3));
				_controls.setPositionFire2(new Point(Width - interval2, Height - interval3));
				_controls.setPositionFire1(new Point(Width - interval4 - interval, Height - interval3));
           }
            else
            {
            	_controls.setPosition(new Point(Width - interval2, Height - interval3));
            	_controls.setPositionFire2(new Point(interval5, Height - interval3));
            	_controls.setPositionFire1(new Point(interval5 + interval, Height - interval3));
            	_controls.setPositionFire3(new Point((interval * 2) + interval5, Height - interval3));
            }
		}

		/**
		 * Called on every surface size change. It stretches the background, refits control
		 * positions, and gives all units bounds matching the new size before placing them again.
		 * Subs get random positions in the lower two thirds, ships return to the centre at a
		 * quarter height, and weapons are scattered at random.
		 */
		public void setSurfaceSize(int width, int height) 
		{
			synchronized (sh) 
			{
				try 
				{
					Width = width;
			        Height = height;
			        
			        BitmapFactory.Options ops = new BitmapFactory.Options();
			    	ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
			        // The background is stretched to the surface. The strip takes the full width
			        // and its drawable's height times gsize.
			        natura = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.natura, ops), width, height, false);
			        Bitmap line20 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.line_20, ops);
			        line   = Bitmap.createScaledBitmap(line20, width, Math.round(line20.getHeight()*gsize) , false);
			        
					setControlPosition();

			    	Submarine sub;
			    	for (int is = 0; is < Subs.size(); is++) 
			    	{
			    		sub = Subs.get(is);
			    		sub.boundMin.x = 0;
			    		sub.boundMax.x = width;
			    		sub.boundMin.y = height/3;
			    		sub.boundMax.y = height;

			    		sub.setSurfaceSize(width, height);
			    		sub.doStart();
					}
			    	
					Ship ship;
			    	for (int ish = 0; ish < Ships.size(); ish++) 
			    	{
			    		ship = Ships.get(ish);
			    		ship.boundMin.x = 0;
			    		ship.boundMax.x = width;
			    		ship.boundMin.y = 0;
			    		ship.boundMax.y = height;
			    		ship.setSurfaceSize(width, height);
			    		ship.doStart(width/2,height/4);
					}

					Weapon wp;
			    	for (int iwp = 0; iwp < Weapons.size(); iwp++) 
			    	{
			    		wp = Weapons.get(iwp);
			    		wp.boundMin.x = 0;
			    		wp.boundMax.x = width;
			    		wp.boundMin.y = 0;
			    		wp.boundMax.y = height;
			    		wp.setSurfaceSize(width, height);
			    		wp.doStart();
					}
				}
				catch(Exception ex)
				{
					
				}
			}
		}

		public void levelMon() 
		{
			try
			{
			// The money text turns red when money fell since the last tick and black when it rose,
			// and keeps its colour otherwise.
			if (countDollOld > countDollars)
			{
				paint$.setColor(Color.RED);
			}
			if (countDollOld < countDollars)
			{
				paint$.setColor(Color.BLACK);
			}
			
			countDollOld = countDollars;
				// A boss appears on levels 4, 9, 14 and so on, one kill before the quota. The kill
				// quota is 20 in career mode, otherwise game·10+10. Existing subs stop rebounding
				// so they drift off screen, and boss blocks further regular spawns.
				if (boss == false && (level+1) % 5 == 0 ) 
				{
					if (levelsubs == ((career?10:(game*10)) + 10) - 1)
					{
						Submarine sub;
						for (int is = 0; is < Subs.size(); is++) {
							sub = Subs.get(is);
							sub.rebound = false;
						}
						boss = true;
						newSub(true,2);
					}
				}
				
				// The level ends when levelsubs reaches the quota exactly. The pause stops run
				// from calling levelMon again before levelInfo zeroes levelsubs, which would
				// otherwise raise the level on every tick.
				if (levelsubs == ((career?10:(game*10)) + 10))
				{
					level++;
					updatevalues();
					newLevel();
					pause();
					handler.postDelayed(levelInfo, 100L);
				}
					
				if (career)
				{
					// In career mode the rank is level/5 capped at 3: levels 1 to 4 give rank 0,
					// and 5 to 9 give rank 1.
					game  = level/5;
					if (game > 3)
						game = 3;
				}
	
				
				// No ship and negative money ends the game. Setting money to 0 keeps this from
				// firing again and also keeps subNew from spawning a new ship.
				if (Ships.size() == 0  &  countDollars < 0 )
				{
					bonusmax = bonus > bonusmax ? bonus : bonusmax;
					MainActivity.db = MainActivity.dbopen.getWritableDatabase();
					MainActivity.db.execSQL("UPDATE tvalues"+
			    			" SET "+
			    			"bonusmax="+bonusmax
			    			);
					MainActivity.db.close();					
					handler.postDelayed(gameover, 100L);
					countDollars = 0;
				}
	
	
				// On a rank change the fire buttons get more ammunition, fstart·(game/2+1), so
				// rank 2 doubles it. Armor and power are set to the rank and saved.
				if (game != gameOld  &  (ctx != null  ) )
				{
					handler.postDelayed(careerinfo, 100L);
					_controls.dec = game+1;
					_controls.frem1 = _controls.ftotal1 = _controls.fstart1 * ((game/2f)+1);
					_controls.frem2 = _controls.ftotal2 = _controls.fstart2 * ((game/2f)+1);
					gameOld = game;
					armorShip = game;
					powerTorp = game;
			    	MainActivity.db = MainActivity.dbopen.getWritableDatabase();
			    	MainActivity.db.execSQL("UPDATE settings"+
			    			" SET "+
			    			"sbarmor="+armorShip+", "+
			    			"sbpower="+powerTorp);
			    	MainActivity.db.close();
				}
	
			}
			catch(Exception ex)
			{
				Log.i("sb-levmon", String.valueOf(ex.getMessage()));
			}

		}

		/**
		 * Starts over at level 1 with 100000 in money and no ships or subs; in career mode armor
		 * and power drop to 0. bonusmax is saved before the bonus is cleared.
		 */
		public void resetGame()
		{
				level = 1;
				newLevel();
				removeShip();
				removeSubs(0);
				countSubs = 0;
				levelsubs = 0;
				boss = false;
				countDollars = 100000;
				armorShip = career?0:armorShip;
				powerTorp = career?0:powerTorp;
				bonusmax = bonus > bonusmax ? bonus : bonusmax;
				MainActivity.db = MainActivity.dbopen.getWritableDatabase();
				MainActivity.db.execSQL("UPDATE tvalues"+
		    			" SET "+
		    			"bonusmax="+bonusmax
		    			);
				bonus = 0;
				MainActivity.db.execSQL("UPDATE settings"+
		    			" SET "+
		    			"sbarmor="+armorShip+","+
		    			"sbpower="+powerTorp
		    			);
				MainActivity.db.close();
		}
		
		/**
		 * Refills both fire buttons. Below rank 2 it keeps at most the first five subs, sinks
		 * every non-boss sub among them so they drift off, and sets every weapon off; from rank 2
		 * on, units carry over into the new level.
		 */
		public void newLevel() 
		{
			try
			{
			Submarine sub;
			Weapon wp;
			
			_controls.frem1 = _controls.ftotal1;
			_controls.frem2 = _controls.ftotal2;
			
			if (game < 2) {
				removeSubs(5);
				
				for (int is = 0; is < Subs.size(); is++) 
				{
					sub = Subs.get(is);
					if (sub.boss == false)
					{
						sub.SetLost();
						sub.ofset = new PointF(0, 1);
						sub.rebound = false;
					}
				}
				
				for (int iwp = 0; iwp < Weapons.size(); iwp++) 
				{
					wp = Weapons.get(iwp);
					wp.lost = true;
				}
			}
			
			}
			catch(Exception ex)
			{
				
			}
		}

		public float subSizeByLevel(int level,int maxlevel)
		{
        	// randomSize is uniform in [0.5, 1.5). It is kept only inside 1 ± level*0.5/maxlevel,
        	// otherwise the size is 1. Level 2 with maxlevel 10 keeps 0.9..1.1. At game 3,
        	// maxlevel is 1, so every level allows the full range.
        	double randomSize =  0.5+Math.random();
			// maxlevel is 10−3·game, so the allowed spread widens with rank: 10 at rank 0, 4 at
			// rank 2.
			double spread = (level*0.5)/maxlevel;
			float size = (float) ((randomSize > 1-spread  & randomSize < 1+spread)?randomSize:1);
			return size;
		}
		
		public void newSub(boolean isboss,int rank)
		{
			try
			{
				// A boss has size 1+(game+1)/2, so 2 at rank 1; regular subs take their size from
				// subSizeByLevel.
				float size = isboss?
						1+((game+1)/2f)
						:subSizeByLevel(level,10-(game*3));
			
					
				Submarine sub = new Submarine(sh, ctx, rank == 0 ? R.drawable.sub : rank == 1 ?R.drawable.subi:R.drawable.subs, rank == 0 ? R.drawable.sub1 : rank ==1? R.drawable.subi1:R.drawable.subs1,usize * size);
				
	        	// Rank 1 adds radar dodging; rank 2 adds radar and the interceptor shield.
	        	sub.radar = rank > 0;
	        	sub.shield = rank > 1 ;
	        	sub.paintLife1.setColor(rank == 0 ? Color.GRAY : Color.BLACK);
				sub.boss = isboss;
	        	
				int subarmor = 10;
				// Armor is 10, plus 10 per tenth of size above 1, tripled for a boss, then
				// multiplied by startgame+1. Example: a regular sub of size 1.3 gets 10+30 = 40,
				// or 120 on difficulty 2.
				subarmor = (size>1?((isboss?3:1)*(Math.round((size-1)*10)*10)):0) + subarmor;
				sub.setArmor(subarmor*(startgame+1));
				sub.showLife = true;
				// Value is 1000+500·rank plus 1000 per tenth of size above 1, multiplied by game+2
				// for a boss. Example: rank 1 at size 1.3 is worth 4500; a rank-1 game's boss at
				// size 2 and rank 2 is worth 3·12000 = 36000.
				int cost = (isboss?(game+2):1) * (size>1?(500*rank + (1000+Math.round((size-1)*10)*1000)):(500*rank + (1000)));
				sub.dollars  = cost;
				// Each sub starts moving diagonally in a random one of the four directions.
				sub.ofset = new PointF(Math.random() > 0.5?1:-1, Math.random() > 0.5?1:-1);
				sub.rebound = true;
	        	sub.SPEED = isboss?2:1;
	    		sub.directScaledX = true;
	    		// Subs stay in the lower two thirds, starting a hull height below the one-third
	    		// line.
	    		sub.boundMin = new PointF(0, Height/3 + sub.H);
	    		sub.boundMax = new PointF(Width, Height);
	    		sub.doStart();
				Subs.add(sub);
			}
			catch(Exception ex)
			{
					
			}
		
		}

		private void doDraw(Canvas c) 
		{
			try
			{
			int countlife = ((career?10:(game*10)) + 10);
			int remaining = countlife - levelsubs;
			
			
			// levelMon tests the kill count with ==, so an overshoot is clamped back to the quota
			// so that the level can still end.
			if (remaining < 0) 
			{
				levelsubs = countlife;
			}

		    c.drawBitmap(natura, 0, 0, paint);
		    // The strip is drawn so that its middle sits 48·gsize above the bottom edge.
		    c.drawBitmap(line, 0, Height - (48*gsize + line.getHeight()/2), paint);
		    _controls.doDrawJoystick(c,_joystick);
		    
			
		    c.drawText(getResources().getString(R.string.remaining)+": "+remaining+" "+
		    		  getResources().getString(R.string.bonus)+" : " +bonus +" "+
		    		  getResources().getString(R.string.level)+" : " +(level) +" "+
		    		  getResources().getString(R.string.alllost)+" :"+countSubs			    		
		    		, Width - (Width>Height?550:450) *gsize, 20*gsize, paint);

		    c.drawText("$" + countDollars, Width - 100*gsize, (Width>Height?20:50) * gsize,paint$);

		    Submarine sub;
		    for (int is = 0; is < Subs.size(); is++) 
		    {
		    	sub = Subs.get(is);
		    	// Units that are fully outside their bounds are disposed and removed from their
		    	// list.
		    	if (sub.outBound())
		    	{
					sub.dispose();
		    		Subs.remove(sub);		    		
		    	}
		    	else
		    		sub.doDraw(c);
			}

		    Ship ship;
		    for (int ish = 0; ish < Ships.size(); ish++) 
		    {
		    	ship = Ships.get(ish);
		    	if (ship.outBound())
		    	{
					ship.dispose();
		    		Ships.remove(ship);		    		
		    	}
		    	else
		    	{
		    		// A sunk ship drifts down at speed 2 along the ofset (0,1) set when it sank.
		    		if (ship.lost)
		    			ship.SPEED = 2;
		    		else{
		    			// With gravity, speed is gravity·1.5 rounded; with the joystick it is the
		    			// touch offset from initx over 10. Example: 35 px right gives round(3.5) =
		    			// 4. Either way it is clamped to −4..4.
		    			ship.SPEED = Math.round(
		    					(useGravity?gravity * 1.5f: (_controls._touchingPoint.x - _controls.initx)/10f)
		    					);
				    			if (ship.SPEED > 4)
				    			{
				    				ship.SPEED = 4;
				    			}
				    			if (ship.SPEED < -4)
				    			{
				    				ship.SPEED = -4;
				    			}
		    		}
		    		
		    		ship.doDraw(c);
		    	}
			}
			
		    Weapon wp;
		    for (int iwp = 0; iwp < Weapons.size(); iwp++) 
		    {
		    	wp = Weapons.get(iwp);
		    	if (wp.outBound())
		    	{
					wp.dispose();
					Weapons.remove(iwp);		    		
		    	}
		    	else
		    		wp.doDraw(c);
			}

		    Booble bbl;
		    for (int ibbl = 0; ibbl < Boobles.size(); ibbl++) 
		    {
		    	bbl = Boobles.get(ibbl);
		    	if (bbl.outBound())
		    	{
		    		bbl.dispose();
		    		Boobles.remove(ibbl);		    		
		    	}
		    	else
		    		bbl.doDraw(c);
			}
			}
			catch(Exception ex)
			{
				Log.i("sb-ddrw", String.valueOf(ex.getMessage()));
			}

		}
	    
	}

	
	/**
	 * Base class for every unit. It holds a normal and a lost bitmap, bounds, a direction ofset, a
	 * signed speed and armor with a health bar. doDraw moves the unit and draws it.
	 */
	public class DriveUnit
	{
		SurfaceHolder sh; 
		private Context ctx;
	
		public  Direct direct;
	    /**
	     * armorsize is the largest armor ever set and is the denominator of the health bar.
	     */
	    private float armor              = 0;
	    public 	float armorsize          = 0;
	    public 	int dollars              = 1000;
	    public  Paint lpaint             = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	    public 	int canvasWidth          = 300;
	    public 	int canvasHeight         = 300;
	    
	    /**
	     * Direction per axis, normally −1, 0 or 1; it is multiplied by SPEED to move.
	     */
	    public PointF ofset              = new PointF(0.0f, 0.0f);
	    public PointF boundMin           = new PointF(0.0f, 0.0f);
	    public PointF boundMax           = new PointF(500.0f, 500.0f);
	    public Bitmap bitmapSub          = null;
	    /**
	     * The bitmap actually drawn. It is rebuilt from bitmapSub, or from bitmapLost once lost,
	     * at the current size and the direction factors from getScaledX and getScaledY.
	     */
	    public Bitmap bitmapSubScaled    = null;
	    public Bitmap bitmapLost         = null;
	    
	    public boolean  rebound          = false;
	    public boolean  lost             = false;
	    public boolean  outbound         = false;  
	    public boolean  scaledX          = false;
	    public boolean  scaledY          = false;
	    public boolean  directScaledX    = false;
	    public boolean  directScaledY    = false;
	
	    public boolean  boundStop        = false;
	    
	    /**
	     * W and H are the current drawn size in pixels, kept non-negative; once lost they take the
	     * lost bitmap's size. Wl and Hl are the lost bitmap's size.
	     */
	    public float                H    = 0;
	    public float                W    = 0; 
	    public float               Hl    = 0;
	    public float               Wl    = 0;
	    
	    
	    /**
	     * Firing locks used by MainTask's submarine logic. fire is the refire cooldown lock, and
	     * fire2 is cleared whenever rebound turns the unit.
	     */
	    public boolean fire          	 = false;
	    public boolean fire2             = false;
	    public float screenSize          = 1;
	    
	    /**
	     * paintLife2 draws the full-width bar background and paintLife1 the remaining-armor part.
	     */
	    public Paint paintLife1          = new Paint();
	    public Paint paintLife2          = new Paint(); 
	    
	    public boolean showLife          = false;
	    public float sizeLifeLineH       = 0;
	    public float sizeLifeLineW       = 0;
	    public float xtab                = 20;

		public float getArmor() {
			return armor;
		}
		/**
		 * Only an increase raises armorsize, so damage keeps the original maximum. Example: set to
		 * 40, then damaged to 10, gives a bar at 25%.
		 */
		public void setArmor(float armor) {
			if (armor > this.armor)
				armorsize = armor;
			this.armor = armor;
			
		}
		
		/**
		 * Regeneration stops once armor reaches armorsize, but a final step can overshoot it by
		 * less than i.
		 */
		public void incArmor(float i)
		{
			if (armor < armorsize)
				armor = armor + i;
		}
	
	    public int SPEED                 = 1;
	    public PointF location           = new PointF(0.0f, 0.0f); 
	   
	    public DriveUnit()
	    {
	    	
	    }
	    
	    public DriveUnit(SurfaceHolder surfaceHolder, Context context,int idBitmap,int idBitmapLost,float iscreenSize) 
	    {
	    	sh  = surfaceHolder;
	        ctx = context; 
	        screenSize = iscreenSize;
			
	    	BitmapFactory.Options ops = new BitmapFactory.Options();
	    	ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;

	    	bitmapSub  = BitmapFactory.decodeResource(context.getResources(), idBitmap, ops);
	        bitmapLost = BitmapFactory.decodeResource(context.getResources(), idBitmapLost, ops);
	        
	        lpaint.setColor(Color.BLACK);
	        lpaint.setStyle(Style.FILL_AND_STROKE);
	        lpaint.setTextSize(40);

	        // New units start at 60% of screenSize. Example: usize 1 gives a unit 0.6 times its
	        // decoded bitmap.
	        setSizeUnit(screenSize * 0.6f);
	        paintLife1.setColor(Color.GRAY);
	        paintLife2.setColor(Color.RED);
	        
		}
	    
	    /**
	     * Scales from the current bitmaps, not the decoded ones, so repeated calls compound: 0.5
	     * twice gives a quarter. The label text and health bar dimensions scale too.
	     */
	    public void setSizeUnit(float iscaledSize)
	    {
    	 	lpaint.setTextSize(40*iscaledSize);
	        H  = bitmapSub.getHeight() * iscaledSize;
	        W  = bitmapSub.getWidth()   * iscaledSize;
	        Hl = bitmapLost.getHeight() * iscaledSize;
	        Wl = bitmapLost.getWidth()   * iscaledSize;
	        bitmapSub = Bitmap.createScaledBitmap(bitmapSub,  Math.round(W), Math.round(H), false);
        	bitmapLost = Bitmap.createScaledBitmap(bitmapLost,  Math.round(Wl), Math.round(Hl) , false);
        	bitmapSubScaled = Bitmap.createBitmap(bitmapSub);
	        
	        H  = Math.abs(H);
	        W  = Math.abs(W);
	        Hl = Math.abs(Hl);
	        Wl = Math.abs(Wl);
	        
	        sizeLifeLineH = 2*iscaledSize;
	        sizeLifeLineW = 20*iscaledSize;
	    }
	    
	    /**
	     * Scales width and height separately. The factors may be negative; W, H, Wl and Hl are
	     * made positive afterwards, and the bar dimensions use the absolute factors.
	     */
	    public void setSizeUnit(float iscaledSizeX,float iscaledSizeY)
	    {
        H  = bitmapSub.getHeight() * iscaledSizeY;
        W  = bitmapSub.getWidth() * iscaledSizeX;
        Hl = bitmapLost.getHeight() * iscaledSizeY;
        Wl = bitmapLost.getWidth() * iscaledSizeX;
        bitmapSub = Bitmap.createScaledBitmap(bitmapSub,  Math.round(W), Math.round(H), false);
    	bitmapLost = Bitmap.createScaledBitmap(bitmapLost,  Math.round(Wl), Math.round(Hl) , false);
    	bitmapSubScaled = Bitmap.createBitmap(bitmapSub);
	        
	        H  = Math.abs(H);
	        W  = Math.abs(W);
	        Hl = Math.abs(Hl);
	        Wl = Math.abs(Wl);
	        
	        sizeLifeLineH = 2*Math.abs(iscaledSizeY);
	        sizeLifeLineW = 20*Math.abs(iscaledSizeX);
	    }

	    /**
	     * Drops the surface, context and bitmaps. Callers in MainTask remove the unit from its
	     * list right after, except Weapon.doDraw; there lostSize stays at or below 0, so each
	     * later call returns again before drawing.
	     */
	    public void dispose()
	    {
	    	sh = null;
	        ctx = null; 
	        bitmapSub = null;
	        bitmapLost = null;
	        bitmapSubScaled = null;
	    }
 	   
	    /**
	     * With directScaledX the factor is the heading times the sign of the speed, and scaledX
	     * flips it. Example: a ship heading left at positive speed gives −1, flipped to 1 because
	     * ships set scaledX.
	     */
	    public float getScaledX(){ return (directScaledX?(directScaled*directSpeed):1)*(scaledX?-1:1); }
	    /**
	     * The vertical factor follows ofset.y only with directScaledY and a non-zero ofset.y;
	     * scaledY flips it.
	     */
	    public float getScaledY(){ return ((ofset.y == 0 | !directScaledY)?1:ofset.y) * (scaledY?-1:1); }
	    
	    /**
	     * Switches to the lost image at its own size, keeping the current direction factors.
	     */
	    public void SetLost()
	    {
	    	bitmapSubScaled = Bitmap.createScaledBitmap(bitmapLost, Math.round(Wl * getScaledX()), Math.round(Hl * getScaledY()), false); 
	    	H  = Math.abs(Hl);
	        W  = Math.abs(Wl);
	    	lost = true; 
	    }
	    
	    /**
	     * Used by Weapon each explosion tick to redraw the blast as a w×h image.
	     */
	    public void SetLost(int w,int h)
	    {
	    	lost = true; 
	    	bitmapSubScaled = Bitmap.createScaledBitmap(bitmapLost, Math.round(w * getScaledX()), Math.round(h * getScaledY()), false); 
	    	H  = Math.abs(h);
	        W  = Math.abs(w);
	    }
	    
	    public void doStart() 
	    {
	    	synchronized (sh) 
	    	{                
	    		// Random position that keeps the whole unit inside its bounds. Example: bounds
	    		// 0..1000 with W 200 give x from 0 to 800.
	    		location.x 		= boundMin.x + Math.round((boundMax.x - W - boundMin.x) * Math.random());
	    		location.y 		= boundMin.y + Math.round((boundMax.y - H - boundMin.y) * Math.random());
	    		
	    	    bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub, Math.round(W * getScaledX()), Math.round(H * getScaledY()), false); 	   
	    	}
	
	    }
	    
	    public void doStart(float x,float y) 
	    {
	    	synchronized (sh) 
	    	{                
	    		location.x 		= x;
	    		location.y 		= y;
	    		
	    	    bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub, Math.round(W * getScaledX()), Math.round(H * getScaledY()), false); 	   
	    	}
	
	    }
	
	    public void doStart(PointF iboundMin, PointF iboundMax, PointF ilocation, int speed) 
	    {
	    	synchronized (sh) 
	    	{
	    		// Assigns the given objects directly, so later changes to those PointF objects
	    		// move this unit's bounds and position too.
	    		boundMin = iboundMin;
	    	    boundMax = iboundMax;
	    	    location = ilocation;
	    	    SPEED    = speed;
	    	}
	    }
	    
	    public void setSurfaceSize(int width, int height) 
	    {
	    	// synchronized to make sure these all change atomically
	    	synchronized (sh) 
	    	{
	    		canvasWidth = width;
	    		canvasHeight = height;
	    	}
	    }

	    float directScaled = 1;
	    int directSpeed = 1;
	    
	    public void rebound() 
	    {
	        // Looks two steps ahead on each axis. At an edge a boundStop unit halts (SPEED 0);
	        // otherwise it reverses. Reversing horizontally also rebuilds the bitmap for the new
	        // direction.
	        if (
	        		(location.y + ofset.y*SPEED*2 > boundMax.y - H) |
	                (location.y + ofset.y*SPEED*2 < boundMin.y)
	           ) 
	        {
	            if (boundStop  )
	            {
	                SPEED = 0;
	            }
	            else
	            {
	                ofset.y *= -1;
	            }
	            fire2 = false;
			}
			if (
	                (location.x + ofset.x*SPEED*2 > boundMax.x - W) |
	                (location.x + ofset.x*SPEED*2 < boundMin.x)
				) 
			{
	            	if (boundStop )
	            	{
	            		SPEED = 0;
	            	}
	            	else
	            	{
	            		ofset.x *= -1;
	            		fire2 = false;
	            		bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub, Math.round(W * getScaledX()), Math.round(H * getScaledY()), false); 
	            	}
	            }		
		}
	    
	    public boolean outBound()
	    {
			// True only once the unit has passed an edge completely: for example x above
			// boundMax.x, or below boundMin.x−W.
			return (
	        		(location.y > boundMax.y )|
	        		(location.y < boundMin.y - H ) |
	                (location.x > boundMax.x ) |
	                (location.x < boundMin.x - W)
	                );
	    }
	    
	    /**
	     * The initializer runs while H is still 0, so hline starts at 0. Ship sets 0.6 and
	     * Submarine 0.45, and doDraw uses it as a fraction of H for the health bar's height on the
	     * unit.
	     */
	    public float hline = H * 0.6f;
	    
	    public void doDraw(Canvas canvas) 
		{
			// Keeps the facing in step with the heading and speed sign. A boundStop unit rebuilds
			// its bitmap on every draw.
			if (ofset.x != 0)
			{
				if (SPEED != 0)
				directSpeed = SPEED / Math.abs(SPEED);
				
				if ((directScaled != ofset.x) | boundStop)
				{
					directScaled = ofset.x;
					bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub, Math.round(W * getScaledX()), Math.round(H * getScaledY()), false); 
				}
			}
			
			if (rebound) rebound();
			
	        // The step is round(max(gsize,1)·SPEED) pixels per axis. Example: gsize 2.2 and SPEED
	        // 3 give 7 px per tick.
	        location.x += (Math.round((gsize > 1?gsize:1) *SPEED) * ofset.x);
	        location.y += (Math.round((gsize > 1?gsize:1) *SPEED) * ofset.y);

	        canvas.drawBitmap(bitmapSubScaled, location.x, location.y, null);		    		
	
	        if (showLife)
	        {
	        	if (lost == false)
	        	{
	        		// The health bar fills from the left when the unit moves right and from the
	        		// right edge otherwise, so the fill starts at the unit's rear.
	        		if (SPEED * ofset.x > 0)
	        		{
	        			canvas.drawRect(location.x + sizeLifeLineW,location.y + H*hline - sizeLifeLineH,location.x + W - sizeLifeLineW,location.y + H*hline + sizeLifeLineH, paintLife2);
	        			canvas.drawRect(location.x + sizeLifeLineW,location.y + H*hline - sizeLifeLineH , location.x + sizeLifeLineW + (W - sizeLifeLineW*2)*(armor/armorsize) ,location.y + H*hline + sizeLifeLineH, paintLife1);
	        		}
	        		else
	        		{
	        			canvas.drawRect(location.x + sizeLifeLineW,location.y + H*hline - sizeLifeLineH,location.x + W - sizeLifeLineW,location.y + H*hline + sizeLifeLineH, paintLife2);
	        			canvas.drawRect(location.x + W - sizeLifeLineW - (W - sizeLifeLineW*2)*(armor/armorsize),location.y + H*hline - sizeLifeLineH,location.x + W - sizeLifeLineW,location.y + H*hline + sizeLifeLineH, paintLife1);
	        		}
	        	}
	        }

		}
	}
	
	/**
	 * shipTimer counts down to the next smoke puff in doMonitoring; smoke turns off after the last
	 * puff from a sunk ship.
	 */
	public class Ship extends DriveUnit
	{
		public int shipTimer = -1;
		public boolean smoke = true;
		
	    public Ship()
	    {
	    	
	    }
	
		public Ship(SurfaceHolder surfaceHolder, Context context, int idBitmap,int idBitmapLost, float iscreenSize) 
		{
			super(surfaceHolder, context, idBitmap,idBitmapLost, iscreenSize);
			this.hline = 0.6f;
		}
		
		public void doDraw(Canvas canvas)
		{
			// A sunk ship shows the money it cost at its top-left corner.
			if (lost)
				canvas.drawText("-$" + dollars, location.x, location.y,lpaint);
			
			super.doDraw(canvas);
		}

	}

	/**
	 * Submarine state for doMonitoring. refire is the shield cooldown, subTimer the bubble timer,
	 * subTimer2 the dodge cooldown, subTimer3 the acceleration level, toweapon the nearest threat
	 * distance, and air allows bubbles.
	 */
	public class Submarine extends DriveUnit
	{
		public boolean shield    = false;
	    public boolean radar     = false;
	    public boolean boss      = false;
	    public int     refire    = -1;
	    public int     subTimer  = -1;
	    public int     subTimer2 = -1;
	    public int     subTimer3 = -1;
	    public float   subSize   = 1;
	    public boolean acc       = false;
	    public boolean dec       = false;
	    public float   toweapon  = 0;
	    public boolean air		 = true;
	    public boolean randomDirectY = true;
	    
	    public Submarine()
	    {
	    	
	    }
	    
		public Submarine(SurfaceHolder surfaceHolder, Context context,int idBitmap,int idBitmapLost, float iscreenSize) 
		{
			super(surfaceHolder, context,idBitmap,idBitmapLost, iscreenSize);
			this.hline = 0.45f;
		}
		
		public void doDraw(Canvas canvas)
		{
			
			if (lost)
				canvas.drawText("+$" + dollars, location.x, location.y,lpaint);
			
			
			// While not accelerating, each draw has about a 3 in 100 chance to change vertical
			// drift: values 50, 51 and 52 stop it, send it down or send it up.
			if (!lost & !outbound & randomDirectY & (subTimer3 > 0?false:true))
			switch (Math.round((float)Math.random()*100))
			{
				case 50:ofset.y = 0;break;
				case 51:ofset.y = 1;break;
				case 52:ofset.y = -1;break;
			}
			super.doDraw(canvas);
		}

	}

	/**
	 * An explosive unit. After it is set off, lostSize shrinks from beginSize by lostSpeed each
	 * tick, and the blast is drawn and does damage until it reaches 0.
	 */
	public class Weapon extends DriveUnit
	{
	    public int beginSize     = 150;
	    public int lostSize      = 0;
	    public int lostSpeed     = 20;
	    public Vibrator          vb;
	    public MediaPlayer       mp;
	    
	    public Weapon()
	    {
	    	
	    }

		public Weapon(SurfaceHolder surfaceHolder, Context context,int idBitmap,int idBitmapLost, Vibrator ivb, MediaPlayer imp, float iscreenSize) 
		{
			super(surfaceHolder, context, idBitmap,idBitmapLost, iscreenSize);
	    	// The blast size scales with the unit. Example: usize 1.3 gives 195 px, which lasts 10
	    	// ticks at 20 px per tick.
	    	this.beginSize = (int) (this.beginSize * iscreenSize);
	    	this.lostSize = this.beginSize;
	    	vb = ivb;
	    	mp = imp;
		}
		
		/**
		 * A live weapon moves by SPEED pixels per tick without the gsize factor. On its first
		 * exploding tick the blast is centred on the weapon, with vibration and sound. Each later
		 * tick shifts it by half of lostSpeed to stay centred as it shrinks, until it disposes
		 * itself.
		 */
		public void doDraw(Canvas canvas)
		{
			if (lost == false)
			{
				this.location.x += this.ofset.x * this.SPEED;
				this.location.y += this.ofset.y * this.SPEED;
				if (rebound) rebound();
			}
			else
			{
				if (this.lostSize == beginSize)
				{
					location.x += this.W/2 - beginSize/2;
					location.y += this.H/2 - beginSize/2;
					
					if (vb != null)
						vb.vibrate(new long[]{0,100,100,50},-1);
					
					if (mp != null)
					{
						mp.seekTo(0);
						mp.start();
					}
				}
				location.x += (lostSpeed/2);
				location.y += (lostSpeed/2);

				this.lostSize -= this.lostSpeed;
				
				if (this.lostSize <= 0) 
				{
					this.dispose();
					return;
				}
				// Redraws the blast as a square at its current size.
				SetLost(this.lostSize,this.lostSize);
			}
			
	
	        canvas.drawBitmap(bitmapSubScaled, location.x, location.y, null);		    		

		}

	}
	
	/**
	 * A smoke puff or air bubble. It uses DriveUnit's movement and drawing with no health bar, and
	 * is removed once it leaves its bounds.
	 */
	public class Booble extends DriveUnit
	{
	    public Booble()
	    {
	    	
	    }

		public Booble(SurfaceHolder surfaceHolder, Context context,int idBitmap,int idBitmapLost, float iscreenSize) 
		{
			super(surfaceHolder, context, idBitmap,idBitmapLost, iscreenSize);
		}
	}

}
