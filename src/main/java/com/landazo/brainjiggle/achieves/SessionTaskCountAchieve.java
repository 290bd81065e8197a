/*
 * On each solve, asks the state database how many tasks this user solved in the current session
 * and compares that with count using >=.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.data.Session;
import com.landazo.brainjiggle.data.StateDb;
import com.landazo.brainjiggle.data.Status;

public class SessionTaskCountAchieve extends AbstractAchieve {

    private int count;

    public SessionTaskCountAchieve(int count, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        this.count = count;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
       CheckResult result = CheckResult.POSSIBLE;
        if (manager.stateManager().getCurrentState().getStatus() == Status.SOLVED) {
            StateDb db = manager.stateManager().stateDb();
            Session session = manager.stateManager().getSession();
            int solved = db.solvedTaskCount(manager.userId(), session);
            // Because of >=, with count 3 a session at 4 or 5 solved still satisfies the condition
            // on every later solve, unlike the equality checks elsewhere.
            result = CheckResult.performPossible(solved >= count);
       }
        return result;
    }
}
