/*
 * Matches a solved task whose showTime is below the threshold, converted from seconds to
 * milliseconds. The test is strict, so with 30 s a value of 29,999 ms passes and 30,000 ms does
 * not.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class SolvingTimeAchieve extends AbstractAchieve {
    long timeMs;

    public SolvingTimeAchieve(long timeSec, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        timeMs = 1000*timeSec;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        return CheckResult.performPossible(state.getStatus() == Status.SOLVED && state.showTime() < timeMs);
    }
}
