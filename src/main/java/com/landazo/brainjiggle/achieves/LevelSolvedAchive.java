/*
 * Matches on a solve when the solved count for that task's level, read after the solve, is exactly
 * 5; any other status or count fails the condition.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class LevelSolvedAchive extends AbstractAchieve {
    public LevelSolvedAchive(Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        return CheckResult.performPossible(state.getStatus() == Status.SOLVED &&
                manager.stateManager().getLevelSolvedCount(state.levelId()) == 5);
    }
}
