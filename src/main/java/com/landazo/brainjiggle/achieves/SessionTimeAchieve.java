/*
 * Measures the session's active time at the current clock against a threshold stored in
 * milliseconds. While short of it, an active session schedules the chain for the remainder, and an
 * inactive one unschedules it.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.data.Session;

public class SessionTimeAchieve extends AbstractAchieve {
    long time;

    public SessionTimeAchieve(long timeSec, Resources rr, int id, int title, int desc, int score) {
        super(rr, id, title, desc, score);
        time = 1000*timeSec;
    }

    @Override
    public CheckResult check(AchieveManager manager) {
        Session session = manager.stateManager().getSession();
        long sessionActiveTime = session.activeTime(System.currentTimeMillis());
        CheckResult result = CheckResult.POSSIBLE;
        if (sessionActiveTime >= time) {
            result = CheckResult.PERFORM;
        } else {
            if (session.isActive()) {
                // Example: 30 min is 1,800,000 ms; at 1,500,000 ms of active time, the chain is
                // scheduled 300,000 ms later.
                manager.currentChain().schedule(time - sessionActiveTime);
            } else {
                manager.currentChain().unschedule();
            }
        }

        return result;
    }
}
