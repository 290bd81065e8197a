package com.landazo.brainjiggle.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Level;
import com.landazo.brainjiggle.core.LevelDescriptor;
import com.landazo.brainjiggle.core.Task;
import com.landazo.brainjiggle.core.TaskDescriptor;
import com.landazo.brainjiggle.core.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Класс для хранения и загрузки всех данных из assets 
 * 
 *
 */
public class TasksStorage {
	/**
	 * Descriptor caches keyed by asset path; filled lazily and emptied by preload.
	 */
	private Map<String, TaskDescriptorImpl> tasks;
	private Map<String, LevelDescriptor> levels;
	
	/**
	 * Lazily loads and caches the Task read from "prefix/path/postfix".
	 */
	public class TaskDescriptorImpl implements TaskDescriptor {
		public final String path;
		public final String prefix;
		public final String postfix;
		protected Task task;
		
		public TaskDescriptorImpl(String prefix, String taskpath, String postfix) {
			this.prefix = prefix;
			this.path = taskpath;
			this.postfix = postfix;
		}
		
		@Override
		public Task getTask() {
			if (task == null)  
				try {
					// If reading fails, task stays null and the next call tries again.
					task = Task.loadFromXml(prefix + "/" + path, Utils.readTextFromAssets(context.getAssets(), prefix + "/" + path + "/" + postfix));
				} catch (IOException e) {
					Log.e("TASK_LOAD", e.getMessage());
				}
			return task;
		}
		

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public boolean hasHint() {
			Task t = this.getTask();
			// Throws NullPointerException when the task could not be loaded.
			return t.hasHint();
		}
	}
	
	public class LevelDescriptorImpl implements LevelDescriptor {
		public String name;
		public String path;
		public int id;
		public String toString() {
			return name;
		}
		
		
		private Level level;

		@Override
		public Level getLevel() {
			if (level == null)
				level = readLevel(path);
			return level;
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public String getPath() {
			return path;
		}
		@Override
		public int getId() {
			return id;
		}
	}
	 
	public static final String[] levelPaths = {
		"level_1",
		"level_2",
		"level_3",
		"level_4",
		"level_5",
		"level_6",
		"level_7",
		"level_8",
		"level_9",
		"level_10"
	};
	

	
	protected Context context;
	
	/**
	 * Производит чтение списка задач
	 * 
	 * @param path путь в assets, из которого читаем
	 * 
	 * @return {@link Level} или <code>null</code> в случае ошибки чтения
	 */
	private Level readLevel(String path) {
		AssetManager am = context.getAssets();
		
		String prefix = context.getString(R.string.tasks_folder);
		String lang = Utils.getLangSuffix(context);
		
		Level level = null;
		try {
			// Every entry of the level folder is a task folder except the level name files.
			String[] tasklist = am.list(prefix + "/" + path);
			
			level = new Level(am);
			
			for (String taskfolder: tasklist) {
				// Skips the "level.name.*" files so they are not taken for task folders.
				if (taskfolder.startsWith("level.name")) continue;
				// Task descriptors built here are not put into the tasks cache, so getTask(path)
				// returns a different object for the same task.
				TaskDescriptorImpl td = new TaskDescriptorImpl(prefix, path + "/" + taskfolder, lang + ".xml");
				level.tasks.add(td);
			}
		}
		catch (IOException e) {
			Log.e("LOAD_DATA", "Can't read levels list: " + e.getMessage());
		}
		
		return level;
	}

	/**
	 * Возвращает {@link LevelDescriptor} для указанного уровня
	 * 
	 * @param levelPath путь
	 * 
	 * @return {@link LevelDescriptor} или <code>null</code>, если имя уровня не удалось загрузить
	 */
	public LevelDescriptor getLevel(String levelPath) {
		if (levels.containsKey(levelPath)) {
			return levels.get(levelPath);
		} else {
			LevelDescriptorImpl ld = new LevelDescriptorImpl();
			ld.path = levelPath;
			try {
				ld.name = Utils.readTextFromAssets(context.getAssets(), 
						context.getString(R.string.tasks_folder) +
						"/" +
						levelPath +
						"/level.name." +
						Utils.getLangSuffix(context));
				// Takes the number after the six characters of "level_", so "level_10" gives id
				// 10; a name without a number makes the whole level fail and return null.
				ld.id = Integer.parseInt(ld.path.substring(6));
			} catch (Exception e) {
				Log.e("LOAD_LEVEL", "Can't load level name:" + e.getMessage());
				// Failed levels are not cached, so the next call tries to load them again.
				return null;
			}
			levels.put(levelPath, ld);
			return ld;
		}
	}
	
	/**
	 * Возвращает {@link TaskDescriptor} для указанной задачи
	 * 
	 * @param path путь к файлу 
	 * 
	 * @return {@link TaskDescriptor}
	 */
	public TaskDescriptor getTask(String path) {
		if (tasks.containsKey(path)) {
			return tasks.get(path);
		} else {
			String prefix = context.getString(R.string.tasks_folder);
			// Every lookup path is cached with a descriptor even if no such task exists in assets.
			TaskDescriptorImpl taskDesc = new TaskDescriptorImpl(prefix, path, Utils.getLangSuffix(context)+".xml");
			tasks.put(path,taskDesc);
			return taskDesc;
		}
	}
	

	/**
	 * Конструктор. В начале все списки пустые
	 * 
	 * @param context контекст
	 */
	public TasksStorage(Context context) {
		this.context = context;
		tasks = new HashMap<String, TaskDescriptorImpl>();
		levels = new HashMap<String, LevelDescriptor>();
	}
	
	/**
	 * Возвращает отсортированный список с {@link LevelDescriptor} для каждого уровня.
	 * Первый вызов порождает внутри чтение данных. 
	 * 
	 * @return отсортированный по порядку список уровней
	 */
	public Collection<LevelDescriptor> getLevelsDescriptors() {
		// Levels load only when the cache is empty; once any level is cached, levels that failed
		// before are not retried here.
		if (levels.size() <= 0) {
			for (String levelpath: levelPaths) {
				this.getLevel(levelpath);
			}			
			return sort(levels.values());
		} else {
			return sort(levels.values()); 
		}
	}
	
	/**
	 * Выставляет уровни по порядку
	 * 
	 * @param src набор искодного множества уровней
	 * 
	 * @return отсортированное по порядку множество уровней 
	 */
	private Collection<LevelDescriptor> sort(Collection<LevelDescriptor> src) {
		LinkedList<LevelDescriptor> dest = new LinkedList<LevelDescriptor>();
		dest.addAll(src);
		
		Collections.sort(dest, new Comparator<LevelDescriptor>() {
			@Override
			public int compare(LevelDescriptor ld1,
					LevelDescriptor ld2) {
				// Subtraction is safe here since ids are small positive level numbers.
				return ld1.getId() - ld2.getId();
			}			
		});
		
		return dest;
	}
	
	/**
	 * Все уровни с задачками загружаются циклом в память
	 */
	public void preload() {
		// Clearing the caches forces every level and task to be read again from assets.
		levels.clear();
		tasks.clear();
		
		getLevelsDescriptors();
		
		// reloading all level
		for(LevelDescriptor ld : levels.values()) {
			// reloading all tasks
			for (TaskDescriptor td : ld.getLevel().tasks) {
				td.getTask();
			}
		}
	}

}
