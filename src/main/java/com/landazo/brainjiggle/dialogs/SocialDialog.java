/*
 * Base dialog that lets the user post about a task to Facebook or Twitter. A ViewFlipper holds
 * three screens: the network buttons (child 0), the message editor (child 1) and a result message
 * (child 2). Tapping a network button calls netClicked, which logs in if needed and then opens the
 * editor through setupMessage. The OK button's jiggle start runs post, whose callback stores
 * sendResult, and a click on OK then reads it in checkSendResult. Subclasses supply only the title
 * and the default message.
 */
package com.landazo.brainjiggle.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.services.FacebookTaskPoster;
import com.landazo.brainjiggle.services.TaskPoster;
import com.landazo.brainjiggle.services.TwitterTaskPoster;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.JiggleButton;

/**
 * Базовый класс для диалогов с социальными сетями
 * 
 */
public abstract class SocialDialog extends Dialog {
	/**
	 * Result of the last post, written by the post callback; while it is still null,
	 * checkSendResult shows nothing.
	 */
	TaskPoster.PostResultCode sendResult;
	ViewFlipper flipper;
	String taskName;
	/**
	 * Poster chosen by the last network tap; setupMessage and post both read it, so netClicked
	 * must set it first.
	 */
	TaskPoster poster;
	
	private Activity context;
	
	long taskNum;
	
