/*
 * Rewards solving a task whose level is at least two above the highest level solved so far. Setup
 * loads that maximum from the state manager, and check raises it as higher levels are solved.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class AmbitionsAchieve extends AbstractAchieve {
    int maxSolvedLevel;

    public AmbitionsAchieve(Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
    }

    @Override
    public void setup(AchieveManager manager, boolean sessionMode) {
        maxSolvedLevel = manager.stateManager().getMaxSolvedLevel();
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        if (state.getStatus() == Status.SOLVED) {
            int newVal = state.levelId();
            // Example: with a maximum of 3, solving level 5 gives 5 - 3 = 2 and returns PERFORM;
            // solving level 4 only raises the maximum to 4.
            if (newVal - maxSolvedLevel >= 2) {
                return CheckResult.PERFORM;
            }
            if (maxSolvedLevel < newVal) {
                maxSolvedLevel = newVal;
            }
        }

        return CheckResult.possibleImpossible(maxSolvedLevel <= 8);
    }
}
