/*
 * Exercises the options screen that the menu opens: language choice and the restart it forces,
 * switching sound, and the lock that leads to the unlock package together with the ad banner shown
 * while locked. Settings are read back from the default shared preferences, the same store the
 * screens write to. Results go back to StartActivity by hand through its shadow, because
 * Robolectric does not deliver them on its own. The last test calls Utils directly to see when the
 * locale is switched.
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.landazo.brainjiggle.core.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

	/**
	 * Tapping Options only records an intent on the menu's shadow; follow() checks that it names
	 * OptionsActivity and then builds that activity.
	 */
	OptionsActivity open(StartActivity sa) {
		sa.findViewById(R.id.button_options).performClick();
		return Player.follow(sa, OptionsActivity.class).get();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Reads the Paint held in the view's private field named fill, so the text size each language
	 * label is drawn with can be compared; the chosen language is drawn larger.
	 */
	static float size(Activity a, int id) {
		android.graphics.Paint p = org.robolectric.util.ReflectionHelpers.getField(a.findViewById(id), "fill");
		return p.getTextSize();
	}

	/**
	 * Lets a test see System.exit without the test JVM ending.
	 */
	static class ExitSeen extends SecurityException {
		/**
		 * The status passed to System.exit, kept so the test can assert it.
		 */
		final int status;

		ExitSeen(int status) {
			this.status = status;
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void choosingRussianRestartsTheAppWhichThenSpeaksRussian() throws Exception {
		StartActivity sa = Player.start();
		OptionsActivity oa = open(sa);
		// English is chosen when no language is saved, so its label starts out as the larger one.
		assertTrue(size(oa, R.id.lang_english) > size(oa, R.id.lang_russian));
		oa.findViewById(R.id.lang_russian_view).performClick();
		assertTrue(size(oa, R.id.lang_russian) > size(oa, R.id.lang_english));
		// The tap alone stores "ru" under KEY_LANGUAGE, before Save is pressed.
		assertEquals("ru", prefs().getString(OptionsActivity.KEY_LANGUAGE, null));
		oa.findViewById(R.id.button_save).performClick();
		assertTrue(oa.isFinishing());

		SecurityManager before = System.getSecurityManager();
		// checkExit throws ExitSeen, so System.exit unwinds into the catch below instead of ending
		// the JVM. checkPermission does nothing, so every other check passes, including putting
		// the old manager back in finally.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new ExitSeen(status);
			}

			public void checkPermission(Permission perm) {
			}
		});
		int exit = 0;
		try {
			// Delivering Save's OK result to the menu is what triggers the exit. The finally block
			// restores the previous manager so it does not outlive this test.
			shadowOf(sa).receiveResult(shadowOf(sa).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		} catch (ExitSeen e) {
			exit = e.status;
		} finally {
			System.setSecurityManager(before);
		}
		// exit stays 0 unless System.exit was reached, so this assertion also proves that an exit
		// happened.
		assertEquals(2, exit);
		AlarmManager alarms = (AlarmManager) sa.getSystemService(Context.ALARM_SERVICE);
		// Before exiting, the app scheduled an alarm whose pending intent names StartActivity,
		// which is how the menu comes back.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(StartActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

	}

	@Test
	public void afterTheRestartEveryScreenSpeaksTheChosenLanguage() throws Exception {
		// commit() writes synchronously, so the language is stored before the app starts.
		prefs().edit().putString(OptionsActivity.KEY_LANGUAGE, "ru").commit();
		StartActivity sa = Player.start();
		assertEquals("Играть", ((android.widget.Button) sa.findViewById(R.id.button_begin_game)).getText().toString());
		LevelActivity la = Player.openLevel(sa, 0);
		assertEquals("Разминка", Player.text(la, R.id.level_name));
		assertEquals("Овцы", Player.text(la, R.id.task_name));
		// Achievement titles come from the chosen language as well.
		assertEquals("Первый шаг", ((BrainJiggle) la.getApplication()).achieveManager()
				.getAchive("com.landazo.brainjiggle.solved_1").title());
		TaskActivity ta = Player.read(la, 0).get();
		assertEquals("Ответ", ((android.widget.Button) ta.findViewById(R.id.buttonAnswer)).getText().toString());
	}

	@Test
	public void soundSwitchesAtOnceAndTheGameFollowsIt() throws Exception {
		StartActivity sa = Player.start();
		BrainJiggle bj = (BrainJiggle) sa.getApplication();
		OptionsActivity oa = open(sa);
		ImageView icon = (ImageView) oa.findViewById(R.id.sound_button);
		assertEquals(R.drawable.sound_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The switch takes effect at once: the icon, the title and the stored preference all
		// change without Save.
		oa.findViewById(R.id.sound_control).performClick();
		assertEquals(R.drawable.sound_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Sound off", Player.text(oa, R.id.sound_title));
		assertFalse(prefs().getBoolean(OptionsActivity.KEY_SOUND, true));
		// Cancelling options still leaves sound off because the preference is already written, so
		// congratulations() plays nothing.
		shadowOf(sa).receiveResult(shadowOf(sa).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		bj.soundManager().congratulations();
		assertFalse(Player.played(bj, R.raw.sound_congr));

		oa = open(sa);
		oa.findViewById(R.id.sound_control).performClick();
		shadowOf(sa).receiveResult(shadowOf(sa).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		bj.soundManager().congratulations();
		// A second tap turns sound back on, and the same call now plays the sound.
		assertTrue(Player.played(bj, R.raw.sound_congr));
	}

	@Test
	public void whileLockedTheLockOpensTheUnlockPageAndAnAdShows() throws Exception {
		StartActivity sa = Player.start();
		OptionsActivity oa = open(sa);
		// While locked, the banner holds one ad view, and the clear-database button and restart
		// notice stay hidden.
		assertEquals(1, ((ViewGroup) oa.findViewById(R.id.banner_adview)).getChildCount());
		assertEquals(View.GONE, oa.findViewById(R.id.cleardb_button).getVisibility());
		assertEquals(View.GONE, oa.findViewById(R.id.need_restart).getVisibility());
		assertTrue(Player.text(oa, R.id.about_body).startsWith("Brain Jiggle 1.0\n"));
		oa.findViewById(R.id.about_body).performClick();
		assertEquals(Uri.parse("http://www.studio.example"), shadowOf(oa).getNextStartedActivity().getData());

		// no store app: the web page opens instead
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.landazo.brainjiggle.unlock"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		oa.findViewById(R.id.lock_control).performClick();
		Intent opened = shadowOf(oa).getNextStartedActivityForResult().intent;
		assertEquals(web.getData(), opened.getData());
		// Coming back from the unlock page shows the need-restart notice.
		shadowOf(oa).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, oa.findViewById(R.id.need_restart).getVisibility());
	}

	@Test
	public void theMarketLinkComesFirstAndTheUnlockedAppHasNoLockNorAds() throws Exception {
		// The controller is kept so this first menu can be paused and resumed after the unlock
		// package is installed.
		org.robolectric.android.controller.ActivityController<StartActivity> menu = Player.launch();
		StartActivity sa = menu.get();
		assertEquals(1, ((ViewGroup) sa.findViewById(R.id.banner_adview)).getChildCount());
		OptionsActivity oa = open(sa);
		oa.findViewById(R.id.lock_control).performClick();
		// Activity checks are off here, so the market link, which is tried first, is the intent
		// recorded.
		assertEquals("market://details?id=com.landazo.brainjiggle.unlock",
				shadowOf(oa).getNextStartedActivityForResult().intent.getData().toString());

		PackageInfo unlock = new PackageInfo();
		unlock.packageName = BrainJiggle.UNLOCK_PACKAGE;
		// Once a package named UNLOCK_PACKAGE is installed, a fresh start reports isUnlocked() and
		// its banner is left empty.
		shadowOf(sa.getPackageManager()).installPackage(unlock);
		StartActivity again = Player.start();
		assertTrue(((BrainJiggle) again.getApplication()).isUnlocked());
		assertEquals(0, ((ViewGroup) again.findViewById(R.id.banner_adview)).getChildCount());
		oa = open(again);
		assertEquals(View.GONE, oa.findViewById(R.id.lock_control).getVisibility());
		assertEquals(0, ((ViewGroup) oa.findViewById(R.id.banner_adview)).getChildCount());
		// the first menu loses its banner when it comes back
		menu.pause().resume();
		assertEquals(0, ((ViewGroup) sa.findViewById(R.id.banner_adview)).getChildCount());
	}

	@Test
	public void theLocaleChangesOnlyWhenTheSavedLanguageDiffers() {
		Context c = RuntimeEnvironment.getApplication();
		// With no saved language nothing changes. Once "ru" is saved, the first call reports a
		// change and the resources then give the Russian text; a repeat call finds nothing left to
		// change.
		assertFalse(Utils.checkLocaleChange(c));
		prefs().edit().putString("lang", "ru").commit();
		assertTrue(Utils.checkLocaleChange(c));
		assertEquals("ru", Utils.getLangSuffix(c));
		assertEquals("Играть", c.getString(R.string.begin_game));
		assertFalse(Utils.checkLocaleChange(c));
	}
}
