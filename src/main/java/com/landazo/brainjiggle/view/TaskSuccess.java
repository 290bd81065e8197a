/*
 * Shows a task result panel. It inflates the task_success_dialog layout into itself and applies
 * the app typeface to its text views once; setTaskState later fills those views with a TaskState's
 * points, time and grade image.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.core.Utils;

public class TaskSuccess extends RelativeLayout {

	
	TaskState state;
	
	public TaskSuccess(Context context) {
		super(context);
		
		init(context);
	}
	
	public TaskSuccess(Context context, AttributeSet attrs){
		super(context, attrs);
		
		init(context, attrs);
	}
	
	public TaskSuccess(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		init(context, attrs);
	}
	
	
	private void init(Context context){
		// With a null parent, the inflated root's layout_ attributes are not applied, so addView
		// gives it default layout params.
		LinearLayout tsd = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.task_success_dialog, null);
		
		this.addView(tsd);
		
		// The lookups work only after addView, which makes the inflated views descendants of this
		// layout; each id must resolve to a CustomTextView or the cast fails.
		CustomTextView tv = (CustomTextView) findViewById(R.id.congratulations);
		tv.setTypeface(Utils.getTypeface(context));
		tv.setTypefaceBold(true);
		
		tv = (CustomTextView) findViewById(R.id.solution_points);
		tv.setTypeface(Utils.getTypeface(context));
		
		tv = (CustomTextView) findViewById(R.id.attempts_points);
		tv.setTypeface(Utils.getTypeface(context));
		
		tv = (CustomTextView) findViewById(R.id.hint_points);
		tv.setTypeface(Utils.getTypeface(context));
		
		tv = (CustomTextView) findViewById(R.id.total_points);
		tv.setTypeface(Utils.getTypeface(context));
		
		tv = (CustomTextView) findViewById(R.id.time);
		tv.setTypeface(Utils.getTypeface(context));
		
		
	}
	
	/**
	 * attrs is not used, so both attribute constructors end in the same setup as the plain one.
	 */
	private void init(Context context, AttributeSet attrs){			
		init(context);
	}

	public void setTaskState(TaskState ts){
		state=ts;
		
		CustomTextView tv = (CustomTextView) findViewById(R.id.solution_points);
		// The three partial scores get a leading plus and the total an equals sign, so the panel
		// reads as a sum.
		tv.setText("+"+ts.solutionPoints());
		
		tv = (CustomTextView) findViewById(R.id.attempts_points);
		tv.setText("+"+ts.attemptsPoints());
		
		tv = (CustomTextView) findViewById(R.id.hint_points);
		tv.setText("+"+ts.hintPoints());
		
		tv = (CustomTextView) findViewById(R.id.total_points);
		tv.setText("="+ts.points());
		
		tv = (CustomTextView) findViewById(R.id.time);
		tv.setText(TimerView.formatTime(TimerView.Format.HHMMSS, ts.showTime()));
		
		ImageView iv=(ImageView) findViewById(R.id.task_grade);	
		iv.setImageResource(GradeSelector.select(ts.getGrade()));
	}
}