	public SocialDialog(Activity context, TaskState state, String taskName) {
		super(context, R.style.Dialog);
		this.context = context;
		this.taskName = taskName;
		
		// Overall task number, counting five tasks per level: for level 2, task 3 this gives
		// (2-1)*5+3 = 8.
		taskNum  = (state.levelId()-1) * 5 + state.getTaskLevelNum();
		
		setContentView(R.layout.ask_dialog);

		flipper = (ViewFlipper)findViewById(R.id.flipper);
		CustomTextView askTitle = (CustomTextView) findViewById(R.id.ask_title);
		askTitle.setTypeface(Utils.getTypeface(context));
		// getTitle runs inside this base constructor, before any subclass fields are set, so an
		// override should rely only on the context argument.
		askTitle.setText(getTitle(context));
		
		Button closeButton = (Button) findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		setCanceledOnTouchOutside(true);
		
		// facebook
		final JiggleButton fbButton = (JiggleButton)findViewById(R.id.fb_button);
		// Network actions start on the jiggle-start event; netClicked later tells the button the
		// action is over by calling actionPerformed.
		fbButton.setOnJiggleStartListener(new JiggleButton.OnJiggleStartListener() {
			@Override
			public void onJiggleStart(JiggleButton button) {
				netClicked(button,new FacebookTaskPoster(SocialDialog.this.context));
			}
		});
		
		// twitter
		final JiggleButton twButton = (JiggleButton) findViewById(R.id.tw_button);
		twButton.setOnJiggleStartListener(new JiggleButton.OnJiggleStartListener() {
			@Override
			public void onJiggleStart(JiggleButton button) {
				netClicked(button,new TwitterTaskPoster(SocialDialog.this.context));
			}
		});
		
		// clicking the result message returns to the network choice
		TextView sendResultTv = (TextView)flipper.findViewById(R.id.send_result);
		sendResultTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.setDisplayedChild(0);
				// Clears the fade animation that showMessage may have attached to this view.
				v.setAnimation(null);
			}
		});
		sendResultTv.setTypeface(Utils.getTypeface(getContext()));
	}

	protected void netClicked(final JiggleButton button, final TaskPoster poster) {
		SocialDialog.this.poster = poster;
		// Both branches call button.actionPerformed before moving on, so the button's pending
		// action ends whether login succeeds or fails.
		if (poster.needAuth()) {
			poster.auth(new TaskPoster.OnAuthEndListener() {
				@Override
				public void onAuthEnd(TaskPoster.AuthResultCode code) {
					button.actionPerformed();
					if (code == TaskPoster.AuthResultCode.SUCCESS) {
						// Credentials are saved only after a successful login, before the editor
						// is opened.
						poster.saveCredential();
						
						// set up message
						setupMessage();
					} else 
						if (code == TaskPoster.AuthResultCode.CANCELLED || code == TaskPoster.AuthResultCode.NO_AUTH_ERROR) {
							// A cancelled or refused login shows a red message that fades back to
							// the network choice; the connection and server errors below stay on
							// screen until tapped.
							showMessage(R.string.error_auth, 0xFFF00000, true);
						} else 
							if (code == TaskPoster.AuthResultCode.NO_CONNECTION_ERROR) {
								showMessage(R.string.error_no_connection, 0xFFF00000, false);
							} else 
								if (code == TaskPoster.AuthResultCode.SERVER_ERROR) {
									showMessage(R.string.error_server, 0xFFF00000, false);
								}
				}
			});
		} else {
			button.actionPerformed();
			setupMessage();
		}
	}
	
	
	/**
	 * Switches to the result screen with the given string resource and ARGB color; with
	 * animateAfter set, it plays the fade-out and returns to child 0 when the fade ends.
	 */
	private void showMessage(int text, int color, boolean animateAfter) {
		flipper.setDisplayedChild(2);
		
		TextView sendResultTv = (TextView)flipper.findViewById(R.id.send_result);
		sendResultTv.setTextColor(color);
		sendResultTv.setText(text);
		
		if (animateAfter) { 
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.message_alpha_down);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					flipper.setDisplayedChild(0);
				}
			});
			
			sendResultTv.startAnimation(anim);
		}
	}
	
	private void checkSendResult() {
		// Turns the post result into a message: success in green that returns on its own, errors
		// in red that stay until tapped.
		if (sendResult == TaskPoster.PostResultCode.SUCCESS) {
			showMessage(R.string.success_post, 0xFF4BB516, true);
		} else 
			if (sendResult == TaskPoster.PostResultCode.SERVER_ERROR) {
				showMessage(R.string.error_send, 0xFFF00000, false);
			} else 
				if (sendResult == TaskPoster.PostResultCode.NO_CONNECTION_ERROR) {
					showMessage(R.string.error_no_connection, 0xFFF00000, false);
				} else 
					if (sendResult == TaskPoster.PostResultCode.TIMEOUT) {
						showMessage(R.string.error_timeout, 0xFFF00000, false);
					}
	}
	
	protected void setupMessage() {
		flipper.setDisplayedChild(1);
		
		final JiggleButton okButton = (JiggleButton) findViewById(R.id.button_ok);
		// Listeners are replaced on each call, so reopening the editor does not stack handlers.
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkSendResult();
			}
		});
		okButton.setOnJiggleStartListener(new JiggleButton.OnJiggleStartListener() {
			
			@Override
			public void onJiggleStart(JiggleButton button) {
				post();
			}
		});
		
		
		
		EditText messageEdit = (EditText) findViewById(R.id.message_edit);
		// Limits input to the poster's maximum post length and resets the text to the default
		// message each time the editor opens.
		messageEdit.setFilters(new InputFilter[]{
			    new InputFilter.LengthFilter(poster.maxPostLength())});
		messageEdit.setText(getDefaultMessage(this.getContext()));
	}
	
	protected abstract String getDefaultMessage(Context context);
	
	protected abstract String getTitle(Context context);
	
	protected void post() {
		final EditText et = (EditText) findViewById(R.id.message_edit);
		
		// Locks the editor and hides the keyboard while the post is in flight; the callback below
		// unlocks it.
		et.setFocusable(false);
		et.setEnabled(false);
		InputMethodManager inputManager = 
	        (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 

	    inputManager.hideSoftInputFromWindow(et.getWindowToken(), 
	             InputMethodManager.HIDE_NOT_ALWAYS); 
		
		
		
		String message = et.getText().toString();
		poster.post(taskNum, taskName, message, new TaskPoster.OnPostedListener() {
			
			@Override
			public void onPosted(TaskPoster.PostResultCode result) {
				sendResult = result;
				final JiggleButton okButton = (JiggleButton) findViewById(R.id.button_ok);
				okButton.actionPerformed();
				et.setFocusable(true);
				// setFocusable(false) cleared this too.
				et.setFocusableInTouchMode(true);
				et.setEnabled(true);
			}
		});
	}
	
	
}
