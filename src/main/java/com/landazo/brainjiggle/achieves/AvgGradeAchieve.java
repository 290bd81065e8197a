/*
 * Judges the average grade once, on a solve when the solved count is exactly 25. Before then, and
 * whenever the count differs from 25, the result stays POSSIBLE.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Grade;
import com.landazo.brainjiggle.data.Status;

public class AvgGradeAchieve extends AbstractAchieve {
    Grade gradeFrom;
    Grade gradeTo;

    public AvgGradeAchieve(Grade gradeFrom, Grade gradeTo, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.gradeFrom = gradeFrom;
        this.gradeTo = gradeTo;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        CheckResult result = CheckResult.POSSIBLE;
        if (manager.stateManager().getCurrentState().getStatus() == Status.SOLVED) {
            if (manager.stateManager().solvedTaskCount() == 25) {
                Grade avgGrade = manager.stateManager().avgGrade();
                // The range is inclusive at both ends in Grade's compareTo order, so gradeFrom B_p
                // and gradeTo B_m accept any grade ordered from B_p through B_m.
                result = CheckResult.performImpossible(avgGrade.compareTo(gradeFrom) >= 0 && avgGrade.compareTo(gradeTo) <= 0);
            }
        }
        return result;
    }
}
