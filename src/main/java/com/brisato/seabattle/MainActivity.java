/*
 * Runs the sea-battle game screen. It builds and requests a banner ad, then creates the database
 * helper and the SurfaceSeaBattle view, loads settings and values into its RunTask, and opens the
 * game menu. The accelerometer, the arrow keys and the X, Space and Z keys drive RunTask's gravity
 * field and its _controls fire calls. The options menu and the back key switch between pause,
 * resume and the menu. The ad view is static, so static helpers can attach it to a dialog's
 * LinearLayout once it has loaded, and detach it again. When the activity stops or saves its
 * state, the game is finalized and its timer is cancelled.
 */
package com.brisato.seabattle;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity implements SensorListener{
	/**
	 * Static so that other classes share one handle; startGame passes it to onUpgrade when loading
	 * the tables fails.
	 */
	public static SQLiteDatabase db;
	/**
	 * Replaced by a new helper on each call to startGame.
	 */
	public static sbdbopen dbopen;
	public Cursor curset;
	public Cursor curval; 
	/**
	 * Almost every handler reaches the game through sv.RunTask, so startGame must set this before
	 * any menu, key or sensor event arrives.
	 */
	public SurfaceSeaBattle sv;      
	public SensorManager mSensorManager;	    
	//пауза игры при открытии меню
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		
	// Opening the options menu pauses the game; only the Resume item or the back key resumes it.
	sv.RunTask.pause();	
	
	return true;
	}
	 /**
	  * Settings load before values; startGame rebuilds the tables and calls this again if either
	  * step throws.
	  */
	 public void sqliteset(){//настройки игры из базы
		 
		 sv.RunTask.setSettings();
		 sv.RunTask.setValues();
		 	
				     	
		    		        }//sqliteset
	public void onCreate(Bundle savedInstanceState)
	 {super.onCreate(savedInstanceState);            
          // Must run before setContentView in startGame, because a window feature cannot be
          // requested after content is set.
          requestWindowFeature(Window.FEATURE_NO_TITLE);	           	         
	      
	try {                
	    	        		    	    
	    	// The ad view is created here but placed in no layout; displayBaner adds it to a
	    	// dialog later.
	    	adView = new AdView(this);     	    	    
	    	adView.setAdUnitId(getResources().getString(R.string.baner_id));
	    	adView.setAdSize(AdSize.BANNER);
	    	adParams =
	    	      new RelativeLayout.LayoutParams(
	    	          RelativeLayout.LayoutParams.WRAP_CONTENT,
	    	          RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	    adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	// The callbacks only record state, either the error code or the loaded flag, and
	    	// displayBaner checks that flag before showing the banner.
	    	adView.setAdListener(new AdListener() {
	        		                                               			            
      		@Override
      		public void onAdOpened() {
      		}                        	    		
      		public void onAdFailedToLoad(int error)
    	    {
    	    baner_aderror=error;    	    
    	    }
  	    public void onAdLoaded(){                    	     	    	
   	    	baner_adLoaded=true;                    	    	
  			    	    	
  			}    	    	
 	    	});//AdListener();
	    	Log.d("admob0","adView id seted");	    	
	// The emulator and a placeholder id are registered as test devices for this request.
	adRequest = new AdRequest.Builder()
	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	.addTestDevice("YOUR_TEST_DEVICE_ID")
	.build();
	Log.d("admob0","adRequest created");	    	            	  
    adView.loadAd(adRequest);    	  	        
    Log.d("admob0","adView loaded");
	}catch (Exception e)
	{   		
	// Any failure in ad setup is only logged, so the game still starts.
	Log.e("admob1",String.valueOf(e.getMessage()));
    }                                                                                    
	// The ad starts disabled; the null dialog skips the removal branch.
	disableAd(null,0);	

		                       	        	
		startGame();                       
	}//onCreate
		
	private static AdView adView;
	 /**
	  * Disables the shared ad view and, only when a dialog and a positive layout id are given,
	  * removes it from that layout so it can be attached to another parent later.
	  */
	 public static void disableAd(Dialog dlg, int mylayout)
	 {
	adView.setEnabled(false);
	if ((dlg!=null)&&(mylayout>0))
	 { LinearLayout l = (LinearLayout)dlg.findViewById(mylayout);
	 l.removeView(adView);//удалить вью
	Log.d("admob2","adView removed");
	 }                    	 
		  
		  }//disabledAd                          
	/**
	 * Stays -1 until onAdFailedToLoad reports a code.
	 */
	public static int baner_aderror=-1;//код ошибки         
	/**
	 * Set true only by onAdLoaded and never reset in this class.
	 */
	public static boolean baner_adLoaded=false;//загружен.
	private static RelativeLayout.LayoutParams adParams; 
	private static AdRequest adRequest;         
	/**
	 * density scales the minimum width: at density 2.0 the layout gets Math.round(320*2.0) = 640
	 * pixels, the width of a 320dp banner.
	 */
	public static void displayBaner(Dialog dlg, int mylayout, float density){//вывод баннер      		
        try {
        if (baner_adLoaded==true){            	     	    	
                    		    		    		    
               // mylayout must resolve to a LinearLayout inside dlg; a failed cast or lookup is
               // caught and only logged.
               LinearLayout l = (LinearLayout)dlg.findViewById(mylayout);                
               l.setMinimumWidth(Math.round(320*density));                    		    		    		            	    		    
               adView.setEnabled(true);                    		    		                        			 
               // Index 0 places the banner before the layout's other children.
               l.addView(adView,0,adParams);//add banner  
               Log.d("admob2","adView added");
        }
        else{
        	Log.w("admob2", "is not loaded baner, error code - "+MainActivity.baner_aderror);
        }
        }catch (Exception e)
        {
        Log.e("admob2",String.valueOf(e.getMessage()));
        }            	                   	          	    	                                                       
        
        }		
		public void startGame()
		{                                                   	      		   		      		      	  		
	      	      	try { 	      		      		    	  	             	    		    		    		    	             	    		
	      	    		dbopen= new sbdbopen(this);
	      	    		sv = new SurfaceSeaBattle(this,1.0f);        	    		    	    	    
		    		
                                                		
	      			 		      			 	
	      			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                                               	    		                                                             	                                    	                                                       	      			 		      			 
	      			this.setContentView(sv); 
	      			setVolumeControlStream(AudioManager.STREAM_MUSIC);      			
	      			              	      		
	      		try
	      		{ 	             	      		
	      		sqliteset();            	      		
	      		}catch (Exception e){                 	      			                 	      			
		    		// When loading fails, both tables are dropped and recreated through onUpgrade
		    		// with the shared db field, and loading is retried; a second failure falls to
		    		// the outer catch.
		    		dbopen.onUpgrade(db,0,0);//пересоздать таблицы                 	      			                     	      			
                sqliteset();                 	      			                      	      		}
	      		                     	      		                     	      		                     	      		
	      		// The sensor manager is assigned only here; onResume registers with it, and
	      		// onPause checks it for null.
	      		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);	      		 
	sv.RunTask.menuGame();		
                }catch (Exception e){            	    			
	    		Log.i("sb-cr",String.valueOf(e.getMessage()));            	    			
	    		}                
			}//StartGame
	/**
	 * If the game is paused it resumes; otherwise it goes to the game menu. super.onBackPressed is
	 * never called, so back does not leave the activity.
	 */
	private void resumeOrMenu ()
	{
		 
		if(sv.RunTask.pause == true)
		{
			sv.RunTask.resume();
		}                    	
		else sv.RunTask.menuGame();                                        
	}
	        @Override
	            public void onBackPressed() {
		resumeOrMenu();
	           }	
	public Menu myMenu;//указатель на меню

