/*
 * Grades a solved task against the inclusive range gradeFrom to gradeTo in Grade's compareTo
 * order; until the current state is SOLVED the result stays POSSIBLE.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Grade;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class FirstTaskGrade extends AbstractAchieve {
    Grade gradeFrom;
    Grade gradeTo;

    public FirstTaskGrade(Grade gradeFrom, Grade gradeTo, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.gradeFrom = gradeFrom;
        this.gradeTo = gradeTo;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        CheckResult result = CheckResult.POSSIBLE;
        if (state.getStatus() == Status.SOLVED) {
            // performed if the needed grade is obtained, impossible otherwise
            Grade grade =  state.getGrade();
            // With A and A_m, a grade matches when it is ordered no earlier than A and no later
            // than A_m; the loader's A-to-F instance accepts every grade in that span.
            result = CheckResult.performImpossible(grade.compareTo(gradeFrom) >= 0 && grade.compareTo(gradeTo) <= 0);
        }
        return result;
    }
}
