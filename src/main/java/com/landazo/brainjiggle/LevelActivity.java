/*
 * Shows one level as a flipper of task pages, one page per task, which the user swipes through and
 * opens into TaskActivity. onCreate waits for the loader thread that the level list stored on the
 * application object, or rebuilds a loader from the saved level path. That loader supplies the
 * level, iterator, task ids, statuses and avatars, which every method here then shares. A read
 * button's jiggle start loads the task and sets its current state, and its click opens
 * TaskActivity. onActivityResult then refreshes score, statuses and backgrounds and may move on to
 * the next unsolved task.
 */
package com.landazo.brainjiggle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.landazo.brainjiggle.core.LevelDescriptor;
import com.landazo.brainjiggle.core.LevelIterator;
import com.landazo.brainjiggle.core.StateManager;
import com.landazo.brainjiggle.core.Task;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.data.Status;
import com.landazo.brainjiggle.loaders.LevelActivityLoader;
import com.landazo.brainjiggle.loaders.TaskActivityLoader;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.GestureNextPrevListener;
import com.landazo.brainjiggle.view.JiggleButton;
import com.landazo.brainjiggle.view.LevelProgress;
import com.landazo.brainjiggle.view.MiddleTiledBackground;

import java.util.ArrayList;

public class LevelActivity extends Activity implements GestureNextPrevListener.OnGestureNextPrevListener {
	
	/**
	 * Page backgrounds are indexed by the number of solved tasks in the level, so 0 solved gives
	 * bg_0 and 5 solved gives bg_5.
	 */
	private static final int [] backgrounds = new int [] {
		R.drawable.bg_0,
		R.drawable.bg_1,
		R.drawable.bg_2,
	    R.drawable.bg_3,
	    R.drawable.bg_4,
	    R.drawable.bg_5
	};
	
	/**
	 * onActivityResult only reacts to results that carry this request code.
	 */
	protected static int REQUEST_CODE_TASK = 1;
	
	/**
	 * Task states are looked up with this user id, and statuses are synced from the current state
	 * only when it carries this id.
	 */
	public static final long USERID_UNSOLVED = 0l;
	long userId = USERID_UNSOLVED;
	
	boolean startingTask = false;
	/**
	 * Created on the UI thread in onCreate and given to each TaskActivityLoader.
	 */
	Handler handler;
	
	BrainJiggle bj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    getWindow().setWindowAnimations(
	    		android.R.style.Animation_Toast);
	    
	    Utils.checkLocaleChange(this);
	    
	    bj = ((BrainJiggle)getApplication());
	    // When the level list started a loader, its thread is joined so that its results are
	    // complete before they are read below.
	    LevelActivityLoader loader = bj.popLevelActivityLoader(); 
	    
	    if (loader != null) {
	    	try {
				loader.join();
			} catch (InterruptedException e) {
				Log.e("BRAINJIGGLE", "LevelActivityLoader interrupted");
				finish();
			}
	    } else  {
	    	// Without a pending loader, only a recreated activity can go on: it closes if the app
	    	// data is gone, else it reloads the level by the path saved in onSaveInstanceState, on
	    	// this thread.
	    	if (savedInstanceState != null) {
	    		
	    		if (bj.isLoaded() == false) {
	    			finish();
	    			return;
	    		}
	    		
	    		LevelDescriptor ld = bj.tasksStorage()
	    		   .getLevel(savedInstanceState.getString("level_path"));
	    		loader = new LevelActivityLoader(this, null, null, ld);
	    		loader.load();
	    	} else {
	    		// Neither a loader nor saved state is present, so there is nothing to show.
	    		Log.e("BRAINJIGGLE", "LevelActivity start illegal state");
	    		finish();
	    		return;
	    	}
	    }
	    
	    setContentView(R.layout.level);
	    taskFlipper = (ViewFlipper)findViewById(R.id.task_flipper);
	    
	    // These loader results become the state shared by paging, read buttons and result
	    // handling.
	    currentLevel = loader.ld;
	    levelIterator = loader.levelIterator;
	    taskIds = loader.taskIds;
	    statuses = loader.statuses;
	    progress = new ArrayList<LevelProgress>();
	    sman = ((BrainJiggle)getApplicationContext()).stateManager();
	    
	    // The solved count picks one background for all pages.
	    int solvedCount = getSolvedCount();
	    // Kept so that onActivityResult can tell whether the score changed while a task was open.
	    lastScore = bj.getScore();
	    String scoreValue = String.valueOf(lastScore);
	    
	    avatars = loader.avatars;
	    
	    long timeBegin = System.nanoTime();
	    
