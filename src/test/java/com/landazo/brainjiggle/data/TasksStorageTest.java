/*
 * Tests how levels and tasks are read from the app's assets: the level list and its order, names
 * per language, each answer format, a cut-off file, and the task rows seeded into StateDb.
 */
package com.landazo.brainjiggle.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.core.LevelDescriptor;
import com.landazo.brainjiggle.core.Task;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.formats.ChoiceFormat;
import com.landazo.brainjiggle.formats.ExpressionFormat;
import com.landazo.brainjiggle.formats.NumberFormat;
import com.landazo.brainjiggle.formats.OrderFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksStorageTest {
	BrainJiggle app = (BrainJiggle) RuntimeEnvironment.getApplication();

	@Test
	public void levelsComeSortedByIdWithTheirTasksAndAMissingLevelIsLeftOut() {
		String kept = TasksStorage.levelPaths[4];
		// `levelPaths` is static and shared, so the entry replaced here is put back in `finally`
		// for the other tests.
		TasksStorage.levelPaths[4] = "level_99";
		try {
			List<LevelDescriptor> levels = new ArrayList<LevelDescriptor>(new TasksStorage(app).getLevelsDescriptors());
			// One of the ten paths points at a missing level, which leaves 9 levels. Their ids
			// rise, and the last is 10.
			assertEquals(9, levels.size());
			int last = 0;
			for (LevelDescriptor ld : levels) {
				assertTrue(ld.getId() > last);
				last = ld.getId();
				assertEquals(5, ld.getLevel().tasks.size());
			}
			assertEquals(10, last);
			assertEquals("level_10", levels.get(8).getPath());
			assertEquals("Masters", levels.get(8).getName());
			assertEquals("level_10/task_3", levels.get(8).getLevel().tasks.get(2).getPath());
			assertNull(new TasksStorage(app).getLevel("level_99"));
		} finally {
			TasksStorage.levelPaths[4] = kept;
		}
	}

	@Test
	public void namesAndTasksFollowTheLanguage() {
		// Each storage reads names in the locale current when it was built. The locale is set back
		// to English before the last check.
		Utils.changeLocale(app.getResources(), "ru");
		TasksStorage ts = new TasksStorage(app);
		assertEquals("Разминка", ts.getLevel("level_1").getName());
		assertEquals("Овцы", ts.getLevel("level_1").getLevel().getTask(0).name);
		Utils.changeLocale(app.getResources(), "en");
		assertEquals("Sheep", new TasksStorage(app).getTask("level_1/task_1").getTask().name);
	}

	@Test
	public void eachFormatIsRead() {
		TasksStorage ts = new TasksStorage(app);
		Task number = ts.getTask("level_1/task_1").getTask();
		assertTrue(number.format instanceof NumberFormat);
		assertTrue(number.hasHint());
		// A task's path carries the `tasks/` prefix, while lookups use the path without it.
		assertEquals("tasks/level_1/task_1", number.path);
		Task choice = ts.getTask("level_1/task_2").getTask();
		assertFalse(choice.hasHint());
		assertEquals(3, ((ChoiceFormat) choice.format).variants.size());
		assertEquals(1, ((ChoiceFormat) choice.format).selectCount);
		assertTrue(ts.getTask("level_1/task_3").getTask().format instanceof ExpressionFormat);
		assertEquals(4, ((OrderFormat) ts.getTask("level_1/task_4").getTask().format).variants.size());
		ChoiceFormat table = (ChoiceFormat) ts.getTask("level_1/task_5").getTask().format;
		assertEquals(4, table.variants.size());
		assertEquals("v4.png", table.variants.get(3).image);
		assertEquals("v4_ok.png", table.variants.get(3).imageSolved);
	}

	@Test
	public void aBrokenFileKeepsWhatWasReadBeforeTheError() {
		// The XML stops inside `production`. The name read before that point stays, the format is
		// an expression format, and there is no hint.
		Task t = Task.loadFromXml("x", "<task><name>Broken</name><production>Half");
		assertEquals("Broken", t.name);
		assertTrue(t.format instanceof ExpressionFormat);
		assertFalse(t.hasHint());
	}

	@Test
	public void theTasksTableIsSeededFromTheData() {
		StateDb db = new StateDb(app);
		// Ten levels of five tasks give 50 rows.
		assertEquals(50, db.getTasks().size());
		long[] ids = db.getLevelTaskIds("level_10");
		assertEquals(5, ids.length);
		TaskInfo first = db.getTask(ids[0]);
		assertEquals("level_10", first.level);
		assertEquals("level_10/task_1", first.path);
		assertTrue(first.hasHint);
		assertFalse(db.getTask(ids[3]).hasHint);
		assertEquals(ids[1], db.getTask("level_10/task_2").id);
	}
}