@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {	 
		myMenu = menu;
		// Item ids 1 to 3 are the cases that onOptionsItemSelected switches on.
		menu.add(1,1,1,R.string.menugame);    
		menu.add(1,2,2,R.string.pause);
		menu.add(1,3,3,R.string.resume);              	

        return true;
    }

public boolean onOptionsItemSelected(MenuItem item)
{	                		
	try{                	
		// Exceptions are ignored, and the method returns true for every item.
		switch (item.getItemId())
		{
		case 1:sv.RunTask.menuGame();
		break;
		case 2:sv.RunTask.pause(); 
		break;
		case 3:sv.RunTask.resume();      		
		break;      	

		}
	}catch (Exception e){}                 	 
	return true;
}
	    public void onAccuracyChanged(int sensor,   int accuracy) {
	    }

	          @Override
	          public void onSensorChanged(int sensor, float[] values) {
	              // Only accelerometer events count; values[0], the x-axis reading, becomes
	              // RunTask gravity directly and overrides any value set by the arrow keys.
	              if (sensor != SensorManager.SENSOR_ACCELEROMETER)
                return;

	                	                              
	  try{
	          sv.RunTask.gravity=values[0];
	  }catch (Exception e){}
	    	
	          }
	  protected void onResume()
	      {
	          super.onResume();
	              try{
	              // Resumes the ad and registers for the accelerometer at normal rate, pairing
	              // with the unregister in onPause; failures are ignored.
	              adView.resume();
	          mSensorManager.registerListener(this,
	          SensorManager.SENSOR_ACCELEROMETER,
	          SensorManager.SENSOR_DELAY_NORMAL);
	              }catch (Exception e){}
	      }
	  
