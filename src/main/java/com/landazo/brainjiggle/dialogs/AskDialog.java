/*
 * Posting dialog for asking friends for help with a task. It supplies only the title and the
 * default message text from string resources, while SocialDialog handles network choice, login and
 * posting.
 */
package com.landazo.brainjiggle.dialogs;

import android.app.Activity;
import android.content.Context;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.TaskState;

/**
 * Диалог выбора дальнейших действий в случае неудачного выполнения задачи.
 * 
 */
public class AskDialog extends SocialDialog {
	
	public AskDialog(Activity context, TaskState state, String taskName) {
		super(context, state, taskName);
	}

	@Override
	protected String getTitle(Context context) {
		return context.getResources().getString(R.string.ask_the_help);
	}
	
	@Override
	protected String getDefaultMessage(Context context) {
		return context.getResources().getString(R.string.help_me);
	}
}
