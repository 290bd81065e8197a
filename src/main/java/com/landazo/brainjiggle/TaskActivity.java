/*
 * Runs the screen for a single puzzle task. onCreate gets the task either from a loader thread
 * that the application hands over, or from the path saved in the instance state. It then builds
 * the answer view that the task's format supplies, fills the top panel with the error count, hint
 * lamp and score, and wires up the hint, answer, ask and brain buttons. An answer is first
 * validated by the format and then checked. A correct answer calls state.solve() and opens a
 * delayed congratulations dialog. A wrong one plays an error animation and may add an error.
 * Pending achievements light the brain, and clicking it opens an award dialog that pops them one
 * at a time. The result code passed back to the caller depends on how the screen ends and on
 * whether the task is being solved again.
 */
package com.landazo.brainjiggle;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.heyzap.sdk.HeyzapButton;
import com.heyzap.sdk.HeyzapLib;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.scoreloop.client.android.ui.AchievementsScreenActivity;
import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Achievement;
import com.landazo.brainjiggle.core.StateManager;
import com.landazo.brainjiggle.core.Task;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.data.Status;
import com.landazo.brainjiggle.dialogs.AskDialog;
import com.landazo.brainjiggle.dialogs.ShareDialog;
import com.landazo.brainjiggle.loaders.TaskActivityLoader;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.MiddleTiledBackground;
import com.landazo.brainjiggle.view.TaskSuccess;
import com.landazo.brainjiggle.view.boiling.BoilingBrain;

public class TaskActivity extends Activity implements AchieveManager.OnAchiveListener {
	
	/**
	 * Plain codes are returned for a first solve, and the AGAIN codes once solveAgain is true. For
	 * example, pressing Next after a repeated solve returns 19 instead of 3.
	 */
	public static int RESULT_CODE_SOLVED = 2;
	public static int RESULT_CODE_NEXT = 3;
	public static int RESULT_CODE_CANCEL = 4;
	
	public static int RESULT_CODE_AGAIN_SOLVED = 18;
	public static int RESULT_CODE_AGAIN_NEXT = 19;
	public static int RESULT_CODE_AGAIN_CANCEL = 20;
	
	/**
	 * Starts as the StateManager's current state; clickSolveAgain replaces it with a new state for
	 * the same task.
	 */
	TaskState state;
	BrainJiggle bj;
	int bgThemeId;
	AchieveManager aman;
	/**
	 * Holds the award most recently popped for the award dialog; its share handler reads this
	 * field at click time, so it uses whichever award is currently displayed.
	 */
	Achievement achieve;
	/**
	 * Copied from task.hasHint() in onCreate; when false, updateTopPanel always shows the lamp
	 * off.
	 */
	boolean hintHave = true;
	
	BoilingBrain boilingBrain;
	Handler handler;
	Task task;
	/**
	 * Set only by clickSolveAgain, and then never cleared for the life of this activity.
	 */
	boolean solveAgain;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		Utils.checkLocaleChange(this);
        long timeBegin = System.nanoTime();

        setContentView(R.layout.task);

        bj = (BrainJiggle) getApplication();
        
        // The loader is popped, so it is handed over once; join blocks the UI thread until it has
        // finished loading the task and its themes.
        TaskActivityLoader loader = bj.popTaskActivityLoader();
        if (loader != null) { 
        	try {
    			loader.join();
    		} catch (InterruptedException e) {
    			Log.e("BRAINJIGGLE", "TaskActivityLoader interrupted");
    			finish();
    		}
        	task = loader.task;
        	MiddleTiledBackground mtb = (MiddleTiledBackground)findViewById(R.id.task_view);
            mtb.changeTheme(loader.theme);
            bgThemeId = loader.bgTheme;
        } else if (savedInstanceState != null) {
        	if (!bj.isLoaded()) {
        		finish();
        		return;
        	}
        	// The "task_path" and "bg_theme_id" keys match those written in onSaveInstanceState.
        	task = bj.tasksStorage().getTask(savedInstanceState.getString("task_path")).getTask();
        	bgThemeId = savedInstanceState.getInt("bg_theme_id");
        	MiddleTiledBackground mtb = (MiddleTiledBackground)findViewById(R.id.task_view);
            mtb.changeTheme(new MiddleTiledBackground.Theme(this, bgThemeId));
        } else {
        	Log.e("BRAINJIGGLE", "TaskActivity illegal state");
        	finish();
        	return;
        }
        
