/*
 * Checks on every call whether the count of started levels is exactly 10; it looks at started
 * levels, not solved ones, and ignores the current task's status.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;

public class EachLevelSolvedAchive extends AbstractAchieve {
    public EachLevelSolvedAchive(Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        return CheckResult.performPossible(manager.stateManager().getStartedLevelsCount() == 10);
    }
}
