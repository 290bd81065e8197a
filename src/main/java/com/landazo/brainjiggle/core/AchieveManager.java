/*
 * Groups achievements into ordered chains and awards them as task states change. Each entry gets a
 * sequential id and its stored award status. On each state change for user 0, or when a chain's
 * delayed timer fires, the head of every chain is checked. A head that is performed is queued and
 * recorded, one that is impossible is marked that way, and checking moves on until a head is still
 * possible. Performed achievements wait until pop() marks them shown and adds their points. init()
 * must come before any chain is created, because loading reads the state database.
 */
package com.landazo.brainjiggle.core;

import android.os.Handler;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.landazo.brainjiggle.data.AwardStatus;
import com.landazo.brainjiggle.data.Status;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AchieveManager implements StateManager.OnStateChangeListener {
	/**
	 * Returning true consumes the event, so later listeners are not called.
	 */
	public interface OnAchiveListener {
		boolean onAchive(Achievement achive);
	}
	
	private static class AchievementInfo {
		AchievementInfo (long id, Achievement a) {
			this.id = id;
			this.achievement = a;			
		}
		Achievement achievement;
		long id;
	}
	
	/**
	 * Ordered queue of achievements in which only the head is active. It is a Runnable so that it
	 * can be posted on the manager's handler and recheck itself after a delay.
	 */
	public static class AchieveChain implements Runnable {		
		private LinkedList<AchievementInfo> achives;
		private AchieveManager manager;
		boolean scheduled;
		
		public AchieveChain (AchieveManager manager) {
			this.manager = manager;
			achives = new LinkedList<AchievementInfo>();
			scheduled = false;
		}
		
		public Achievement.CheckResult check() {
			// An empty chain reports IMPOSSIBLE, and poll() then returns null, which ends the
			// check loops.
			return achives.size() > 0 ? achives.peek().achievement.check(manager) : Achievement.CheckResult.IMPOSSIBLE;
		}
		
		public void setup() {
			if (achives.size() > 0) {
				achives.peek().achievement.setup(manager, true);
			}
		}
		
		/**
		 * load() returns null for achievements already shown, performed or impossible, so a
		 * reloaded chain resumes at its first unfinished entry.
		 */
		public AchieveChain add(Achievement a) {
			AchievementInfo info = manager.load(a);
			if (info != null)
				achives.add(info);

			return this;
		}
		
		public void add(AchievementInfo info) {
			achives.add(info);
		}
		
		/**
		 * Once the head is removed, the new head gets setup(manager, true) so it can prepare to be
		 * checked as a chained entry.
		 */
		public AchievementInfo poll() {
			AchievementInfo info = achives.poll();
			if (info != null) {
				setup();
			}
			return info;
		}
		
		public void schedule(long time) {
			// Cancelling first keeps at most one pending post of this chain on the handler.
			if (scheduled)
				unschedule();
			
			manager.handler.postDelayed(this, time);
			scheduled = true;
		}
		
		public void unschedule() {
			manager.handler.removeCallbacks(this);
			scheduled = false;
		}
		
		public boolean scheduled() {
			return scheduled;
		}
		
		@Override
		public void run() {
			scheduled = false;
			// Achievements call manager.currentChain() while they are checked, so this chain must
			// be current for the whole loop to receive schedule or unschedule calls.
			manager.currentChain = this;
			while (true)
			{
				Achievement.CheckResult cr = check();
				if (cr == Achievement.CheckResult.POSSIBLE) break;
				
				AchievementInfo info = poll();				
				if (cr == Achievement.CheckResult.PERFORM) {
					manager.perform(info);
				} else  {
					// IMPOSSIBLE together with a null entry means the chain was already empty.
					if (info == null) {
						break;
					} else {
						manager.sman.stateDb().updateAward(info.id, manager.userId(), AwardStatus.IMPOSSIBLE, System.currentTimeMillis());
					}
				}
			}
			manager.currentChain = null;
		}
	}
	
	private StateManager sman;
	private LinkedList<AchieveChain> chains;
	private LinkedList<AchievementInfo> performed;
	private EventHelper<OnAchiveListener> onAchive;
	private OnScoreChangeListener onScoreChangeListener;
	private Map<String, AchievementInfo> achieves;
	
	long id;
	Handler handler;
	AchieveChain currentChain;
	int points;
	int achivedCount;
	final long userId = 0;
	boolean synchronization;
	
	public AchieveManager (Handler handler) {
		id = 0;
		chains = new LinkedList<AchieveManager.AchieveChain>();
		performed = new LinkedList<AchievementInfo>();		
		onAchive = new EventHelper<AchieveManager.OnAchiveListener>();
		this.handler = handler;
		points = 0;
		achivedCount = 0;
		achieves = new HashMap<String, AchievementInfo>();
		synchronization = false;
	}
	
	public void init(StateManager sman) {
		this.sman = sman;
		sman.addOnStateChangeListener(this);
	}
	
	protected AchievementInfo load(Achievement a) {
		// Ids follow registration order, so an achievement's database row depends on the order in
		// which chains are built. getTotalCount() returns this counter.
		long aid = id++;
		AwardStatus as = sman.stateDb().getAwardStatus(0, aid);
		// An achievement seen for the first time gets a new award row and is treated as INITIAL.
		if ( as == null) {
			sman.stateDb().insertAward(aid, 0, 0);
			as = AwardStatus.INITIAL;
		}
		
		AchievementInfo info = new AchievementInfo(aid, a);
		achieves.put(a.id(), info);
		
		// SHOWED only adds to points and to the achieved count. PERFORMED is queued and announced
		// again, then falls through. Both of these, and IMPOSSIBLE, return null so the chain skips
		// them. INITIAL returns the entry so that it is queued.
		switch (as) {
			case SHOWED:
				points += a.points();
				achivedCount++;
				info = null;
				break;
		
			case PERFORMED: 
				// Removals are applied before and after notification, so a listener that removes
				// itself during onAchive does not disturb the iteration.
				onAchive.proceedRemove();
				performed.add(info);
				onAchive(info.achievement);
				onAchive.proceedRemove();
			case IMPOSSIBLE:
				info = null;
				
				break;
		}
		return info;
	}
	
	@Override
	public boolean onStateChange(TaskState state, Status status) {
		// Only user 0 drives achievements. Each chain is made current in turn and walked the same
		// way as in AchieveChain.run().
		if (state.getUserId() == 0) {
			for (AchieveChain chain : chains) {
				currentChain = chain;				
				while (true) {
					Achievement.CheckResult cr = chain.check();
					if (cr == Achievement.CheckResult.POSSIBLE) break;
						
					AchievementInfo info = chain.poll();				
					if (cr == Achievement.CheckResult.PERFORM) {
						perform(info);
					} else  {
						if (info == null) {
							break;
						} else {
							sman.stateDb().updateAward(info.id, 0, AwardStatus.IMPOSSIBLE, System.currentTimeMillis());
						}
					}
				}
			}
			currentChain = null;
		}
		
		// Returning true keeps this listener registered, because StateManager drops listeners that
		// return false.
		return true;
	}
	
	public AchieveChain stateAchive(Achievement a) {
		AchieveChain achain = new AchieveChain(this);
		chains.add(achain);

		AchievementInfo info = load(a);		
		if (info != null) {
			// A chain's first head is set up with chained false. Later heads get true through
			// poll().
			a.setup(this, false);
			achain.add(info);
		}
		
		return achain;
	}
	
	public Achievement pop() {
		// Each call takes one waiting achievement, stores it as SHOWED, reports it to Scoreloop,
		// adds its points and notifies the score listener, so setOnScoreChangeListener must be
		// called before it. Returns null when nothing is waiting.
		AchievementInfo info = performed.poll();
		if (info == null) {
			return null;
		} else {
			sman.stateDb().updateAward(info.id, 0, AwardStatus.SHOWED, System.currentTimeMillis());
			ScoreloopManagerSingleton.get().achieveAward(info.achievement.id(), false, false);
			points += info.achievement.points();
			achivedCount++;
			onScoreChangeListener.onScoreChanged(points);
			return info.achievement;
		}		
	}
	
	public void synchronize() {
		// The flag blocks overlapping submissions until Scoreloop runs the completion callback.
		if (!synchronization) {
			synchronization = true;
			ScoreloopManagerSingleton.get().submitAchievements(new Runnable() {
				@Override
				public void run() {
					AchieveManager.this.synchronization = false;
				}
			});
		}
	}
    
    public boolean hasNew() {
    	return performed.size() > 0;
    }
    
	public void addOnAchiveListener(OnAchiveListener l) {
		onAchive.add(l);
	}

	public void removeOnAchiveListener(OnAchiveListener l) {
		onAchive.remove(l);
	}
	
	protected void onAchive(Achievement a) {
		for (OnAchiveListener l : onAchive) {
			if (l.onAchive(a)) break;
		}
	}
	
	protected void perform(AchievementInfo info) {
		onAchive.proceedRemove();
		// The PERFORMED status is stored before queueing, so a restart requeues the achievement
		// through load().
		sman.stateDb().updateAward(info.id, 0, AwardStatus.PERFORMED, System.currentTimeMillis());
		performed.add(info);
		onAchive(info.achievement);
		onAchive.proceedRemove();
	}

	public StateManager stateManager() {
		return sman;
	}

	public long userId() {
		return 0;
	}

	public int points() {
		return points;
	}

	public AchieveChain currentChain() {
		return currentChain;
	}
	
	public Achievement getAchive(String id) {
		// The id must have been registered through load(); for any other id, get returns null and
		// this throws.
		return achieves.get(id).achievement;
	}
	
	public void setOnScoreChangeListener(OnScoreChangeListener l) {
		this.onScoreChangeListener = l;
	}
	
	public long getTotalCount() {
		return id;
	}
	
	public int getAchievedCount() {
		return achivedCount;
	}

}
