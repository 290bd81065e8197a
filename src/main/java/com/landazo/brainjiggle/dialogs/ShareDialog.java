/*
 * Posting dialog for sharing a solved task with friends. It supplies the title and prefilled
 * message from string resources and leaves network choice, login and posting to SocialDialog.
 */
package com.landazo.brainjiggle.dialogs;

import android.app.Activity;
import android.content.Context;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.TaskState;

/**
 * Диалог после успешного завершения задачи
 * 
 */
public class ShareDialog extends SocialDialog {
	
	public ShareDialog(Activity context, TaskState state, String taskName) {
		super(context, state, taskName);
	}

	@Override
	protected String getTitle(Context context) {
		return context.getResources().getString(R.string.share_with_friends);
	}
	
	@Override
	protected String getDefaultMessage(Context context) {
		return context.getResources().getString(R.string.what_about_you);
	}
	
}
