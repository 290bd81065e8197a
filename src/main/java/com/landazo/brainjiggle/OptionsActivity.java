/*
 * Options screen that edits two stored preferences, the language code and the sound flag, and
 * offers an unlock purchase when the app isn't unlocked. onCreate closes the screen at once if the
 * application object reports it isn't loaded; otherwise it reads the current values into the
 * locale and soundOn fields and wires the controls. Tapping a language row or the sound control
 * changes the field, redraws it and writes both values through save, so the preferences hold the
 * latest choice even without pressing Save. The unlock flow opens a store page with one of two
 * request codes, and a result for either code reveals the restart notice.
 */
package com.landazo.brainjiggle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.view.CustomTextView;

public class OptionsActivity extends Activity {
    /**
     * Preference keys; KEY_LANGUAGE and KEY_SOUND are written by save, and StartActivity reads
     * KEY_SOUND after this screen returns.
     */
    public static final String KEY_LANGUAGE = "lang";
    public static final String KEY_SOUND = "sound_on";
    public static final String KEY_CLEARDB = "clear_db";
    public static final String KEY_ABOUT = "about";
    /**
     * Current language code, taken from Utils.getLangSuffix and changed by setLocale; updateLocale
     * only styles the labels for "en" or "ru".
     */
    String locale;
    /**
     * Sound flag, loaded with a default of true when the key is missing and flipped by
     * switchSound.
     */
    boolean soundOn;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.checkLocaleChange(this);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.options);
    	
    	BrainJiggle bj = (BrainJiggle) getApplication();
    	
    	// Without loaded app data the screen closes right away and none of the views below are
    	// wired.
    	if (!bj.isLoaded()) {
    		finish();
    	} else {
    		// The database clear button stays hidden unless the debug flag is set.
    		if (BrainJiggle.DEBUG) {
    				View clearDbButton = findViewById(R.id.cleardb_button);
    				clearDbButton.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						((BrainJiggle) getApplication()).clearDb();
    						Toast.makeText(OptionsActivity.this, "Database cleared", Toast.LENGTH_SHORT).show();
    					}
    				});
    				clearDbButton.setVisibility(View.VISIBLE);
    		}
    		
    		((CustomTextView)findViewById(R.id.title)).setTypeface(Utils.getTypeface(this));
    		((CustomTextView)findViewById(R.id.lang_title)).setTypeface(Utils.getTypeface(this));
    		
    		final CustomTextView enLang = (CustomTextView)findViewById(R.id.lang_english);
    		final CustomTextView ruLang = (CustomTextView)findViewById(R.id.lang_russian);
    		
    		enLang.setTypeface(Utils.getTypeface(this));
    		ruLang.setTypeface(Utils.getTypeface(this));
    		
    		// Each language row passes a fixed code to setLocale, which saves and restyles at
    		// once.
    		findViewById(R.id.lang_english_view).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				setLocale("en");
    			}
    		});
    		
    		findViewById(R.id.lang_russian_view).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				setLocale("ru");
    			}
    		});
    		
    		// The saved language is read before updateLocale so the active row is highlighted from
    		// the start.
    		locale = Utils.getLangSuffix(this);
    		updateLocale();
    		
    		((CustomTextView)findViewById(R.id.sound_title)).setTypeface(Utils.getTypeface(this));
    		
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    		// A missing key means sound on, the same default StartActivity uses when it reads this
    		// key.
    		soundOn = settings.getBoolean(KEY_SOUND, true);
    		updateSound();
    		
    		// Unlocked installs hide the unlock control; otherwise an ad banner fills the banner
    		// container and the control starts the store flow.
    		if (bj.isUnlocked()) {
    			findViewById(R.id.lock_control).setVisibility(View.GONE);
    		} else {
    			MobclixMMABannerXLAdView banner = new MobclixMMABannerXLAdView(this);
           		ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.banner_adview);
           		bannerContainer.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    		
    			((TextView)findViewById(R.id.need_restart)).setTypeface(Utils.getTypeface(this));
    			((CustomTextView)findViewById(R.id.lock_title)).setTypeface(Utils.getTypeface(this));
    			findViewById(R.id.lock_control).setOnClickListener(new View.OnClickListener() {			
    				public void onClick(View v) {
    					startUnlocking();					
    				}
    			});
    		}
    		
    		findViewById(R.id.sound_control).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				switchSound();
    			}
    		});
    		
    		final Button buttonSave = (Button)findViewById(R.id.button_save);
    		
    		buttonSave.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				saveClicked();						
    			}
    		});		
    		
    		// Tapping the about text opens the studio web page through an ACTION_VIEW intent.
    		final TextView about = (TextView) findViewById(R.id.about_body);
    		about.setTypeface(Utils.getTypeface(this));
    		
    		about.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					String url = "http://www.studio.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					OptionsActivity.this.startActivity(i);
				}
			});
    		// The %version% placeholder in the about string is replaced by the installed version
    		// name; if the package lookup fails, the text from the layout stays.
    		try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				
				String content = getResources().getString(R.string.about_body).replace("%version%", pInfo.versionName);
				about.setText(content);
			} catch (PackageManager.NameNotFoundException e) {
				
			}
    	}
    }
    
    /**
     * Flips, redraws and persists at once, so the choice survives even if the user leaves without
     * pressing Save.
     */
    protected void switchSound() {
    	soundOn = !soundOn;
    	updateSound();
    	save();    	
	}

	/**
	 * Both the icon and the caption follow soundOn; the caption text comes from string resources.
	 */
	private void updateSound() {
    	ImageView iv = (ImageView)findViewById(R.id.sound_button);
    	
    	if (soundOn) {
    		iv.setImageResource(R.drawable.sound_on);
    		((CustomTextView)findViewById(R.id.sound_title)).setText(getResources().getString(R.string.sound_on));
    	} else {
    		iv.setImageResource(R.drawable.sound_off);
    		((CustomTextView)findViewById(R.id.sound_title)).setText(getResources().getString(R.string.sound_off));
    	}
	}

	/**
	 * Both values go out in one commit, so a language change also rewrites the current sound flag
	 * and the other way round.
	 */
	protected void save() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().
			putString(KEY_LANGUAGE, locale).
			putBoolean(KEY_SOUND, soundOn).
			commit();            		
	}

	/**
	 * Save returns to the caller by finishing; StartActivity then rereads the sound setting in its
	 * onActivityResult.
	 */
	protected void saveClicked() {
		save();
		finish();		
	}

	/**
	 * The selected label gets text size 25 times density and stroke 4 times density, the other 18
	 * and 1; on density 1.5 that is 37.5 and 6 against 27 and 1.5. Codes other than "en" and "ru"
	 * leave both labels untouched.
	 */
	private void updateLocale() {
		final CustomTextView enLang = (CustomTextView)findViewById(R.id.lang_english);
		final CustomTextView ruLang = (CustomTextView)findViewById(R.id.lang_russian);
		
		DisplayMetrics dm = Utils.getDisplayMetrics(this);
		
		if (locale.equals("en")) {
			enLang.setFillColor(0xff222222);
			enLang.setTextSize(dm.density * 25);
			enLang.setStrokeWidth(4 * dm.density);
			enLang.setStrokeColor(0xffffffff);						
			ruLang.setFillColor(0xffffffff);
			ruLang.setTextSize(dm.density * 18);
			ruLang.setStrokeWidth(dm.density* 1);
			ruLang.setStrokeColor(0xff000000);		
		} else if (locale.equals("ru")) {
			ruLang.setFillColor(0xff222222);
			ruLang.setTextSize(dm.density * 25);
			ruLang.setStrokeWidth(4 * dm.density);
			ruLang.setStrokeColor(0xffffffff);						
			enLang.setFillColor(0xffffffff);
			enLang.setTextSize(dm.density * 18);
			enLang.setStrokeWidth(dm.density* 1);
			enLang.setStrokeColor(0xff000000);				
		}		
	}

	/**
	 * Saves before restyling; the rest of the app only picks up the new language when
	 * StartActivity sees the locale change on return.
	 */
	private void setLocale(String newValue) {
		locale = newValue;
		save();
		updateLocale();
	}
	
	/**
	 * Tries the store app URI first and falls back to the store web page if no activity handles
	 * it; each path has its own request code so onActivityResult recognises either.
	 */
	public void startUnlocking() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setData(Uri.parse("market://details?id=com.landazo.brainjiggle.unlock"));
	    try
	    {
	    	startActivityForResult(intent, 0xffff);
	    }
	    catch (ActivityNotFoundException anfe)
	    {
	        String url = "http://market.android.com/details?id=com.landazo.brainjiggle.unlock";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivityForResult(i, 0xfffe);
	
	    }
	}
	
	/**
	 * A return from either unlock request shows the restart notice, whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 0xffff ||
			requestCode == 0xfffe) {
			findViewById(R.id.need_restart).setVisibility(View.VISIBLE);
		}
	}
}
