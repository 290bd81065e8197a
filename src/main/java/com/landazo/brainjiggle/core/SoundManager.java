/*
 * Plays three short sound effects from a SoundPool of up to four streams, each only when sound is
 * enabled. load() must run before playing, because it loads the clips and reads the sound_on
 * preference, which defaults to on. setSoundOn() changes the setting for the current run.
 */
package com.landazo.brainjiggle.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;

import com.landazo.brainjiggle.R;

public class SoundManager {

	public void load(Context context) {
		sCongr = soundPool.load(context, R.raw.sound_congr, 1);
		sError = soundPool.load(context, R.raw.sound_error, 1);
		sAward = soundPool.load(context, R.raw.sound_award, 1);

		soundOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_on", true);
	}
	
	public void error() {
		if (soundOn)
			soundPool.play(sError, 1, 1, 1, 0, 1);
	}
	
	public void congratulations() {
		if (soundOn)
			soundPool.play(sCongr, 1, 1, 1, 0, 1);
	}
	
	public void award() {
		if (soundOn)
			soundPool.play(sAward, 1, 1, 1, 0, 1);
	}
	
	public void setSoundOn(boolean value) {
		soundOn = value;
	}
	
	private SoundPool soundPool;
    int sCongr;
    int sError;
    int sAward;
    
    boolean soundOn;
    
    ConditionVariable loaded;
    
    public SoundManager() {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);      
    }
}