	    // Pages are added in task order, so flipper child i, taskIds[i], avatars.get(i) and the
	    // iterator's currentId all name the same task.
	    for (int i = 0; i < taskIds.length; ++i) {
	    	Task task = currentLevel.getLevel().tasks.get(i).getTask();
	    	
	    	View taskCover = getLayoutInflater().inflate(R.layout.task_cover, null);
	    	
		    taskCover.setBackgroundResource(backgrounds[solvedCount]);

		    LevelProgress lp = ((LevelProgress)taskCover.findViewById(R.id.levelProgress));
		    lp.setCount(currentLevel.getLevel().tasks.size());
		    // Every page's LevelProgress holds the same statuses list, so one change followed by
		    // invalidating all of them redraws every page.
		    lp.setStatuses(statuses);
		    lp.setSelected(i);
		    progress.add(lp);

		    CustomTextView scoreText = (CustomTextView)taskCover.findViewById(R.id.score); 
		    
		    scoreText.setTypeface(Utils.getTypeface(this));

		    scoreText.setText(scoreValue);
		    
		    TextView levelNameView = ((TextView)taskCover.findViewById(R.id.level_name));
		    levelNameView.setText(currentLevel.getName());
		    levelNameView.setTypeface(Utils.getTypeface(this),
					  Typeface.BOLD);
		    
		    ImageView ta = ((ImageView)taskCover.findViewById(R.id.task_avatar));
		    ta.setImageDrawable(avatars.get(i));

		    TextView taskNameView = ((TextView)taskCover.findViewById(R.id.task_name));
		    taskNameView.setTypeface(Utils.getTypeface(this));
		    taskNameView.setText(task.name);
		    
		    JiggleButton readButton = ((JiggleButton)taskCover.findViewById(R.id.button_read));
		    // One listener per page: its click opens TaskActivity, its jiggle start begins
		    // loading, and its load callback tells the button via actionPerformed.
		    ReadButtonListener rbListener =
		    	new ReadButtonListener(this, taskCover, readButton);
		    readButton.setOnClickListener(rbListener);
		    readButton.setOnJiggleStartListener(rbListener);
		    
		    taskFlipper.addView(taskCover);
		}
	    
	    if (BrainJiggle.DEBUG) {
	    	Log.v("BRAINJIGGLE", "create pages " + (System.nanoTime() - timeBegin));	    	
	    }
	    
	    // Starts on the iterator's current task, which need not be the first page.
	    showAvatar(levelIterator.currentId);
	    
	    for (LevelProgress p : progress) {
	    	p.invalidate();
	    }

		// Swipes reach onGestureNext or onGesturePrevious; they are switched off while a task
		// loads or is open.
		gestureListener = new GestureNextPrevListener(this, this);
		gestureDetector = new GestureDetector(gestureListener);
	    
		handler = new Handler();

