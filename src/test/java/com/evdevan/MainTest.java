/*
 * Drives MainActivity under Robolectric and checks its bottom tabs, the banner pagers inside the
 * tab fragments, the double-back exit, the role switch started from the Mine tab and the push
 * alias and tag registration. Fragments are found through the support fragment manager, banners
 * through their vp_ad pager, and push calls through the messages logged under the JPush tag. Each
 * test clears that log right before the step it checks, so registrations from earlier steps cannot
 * satisfy a later check. Timers are advanced with ShadowLooper, so banner and retry delays run
 * without real waiting.
 */
package com.evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import cn.jpush.android.api.TagAliasCallback;

import com.evdevan.activity.MainActivity;
import com.evdevan.activity.R;
import com.evdevan.fragment.ConferFragment;
import com.evdevan.fragment.HomeFragment;
import com.evdevan.fragment.MineFragment;
import com.evdevan.fragment.StudyFragment;
import com.evdevan.utils.JPushManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity: tabs, their banner timers, the exit toast, the role switch and push registration. */
public class MainTest extends AppTestBase {

	/**
	 * Returns the first attached fragment of the given type, hidden or not; fails the test instead
	 * of returning null when none is attached.
	 */
	private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * The banner pager of a tab fragment; the fragment's view must already exist or getView
	 * returns null here.
	 */
	private static ViewPager banner(Fragment f) {
		return (ViewPager) f.getView().findViewById(R.id.vp_ad);
	}

	/**
	 * Joins every message logged under the JPush tag since the last ShadowLog.clear, one per line,
	 * so a contains check searches all registration calls at once.
	 */
	private static String jpushLog() {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPush")) s.append(item.msg).append('\n');
		return s.toString();
	}

	@Test
	public void tabSwitchShowsChosenFragmentAndRunsOnlyItsTimer() {
		logInStudent();
		MainActivity main = start(MainActivity.class);
		HomeFragment home = fragment(main, HomeFragment.class);
		StudyFragment study = fragment(main, StudyFragment.class);
		// Both banners must be filled, and the Study banner must hold at least two pages, before
		// its auto-advance from page 0 to page 1 can be seen.
		waitFor(() -> banner(home).getAdapter() != null && banner(study).getAdapter() != null
				&& banner(study).getAdapter().getCount() > 1);
		main.findViewById(R.id.radio_study).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isHidden());
		assertFalse(study.isHidden());
		// The Home banner's page is taken after Home is hidden, so the idle below can show that
		// its timer no longer moves it.
		int homePage = banner(home).getCurrentItem();
		// Three seconds of looper time is enough for one advance of the shown banner: Study goes
		// from page 0 to page 1, Home stays put.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, banner(study).getCurrentItem());
		assertEquals(homePage, banner(home).getCurrentItem());
		// Leaving the Study tab stops its timer as well: another 3 seconds leaves it on page 1.
		main.findViewById(R.id.radio_paper).performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, banner(study).getCurrentItem());
	}

	@Test
	public void backOnceShowsToastTwiceWithinThreeSecondsCloses() {
		MainActivity main = start(MainActivity.class);
		// other keys, such as volume, are left to the system
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The first back press is consumed (true), shows the press-again toast and does not finish
		// the activity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", latestToast());
		assertFalse(main.isFinishing());
		// After 3 seconds the first press no longer counts, so this press only opens a new window
		// and shows the toast again.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		// A second press inside the window is not consumed (false) and finishes the activity.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(main.isFinishing());
	}

	@Test
	public void roleSwitchFromMineTabStoresOwnertypeRebuildsTabsAndSetsPushTags() {
		logInStudent();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.radio_mine).performClick();
		MineFragment mine = fragment(main, MineFragment.class);
		// The job row opens a role dialog; picking the teacher radio and confirming stores the new
		// role.
		mine.getView().findViewById(R.id.layout_mine_job).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.radio_teacher).performClick();
		// Cleared just before confirming, so the tag check below sees only the switch's own
		// registration.
		ShadowLog.clear();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// ownertype 1 is the teacher role: the Confer tab replaces the Study tab and the push tags
		// become [teacher].
		assertEquals(1, userInfo().getInt("ownertype", 0));
		assertTrue(jpushLog().contains("tags=[teacher]"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.radio_confer).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.radio_study).getVisibility());
		// The tab set is rebuilt on the next tab click, so the Confer fragment found after that
		// click is a different instance, and it is the one shown.
		ConferFragment before = fragment(main, ConferFragment.class);
		main.findViewById(R.id.radio_confer).performClick();
		ShadowLooper.idleMainLooper();
		ConferFragment after = fragment(main, ConferFragment.class);
		assertTrue(after != before);
		assertFalse(after.isHidden());
	}

	@Test
	public void startRegistersPushAliasAndTagsOfTheUser() throws Exception {
		ShadowLog.clear();
		start(MainActivity.class);
		// With no user logged in the tags registered are [nothing].
		assertTrue(jpushLog().contains("tags=[nothing]"));
		logInTeacher();
		ShadowLog.clear();
		start(MainActivity.class);
		String log = jpushLog();
		// A logged-in user gets two calls: one setting the alias alone, one setting the role's
		// tags.
		assertTrue(log, log.contains("alias=alias1 tags=null"));
		assertTrue(log, log.contains("tags=[teacher]"));
		// a busy answer (6002) to a tag call is retried with those tags 30 s later
		Field callback = JPushManager.class.getDeclaredField("tagAliasCallback");
		// The callback field is private, so it is reached by reflection on the singleton and fed
		// the busy code directly instead of waiting for a real answer.
		callback.setAccessible(true);
		((TagAliasCallback) callback.get(JPushManager.getInstance())).gotResult(6002, null, Collections.singleton("busy"));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(jpushLog().contains("alias=null tags=[busy]"));
	}
}