        boilingBrain = bj.getSmallBoilingBrain();
        
        StateManager sman = bj.stateManager();
        state = sman.getCurrentState();
        aman = bj.achieveManager();
        
        View hintButton = findViewById(R.id.hint_use);
        hintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hintClicked();
			}
        });

        if (task.hasHint()) {
        	hintHave = true;
        } else {
        	hintHave = false;
        }
        
        findViewById(R.id.buttonAnswer).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				answerClicked();
			}
		});
        
        TextView taskNameView = (TextView)findViewById(R.id.task_name);
        taskNameView.setTypeface(Utils.getTypeface(this), Typeface.BOLD);
        taskNameView.setText(task.name);
        
        TextView production = (TextView)findViewById(R.id.production);
        production.setTypeface(Utils.getTypeface(this));
        production.setTextColor(0xf0202020);
        production.setText(task.production);
        
        LinearLayout content = (LinearLayout)findViewById(R.id.content);
        // This same format object later validates and checks the answer and is freed in onDestroy.
        content.addView(task.format.getView(this));
        
        CustomTextView errorCountView = (CustomTextView)findViewById(R.id.error_count);
        errorCountView.setTypeface(Utils.getTypeface(this));
        
        CustomTextView score = (CustomTextView) findViewById(R.id.score);
		score.setTypeface(Utils.getTypeface(this));
		
		// Must run after the error-count and score views get their typefaces, and after hintHave
		// is set, since it reads both the views and the state.
		updateTopPanel();
        
        final ScrollView tsv = (ScrollView)findViewById(R.id.paper_list);
        tsv.scrollTo(0, 0);
        
        ImageView boilingBrainIv = (ImageView)findViewById(R.id.boilingBrain);
        boilingBrainIv.setBackgroundDrawable(boilingBrain);
        boilingBrainIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boilingBrainClicked();
			}
		});
        
        // A task that is already solved opens the solve-again dialog at once; cancelling that
        // dialog finishes with RESULT_CODE_AGAIN_CANCEL.
        if (state.getStatus() == Status.SOLVED) {
        	showSolveAgainDialog();
        }
     
		View view = findViewById(R.id.buttonAsk);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askClicked();
			}
		});
		
		handler = new Handler();
		
		// The banner is added only while the application is not unlocked.
		if (!bj.isUnlocked()) {
			View banner = new MobclixMMABannerXLAdView(this);
			
			ViewGroup rvg = (ViewGroup)findViewById(R.id.banner_adview);
			rvg.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		}
        
        if (BrainJiggle.DEBUG) 
        	Log.v("BRAINJIGGLE", "task activity create " + (System.nanoTime() - timeBegin));
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the path and background theme id are saved; onCreate rebuilds everything else from
		// them.
		outState.putString("task_path", task.path);
		outState.putInt("bg_theme_id", bgThemeId);
	}
	
	void askClicked() {
		Dialog hd = new AskDialog(this, state, task.name);
		hd.show();
	}
	
	void boilingBrainClicked() {
		// pop removes one pending achievement; null means nothing is pending, so no dialog opens.
		achieve = aman.pop();
		if (achieve != null) {
	        final Dialog hd = new Dialog(TaskActivity.this, R.style.Dialog);
		    hd.setContentView(R.layout.award_dialog);
		    TextView youGotAward = (TextView) hd.findViewById(R.id.you_got_award);
		    youGotAward.setTypeface(Utils.getTypeface(this));
		    CustomTextView awardText = (CustomTextView) hd.findViewById(R.id.award_text);
		    awardText.setTypeface(Utils.getTypeface(this));
		    awardText.setText(achieve.title());
		    TextView awardDescr = (TextView) hd.findViewById(R.id.award_descr);
		    awardDescr.setTypeface(Utils.getTypeface(this));
		    awardDescr.setText(achieve.description());
		    CustomTextView awardPoints = (CustomTextView) hd.findViewById(R.id.award_points);
		    awardPoints.setTypeface(Utils.getTypeface(this));
		    awardPoints.setText(String.valueOf(achieve.points()));
		    Button nextButton = (Button) hd.findViewById(R.id.next_button);
		    Button awardsButton = (Button) hd.findViewById(R.id.awards_button);
		    awardsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TaskActivity.this, AchievementsScreenActivity.class);
					getWindow().setWindowAnimations(android.R.style.Animation_Toast);
					startActivity(intent);
				}
		    });
		    // If more awards are pending, Next shows them one by one and the awards button stays
		    // hidden; otherwise the queue is now empty, so the brain is dimmed immediately.
		    if (aman.hasNew()) {
		    	nextButton.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						loadNewAward(hd);
					}
				});
		    	awardsButton.setVisibility(View.GONE);
		    } else {
		    	nextButton.setVisibility(View.GONE);
		    	lightDownBrain();
		    }
		    Button closeButton = (Button) hd.findViewById(R.id.close_button);
		    closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hd.cancel();
				}
			});
		    hd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling by any route (close button, outside touch or back) synchronizes
					// the achievement manager.
					aman.synchronize();
				}
			});
		    hd.findViewById(R.id.heyzap_button).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					HeyzapLib.checkin(TaskActivity.this, getResources().getString(R.string.heyzap_award, achieve.title()));				
				}
			});
		    hd.setCanceledOnTouchOutside(true);			        
		    hd.show();
		}
	}
	
	void loadNewAward(Dialog hd) {
		// Refills the open dialog with the next popped award; when the last one is shown, it
		// restores the awards button, hides Next and dims the brain.
		achieve = aman.pop();
		if (achieve != null) {
		    CustomTextView awardText = (CustomTextView) hd.findViewById(R.id.award_text);
		    awardText.setText(achieve.title());
		    TextView awardDescr = (TextView) hd.findViewById(R.id.award_descr);
		    awardDescr.setText(achieve.description());
		    CustomTextView awardPoints = (CustomTextView) hd.findViewById(R.id.award_points);
		    awardPoints.setText(String.valueOf(achieve.points()));
		    if (!aman.hasNew()) {
		    	Button nextButton = (Button) hd.findViewById(R.id.next_button);
		    	Button awardsButton = (Button) hd.findViewById(R.id.awards_button);
		    	awardsButton.setVisibility(View.VISIBLE);
		    	nextButton.setVisibility(View.GONE);
		    	lightDownBrain();
		    }
		}
	}
	
	void hintClicked() {
		String hint = task.hint;
		// An empty hint text is replaced by the no_hint string, so the dialog still opens.
		if (hint.length() == 0)
			hint = getString(R.string.no_hint);
		hint = Utils.formatHintText(hint);
		
		final Dialog hd = new Dialog(TaskActivity.this, R.style.Dialog);
		hd.setContentView(R.layout.hint_dialog);

		CustomTextView hintTitle = (CustomTextView) hd.findViewById(R.id.hint_title);
		hintTitle.setTypeface(Utils.getTypeface(this));
		TextView hintText = (TextView) hd.findViewById(R.id.hint_text);
		hintText.setTypeface(Utils.getTypeface(this));
		hintText.setText(hint);
		
		Button closeButton = (Button) hd.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hd.cancel();
			}
		});

		hd.setCanceledOnTouchOutside(true);
		// Any cancel (close button, outside touch or back) counts as using the hint, so simply
		// opening the hint and closing it goes through hintUse.
		hd.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			@Override
			public void onCancel(DialogInterface dialog) {
				hintUse();
			}
		});
		hd.show();
	}
	
	void updateScore() {
	    CustomTextView score = (CustomTextView) findViewById(R.id.score);
	    score.setText(String.valueOf(state.points()));
	    // The score's fill colour follows the state's current grade.
	    score.setFillColor(state.getGrade().color);
	}
	
	void clickNext() {
		setResult(solveAgain? RESULT_CODE_AGAIN_NEXT:RESULT_CODE_NEXT);
		finish();
	}
	
	void updateErrorCount() {
		CustomTextView errorCountView = (CustomTextView)findViewById(R.id.error_count);
        errorCountView.setText(Integer.toString(state.errorCount()));
	}
	
	void hintUse() {
		// The lamp and score refresh only when useHint returns true.
		if (state.useHint()) {
			updateLampa(false);
			updateScore();
		}
	}

	void updateLampa(boolean on) {
		ImageView iv = (ImageView) findViewById(R.id.hint_use);
	    iv.setImageResource(on? R.drawable.lampa_on : R.drawable.lampa_off);
	}
	
	public void showSolved() {
		// The congratulations dialog and sound come 500 ms after the correct answer, not
		// immediately.
		Handler delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Dialog hd = createCongrDialog(R.layout.congr_dialog);
				
				hd.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickNext();
					}
				});
				
				hd.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						Dialog d = new ShareDialog(TaskActivity.this, state, task.name);
						d.show();
					}
				});
				
				// Dismissing the dialog without pressing Next reports RESULT_CODE_SOLVED, or
				// RESULT_CODE_AGAIN_SOLVED on a repeated solve.
				hd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(solveAgain? RESULT_CODE_AGAIN_SOLVED:RESULT_CODE_SOLVED);
						finish();
					}
				});
				hd.show();

				bj.soundManager().congratulations();
			}			
		}, 500);
	}
	
	public void showSolveAgainDialog() {
		final Dialog hd = createCongrDialog(R.layout.congr_dialog_again);
		
		hd.findViewById(R.id.solve_again_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clickSolveAgain must run before dismiss; dismiss does not fire the cancel
				// listener, so the activity stays open for the new attempt.
				clickSolveAgain();
				hd.dismiss();
			}
		});
		
		hd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CODE_AGAIN_CANCEL);
				finish();
			}
		});

		hd.show();
	}

	private void clickSolveAgain() {
		// The task id stays the same and the user id is a new one from the state database; the new
		// state becomes current and is shown, and then the top panel is redrawn from it.
		state = state.getManager().getTaskState(
				state.getTaskId(), state.getManager().stateDb().getNewUserId(state.getTaskId()));
		state.getManager().setCurrentState(state);
		state.show();
		solveAgain = true;
		// While the task was solved, lightUpBrain did not start the arrow, so if the brain is
		// already lit it is started here.
		if (findViewById(R.id.brainLight).getVisibility() == View.VISIBLE)
			enableStrelka();
		updateTopPanel();
	}
	
	/**
	 * Reloads and restarts the arrow animation each time it ends, for as long as the arrow is
	 * visible; setting it invisible stops the loop after the current run.
	 */
	Animation.AnimationListener strelkaListener = new Animation.AnimationListener() {
		@Override public void onAnimationStart(Animation animation) {}
		@Override public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			View strelka = findViewById(R.id.strelka);
			if (strelka.getVisibility() == View.VISIBLE) {
				Animation a = AnimationUtils.loadAnimation(TaskActivity.this, R.anim.strelka);
				a.setAnimationListener(strelkaListener);
				strelka.startAnimation(a);
			}
		}
	};
	
	private void enableStrelka() {
		Animation strelkaAnim = AnimationUtils.loadAnimation(TaskActivity.this, R.anim.strelka);
		strelkaAnim.setAnimationListener(strelkaListener);
		findViewById(R.id.strelka).setVisibility(View.VISIBLE);
		findViewById(R.id.strelka).startAnimation(strelkaAnim);
	}

	private void updateTopPanel() {
		updateErrorCount();
		// The lamp is on only when the task has a hint and the state reports it unused.
		if (hintHave) updateLampa(!state.hintUsed());
		else updateLampa(false);
		updateScore();
	}

	public Dialog createCongrDialog(int contentViewID) {
		final Dialog hd = new Dialog(TaskActivity.this, R.style.Dialog);
		hd.setContentView(contentViewID);
		
		TaskSuccess tsd = (TaskSuccess)hd.findViewById(R.id.task_success);
		// The success view is bound to the current state, which may be the solve-again state after
		// clickSolveAgain.
		tsd.setTaskState(state);
		
		HeyzapButton hb = (HeyzapButton)hd.findViewById(R.id.heyzap_button);
		hb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The shared string is built from the task name and the state's level id.
				HeyzapLib.checkin(TaskActivity.this, getResources().getString(R.string.heyzap_solved, task.name, state.levelId()));
			}
		});
		
		return hd;
	}
	
	public void showUnsolved() {
		View onTopError = findViewById(R.id.on_top_error);
		onTopError.setVisibility(View.VISIBLE);
		// The error overlay is visible only for the length of the scale animation and is hidden
		// again when it ends.
		Animation errorAnim = AnimationUtils.loadAnimation(this, R.anim.error_scale);
		errorAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.on_top_error).setVisibility(View.GONE);
			}
		});
		onTopError.setAnimation(errorAnim);
	}
	
	public void answerClicked() {
		// Read before tryAnswer and checkAnswer run; a wrong answer adds an error only when this
		// is true, otherwise it only plays the animation and sound.
		boolean changed = task.format.answerChanged();
		if (task.format.tryAnswer()) {
			if (task.format.checkAnswer()) {
				((Button)findViewById(R.id.buttonAnswer)).setOnClickListener(null);
				state.solve();
				// The arrow is hidden so it does not point at the brain while the congratulations
				// dialog is open.
				findViewById(R.id.strelka).setVisibility(View.INVISIBLE);
				showSolved();
			} else { 
				showUnsolved();
				bj.soundManager().error();
				if (changed) {
					state.addError();
					updateErrorCount();
					updateScore();
				}
			}
		} else 
			showWrongFormatDialog();
	}
	
	public void showWrongFormatDialog() {
		String why = task.format.why(this);
		final Dialog hd = new Dialog(TaskActivity.this, R.style.Dialog);
	    hd.setContentView(R.layout.wrong_format_dialog);
	    CustomTextView tv = (CustomTextView) hd.findViewById(R.id.wrong_title);
	    tv.setTypeface(Utils.getTypeface(this));
	    tv.setTypefaceBold(true);
	    TextView wrongText = (TextView) hd.findViewById(R.id.wrong_text);
	    wrongText.setTypeface(Utils.getTypeface(this));
	    wrongText.setText(why);
	    Button closeButton = (Button) hd.findViewById(R.id.close_button);
	    closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hd.cancel();
			}
		});
	    hd.setCanceledOnTouchOutside(true);			        
	    hd.show();
	}

	@Override
	protected void onPause() {
		// Unregistering here and registering in onResume means awards that arrive while paused are
		// not announced; onResume checks hasNew to light the brain for them instead.
		aman.removeOnAchiveListener(this);
		// Paired with state.show() in onResume.
		state.skip();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		aman.addOnAchiveListener(this);
		state.show();
		if (aman.hasNew()) lightUpBrain();
		super.onResume();
	}

	@Override
	public boolean onAchive(Achievement achive) {
		// Lights the brain and plays the award sound for each award announced while the screen is
		// resumed.
		lightUpBrain();
		bj.soundManager().award();
		return false;
	}
	
	void lightUpBrain() {
		View brainLight = findViewById(R.id.brainLight);
		// The visibility check makes repeated calls harmless; the arrow is not started once the
		// task is solved.
		if (brainLight.getVisibility() != View.VISIBLE) {
			brainLight.setVisibility(View.VISIBLE);
			if (state.getStatus() != Status.SOLVED) enableStrelka();
		}
	}

	void lightDownBrain() {
		View brainLight = findViewById(R.id.brainLight);
		// Hides the brain light and the arrow together, so the arrow loop in strelkaListener stops
		// after its current run.
		if (brainLight.getVisibility() != View.INVISIBLE) {
			brainLight.setVisibility(View.INVISIBLE);
			findViewById(R.id.strelka).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_CODE_CANCEL, or RESULT_CODE_AGAIN_CANCEL on a repeated solve, before the
		// default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			setResult(solveAgain? RESULT_CODE_AGAIN_CANCEL:RESULT_CODE_CANCEL);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Freed only when the activity is really finishing, not on a recreate; task is null when
		// onCreate bailed out early.
		if (isFinishing() && task != null) task.format.free();
	}
}
