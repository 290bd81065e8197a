/*
 * Stores a task catalog, a per-user log of task status events and per-user award states in an
 * SQLite database, then rebuilds progress figures from that log. Each method gets a database from
 * the shared open helper, runs one query or write, and closes the cursor and database in finally
 * blocks, so no connection outlives a call. Status rows are (task, user, status, time) events that
 * insert adds. Readers turn them into counts, the latest status, or active time by pairing each
 * SHOW with a later SKIP or SOLVED. The tasks table is filled from the application's TasksStorage
 * when the schema is built; version 2 adds the awards table, through onCreate for new databases
 * and onUpgrade for old ones.
 */
package com.landazo.brainjiggle.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.core.Level;
import com.landazo.brainjiggle.core.LevelDescriptor;
import com.landazo.brainjiggle.core.TaskDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateDb {
    public static final String DB_NAME = "state.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases; the switch
     * there needs a case for each new step, or that step changes nothing.
     */
    public static final int DB_VERSION = 2;

    public static final String TASKS_TABLE_NAME = "tasks";
    public static final String STATUSES_TABLE_NAME = "statuses";
    public static final String AWARDS_TABLE_NAME = "awards";

    public static final String TASK_ID = "task_id";
    public static final String USER_ID = "user_id";
    public static final String STATUS = "status";
    public static final String TIME = "time";

    public static final String LEVEL = "level";
    public static final String PATH = "path";

    public static final String HAS_HINT = "has_hint";

    /**
     * Award state column: insertAward writes -1 (INITIAL); updateAward writes 0 for PERFORMED, 1
     * for SHOWED and 2 for any other status; getAwardStatus reads any value other than -1, 0 or 1
     * as IMPOSSIBLE.
     */
    public static final String SHOWED = "showed";

    public static final String AWARD_ID = "award_id";

    /**
     * Shared by every method; each call takes a database from it and closes that database before
     * returning.
     */
    DbOpenHelper dbOpenHelper;

    public StateDb(Context context){
        dbOpenHelper = new DbOpenHelper(context);
    }

    /**
     * One row per status event; STATUS holds a Status id, so the row's meaning depends on
     * Status.fromId.
     */
    public static final String CREATE_STATUSES_TABLE = "create table "+ STATUSES_TABLE_NAME+
            " (_id integer primary key autoincrement, "+
            TASK_ID+" INTEGER, "+
            USER_ID+" INTEGER, "+
            STATUS+" INTEGER, "+
            TIME+" INTEGER)";

    /**
     * The autoincrement _id is the task id that status rows store in TASK_ID; LEVEL holds a level
     * descriptor path, and HAS_HINT holds 1 or 0.
     */
    public static final String CREATE_TASKS_TABLE = "create table "+TASKS_TABLE_NAME+
            " (_id integer primary key autoincrement, "+
            LEVEL+" TEXT, "+
            PATH+" TEXT, "+
            HAS_HINT+" INTEGER)";

    /**
     * Supports the queries that scan status rows in time order, such as getGameTime and
     * getCurrentSession.
     */
    public static final String CREATE_STATUSES_INDEX_TIME = "create index "+
            STATUSES_TABLE_NAME+"_index_"+TIME+
            " ON "+STATUSES_TABLE_NAME+"("+TIME+" ASC)";

    /**
     * Composite index matching per-task lookups that are ordered by time, as in getStatus and
     * getTotalShowTime.
     */
    public static final String CREATE_STATUSES_INDEX_TASK_TIME = "create index "+
            STATUSES_TABLE_NAME+"_index_task_"+TIME+
            " ON "+STATUSES_TABLE_NAME+"("+TASK_ID+" ASC, "+TIME+" ASC)";

    public static final String CREATE_AWARDS_TABLE = "create table "+AWARDS_TABLE_NAME+
            " (_id integer primary key autoincrement, "+
            AWARD_ID+" INTEGER, "+
            USER_ID+" INTEGER, "+
            SHOWED+" INTEGER, "+
            TIME+" INTEGER)";

    /**
     * Appends one event and returns the row id that SQLiteDatabase.insert reports, which is -1 if
     * the insert fails; updateStatusTime takes that id.
     */
    public long insert(long taskId, long userId, Status status, long time){
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(TASK_ID, taskId);
            cv.put(USER_ID, userId);
            cv.put(STATUS, status.id);
            cv.put(TIME, time);
            return db.insert(STATUSES_TABLE_NAME, null, cv);
        } finally {
            db.close();
        }
    }

    /**
     * Matches on the row _id returned by insert, not on the task id; the result is the number of
     * rows changed, so it is 0 for an unknown id.
     */
    public long updateStatusTime(long statusId, long time){
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(TIME, time);
            return db.update(STATUSES_TABLE_NAME, cv, "_id=?", new String[]{String.valueOf(statusId)});
        } finally {
            db.close();
        }
    }

    /**
     * Starts an award in state -1 without checking for an existing row, so repeated calls for the
     * same award and user add more rows, and updateAward later changes all of them.
     */
    public long insertAward(long awardId, long userId, long time){
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(AWARD_ID, awardId);
            cv.put(USER_ID, userId);
            cv.put(SHOWED, -1);
            cv.put(TIME, time);
            return db.insert(AWARDS_TABLE_NAME, null, cv);
        } finally {
            db.close();
        }
    }

    /**
     * Updates every row for this award and user pair and returns how many rows changed; it returns
     * 0 if insertAward was never called for the pair.
     */
    public long updateAward(long awardId, long userId, AwardStatus status, long time){
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            switch (status){
                case PERFORMED:
                    cv.put(SHOWED, 0);
                    break;
                case SHOWED:
                    cv.put(SHOWED, 1);
                    break;
                default:
                    cv.put(SHOWED, 2);
                    break;
            }
            cv.put(TIME, time);
            return db.update(AWARDS_TABLE_NAME, cv, AWARD_ID+"=? AND "+USER_ID+"=?",
                    new String[]{String.valueOf(awardId), String.valueOf(userId)});
        } finally {
            db.close();
        }
    }

    /**
     * Returns null when no row exists for the pair; if several rows exist, only the first row the
     * cursor yields is read.
     */
    public AwardStatus getAwardStatus(long userId, long awardId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(AWARDS_TABLE_NAME, new String[]{SHOWED}, USER_ID+"=? AND "+AWARD_ID+"=?",
                    new String[]{String.valueOf(userId), String.valueOf(awardId)}, null, null, null);
            try {
                if(cursor.moveToFirst()){
                    int status = cursor.getInt(0);
                    switch (status) {
                        case -1:
                            return AwardStatus.INITIAL;
                        case 0:
                            return AwardStatus.PERFORMED;
                        case 1:
                            return AwardStatus.SHOWED;
                        default:
                            return AwardStatus.IMPOSSIBLE;
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * SHOWED>0 matches both state 1 and state 2. The method returns award row _id values, read as
     * int, in row order, and returns null rather than an empty array when nothing matches.
     */
    private long[] getShowedAwards(long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(AWARDS_TABLE_NAME, new String[]{"_id"}, USER_ID+"=? AND "+SHOWED+">0",
                    new String[]{String.valueOf(userId)}, null, null, "_id ASC");
            try {
                if( cursor.moveToFirst() ){
                    long[] res = new long[cursor.getCount()];
                    for(int i=0;i<res.length;i++){
                        res[i] = cursor.getInt(0);
                        cursor.moveToNext();
                    }
                    return res;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * State 0 means performed but not yet shown. Row _id values come oldest first by time, and the
     * method returns null when there are none.
     */
    private long[] getUnshowedAwards(long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(AWARDS_TABLE_NAME, new String[]{"_id"}, USER_ID+"=? AND "+SHOWED+"=0",
                    new String[]{String.valueOf(userId)}, null, null, TIME+" ASC");
            try {
                if( cursor.moveToFirst() ){
                    long[] res = new long[cursor.getCount()];
                    for(int i=0;i<res.length;i++){
                        res[i] = cursor.getInt(0);
                        cursor.moveToNext();
                    }
                    return res;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * Uses the newest event by time, so a later SKIP replaces an earlier SOLVED; a task with no
     * events reads as INITIAL.
     */
    private Status getStatus(long taskId, long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{STATUS, TIME},
                    USER_ID+"=? AND "+TASK_ID+"=?",
                    new String[]{Long.toString(userId), Long.toString(taskId)}, null, null,
                    TIME+" DESC");
            try {
                if( cursor.moveToFirst() ){
                    int statusId = cursor.getInt(0);
                    return Status.fromId(statusId);
                }
                return Status.INITIAL;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Counts event rows, not tasks: three ERROR rows for one task give 3. getErrorCount and
     * getHintUsage delegate here.
     */
    public int statusCount(long taskId, long userId, Status status){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{"count(*)"},
                    USER_ID+"=? AND "+TASK_ID+"=? AND "+STATUS+"=?",
                    new String[]{Long.toString(userId), Long.toString(taskId), Long.toString(status.id)},
                    null, null, null);
            try {
                if( cursor.moveToFirst() ){
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    /**
     * Counts SOLVED events across all tasks of the user, so a task solved twice adds 2.
     */
    private int solvedTaskCount(long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{"count(*)"},
                    USER_ID+"=? AND "+STATUS+"=?",
                    new String[]{Long.toString(userId), Long.toString(Status.SOLVED.id)},
                    null, null, null);
            try {
                if( cursor.moveToFirst() ){
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    /**
     * Both session bounds are inclusive, so an event stamped exactly at timeFrom or timeTo is
     * counted.
     */
    public int solvedTaskCount(long userId, Session session){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{"count(*)"},
                    USER_ID+"=? AND "+STATUS+"=? AND "+TIME+">=? AND "+TIME+"<=?",
                    new String[]{String.valueOf(userId), String.valueOf(Status.SOLVED.id),
                            String.valueOf(session.timeFrom), String.valueOf(session.timeTo)},
                    null, null, null);
            try {
                if( cursor.moveToFirst() ){
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    /**
     * Counts distinct tasks that have at least one event with the status; for example, task 4
     * solved twice and task 7 solved once give 2.
     */
    public int statusTasksCount(long userId, Status status){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(
                    "select count(*) from (select distinct "+TASK_ID+" from "+STATUSES_TABLE_NAME+
                            " where "+STATUS+"=? AND "+USER_ID+"=?)",
                    new String[]{String.valueOf(status.id), String.valueOf(userId)});
            try {
                if( cursor.moveToFirst() ){
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    /**
     * Counts distinct tasks whose HAS_HINT is set and for which the user has at least one
     * SHOW_HINT event.
     */
    public int hintUsedIfHaveTasksCount(long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(
                    "select count(*) from (select distinct "+TASK_ID+" from "+STATUSES_TABLE_NAME+
                            " where "+STATUS+"=? AND "+USER_ID+"=? and "+TASK_ID+" in " +
                            "(select _id from " + TASKS_TABLE_NAME + " where has_hint>0))",
                    new String[]{String.valueOf(Status.SHOW_HINT.id), String.valueOf(userId)});
            try {
                if( cursor.moveToFirst() ){
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    /**
     * Same distinct-task count as the hint query above, but over SOLVED events of tasks that offer
     * a hint.
     */
    public int hintHaveTasksSolved(long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(
                    "select count(*) from (select distinct "+TASK_ID+" from "+STATUSES_TABLE_NAME+
                            " where "+STATUS+"=? AND "+USER_ID+"=? and "+TASK_ID+" in " +
                            "(select _id from " + TASKS_TABLE_NAME + " where has_hint>0))",
                    new String[]{String.valueOf(Status.SOLVED.id), String.valueOf(userId)});
            try {
                if( cursor.moveToFirst() ){
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    /**
     * The inner query counts ERROR rows per task, and the outer query takes the largest of those
     * counts; GROUP BY TASK_ID matches the task_id column because SQLite column names ignore case.
     */
    private int taskMaxErrorCount(long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(
                    "select max(c) from (select count(*) c from "+STATUSES_TABLE_NAME+
                            " where "+STATUS+"=? AND "+USER_ID+"=? GROUP BY TASK_ID)",
                    new String[]{String.valueOf(Status.ERROR.id), String.valueOf(userId)});
            try {
                if( cursor.moveToFirst() ){
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    /**
     * Runs one database query per level path; with no levels it returns 0.
     */
    private int maxSolvedInLevel(long userId){
        int maxSolved = 0;
        for(int i=0;i<TasksStorage.levelPaths.length;i++){
            int count = getLevelSolvedCount(userId, TasksStorage.levelPaths[i]);
            if(count>maxSolved)
                maxSolved = count;
        }
        return maxSolved;
    }

    /**
     * Walks the level paths from last to first and returns the last path that has any solved task,
     * or null when none has.
     */
    private String maxSolvedLevel(long userId){
        for(int i=TasksStorage.levelPaths.length-1;i>=0;i--){
            int count = getLevelSolvedCount(userId, TasksStorage.levelPaths[i]);
            if(count>0)
                return TasksStorage.levelPaths[i];
        }
        return null;
    }

    /**
     * The starting value 5 caps the result: counts of 7 and 3 give 3, counts of 7 and 8 give 5,
     * and no levels at all also give 5.
     */
    private int minSolvedInLevel(long userId){
        int minSolved = 5;
        for(int i=0;i<TasksStorage.levelPaths.length;i++){
            int count = getLevelSolvedCount(userId, TasksStorage.levelPaths[i]);
            if(count<minSolved)
                minSolved = count;
        }
        return minSolved;
    }

    /**
     * Ranks by precedence rather than by time: any SOLVED beats any ERROR, which beats any SKIP.
     * It can run up to three queries, each opening its own database.
     */
    private Status getMeaningStatus(long taskId, long userId) {
        Status status = Status.INITIAL;
        if (statusCount(taskId, userId, Status.SOLVED) > 0)
            status = Status.SOLVED;
        else if (statusCount(taskId, userId, Status.ERROR) > 0)
            status = Status.ERROR;
        else if (statusCount(taskId, userId, Status.SKIP) > 0)
            status = Status.SKIP;
        return status;
    }

    /**
     * Walks one task's events oldest first. A SHOW marks a start, and a later SKIP or SOLVED adds
     * the elapsed time. A repeated SHOW moves the start to itself: SHOW 100, SHOW 150, SOLVED 200
     * gives 50. A SHOW with no later close adds nothing.
     */
    private long getTotalShowTime(long taskId, long userId) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{STATUS, TIME},
                    USER_ID+"=? AND "+TASK_ID+"=?",
                    new String[]{Long.toString(userId), Long.toString(taskId)}, null, null, TIME+" ASC");
            try {
                long active_time = 0;
                if (cursor.moveToFirst()) {
                    boolean task_active = false;
                    long active_task_to = 0;
                    do {
                        Status status = Status.fromId(cursor.getInt(0));
                        if(status==Status.SHOW){
                            task_active = true;
                            active_task_to = cursor.getLong(1);
                        } else if(status==Status.SKIP || status==Status.SOLVED) {
                            if(task_active){
                                task_active = false;
                                long active_task_from = cursor.getLong(1);
                                active_time += active_task_from - active_task_to;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                return active_time;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Makes one pass over all of the user's events sorted by task and then time, building one
     * TaskStatData per task; each entry is stored when the task id changes.
     */
    public Map<Long, TaskStatData> getStatData(long userId){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{TASK_ID, STATUS, TIME},
                    USER_ID+"=?",
                    new String[]{Long.toString(userId)}, null, null,
                    TASK_ID+" ASC,"+TIME+" ASC");
            try {
                Map<Long, TaskStatData> res = new HashMap<>();

                if (cursor.moveToFirst()) {
                    long active_task_id = -1;
                    boolean task_active = false;
                    TaskStatData task_data = null;
                    long active_task_to = 0;
                    do {
                        long task_id = cursor.getLong(0);
                        // A new task id stores the finished entry and resets the interval state;
                        // the -1 start value only works if no task id is -1.
                        if(active_task_id!=task_id){
                            if(task_data!=null){
                                res.put(active_task_id, task_data);
                            }
                            task_data = new TaskStatData();
                            task_active = false;
                            active_task_to = 0;
                            active_task_id = task_id;
                        }
                        Status status = Status.fromId(cursor.getInt(1));
                        // ERROR and SOLVED always replace the status, and SKIP replaces it unless
                        // it is ERROR. So ERROR then SKIP stays ERROR, SOLVED then SKIP becomes
                        // SKIP, and SOLVED then ERROR becomes ERROR.
                        if(status==Status.ERROR || status==Status.SOLVED ||
                                (status==Status.SKIP && task_data.status!=Status.ERROR)) {
                            task_data.status = status;
                        }
                        if(status==Status.ERROR){
                            task_data.errorCount++;
                        } else if(status==Status.SHOW_HINT){
                            task_data.hintUsed=true;
                        }
                        // Unlike getTotalShowTime, the first SHOW of an open interval is kept:
                        // SHOW 100, SHOW 150, SOLVED 200 adds 100.
                        if(status==Status.SHOW){
                            if(!task_active){
                                task_active = true;
                                active_task_to = cursor.getLong(2);
                            }
                        } else if(status==Status.SKIP || status==Status.SOLVED) {
                            if(task_active){
                                task_active = false;
                                long active_task_from = cursor.getLong(2);
                                task_data.time += active_task_from - active_task_to;
                            }
                        }
                    } while (cursor.moveToNext());
                    // The loop stores an entry only when the task changes, so the last task's
                    // entry must be stored here.
                    res.put(active_task_id, task_data);
                }
                return res;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Scans every user's and task's events by time using one open or closed flag. While an
     * interval is open, further SHOWs, even for other tasks, are ignored, and the first SKIP or
     * SOLVED after it closes the interval.
     */
    public long getGameTime(){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{STATUS, TIME},
                    null, null, null, null, TIME+" ASC");
            try {
                long active_time = 0;
                if (cursor.moveToFirst()){
                    boolean task_active = false;
                    long active_task_to = 0;
                    do {
                        Status status = Status.fromId(cursor.getInt(0));
                        if(status==Status.SHOW){
                            if(!task_active) {
                                task_active = true;
                                active_task_to = cursor.getLong(1);
                            }
                        } else if(status==Status.SKIP || status==Status.SOLVED){
                            if(task_active){
                                task_active = false;
                                long active_task_from = cursor.getLong(1);
                                active_time += active_task_from - active_task_to;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                return active_time;
            } finally {
                cursor.close();
            }
            } finally {
                db.close();
            }
    }

    /**
     * Scans events from from_time onward. The session begins at the first SHOW and stops at a SHOW
     * whose gap from the last close exceeds Session.SESSION_TIME. It returns null when no SHOW is
     * found.
     */
    private Session getSession(long from_time) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{STATUS, TIME},
                    TIME + ">=?",
                    new String[]{String.valueOf(from_time)}, null, null, TIME + " ASC");
            try {
                Session session = null;
                long active_time = 0;
                if (cursor.moveToFirst()) {
                    boolean task_active = false;
                    long active_task_to = 0;
                    long last_active_task_to = 0;
                    boolean last_task_active = false;
                    do {
                        Status status = Status.fromId(cursor.getInt(0));
                        if(status==Status.SHOW){
                            // The start is taken before the gap check, so a SHOW that stops the
                            // loop still leaves its own time as the open start.
                            active_task_to = cursor.getLong(1);
                            if(session==null){
                                session = new Session(active_task_to);
                            } else {
                                if(last_task_active) {
                                    // a gap of more than one hour ends the session
                                    if (Math.abs(active_task_to - last_active_task_to) > Session.SESSION_TIME)
                                        break;
                                }
                            }
                            task_active = true;
                        } else if(status==Status.SKIP || status==Status.SOLVED){
                            if(task_active){
                                task_active = false;
                                last_task_active = true;
                                last_active_task_to = cursor.getLong(1);
                                long active_task_from = cursor.getLong(1);
                                active_time += active_task_from - active_task_to;
                            }
                        }
                    } while (cursor.moveToNext());
                    if(session!=null){
                        // An interval still open after the scan runs to the current clock, and
                        // that span counts as active time; otherwise the session ends at the last
                        // close.
                        if(task_active){
                            session.timeTo = System.currentTimeMillis();
                            active_time += session.timeTo - active_task_to;
                        } else {
                            session.timeTo = last_active_task_to;
                        }
                        session.activeTime += active_time;
                    }
                }
                return session;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Walks all events newest first, starting as if a task were open at the current time. If the
     * newest SKIP or SOLVED is more than SESSION_TIME before now, the loop breaks at once and null
     * is returned.
     */
    public Session getCurrentSession() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{STATUS, TIME},
                    null, null, null, null, TIME + " DESC");
            try {
                Session session = null;
                long active_time = 0;
                if (cursor.moveToFirst()) {
                    boolean show_active = true;
                    boolean skip_active = false;
                    long active_task_to = System.currentTimeMillis();
                    long active_task_from = 0;
                    do {
                        Status status = Status.fromId(cursor.getInt(0));
                        // A close event becomes the end of an interval. Its gap to the SHOW seen
                        // before it in this backward walk (or to now) decides whether the session
                        // goes on; the first close reached gives the time passed to the Session
                        // constructor.
                        if (status == Status.SKIP || status == Status.SOLVED) {
                            active_task_from = cursor.getLong(1);
                            if (show_active) {
                                // a gap of more than one hour ends the session
                                if (Math.abs(active_task_from - active_task_to) > Session.SESSION_TIME){
                                    break;
                                }
                            }
                            if (session == null) {
                                session = new Session(active_task_from);
                            }
                            skip_active = true;
                        } else if (status == Status.SHOW) {
                            // Going backwards, a SHOW after a close completes that interval:
                            // SOLVED at 900 then SHOW at 600 adds 300. A SHOW after another SHOW
                            // adds the time between them.
                            if (skip_active) {
                                skip_active = false;
                                show_active = true;
                                active_task_to = cursor.getLong(1);
                                active_time += active_task_from - active_task_to;
                            } else if (show_active) {
                                active_time += active_task_to - cursor.getLong(1);
                                active_task_to = cursor.getLong(1);
                            }
                        }
                    } while (cursor.moveToNext());
                    if (session != null) {
                        // The session start becomes the oldest SHOW reached before the walk ended.
                        session.timeFrom = active_task_to;
                        session.activeTime += active_time;
                    }
                }
                return session;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Earliest event time over all users; it returns 0 when the cursor has no row.
     */
    public long getFirstTime() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select min("+TIME+") from "+STATUSES_TABLE_NAME, null);
            try {
                if(cursor.moveToFirst())
                    return cursor.getLong(0);
                else
                    return 0;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Picks rows stamped with the newest time; if several share it, the first row the cursor
     * yields is returned. Returns null on an empty table.
     */
    public StatusChange getLastStatusChange() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{"_id",
                            TASK_ID, USER_ID, STATUS, TIME},"time=(select max("+TIME+") from statuses)",
                    null, null, null, null);
            try {
                if( cursor.moveToFirst() ){
                    StatusChange sc = new StatusChange();
                    sc.id = cursor.getLong(0);
                    sc.taskId = cursor.getLong(1);
                    sc.userId = cursor.getLong(2);
                    sc.status = Status.fromId(cursor.getInt(3));
                    sc.time = cursor.getLong(4);
                    return sc;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * Next id after the largest user id recorded for the task: user ids 0 and 3 give 4.
     */
    public long getNewUserId(long taskId) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{"max("+USER_ID+")"},
                    TASK_ID+"=?",
                    new String[]{Long.toString(taskId)}, null, null, null);
            try {
                if( cursor.moveToFirst() ){
                    long userId = cursor.getLong(0);
                    return userId+1;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    public int getErrorCount(long taskId, long userId){
        return statusCount(taskId, userId, Status.ERROR);
    }

    public int getHintUsage(long taskId, long userId){
        return statusCount(taskId, userId, Status.SHOW_HINT);
    }

    /**
     * Reads the first row for the path and expects the path to be in the tasks table, which
     * createDbV1 fills from the level descriptors.
     */
    public TaskInfo getTask(String path){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(TASKS_TABLE_NAME, new String[]{"_id", LEVEL, HAS_HINT},
                    PATH+"=?",
                    new String[]{path}, null, null, null);
            try {
                cursor.moveToFirst();
                TaskInfo ti = new TaskInfo();
                ti.id = cursor.getLong(0);
                ti.level = cursor.getString(1);
                ti.path = path;
                ti.hasHint = cursor.getInt(2) !=0;
                return ti;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Same lookup as by path, keyed by _id, and it also expects the row to exist.
     */
    public TaskInfo getTask(long id){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(TASKS_TABLE_NAME, new String[]{"_id", LEVEL, PATH, HAS_HINT},
                    "_id=?",
                    new String[]{Long.toString(id)}, null, null, null);
            try {
                cursor.moveToFirst();
                TaskInfo ti = new TaskInfo();
                ti.id = cursor.getLong(0);
                ti.level = cursor.getString(1);
                ti.path = cursor.getString(2);
                ti.hasHint = cursor.getInt(3) !=0;
                return ti;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * The do-while reads a row before checking for more, so it expects the tasks table to hold at
     * least one task.
     */
    public List<TaskInfo> getTasks(){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(TASKS_TABLE_NAME, new String[]{"_id", LEVEL, PATH, HAS_HINT},
                    null, null, null, null, null);
            List<TaskInfo> tasks = new ArrayList<>(cursor.getCount());
            cursor.moveToFirst();
            try {
                do {
                    TaskInfo ti = new TaskInfo();
                    ti.id = cursor.getLong(0);
                    ti.level = cursor.getString(1);
                    ti.path = cursor.getString(2);
                    ti.hasHint = cursor.getInt(3) != 0;
                    tasks.add(ti);
                } while (cursor.moveToNext());
            }
            finally {
                cursor.close();
            }
            return tasks;
        } finally {
            db.close();
        }
    }

    /**
     * SQLite pairs a bare column with max() by taking it from the row holding the maximum, so this
     * returns the task of the newest SHOW event.
     */
    public long lastShowed(){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(STATUSES_TABLE_NAME, new String[]{TASK_ID, "max("+TIME+") tm"},
                    STATUS+ "=?", new String[]{Long.toString(Status.SHOW.id)}, null, null,
                    "tm DESC");
            try {
                if(cursor.moveToFirst())
                    return cursor.getLong(0);
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return -1;
    }

    /**
     * Task ids of one level, sorted by task path and read as int; returns null when the level has
     * no tasks.
     */
    public long[] getLevelTaskIds(String level){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(TASKS_TABLE_NAME, new String[]{"_id", PATH},
                    LEVEL+"=?", new String[]{level}, null, null,
                    PATH+" ASC");
            try {
                if( cursor.moveToFirst() ){
                    long[] res = new long[cursor.getCount()];
                    for(int i=0;i<res.length;i++){
                        res[i] = cursor.getInt(0);
                        cursor.moveToNext();
                    }
                    return res;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * All task ids in the cursor's order; returns null on an empty table.
     */
    public long[] getTaskIds(){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(TASKS_TABLE_NAME, new String[]{"_id"}, null,
                    new String[]{}, null, null, null);
            try {
                if( cursor.moveToFirst() ){
                    long[] res = new long[cursor.getCount()];
                    for(int i=0;i<res.length;i++){
                        res[i] = cursor.getInt(0);
                        cursor.moveToNext();
                    }
                    return res;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * Distinct (task, status) pairs with the status fixed to SOLVED, so this counts distinct
     * solved tasks of the level. A task solved three times counts once.
     */
    public int getLevelSolvedCount(long userId, String level){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        try {
            String query = "select count(*) from (select distinct "+TASK_ID+", "+STATUS+" from "+STATUSES_TABLE_NAME+
                    " where "+TASK_ID+" in (select _id from "+TASKS_TABLE_NAME+" where "+LEVEL+"=?) and "+
                    USER_ID+"=? and "+STATUS+"=?)";
            Cursor cursor = db.rawQuery(query, new String[]{level, Long.toString(userId), Long.toString(Status.SOLVED.id)});
            try {
                int solved = 0;
                if(cursor.moveToFirst())
                    solved = cursor.getInt(0);
                return solved;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Drops all three tables and rebuilds them with createDb, which fills the task catalog again,
     * so all status and award rows are lost and task ids are assigned anew.
     */
    public void clearDb(){
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS "+ TASKS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+ STATUSES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+ AWARDS_TABLE_NAME);
        createDb(db, dbOpenHelper.context);
        db.close();
    }

    /**
     * Builds the version 1 schema and inserts one task row per task descriptor in level order,
     * which sets the _id values. The application context must be a BrainJiggle for the cast to
     * succeed.
     */
    public static void createDbV1(SQLiteDatabase db, Context context){
        db.execSQL(CREATE_STATUSES_TABLE);
        db.execSQL(CREATE_TASKS_TABLE);
        db.execSQL(CREATE_STATUSES_INDEX_TIME);
        db.execSQL(CREATE_STATUSES_INDEX_TASK_TIME);
        TasksStorage ts = ((BrainJiggle)context.getApplicationContext()).tasksStorage();
        for(LevelDescriptor ld:ts.getLevelsDescriptors()){
            Level level = ld.getLevel();
            for(TaskDescriptor td:level.tasks){
                ContentValues cv = new ContentValues();
                cv.put(LEVEL, ld.getPath());
                cv.put(PATH, td.getPath());
                cv.put(HAS_HINT, td.hasHint()?1:0);
                db.insert(TASKS_TABLE_NAME, null, cv);
            }
        }
    }

    /**
     * A new database gets the version 1 tables plus the awards table, matching what an upgrade
     * from version 1 produces.
     */
    public static void createDbV2(SQLiteDatabase db, Context context){
        createDbV1(db, context);
        db.execSQL(CREATE_AWARDS_TABLE);
    }

    /**
     * Entry point for the current schema, used by onCreate and clearDb; it must call the newest
     * createDbVn.
     */
    public static void createDb(SQLiteDatabase db, Context context){
        createDbV2(db, context);
    }

    /**
     * Only adds the awards table, so existing tasks and statuses are kept.
     */
    public static void updateDb1to2(SQLiteDatabase db, Context context){
        db.execSQL(CREATE_AWARDS_TABLE);
    }

    /**
     * Keeps the context because creating the schema needs the application's TasksStorage.
     */
    private static class DbOpenHelper extends SQLiteOpenHelper {
        Context context;
        public DbOpenHelper(Context context){
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDb(db,context);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs each step from oldVersion up to newVersion minus one: going from 1 to 2 runs
            // case 1 once.
            for(int version=oldVersion;version<newVersion;version++) {
                switch (version) {
                    case 1:
                        Log.v("BRAINJIGGLE", "Upgrade database v1 -> v2");
                        updateDb1to2(db, context);
                        break;
                }
            }
        }
    }
}
