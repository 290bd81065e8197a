/*
 * Common base for achievements. The constructor turns four resource ids into a prefixed id, a
 * title and a description, and also stores a point score; the getters return these unchanged.
 * Subclasses supply check, and override setup when they keep counters.
 */
package com.landazo.brainjiggle.achieves;

import android.content.res.Resources;

import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Achievement;

public abstract class AbstractAchieve implements Achievement {
    String id;
    String title;
    String desc;
    int points;

    public AbstractAchieve(Resources rr, int id, int title, int desc, int score) {
        this.id = AchivesLoader.getFullName(rr.getString(id));
        this.title = rr.getString(title);
        this.desc = rr.getString(desc);
        this.points = score;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String description() {
        return desc;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int points() {
        return points;
    }

    @Override
    public void setup(AchieveManager manager, boolean sessionMode) {}
}
