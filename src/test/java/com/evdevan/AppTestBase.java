/*
 * Shared base for the app's Robolectric tests. It reaches the application and its "userInfo"
 * preferences, seeds a logged-in user, and builds activities through their whole start-up. It also
 * reads toasts, texts and started intents, simulates a pull on a list, and sends raw HTTP requests
 * to the backend. Answers arrive asynchronously, so tests poll with waitFor, which alternates
 * idling the main looper with short real sleeps until a condition holds or ten seconds of
 * wall-clock time pass.
 */
package com.evdevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers for the app's tests. The stub backend (stubs/server) is started once per run by StubServerListener;
 * a test waits for its answers by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The image loader is one per class loader: let the next test's application set it up with its own folders. */
	@After
	public void destroyImageLoader() {
		ImageLoader.getInstance().destroy();
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) {
		// The deadline is real time, not looper time. Each round first runs every task posted to
		// the main looper, then sleeps 10 ms so work on other threads can progress.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Any exception from the condition, including reflection failures or an interrupted
			// sleep, becomes a test failure.
			throw new AssertionError(e);
		}
		// Reached only when the deadline passes with the condition still false.
		fail("condition not met in time");
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences userInfo() {
		return app().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/** Stores a seeded user as a log-in does (ids and codes of stubs/server). */
	protected static void logIn(int id, String username, String mobile, int ownertype) {
		// For example, id 1 stores alias "alias1" and invite code "CODE1". Setting
		// "applaunched_1_2_0" to true is part of each seeded log-in.
		userInfo().edit().putInt("id", id).putString("username", username).putString("mobile", mobile)
				.putString("headpic", "").putString("jpushalias", "alias" + id).putString("myinvite_code", "CODE" + id)
				.putInt("ownertype", ownertype).putBoolean("applaunched_1_2_0", true).commit();
	}

	protected static void logInTeacher() {
		logIn(1, "teacher", "13800000001", 1);
	}

	protected static void logInStudent() {
		logIn(2, "student", "13800000002", 2);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start, resume and becoming visible before it
		// is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app(), type));
	}

	/** The next Activity the app started, or null. */
	protected static Intent nextStarted() {
		// Each call removes the start it returns from Robolectric's queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Text of the latest toast, plain or custom (ToastView). */
	protected static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) return null;
		// A plain toast reports its text directly. A custom one falls back to the toast_text view
		// of its layout, which throws if that view is missing.
		if (ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
		return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	/** Pulls an XListView down past its header and lets go. */
	protected static void pull(ListView list) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			list.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Sets up and reads the stub backend's data: a form is POSTed, no form is a GET. */
	protected static JSONObject request(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A null form leaves the connection as a GET. Enabling output turns it into a POST with
		// the UTF-8 form as the body.
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// The whole response body is read and must parse as a single JSON object.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Every shown text of a view tree, for printing what a screen shows. */
	protected static void shownTexts(View view, StringBuilder out) {
		// Views that are GONE or INVISIBLE are skipped together with their whole subtree. Empty
		// texts add nothing.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shownTexts(((ViewGroup) view).getChildAt(i), out);
	}
}
