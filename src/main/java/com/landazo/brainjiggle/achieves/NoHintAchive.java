/*
 * Counts solved tasks that offered a hint that went unused. It starts from stored totals and adds
 * one per such solve, and the condition holds only when the running value equals count.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class NoHintAchive  extends AbstractAchieve {
    int count;
    int value;

    public NoHintAchive(int count, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.count = count;
    }

    @Override
    public void setup(AchieveManager manager, boolean sessionMode) {
        super.setup(manager, sessionMode);

        int hintUsed = manager.stateManager().stateDb().hintUsedIfHaveTasksCount(manager.userId());
        int hintHaveTotal = manager.stateManager().stateDb().hintHaveTasksSolved(manager.userId());
        // Solved tasks that had a hint, minus those whose hint was used. For example, 8 and 5 give
        // 3, so with a count of 5 two more such solves reach it.
        value = hintHaveTotal - hintUsed;
        if (sessionMode) {
            value--;
        }
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        CheckResult result = CheckResult.POSSIBLE;
        if (state.getStatus() == Status.SOLVED && state.hasHint() && !state.hintUsed()) {
            value++;
            result = CheckResult.performPossible(value == count);
        }
        return result;
    }
}
