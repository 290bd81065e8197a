/*
 * Launch screen that shows a filling brain animation while app data loads, then fades in the title
 * image and menu. The loader reports through the ProgressListener callbacks: onProgressStart
 * begins a repeating handler task, onProgress sets the current segment, onProgressInterp
 * interpolates the fill level and percent text every 50 ms, and onProgressFinish sets a flag that
 * lets the task call showMenu once the segment time has run out. Menu buttons open other screens
 * for a result, and the entryActivated flag allows only one at a time. A result from the options
 * screen restarts the whole process if the language changed.
 */
package com.landazo.brainjiggle;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.scoreloop.client.android.ui.AchievementsScreenActivity;
import com.landazo.brainjiggle.core.ProgressListener;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.loaders.StartActivityLoader;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.MainScreen;
import com.landazo.brainjiggle.view.boiling.BoilingBrain;

public class StartActivity extends Activity implements ProgressListener {
	
	/**
	 * Request codes for startActivityForResult; only REQUEST_CODE_OPTIONS triggers extra work on
	 * return.
	 */
	private static final int REQUEST_CODE_PLAY = 1;
	private static final int REQUEST_CODE_STAT = 2;
	private static final int REQUEST_CODE_AWARDS = 3;
	private static final int REQUEST_CODE_OPTIONS = 4;
	
	View currentView = null;
	/**
	 * Set by onProgressFinish and checked in onProgressInterp only after the current segment has
	 * fully elapsed.
	 */
	boolean finished = false;
		
	MainScreen ms;
    public BoilingBrain boilingBrain;
    
    CustomTextView percents;

    Handler handler; 
    
    /**
     * Current animation segment: the fill moves from progress to nextProgress over time
     * milliseconds, counted from startTime in milliseconds.
     */
    float progress;
    float nextProgress;
    
    long startTime;
    long time;
    
    /**
     * True while a screen opened by startActivity(Class, int) is showing; blocks further launches
     * until onActivityResult.
     */
    boolean entryActivated;
    /**
     * Built in onCreate from a copy of the launch intent and fired by the alarm in
     * restartApplication.
     */
    PendingIntent restartIntent;

    Runnable progressRunnable;
    
    /**
     * Ad banner added on the first resume when locked; set back to null once removed.
     */
    View banner;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        entryActivated = false;
        
        handler = new Handler();
        
        Utils.checkLocaleChange(this);
        
        // Local nanosecond timestamp for the debug timing logs below, separate from the progress
        // time field.
        long time = System.nanoTime();                       
        
        setContentView(R.layout.main);
        
    	if (BrainJiggle.DEBUG) {
    		Log.v("BRAINJIGGLE", "setContentView time " + (System.nanoTime() - time));
    	}

        percents = (CustomTextView)findViewById(R.id.percents);
        percents.setTypeface(Utils.getTypeface(this));
        
        ms = (MainScreen) findViewById(R.id.main_screen);
        
        boilingBrain = ms.getBoilingBrain();
        
        if (BrainJiggle.DEBUG) {
    		Log.v("BRAINJIGGLE", "after boiling brain create time " + (System.nanoTime() - time));
    	}
        