public  boolean onKeyDown(int keyCode, KeyEvent event)
{
 switch (keyCode){
    case KeyEvent.KEYCODE_DPAD_LEFT:
	   // The arrow keys stand in for tilt with a fixed gravity of -5 or +5.
	   sv.RunTask.gravity=-5.0f ;
        break;
 case KeyEvent.KEYCODE_DPAD_RIGHT:
	   sv.RunTask.gravity=5.0f;break;
  case KeyEvent.KEYCODE_X:
	   // X, Space and Z fire weapons 1, 2 and 3, each only while its ft flag is false.
	   if (sv.RunTask._controls.ft1==false)
	   sv.RunTask._controls.touchFire1();
	   break; 
 case KeyEvent.KEYCODE_SPACE:
   if (sv.RunTask._controls.ft2==false)
   sv.RunTask._controls.touchFire2();    	
   break;
 case KeyEvent.KEYCODE_Z:
	   if (sv.RunTask._controls.ft3==false)
	   sv.RunTask._controls.touchFire3();
    break;    		                                
}
return super.onKeyDown(keyCode, event); 
}

public  boolean onKeyUp(int keyCode, KeyEvent event)
{
switch (keyCode){
case KeyEvent.KEYCODE_DPAD_LEFT:
	   // Release resets gravity to 0 only if it still holds the key's value. Pressing left sets
	   // -5.0 and release gives 0.0, but if a sensor event has meanwhile stored 1.2, the 1.2 is
	   // kept.
	   sv.RunTask.gravity=
	   (sv.RunTask.gravity!=-5.0f)?sv.RunTask.gravity:0.0f ;
       break;
case KeyEvent.KEYCODE_DPAD_RIGHT:
	   sv.RunTask.gravity=
	   (sv.RunTask.gravity!=5.0f)?sv.RunTask.gravity:0.0f;
   break;
// Only fire 1 has a release handler; Space and Z have none.
case KeyEvent.KEYCODE_X: sv.RunTask._controls.untouchFire1();break;          
}
return super.onKeyUp(keyCode, event);
}	  

	  protected void onPause() 
	      {
	          super.onPause();
	          adView.pause();
	              if (mSensorManager != null)
	              mSensorManager.unregisterListener(this);
	      }
	  

	  
    	  /**
    	   * All steps run inside one try, so an exception in any step silently skips the ones
    	   * after it, including destroying the ad.
    	   */
    	  public  void finalizegame()
    	  {              	              
    		  try{
    			    sv.RunTask.updatevalues();  
  				  sv.RunTask.pause=true;
		    			   sv.RunTask.finalize();
    			  sv.MainTimer.cancel();
    			adView.destroy();
					 }catch (Exception e){}	  		
      	  }
          
          @Override
          protected void onStop() 
              {
                  // Every stop finalizes the game; onResume re-registers the sensor but does not
                  // restart the game.
                  super.onStop();
                  try{
                  finalizegame();
                  }catch (Exception e){}	                  
              }
          @Override
          public void onSaveInstanceState(Bundle savedInstanceState) {
        	    super.onSaveInstanceState(savedInstanceState);
        	                	    
        	    // Saving state also finalizes the game and then finishes the activity, so it
        	    // closes instead of being restored.
        	    finalizegame();
			
		    finish();		
          }
	
}//MainActivity
