/*
 * Compares the current task's error count with the configured count on every check, with no status
 * filter. It matches while a task sits at exactly that many errors, for example 5 or 10.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.TaskState;

public class ErrorAchieve extends AbstractAchieve {

    int count;

    public ErrorAchieve(int count, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.count = count;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        return CheckResult.performPossible(state.errorCount() == count);
    }
}
