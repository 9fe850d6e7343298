/*
 * Starts the app the way a launcher does. It resolves this package's single MAIN/LAUNCHER activity
 * from the manifest, runs it, and lets two seconds of looper time pass. It then expects that
 * activity to finish and to have started MainActivity, which is built from that same intent. The
 * tests check which bottom tabs appear with no stored user and with a teacher, and how a stored
 * user without a push alias is treated on the first launch.
 */
package com.evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.activity.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, from the launcher Activity of the manifest. Run alone (README) it prints what the main screen shows.
 */
public class AppLaunchTest extends AppTestBase {

	@SuppressWarnings("unchecked")
	private static MainActivity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<ResolveInfo> launchers = app().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must be declared, otherwise the class to build would be
		// ambiguous.
		assertEquals(1, launchers.size());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
		ActivityController<? extends Activity> welcome = Robolectric.buildActivity(launcher, main).setup();
		// Two seconds of simulated time on the main looper, enough for the welcome screen to hand
		// over in these tests.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(welcome.get().isFinishing());
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return start(MainActivity.class, next);
	}

	@Test
	public void launcherShowsWelcomeThenMainWithStudentTabs() throws Exception {
		MainActivity main = launch();
		// The home list appears asynchronously, so the test waits for it before reading the tabs.
		waitFor(() -> main.findViewById(R.id.listview_news) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.radio_study).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.radio_job).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.radio_confer).getVisibility());
		StringBuilder shown = new StringBuilder();
		shownTexts(main.getWindow().getDecorView(), shown);
		// Printed to standard output, so a lone run shows the visible texts of the main screen.
		System.out.println("== " + main.getClass().getSimpleName() + " shows ==\n" + shown);
	}

	@Test
	public void teacherGetsHomeConferPaperMine() throws Exception {
		logInTeacher();
		MainActivity main = launch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.radio_confer).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.radio_study).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.radio_job).getVisibility());
	}

	@Test
	public void storedUserWithoutPushAliasIsLoggedOutOnceAtFirstLaunch() throws Exception {
		// Only id is stored, with no jpushalias. The first launch clears it to 0 and opens the
		// login screen. After the same id is stored again, the second launch keeps it, so the
		// log-out happens just once.
		userInfo().edit().putInt("id", 2).commit();
		launch();
		assertEquals(0, userInfo().getInt("id", -1));
		assertEquals(LoginNewActivity.class.getName(), nextStarted().getComponent().getClassName());
		userInfo().edit().putInt("id", 2).commit();
		launch();
		assertEquals(2, userInfo().getInt("id", -1));
	}
}
