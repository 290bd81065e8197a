/*
 * Counts hint views toward an exact total. Setup reads the stored hint-use count for the user, and
 * each check that sees SHOW_HINT adds one.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

public class HintAchive extends AbstractAchieve {

    int count;
    int used;

    public HintAchive(int count, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.count = count;
    }

    @Override
    public void setup(AchieveManager manager, boolean sessionMode) {
        super.setup(manager, sessionMode);
        used = manager.stateManager().stateDb().hintUsedIfHaveTasksCount(manager.userId());
        if (sessionMode) {
            // The count starts one below the stored value, so the first SHOW_HINT seen brings it
            // back to that value.
            used--;
        }
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        TaskState state = manager.stateManager().getCurrentState();
        CheckResult result = CheckResult.POSSIBLE;
        if (state.getStatus() == Status.SHOW_HINT) {
            used++;
            // Equality matches once: with count 10, going from 9 to 10 matches, while 11 or more
            // never does.
            result = CheckResult.performPossible(used == count);
        }
        return result;
    }
}
