/*
 * Checks how StateDb folds one user's logged status rows into statistics for each task.
 */
package com.landazo.brainjiggle.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StateDbTest {
	StateDb db = new StateDb(RuntimeEnvironment.getApplication());

	@Test
	public void statDataSumsErrorsHintsAndTimeOnScreen() {
		long t = 1000000;
		db.insert(1, 0, Status.SHOW, t);
		db.insert(1, 0, Status.ERROR, t + 2000);
		db.insert(1, 0, Status.SHOW_HINT, t + 2500);
		db.insert(1, 0, Status.SKIP, t + 3000);
		db.insert(1, 0, Status.SHOW, t + 10000);
		db.insert(1, 0, Status.ERROR, t + 11000);
		db.insert(1, 0, Status.SOLVED, t + 15000);
		db.insert(2, 0, Status.SHOW, t + 20000);
		db.insert(2, 0, Status.ERROR, t + 21000);
		db.insert(2, 0, Status.SKIP, t + 22000);
		db.insert(2, 1, Status.SOLVED, t + 23000);
		Map<Long, TaskStatData> data = db.getStatData(0);
		TaskStatData one = data.get(1L);
		assertEquals(Status.SOLVED, one.status);
		assertEquals(2, one.errorCount);
		assertTrue(one.hintUsed);
		// Task 1 was shown from t to t+3000 and from t+10000 to t+15000, 3000 + 5000 ms in all.
		// Its two errors and its hint are counted across both showings.
		assertEquals(3000 + 5000, one.time);
		TaskStatData two = data.get(2L);
		// Task 2 ended in a skip after an error, so its status is ERROR. Its time of 2000 ms
		// ignores user 1's row.
		assertEquals(Status.ERROR, two.status);
		assertEquals(2000, two.time);
		// Users 0 and 1 already exist for task 2, so the next user id is 2.
		assertEquals(2, db.getNewUserId(2));
		assertEquals(1, db.statusTasksCount(0, Status.SOLVED));
	}
}