		// A banner ad is added only while the app is not unlocked.
		if (bj.isUnlocked() == false) {
			MobclixMMABannerXLAdView banner =
				new MobclixMMABannerXLAdView(this);
			ViewGroup adview = (ViewGroup)findViewById(R.id.banner_adview);
			adview.addView(banner, 
				      	 new RelativeLayout.LayoutParams(
				      			 RelativeLayout.LayoutParams.FILL_PARENT,
				      			 RelativeLayout.LayoutParams.FILL_PARENT)); 
		}
	}
	
	private static class ReadButtonListener
	  implements View.OnClickListener,
				 JiggleButton.OnJiggleStartListener,
				 TaskActivityLoader.OnLoadedListener {
		
		LevelActivity activity;
		View page;
		JiggleButton button;
		
		public ReadButtonListener(LevelActivity activity, View page, JiggleButton button) {
			this.activity = activity;
			this.page = page;
			this.button = button;
		}

		@Override
		public void onClick(View v) {
			activity.readButtonClicked(page);
		}

		@Override
		public void onJiggleStart(JiggleButton button) {
			activity.readButtonStart(this);
		}

		@Override
		public void onLoaded(TaskActivityLoader loader) {
			button.actionPerformed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate find the level again by path when it is recreated without a pending
		// loader.
		outState.putString("level_path", currentLevel.getPath());
	}
	
	protected void readButtonClicked(View v) {
		// The intent carries no extras; TaskActivity's data was already put on the application
		// object by readButtonStart.
		Intent intent = new Intent(this, TaskActivity.class);
		startActivityForResult(intent, REQUEST_CODE_TASK);
	}
	
	protected void readButtonStart(ReadButtonListener listener) {
		// Blocks swiping so the current task can't change while its loader runs; onActivityResult
		// turns it back on.
		gestureListener.setEnabled(false);
		// The theme index wraps the solved count over THEMES; for example, with 4 themes, 6 solved
		// tasks give theme 2.
		TaskActivityLoader loader = new TaskActivityLoader(
				this,
				handler,
				listener,
				getSolvedCount() % MiddleTiledBackground.THEMES.length,
				levelIterator.current());
		// The current state is set to the task's own state before loading, and onActivityResult
		// reads it back to sync statuses.
		sman.setCurrentState(
		  sman.getTaskState(
			taskIds[levelIterator.currentId], USERID_UNSOLVED));
		((BrainJiggle)getApplication()).setTaskActivityLoader(loader);
		loader.start();
	}
	
	/**
	 * Counts SOLVED entries and gives 0 for an empty list.
	 */
	protected int getSolvedCount() {
		int res = 0;
		for (Status s : statuses)
			if (s == Status.SOLVED)
				++res;
		
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  System.gc();
	  
	  if (requestCode == REQUEST_CODE_TASK) {
		    // On a score change, each page's score text is rewritten and the new score is passed
		    // on through bj.
		    if (lastScore != bj.getScore()) {
		    	lastScore = bj.getScore();
		    	bj.updateScoreloopScore();
		    	String scoreString = String.valueOf(lastScore);
			    for (int i = 0; i < taskFlipper.getChildCount(); ++i) {
			    	View view = taskFlipper.getChildAt(i);
				    CustomTextView scoreTv = ((CustomTextView)view.findViewById(R.id.score));
				    scoreTv.setText(scoreString);
			    }		    	
		    }
		    
			// sync the current task's status shown by the progress views
			TaskState cs = sman.getCurrentState();

			// Only the task's own state updates its status, and the progress views are redrawn
			// only when the status really changed.
			if (cs.getUserId() == USERID_UNSOLVED)
				if (statuses.get(levelIterator.currentId) != cs.getMeaningStatus()) {
					statuses.set(levelIterator.currentId, cs.getMeaningStatus());
					for (LevelProgress lp : progress) {
						lp.invalidate();
					}
				}
					
			
			// Backgrounds are recomputed only for the next and solved results, since those may
			// have changed the solved count.
			if (resultCode == TaskActivity.RESULT_CODE_NEXT
			  ||resultCode == TaskActivity.RESULT_CODE_SOLVED) {
				
				int solvedCount = getSolvedCount();
				
				for (int i = 0; i < taskFlipper.getChildCount(); ++i) {
					View child = taskFlipper.getChildAt(i);
					child.setBackgroundResource(backgrounds[solvedCount]);
				}
	
				if (resultCode == TaskActivity.RESULT_CODE_NEXT) {
					// Looks for the next task not solved after the current one; if none, restarts
					// from the beginning and takes the first task not solved, counting task 1, so it
					// can come back to the same task.
					if (levelIterator.nextNot(Status.SOLVED, statuses) == false) {
						levelIterator.begin();
						if (statuses.get(0) == Status.SOLVED)
							levelIterator.nextNot(Status.SOLVED, statuses);
					}
					// Jumps straight to the chosen page, without the swipe animations.
					showAvatar(levelIterator.currentId);
				}
			}
			// Swiping comes back whatever the result code was.
			gestureListener.setEnabled(true);
	  }
	}
	
	public void onGestureNext() {
		showNextAvatar();		
	}

	public void onGesturePrevious() {
		showPreviousAvatar(); 
	}
	
	protected GestureDetector gestureDetector;
	protected GestureNextPrevListener gestureListener;

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	   // Every touch on the activity goes to the gesture detector, whose result says whether the
	   // touch was consumed.
	   return gestureDetector.onTouchEvent(event);
	}
	
	ViewFlipper taskFlipper;
	LevelDescriptor currentLevel;
	int lastScore;
	LevelIterator levelIterator;
	long taskIds[];
	protected ArrayList<Status> statuses;
	ArrayList<LevelProgress> progress;
	StateManager sman;
	long currentUserId;
	
    private ArrayList<Drawable> avatars;
	
	/**
	 * The iterator wraps from the last task to the first, as ViewFlipper.showNext does, which
	 * keeps currentId and the shown page in step.
	 */
	protected void showNextAvatar() {
		if (levelIterator.hasNext()) {
			levelIterator.next();
		} else {
			levelIterator.begin();
		}

		taskFlipper.setOutAnimation(
			   AnimationUtils.loadAnimation(taskFlipper.getContext(),
					   R.anim.push_right_out));
		taskFlipper.setInAnimation(
			   AnimationUtils.loadAnimation(taskFlipper.getContext(),
					   R.anim.push_left_in));

		taskFlipper.showNext();
	}

	/**
	 * This mirrors showNextAvatar: from the first task it wraps to the last, matching
	 * showPrevious.
	 */
	protected void showPreviousAvatar() {
		if (levelIterator.hasPrevious()) {
			levelIterator.previous();
		} else {
			levelIterator.end();
		}
		
		taskFlipper.setInAnimation(
			  AnimationUtils.loadAnimation(taskFlipper.getContext(),
					  R.anim.push_right_in));
		taskFlipper.setOutAnimation(
			  AnimationUtils.loadAnimation(taskFlipper.getContext(),
					  R.anim.push_left_out));
		taskFlipper.showPrevious();
	}
	
	protected void showAvatar(int id) {
		taskFlipper.setDisplayedChild(id);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Bitmaps are freed only when the activity is really finishing, not on a destroy for
		// recreation; each avatar must be a BitmapDrawable or the cast throws.
		if (isFinishing() == true && avatars != null) {
			for (Drawable d : avatars) {
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				if (b.isRecycled() == false)
					b.recycle();
			}
		}
	}
}
