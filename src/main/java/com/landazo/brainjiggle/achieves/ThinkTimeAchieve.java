/*
 * Awards an achievement once the current task has been shown for at least a set time. While the
 * task is showing, it schedules its chain to check again when that time will have passed, and it
 * cancels that timer when the task is skipped or solved.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Achievement;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class ThinkTimeAchieve extends AbstractAchieve {
	long time;
	
	public ThinkTimeAchieve(long time, Resources res, int id, int title, int description, int points) {
		super(res, id, title, description, points);
		// Seconds are stored as milliseconds to match showTime(), so 30 becomes 30000.
		this.time = time * 1000;
	}

	@Override
	public CheckResult check(AchieveManager manager) {
		TaskState st = manager.stateManager().getCurrentState();
		if (st.showTime() >= time) {
			return CheckResult.PERFORM;
		} else {
			if (st.getStatus() == Status.SHOW)
				manager.currentChain().schedule(time - st.showTime());
			else if (st.getStatus() == Status.SKIP || st.getStatus() == Status.SOLVED)				
				manager.currentChain().unschedule();
			
			return CheckResult.POSSIBLE;
		}
	}
}
