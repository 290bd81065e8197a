/*
 * Counts solved tasks finished without errors. Setup derives a starting value from stored totals,
 * each error-free solve adds one, and the condition holds only when the value equals count.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class NoErrorAchive  extends AbstractAchieve {
    int count;
    int value;

    public NoErrorAchive(int count, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.count = count;
    }

    @Override
    public void setup(AchieveManager manager, boolean sessionMode) {
        super.setup(manager, sessionMode);
        int errorSolved = manager.stateManager().stateDb().statusTasksCount(manager.userId(), Status.ERROR);
        int solvedTasks = manager.stateManager().solvedTaskCount();
        // Stored solved tasks minus tasks recorded with ERROR status; for example, 12 solved and
        // 10 with errors gives 2.
        value = solvedTasks - errorSolved;
        if (sessionMode) {
            // Session mode starts one lower, so one clean solve is needed to return to the stored
            // figure.
            value--;
        }
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        CheckResult result = CheckResult.POSSIBLE;
        if (state.getStatus() == Status.SOLVED && state.errorCount() == 0) {
            value++;
            result = CheckResult.performPossible(value == count);
        }
        return result;
    }
}
