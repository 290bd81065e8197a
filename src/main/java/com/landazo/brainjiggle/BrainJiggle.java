package com.landazo.brainjiggle;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.landazo.brainjiggle.achieves.AchivesLoader;
import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.OnScoreChangeListener;
import com.landazo.brainjiggle.core.ProgressListener;
import com.landazo.brainjiggle.core.SoundManager;
import com.landazo.brainjiggle.core.StateManager;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.data.TasksStorage;
import com.landazo.brainjiggle.loaders.LevelActivityLoader;
import com.landazo.brainjiggle.loaders.TaskActivityLoader;
import com.landazo.brainjiggle.services.AchieveTranslator;
import com.landazo.brainjiggle.view.boiling.BoilingBrain;

/**
 * The application object: holds the task data, the state and award managers, the sounds and the
 * small boiling brain, and loads them once in the background behind the start screen.
 */
public class BrainJiggle extends Application implements OnScoreChangeListener {
	public static final boolean DEBUG = false;

	/**
	 * The unlock is a separately sold package; only its presence on the device unlocks.
	 */
	public static final String UNLOCK_PACKAGE = "com.landazo.brainjiggle.unlock";

	/**
	 * Runs on the preload thread after every other step and before loaded turns true. It must be
	 * set before preload is called, or that thread ends in a NullPointerException.
	 */
	public Runnable startActivityLoader;

	private Handler handler;
	private TasksStorage tasksStorage;
	private StateManager stateManager;
	private AchieveManager achieveManager;
	private SoundManager soundManager;
	private BoilingBrain smallBoilingBrain;
	private Thread preloadThread;
	/**
	 * Volatile because the preload thread writes it and the main thread reads it through isLoaded.
	 */
	private volatile boolean loaded = false;
	private boolean unlocked = false;
	private int score;

	private LevelActivityLoader levelActivityLoader;
	private TaskActivityLoader taskActivityLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// The language must be known before anything reads task data or strings.
		Utils.init(this);
		// Bound to the thread running onCreate, so every post from the preload thread reaches
		// listeners on that thread.
		handler = new Handler();
		// The StateDb seeds its tasks table from the storage when it is first opened.
		tasksStorage = new TasksStorage(this);
		soundManager = new SoundManager();
		smallBoilingBrain = BoilingBrain.create(this, 2.0f, handler,
				getResources().getDimensionPixelSize(R.dimen.small_brain_width),
				getResources().getDimensionPixelSize(R.dimen.small_brain_height));
	}

	/**
	 * The first call loads everything on a background thread, reporting each step to the listener
	 * on the main thread, and returns true. Later calls return false and load nothing.
	 */
	public boolean preload(final ProgressListener listener) {
		// preloadThread is never cleared, so a second call is refused even while the first load is
		// still running.
		if (loaded || preloadThread != null)
			return false;

		preloadThread = new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						listener.onProgressStart();
					}
				});
				// Each step reports its range before doing its work: 0 to 0.4 over 1000 ms for
				// tasks, then 0.2, 0.1 and 0.3 for state, sounds and brain.
				progress(listener, 0.0f, 0.4f, 1000);
				tasksStorage.preload();
				progress(listener, 0.4f, 0.6f, 500);
				loadState();
				progress(listener, 0.6f, 0.7f, 300);
				soundManager.load(BrainJiggle.this);
				smallBoilingBrain.findFillEdge();
				smallBoilingBrain.fillUpBubbleCache();
				smallBoilingBrain.loadOverBubbles();
				progress(listener, 0.7f, 1.0f, 1000);
				startActivityLoader.run();
				// Set only after startActivityLoader has run, and before onProgressFinish is
				// posted, so the listener already sees isLoaded true.
				loaded = true;
				handler.post(new Runnable() {
					public void run() {
						listener.onProgressFinish();
					}
				});
			}
		});
		preloadThread.start();
		return true;
	}

	private void progress(final ProgressListener listener, final float progress, final float next, final long time) {
		handler.post(new Runnable() {
			public void run() {
				listener.onProgress(progress, next, time);
			}
		});
	}

	/**
	 * The awards' setup reads the task states, so the state manager loads first.
	 */
	private void loadState() {
		// Both managers are built in locals and stored together. onScoreChanged reads both fields,
		// so the first total is computed only at the end.
		StateManager sman = new StateManager(this, handler);
		sman.load();
		sman.setOnScoreChangeListener(this);
		AchieveManager aman = new AchieveManager(handler);
		aman.init(sman);
		aman.setOnScoreChangeListener(this);
		stateManager = sman;
		achieveManager = aman;
		AchivesLoader.load(aman, this);
		ScoreloopManagerSingleton.get().setAchievementTranslator(new AchieveTranslator(aman));
		onScoreChanged(0);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Both managers report only their own part, so the total is summed again here.
	 */
	public void onScoreChanged(int newScore) {
		// The argument is ignored. This reads both managers, so it must not run before loadState
		// has set them.
		score = stateManager.getPoints() + achieveManager.points();
	}

	public int getScore() {
		return score;
	}

	public void updateScoreloopScore() {
		ScoreloopManagerSingleton.get().submitScore(getScore());
	}

	/**
	 * The result is kept. isUnlocked stays false until this has been called, and it is not updated
	 * on its own if the package comes or goes.
	 */
	public void checkUnlocked() {
		try {
			getPackageManager().getPackageInfo(UNLOCK_PACKAGE, 0);
			unlocked = true;
		} catch (PackageManager.NameNotFoundException e) {
			unlocked = false;
		}
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	/**
	 * Debug only: drops every status and award, then loads the state again.
	 */
	public void clearDb() {
		// Posts queued by the old managers are dropped first, so none of them runs against the
		// cleared database.
		handler.removeCallbacksAndMessages(null);
		stateManager.stateDb().clearDb();
		loadState();
	}

	/**
	 * Stops the timers that write to the database, so nothing runs into the exit.
	 */
	public void preTerminate() {
		handler.removeCallbacksAndMessages(null);
	}

	public TasksStorage tasksStorage() {
		return tasksStorage;
	}

	public StateManager stateManager() {
		return stateManager;
	}

	public AchieveManager achieveManager() {
		return achieveManager;
	}

	public SoundManager soundManager() {
		return soundManager;
	}

	public BoilingBrain getSmallBoilingBrain() {
		return smallBoilingBrain;
	}

	public void setLevelActivityLoader(LevelActivityLoader loader) {
		levelActivityLoader = loader;
	}

	/**
	 * Hands the loader over once; later calls return null.
	 */
	public LevelActivityLoader popLevelActivityLoader() {
		LevelActivityLoader loader = levelActivityLoader;
		levelActivityLoader = null;
		return loader;
	}

	public void setTaskActivityLoader(TaskActivityLoader loader) {
		taskActivityLoader = loader;
	}

	/**
	 * Hands the loader over once; later calls return null.
	 */
	public TaskActivityLoader popTaskActivityLoader() {
		TaskActivityLoader loader = taskActivityLoader;
		taskActivityLoader = null;
		return loader;
	}
}
