/*
 * Lists every level as a tile, two per table row, with a brain icon showing how many of its tasks
 * are solved. A tap jiggles the tile and starts a LevelActivityLoader kept on the application
 * object. LevelActivity opens only once both a 500 ms delay and that loader have finished,
 * whichever ends last. A shared performing flag ignores further taps until LevelActivity returns,
 * and then the table is rebuilt to show new progress.
 */
package com.landazo.brainjiggle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.landazo.brainjiggle.core.LevelDescriptor;
import com.landazo.brainjiggle.core.StateManager;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.data.TasksStorage;
import com.landazo.brainjiggle.loaders.LevelActivityLoader;
import com.landazo.brainjiggle.view.Animations;
import com.landazo.brainjiggle.view.CustomTextView;

import java.util.Collection;

public class LevelSelectActivity extends Activity {

	/**
	 * The table is rebuilt only for results that carry this code.
	 */
	protected static int REQUEST_CODE_LEVEL = 1;
	Handler handler;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    getWindow().setWindowAnimations(android.R.style.Animation_Toast);
	    
	    Utils.checkLocaleChange(this);
	    
	    
	    BrainJiggle bj = ((BrainJiggle)getApplication());
	    // With the app data not loaded the activity closes, and levels and sman stay null.
	    if (bj.isLoaded() == false) {
	    	finish();
	    } else {
	    
	    	setContentView(R.layout.level_select);

	    	handler = new Handler();
	    	TasksStorage ts = ((BrainJiggle)getApplicationContext()).tasksStorage();

	    	levels = ts.getLevelsDescriptors();
	    	sman = ((BrainJiggle)getApplication()).stateManager();
	    	update();
	    }
	}
	
	/**
	 * Weight 1 makes the rows share the table's height equally.
	 */
	protected TableRow createTableRow() {
		TableRow row = new TableRow(this);
		ViewGroup.LayoutParams lp = new TableLayout.LayoutParams(
				  TableLayout.LayoutParams.FILL_PARENT,
				  TableLayout.LayoutParams.FILL_PARENT,
				  1.0f);
		row.setLayoutParams(lp);
		
		return row;
	}
	
	/**
	 * performed marks the loader as done and delayPerformed marks the 500 ms delay as over;
	 * whichever of run and onLoaded comes second calls perform, so the level never opens before
	 * both are done.
	 */
	static protected class LevelClickListener
	  implements View.OnClickListener,
	    Runnable,
	    Animation.AnimationListener,
	    LevelActivityLoader.OnLoadedListener {
		final LevelSelectActivity activity;
		final LevelDescriptor ld;

		boolean delayPerformed;
		boolean performed;
		View v;
		
		public LevelClickListener(LevelSelectActivity activity,
				LevelDescriptor ld) {
			this.activity = activity;
			this.ld = ld;
		}

		@Override
		public void onClick(View v) {
			// The flag lives on the activity, so while one tile is starting, taps on any tile are
			// ignored.
			if (activity.performing == false) {
				activity.performing = true;
				performed = false;
				delayPerformed = false;
				
				Animation anim = Animations.getJiggle(v.getWidth());
				anim.setAnimationListener(this);
				this.v = v;
				v.startAnimation(anim);
				// The delay lets the jiggle show even when loading ends at once.
				v.postDelayed(this, 500);
				activity.onLevelTouch(this, ld);
			}
		}

		@Override
		public void run() {
			delayPerformed = true;
			if (performed)
				perform();
		}
		
		private void perform() {
			// Clearing the animation ends the jiggle loop, because onAnimationEnd restarts it only
			// while the view still has one.
			v.setAnimation(null);
			activity.onLevelClick(ld);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (v.getAnimation() != null) {
				Animation anim = Animations.getJiggle(v.getWidth());
				anim.setAnimationListener(this);
				v.startAnimation(anim);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onLoaded(LevelActivityLoader loader) {
			performed = true;
			if (delayPerformed)
				perform();
		}
	};

	/**
	 * Set by a tap and cleared when LevelActivity returns.
	 */
	boolean performing = false;
	protected Collection<LevelDescriptor> levels;
	StateManager sman;
	
	public void onLevelClick(LevelDescriptor level) {
		// LevelActivity gets its loader from the application object, not from this intent.
		Intent intent = new Intent(this, LevelActivity.class);

		startActivityForResult(intent, REQUEST_CODE_LEVEL);		
	}
	
	public void onLevelTouch(LevelClickListener listener, LevelDescriptor ld) {
		LevelActivityLoader loader = new LevelActivityLoader(
				this,
				handler,
				listener,
				ld);
		((BrainJiggle)getApplication()).setLevelActivityLoader(loader);
		loader.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_LEVEL) {
			update();
			performing = false;
		}
	}
	
	/**
	 * Rebuilds all tiles in rows of two; for example, 5 levels give rows of 2, 2 and 1, and the
	 * last part-filled row is added after the loop.
	 */
	protected void update() {
	    TableLayout tl = (TableLayout)findViewById(R.id.level_table);
	    tl.removeAllViews();
	    TableRow row = createTableRow();
	    
	    for (LevelDescriptor ld : levels) {
	    	View v = getView(ld);
	        v.setOnClickListener(new LevelClickListener(this, ld));
	        v.setLayoutParams(new TableRow.LayoutParams(
	        		TableRow.LayoutParams.FILL_PARENT, 
	        		TableRow.LayoutParams.FILL_PARENT,
	        		1.0f));
	        	row.addView(v);
		    if (row.getChildCount() == 2) {
		    	tl.addView(row);
		    	row = createTableRow();
		    }
	    }
	    
	    if (row.getChildCount() > 0)
	    	tl.addView(row);
	}
	
	protected View getView(LevelDescriptor level) {
	    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View convertView = inflater.inflate(R.layout.level_row, null);

		CustomTextView levelName = ((CustomTextView)convertView.findViewById(R.id.level_name));
		levelName.setTypeface(Utils.getTypeface(this));
		
		levelName.setText(level.getName());
	    ImageView levelProgress = (ImageView)convertView.findViewById(R.id.level_brain_icon);
	    
	    // Each solved task adds one 20% step to the icon, and a count outside 0 to 5 leaves the
	    // image as inflated.
	    int progress = sman.getLevelSolvedCount(level.getId());
	    
	    switch (progress) {
	    case 0:
	    	levelProgress.setImageDrawable(
	    			getResources().getDrawable(R.drawable.brain_0p));
	    	break;

	    case 1:
	    	levelProgress.setImageDrawable(
	    			getResources().getDrawable(R.drawable.brain_20p));
	    	break;

	    case 2:
	    	levelProgress.setImageDrawable(
	    			getResources().getDrawable(R.drawable.brain_40p));
	    	break;

	    case 3:
	    	levelProgress.setImageDrawable(
	    			getResources().getDrawable(R.drawable.brain_60p));
	    	break;

	    case 4:
	    	levelProgress.setImageDrawable(
	    			getResources().getDrawable(R.drawable.brain_80p));
	    	break;

	    case 5:
	    	levelProgress.setImageDrawable(
	    			getResources().getDrawable(R.drawable.brain_100p));
	    	break;
	    }
	    return convertView;
	}
}
