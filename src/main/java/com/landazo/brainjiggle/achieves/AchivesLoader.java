/*
 * Registers every achievement with the manager in groups. Each stateAchive call takes the first
 * achievement of a group, and add appends the rest to the object it returns. Every achievement
 * reads its id, title and description strings from the same Resources. The time-based classes
 * shown here turn thresholds given in seconds into milliseconds.
 */
package com.landazo.brainjiggle.achieves;

import android.content.Context;
import android.content.res.Resources;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Grade;
import com.landazo.brainjiggle.core.Utils;

public class AchivesLoader {

    /**
     * For example "Solved_1" becomes "com.landazo.brainjiggle.solved_1".
     */
    public static String getFullName(String key) {
        // toLowerCase without a locale argument follows the device's default locale, so the id
        // text is lowercased by that locale's rules.
        return "com.landazo.brainjiggle." + key.toLowerCase();
    }

    public static void load(AchieveManager manager, Context context) {
        // The locale check runs before getResources, so every string read below is read after that
        // check.
        Utils.checkLocaleChange(context);
        Resources rr = context.getResources();
        // The first FirstTaskGrade covers A through F, so any grade on the first solved task
        // earns it, given the grade order runs from A down to F.
        manager.stateAchive(new FirstTaskGrade(Grade.A, Grade.F, rr,
                R.string.award_solved_1_id, R.string.award_solved_1_title, R.string.award_solved_1_desc, 100))
                .add(new FirstTaskGrade(Grade.A, Grade.A_m, rr,
                        R.string.award_grade_first_A_id, R.string.award_grade_first_A_title, R.string.award_grade_first_A_desc, 150))
                .add(new FirstTaskGrade(Grade.B_p, Grade.B_m, rr,
                        R.string.award_grade_first_B_id, R.string.award_grade_first_B_title, R.string.award_grade_first_B_desc, 125))

                .add(new AvgGradeAchieve(Grade.A, Grade.A_m, rr,
                        R.string.award_grade_avg_A_id, R.string.award_grade_avg_A_title, R.string.award_grade_avg_A_desc, 500))
                .add(new AvgGradeAchieve(Grade.B_p, Grade.B_m, rr,
                        R.string.award_grade_avg_B_id, R.string.award_grade_avg_B_title, R.string.award_grade_avg_B_desc, 250))
                .add(new AvgGradeAchieve(Grade.C_p, Grade.C_m, rr,
                        R.string.award_grade_avg_C_id, R.string.award_grade_avg_C_title, R.string.award_grade_avg_C_desc, 100));

        // Cumulative solved-task milestones; TaskCountAchive compares the total with equality, so
        // each one matches only when the total is exactly 10, 20, 30, 40 or 50.
        manager.stateAchive(new TaskCountAchive(10, rr,
                R.string.award_solved_10_id, R.string.award_solved_10_title, R.string.award_solved_10_desc, 500))
                .add(new TaskCountAchive(20, rr,
                        R.string.award_solved_20_id, R.string.award_solved_20_title, R.string.award_solved_20_desc, 1000))
                .add(new TaskCountAchive(30, rr,
                        R.string.award_solved_30_id, R.string.award_solved_30_title, R.string.award_solved_30_desc, 2000))
                .add(new TaskCountAchive(40, rr,
                        R.string.award_solved_40_id, R.string.award_solved_40_title, R.string.award_solved_40_desc, 5000))
                .add(new TaskCountAchive(50, rr,
                        R.string.award_solved_50_id, R.string.award_solved_50_title, R.string.award_solved_50_desc, 10000));

        // Five solved tasks within one level, checked against the level of the task just solved.
        manager.stateAchive(
                new LevelSolvedAchive(rr,
                        R.string.award_solved_level_id, R.string.award_solved_level_title, R.string.award_solved_level_desc, 200));

        // Matches when the started-levels count reaches exactly 10; the count is of levels
        // started, not levels solved.
        manager.stateAchive(
                new EachLevelSolvedAchive(rr,
                        R.string.award_solved_every_level_id, R.string.award_solved_every_level_title, R.string.award_solved_every_level_desc, 500));

        // Per-session goals of 3, 5 and 10 solved tasks; these use >=, so a session already past a
        // threshold still satisfies it on later solves.
        manager.stateAchive(new SessionTaskCountAchieve(3, rr,
                R.string.award_solved_set_3_id, R.string.award_solved_set_3_title, R.string.award_solved_set_3_desc, 350))
                .add(new SessionTaskCountAchieve(5, rr,
                        R.string.award_solved_set_5_id, R.string.award_solved_set_5_title, R.string.award_solved_set_5_desc, 1000))
                .add(new SessionTaskCountAchieve(10, rr,
                        R.string.award_solved_set_10_id, R.string.award_solved_set_10_title, R.string.award_solved_set_10_desc, 5000));

        // Totals of 1, 3, 5 and 10 tasks solved with zero errors, started from stored history at
        // setup and raised on each clean solve.
        manager.stateAchive(new NoErrorAchive(1, rr,
                R.string.award_error_no_1_id, R.string.award_error_no_1_title, R.string.award_error_no_1_desc, 50))
                .add(new NoErrorAchive(3, rr,
                        R.string.award_error_no_3_id, R.string.award_error_no_3_title, R.string.award_error_no_3_desc, 200))
                .add(new NoErrorAchive(5, rr,
                        R.string.award_error_no_5_id, R.string.award_error_no_5_title, R.string.award_error_no_5_desc, 500))
                .add(new NoErrorAchive(10, rr,
                        R.string.award_error_no_10_id, R.string.award_error_no_10_title, R.string.award_error_no_10_desc, 2000));

        // Error counts of 5 and 10 on the current task; both are worth 10 points.
        manager.stateAchive(new ErrorAchieve(5, rr,
                R.string.award_error_5_id, R.string.award_error_5_title, R.string.award_error_5_desc, 10))
            .add(new ErrorAchieve(10, rr,
                        R.string.award_error_10_id, R.string.award_error_10_title, R.string.award_error_10_desc, 10));

        // Solved tasks that offered a hint the player did not use, at totals of 3, 5 and 10.
        manager.stateAchive(new NoHintAchive(3, rr,
                R.string.award_hint_no_3_id, R.string.award_hint_no_3_title, R.string.award_hint_no_3_desc, 50))
                .add(new NoHintAchive(5, rr,
                        R.string.award_hint_no_5_id, R.string.award_hint_no_5_title, R.string.award_hint_no_5_desc, 100))
                .add(new NoHintAchive(10, rr,
                        R.string.award_hint_no_10_id, R.string.award_hint_no_10_title, R.string.award_hint_no_10_desc, 500));

        // Ten hint views in total, counting stored hint uses plus each SHOW_HINT state seen
        // afterwards.
        manager.stateAchive(new HintAchive(10, rr,
                R.string.award_hint_10_id, R.string.award_hint_10_title, R.string.award_hint_10_desc, 10));

        // Solving a task in under 30 s; the constructor converts this to 30000 ms, and the
        // comparison is strict.
        manager.stateAchive(new SolvingTimeAchieve(30, rr,
                R.string.award_time_solved_30s_id, R.string.award_time_solved_30s_title, R.string.award_time_solved_30s_desc, 250));

        // The thresholds are written as minutes times 60: 20*60 = 1200 and 40*60 = 2400.
        manager.stateAchive(new ThinkTimeAchieve(20*60, rr,
                R.string.award_time_one_20m_id, R.string.award_time_one_20m_title, R.string.award_time_one_20m_desc, 250))
                .add(new ThinkTimeAchieve(40*60, rr,
                        R.string.award_time_one_40m_id, R.string.award_time_one_40m_title, R.string.award_time_one_40m_desc, 250));

        // SessionTimeAchieve takes seconds, so 30*60 = 1800 s becomes 1,800,000 ms of active
        // session time; 60 and 90 minutes follow the same pattern.
        manager.stateAchive(new SessionTimeAchieve(30*60, rr,
                R.string.award_time_session_30m_id, R.string.award_time_session_30m_title, R.string.award_time_session_30m_desc, 300))
                .add(new SessionTimeAchieve(60*60, rr,
                        R.string.award_time_session_60m_id, R.string.award_time_session_60m_title, R.string.award_time_session_60m_desc, 600))
                .add(new SessionTimeAchieve(90*60, rr,
                        R.string.award_time_session_90m_id, R.string.award_time_session_90m_title, R.string.award_time_session_90m_desc, 900));

        // Total game time of 1, 3, 5 and 10 hours; for example 3*60*60 = 10800 s becomes
        // 10,800,000 ms inside GameTimeAchieve, held in a long.
        manager.stateAchive(new GameTimeAchieve(60*60, rr,
                R.string.award_time_game_1h_id, R.string.award_time_game_1h_title, R.string.award_time_game_1h_desc, 100))
                .add(new GameTimeAchieve(3*60*60, rr,
                        R.string.award_time_game_3h_id, R.string.award_time_game_3h_title, R.string.award_time_game_3h_desc, 300))
                .add(new GameTimeAchieve(5*60*60, rr,
                        R.string.award_time_game_5h_id, R.string.award_time_game_5h_title, R.string.award_time_game_5h_desc, 500))
                .add(new GameTimeAchieve(10*60*60, rr,
                        R.string.award_time_game_10h_id, R.string.award_time_game_10h_title, R.string.award_time_game_10h_desc, 1000));

        // Rewards solving a level at least two above the highest level solved before.
        manager.stateAchive(new AmbitionsAchieve(rr,
                R.string.award_ambitions_id, R.string.award_ambitions_title, R.string.award_ambitions_desc, 1000));
    }
}
