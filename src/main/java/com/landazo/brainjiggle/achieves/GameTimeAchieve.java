/*
 * Tracks total game time against a threshold given in seconds and stored in milliseconds. While
 * the time is short of it, an active session schedules the current chain for the remaining
 * milliseconds, and an inactive one unschedules it.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.data.Session;

public class GameTimeAchieve extends AbstractAchieve {
    long time;

    public GameTimeAchieve(long timeSec, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        time = 1000*timeSec;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        Session session = manager.stateManager().getSession();
        CheckResult result = CheckResult.POSSIBLE;
        long gameTime = manager.stateManager().getGameTime();
        if (gameTime >= time) {
            result = CheckResult.PERFORM;
        } else {
            if (session.isActive()) {
                // Example: a 1 h goal is 3,600,000 ms; at 3,000,000 ms played, the chain is
                // scheduled 600,000 ms ahead.
                manager.currentChain().schedule(time - gameTime);
            } else {
                manager.currentChain().unschedule();
            }
        }

        return result;
    }
}