        Button buttonBeginGame = (Button) findViewById(R.id.button_begin_game);
        buttonBeginGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		startActivity(LevelSelectActivity.class, REQUEST_CODE_PLAY);
            }
        });                
        
        Button buttonOptions = (Button) findViewById(R.id.button_options);
        buttonOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startActivity(OptionsActivity.class, REQUEST_CODE_OPTIONS);
            }
        });

        Button buttonStat = (Button) findViewById(R.id.button_statistics);
        buttonStat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startActivity(StatisticsActivity.class, REQUEST_CODE_STAT);
            }
        });
        
        Button buttonAwards = (Button) findViewById(R.id.button_awards);
        buttonAwards.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startActivity(AchievementsScreenActivity.class, REQUEST_CODE_AWARDS);                	
            }
        });
        
        // The pending intent recreates this launch intent, whose copy keeps its flags;
        // restartApplication fires it after the process exits.
        restartIntent = PendingIntent.getActivity(getBaseContext(), 0,
				new Intent(getIntent()), 0);

        boilingBrain.setFillLevel(0.0f);
        
        if (BrainJiggle.DEBUG) {
    		Log.v("BRAINJIGGLE", "StartActivity start time " + (System.nanoTime() - time));
    	}
        
        BrainJiggle bj = (BrainJiggle) this.getApplication();
        
        // The loader is stored on the application before preload is called.
        bj.startActivityLoader = new StartActivityLoader(this);        
        
        // When preload returns false, the menu appears with a full brain after 300 ms, the percent
        // text is hidden and the loader runs on its own thread; otherwise only the frame rate is
        // set and the menu waits for showMenu.
        if (!bj.preload(this)) {
        	ms.setFramerate(20);
    		ms.showBackground(true);
    		
        	boilingBrain.setFillLevel(1.0f);
        	handler.postDelayed(new Runnable() {			
        		public void run() {
        			findViewById(R.id.brainJiggleImage).setVisibility(View.VISIBLE);
        			findViewById(R.id.menu_buttons).setVisibility(View.VISIBLE);
        			findViewById(R.id.brainJiggleImage).startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.menu_alpha));
        			findViewById(R.id.menu_buttons).startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.menu_alpha));
        		}
        	}, 300);
    		    		        		
    		percents.setVisibility(View.GONE);
        	new Thread(bj.startActivityLoader).start();
        } else {        	
        	ms.setFramerate(20);
        }
	}
	
	/**
	 * Taps are ignored while another screen is open; a quick double tap on Options opens it once,
	 * and the flag is cleared only in onActivityResult.
	 */
	protected void startActivity(Class<?> klass, int requestCode) {
		if (!entryActivated) {
			entryActivated = true;
        	Intent intent = new Intent(this, klass);
        	getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        	startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Because restartApplication ends the process, the sound setting below is only applied
		// when the language is unchanged.
		if (requestCode == REQUEST_CODE_OPTIONS) {			
			boolean localeChange = Utils.checkLocaleChange(this);
			
			if (localeChange) {
				// need to restart activity here				
				restartApplication();
			}

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			
			((BrainJiggle)this.getApplication()).soundManager().setSoundOn(settings.getBoolean(OptionsActivity.KEY_SOUND, true));
		}		
		// Cleared for every request code, so any returning screen makes the menu usable again.
		entryActivated = false;
	}

	/**
	 * The alarm is set one second ahead before the process exits, so the pending intent starts
	 * this activity again in a new process; preTerminate runs just before the exit.
	 */
	private void restartApplication() {		
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
		((BrainJiggle)this.getApplication()).preTerminate();
		System.exit(2);	
    }
		
	public void onProgressStart() {
		// time starts at 1 rather than 0 so the ratio in onProgressInterp stays finite before the
		// first onProgress call.
		startTime = System.nanoTime() / 1000000; 
		progress = 0;
		nextProgress = 0;		
		time = 1;
		
		progressRunnable = new Runnable() {
			public void run() {
				onProgressInterp();
			}
		};
		
		handler.post(progressRunnable);
	}
	
	/**
	 * Each call resets the clock, so the new segment is interpolated from zero elapsed time.
	 */
	public void onProgress(float progress, float nextProgress, long time) {
		startTime = System.nanoTime() / 1000000; 
		this.progress = progress;
		this.nextProgress = nextProgress;
		this.time = time;
	}
	
	/**
	 * Elapsed time is clamped to the segment length, so the fill holds at nextProgress until the
	 * next segment or the finish. Example: progress 0.2, nextProgress 0.6, time 1000 and 500 ms
	 * elapsed give p 0.5, fill 0.4 and the text "40 %".
	 */
	public void onProgressInterp() {
		        
        long tm = System.nanoTime() / 1000000 - startTime;
        
        if (tm > time) {
        	tm = time;
        	// The loop stops only when the segment is over and the finish flag is set.
        	if (finished)  {
        		showMenu();
        		return;
        	}
        }         
        
        float p = (float)tm / time;
        
        float nprogress = progress + (nextProgress - progress) * p;
        
        boilingBrain.setFillLevel(nprogress);
        
        // Reposts itself every 50 ms; showMenu removes the pending post to end the loop.
        handler.postDelayed(progressRunnable, 50);
        percents.setText(String.valueOf((int)(100 * nprogress)) + " %");
        
    }

	/**
	 * Only sets the flag; the first tick after the current segment ends calls showMenu.
	 */
	public void onProgressFinish() {
		finished = true;		
	}
	
	/**
	 * Fills the brain completely, hides the percent text and fades in the title and menu after 300
	 * ms.
	 */
	void showMenu() {
		handler.removeCallbacks(progressRunnable);
		
		boilingBrain.setFillLevel(1.0f);
    	
    	handler.postDelayed(new Runnable() {			
    		public void run() {
    			findViewById(R.id.brainJiggleImage).setVisibility(View.VISIBLE);
    			findViewById(R.id.menu_buttons).setVisibility(View.VISIBLE);
    			findViewById(R.id.brainJiggleImage).startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.menu_alpha));
    			findViewById(R.id.menu_buttons).startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.menu_alpha));
    		}
    	}, 300);
		percents.setVisibility(View.GONE);
		
		ms.setFramerate(20);
		ms.showBackground(false);
	}
	
	/**
	 * checkUnlocked runs on every resume, so an unlock made while away is seen on return.
	 */
	protected void onResume() {
		super.onResume();
		
		BrainJiggle bj = (BrainJiggle) getApplication();
		
		bj.checkUnlocked();
		
		// The first resume adds the banner if locked; later resumes only remove it once the app is
		// unlocked, so a banner is never added twice.
		if (unlockChecked) {
			if (banner != null) {
				if (bj.isUnlocked()) {			
					((ViewGroup)banner.getParent()).removeView(banner);
					// the banner is detached now; don't remove it again
					banner = null;
				}
			}
		} else {
			if (!bj.isUnlocked()) {
				banner = new MobclixMMABannerXLAdView(this);
				ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.banner_adview);
				bannerContainer.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));		
			}
		}
		
		unlockChecked = true;
	}
	
	boolean unlockChecked = false;
}
