/*
 * Compares the total solved-task count with count on every check, whatever the status; equality
 * means it matches only while the total is exactly that number.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;

public class TaskCountAchive extends AbstractAchieve {

    private int count;

    public TaskCountAchive(int count, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.count = count;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        return CheckResult.performPossible(manager.stateManager().solvedTaskCount() == count);
    }
}
