/*
 * Walks the Mine tab and every screen it opens against the server, checking texts, toasts, started
 * Intents and the stored user info. Small helpers carry each step: click performs a click, runs
 * the main looper and returns the Intent that was started; open starts the Activity that Intent
 * names, with its extras; count, row and tap read lists whose adapter carries a header row, so the
 * i-th data row sits at position i+1. Cached lists in ListDataUtils outlive activities and are
 * cleared before every test. Tests needing a user log one in before starting a screen, and some
 * register a new one so edits do not touch the seeded users.
 */
package com.evdevan;

import static org.junit.Assert.*;
import static com.evdevan.activity.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.evdevan.activity.*;
import com.evdevan.fragment.MineFragment;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The Mine tab and the screens it opens, through the stub backend. */
public class MineTest extends AppTestBase {
	/**
	 * Short names for the three list views read through count, row and tap.
	 */
	static final int NOTICES = listview_mynotice, PAPERS = listview_mypaper, COUPONS = listview_myaccount;

	@Before
	public void emptyListCache() {
		// ListDataUtils keeps list rows in static fields across activities and tests; without
		// clearing them, a list left by one test would be shown as kept data in the next.
		ListDataUtils.clearAll();
	}

	private static JSONObject post(String endpoint, String form) throws Exception {
		return request(ConstUtils.BASEURL + endpoint, form);
	}

	/** A new user registered on the server, logged in as a student with no name. */
	private static void logInFreshUser() throws Exception {
		// The mobile is 139 followed by 8 digits: a nanoTime remainder of 1234567 gives 11234567,
		// so 13911234567, and repeated runs register different users.
		String mobile = "139" + (10000000 + System.nanoTime() % 9000000), form = "&password=123456";
		// Registration needs the code the send-code call returns; result 0 means it succeeded, and
		// login returns the id passed to logIn with role 2, the student role, and an empty name.
		String code = post("sendcode.php", "mobile=" + mobile).getString("code");
		assertEquals(0, post("regist.php", "mobile=" + mobile + form + "&code=" + code).getInt("result"));
		logIn(post("login.php", "username=" + mobile + form).getInt("id"), "", mobile, 2);
	}

	/** MainActivity with the Mine tab checked: the tab's view. */
	private static View mineTab() {
		// Every call starts a new MainActivity, so a view taken from an earlier call belongs to
		// another activity.
		MainActivity main = start(MainActivity.class);
		main.findViewById(radio_mine).performClick();
		ShadowLooper.idleMainLooper();
		for (Object f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MineFragment) return ((MineFragment) f).getView();
		throw new AssertionError("no Mine tab");
	}

	/** Clicks a view; returns the Intent it started. */
	private static Intent click(View root, int id) {
		// The looper is run after the click so posted work and any start of an activity have
		// happened; the result is null when nothing was started.
		root.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return nextStarted();
	}

	private static Intent click(Activity a, int id) {
		return click(a.getWindow().getDecorView(), id);
	}

	private static String screen(Intent i) {
		// Needs an explicit Intent: getComponent is null for an implicit one, such as the call
		// Intent, which is read through its action instead.
		return i.getComponent().getClassName();
	}

	/** Starts the screen an Intent names. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent i) {
		try {
			// The Intent itself is passed on, so the opened screen sees the extras the clicking
			// screen put into it.
			return start((Class<T>) Class.forName(screen(i)), i);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean shown(View root, int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean shown(Activity a, int id) {
		return shown(a.getWindow().getDecorView(), id);
	}

	private static int count(Activity a, int list) {
		ListAdapter rows = ((ListView) a.findViewById(list)).getAdapter();
		// Gives -1 while no adapter is set, so a wait on an exact count keeps polling; otherwise
		// the wrapped adapter's count, which leaves out the header and footer rows.
		return rows == null ? -1 : ((HeaderViewListAdapter) rows).getWrappedAdapter().getCount();
	}

	/** The i-th row as shown (after the header row). */
	private static View row(Activity a, int list, int i) {
		// Position i+1 skips the header row; the view is built fresh by the adapter, not taken
		// from the screen.
		return ((ListView) a.findViewById(list)).getAdapter().getView(i + 1, null, null);
	}

	private static boolean unread(Activity a, int i) {
		// A notice counts as unread when its row shows the tip icon.
		return shown(row(a, NOTICES, i), iv_mine_notice_tip);
	}

	/**
	 * Clicks the i-th data row, passing i+1 as both position and id to step past the header, then
	 * runs the looper so the click's work is done.
	 */
	private static void tap(Activity a, int list, int i) {
		((ListView) a.findViewById(list)).performItemClick(null, i + 1, i + 1);
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		// Confirms the most recent AlertDialog with its positive button and runs the work it
		// queues.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// 1. Mine tab

	@Test
	public void mineTabPanelsFollowLoginAndRowsOpenTheirScreensOrLogin() {
		// Logged out, every personal row and the login text lead to the login screen, and the
		// register text to the register screen.
		View out = mineTab();
		// The service number comes from the server; waiting for it makes sure the tab has loaded
		// before anything is clicked.
		waitFor(() -> text(out, tv_mine_servicetel).length() > 0);
		assertTrue(shown(out, layout_mine_status_notlogin));
		for (int id : new int[] { layout_mine_mymsg, layout_mine_myprofile, layout_mine_myaccount,
				layout_mine_myInvite, layout_mine_mypaper, tv_mine_login })
			assertEquals(LoginNewActivity.class.getName(), screen(click(out, id)));
		assertEquals(RegisterActivity.class.getName(), screen(click(out, tv_mine_register)));
		logInStudent();
		View mine = mineTab();
		// Waiting for the paper count makes sure the logged-in panel has been filled before its
		// texts are read.
		waitFor(() -> text(mine, tv_mine_paper_num).length() > 0);
		assertTrue(shown(mine, layout_mine_status_login));
		// the student's seeded papers and unread notice (this class changes only the teacher's)
		assertEquals("13800000002|学生|400-800-1234|2", text(mine, mine_user_name) + "|" + text(mine, tv_mine_job)
				+ "|" + text(mine, tv_mine_servicetel) + "|" + text(mine, tv_mine_paper_num));
		assertTrue(shown(mine, iv_mine_notice_tip));
		int[] ids = { layout_mine_mymsg, layout_mine_myprofile, layout_mine_myaccount, layout_mine_myInvite,
				layout_mine_mypaper, img_mine_head, titleSetting, layout_mine_feedback };
		Class<?>[] screens = { MynoticeListActivity.class, ProfileActivity.class, MyaccountActivity.class, MyinviteActivity.class,
				MypaperListActivity.class, PersonalActivity.class, SettingActivity.class, FeedbackActivity.class };
		// Logged in, each row opens its own screen; ids and screens are paired by index.
		for (int i = 0; i < ids.length; i++)
			assertEquals(screens[i].getName(), screen(click(mine, ids[i])));
		// The about row passes the about text it shows in the service_aboutme extra.
		assertTrue(click(mine, layout_mine_about).getStringExtra("service_aboutme").startsWith("论文助手"));
		// The service row starts a call Intent to the number shown on the tab, not a screen of the
		// app.
		Intent call = click(mine, layout_mine_servicetel);
		assertEquals(Intent.ACTION_CALL + " tel:400-800-1234", call.getAction() + " " + call.getDataString());
	}

	// 2. My notices

	@Test
	public void noticeOpensDetailsOrWebPageAndIsMarkedRead() {
		logInTeacher();
		MynoticeListActivity list = start(MynoticeListActivity.class);
		// The teacher has three notices: the first unread, the third already read.
		waitFor(() -> count(list, NOTICES) == 3);
		assertTrue(unread(list, 0) && !unread(list, 2));
		// Row 0 has body text and opens a details screen; row 2 holds a link and opens a web view
		// on it.
		tap(list, NOTICES, 0);
		Activity shown = open(nextStarted());
		assertEquals("系统升级通知", text(shown, titleTv));
		assertEquals("系统将于本周六凌晨升级维护。", text(shown, tv_notice_details_content));
		tap(list, NOTICES, 2);
		Activity page = open(nextStarted());
		assertEquals("http://example.com/notice/welcome", shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl());
		// pulled down, the list reloads from the server, where the opened notice is now read
		ListView view = (ListView) list.findViewById(NOTICES);
		pull(view);
		waitFor(() -> count(list, NOTICES) == 3 && !unread(list, 0));
		// The other unopened notice stays unread, so only the opened one was marked.
		assertTrue(unread(list, 1));
	}

	@Test
	public void noticeListKeptOnRecreatePagesOnAfterItsRowsAndBackEmptiesIt() {
		logInTeacher();
		// A controller is kept so the same activity can be recreated while its rows stay cached in
		// ListDataUtils.
		ActivityController<MynoticeListActivity> c = Robolectric.buildActivity(MynoticeListActivity.class).setup();
		waitFor(() -> count(c.get(), NOTICES) == 3);
		// a kept list of the first two rows: shown as kept, then only the rest is asked for
		ListDataUtils.MynoticeListActivity_mArray.remove(2);
		ListDataUtils.MynoticeListActivity_mArray.get(0).put("title", "kept");
		// The recreated screen shows the two kept rows, the first with its changed title, and the
		// third is asked for again and appended after them.
		MynoticeListActivity again = c.recreate().get();
		waitFor(() -> count(again, NOTICES) == 3);
		assertEquals("kept", text(row(again, NOTICES, 0), list_notice_title));
		assertEquals("欢迎使用", text(row(again, NOTICES, 2), list_notice_title));
		// A further second of looper time adds no extra row, so the reload asked only for what was
		// missing.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(3, count(again, NOTICES));
		// Back finishes the screen and empties the shared list, so the next visit loads everything
		// from the server.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(again.isFinishing());
		assertEquals(0, ListDataUtils.MynoticeListActivity_mArray.size());
	}

	@Test
	public void noticePullUpWhileScrollLoadIsPendingAddsNoRowTwice() throws Exception {
		logInTeacher();
		// The first start fills the shared cache with all three notices; removing the third leaves
		// two kept rows for the next screen.
		MynoticeListActivity first = start(MynoticeListActivity.class);
		waitFor(() -> count(first, NOTICES) == 3);
		ListDataUtils.MynoticeListActivity_mArray.remove(2);
		// shown with two kept rows, the scroll asks for the third; "load more" is tapped meanwhile
		MynoticeListActivity list = start(MynoticeListActivity.class);
		// Tapping the footer's hint asks for more rows while the scroll's own request may still be
		// running.
		list.findViewById(xlistview_footer_hint_textview).performClick();
		waitFor(() -> count(list, NOTICES) >= 3);
		// The short real sleep lets a second background answer arrive; idling the looper then
		// delivers it, and the count must still be 3.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(3, count(list, NOTICES));
	}

	// 3. My papers

	@Test
	public void paperDetailsExportAndDeleteRemoveTheRow() throws Exception {
		logInTeacher();
		MypaperListActivity list = start(MypaperListActivity.class);
		// At least two papers are needed because row 1 is the one opened, exported and deleted.
		waitFor(() -> count(list, PAPERS) > 1);
		int n = count(list, PAPERS);
		String title = text(row(list, PAPERS, 1), list_paper_title);
		tap(list, PAPERS, 1);
		// The details screen is started for a result; flgPaper 1 marks a paper opened from My
		// papers, and position is the row index tapped.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("1 1", intent.getStringExtra("flgPaper") + " " + intent.getStringExtra("position"));
		PaperDetailsActivity details = open(intent);
		// The export panel appears once the paper has loaded; the delete button (titleSetting) is
		// shown here and hidden for flgPaper 0.
		waitFor(() -> shown(details, layout_paper_details_export));
		assertTrue(shown(details, titleSetting));
		String content = text(details, tv_paper_details_content);
		click(details, btn_export_txt);
		confirm();
		assertEquals("保存成功，请到存储卡中的evdevan/paper_download/目录下查看", latestToast());
		// The file is named after the paper's title and must hold exactly the shown content, read
		// back as UTF-8.
		File file = new File(Environment.getExternalStorageDirectory(), "evdevan/paper_download/" + title + ".txt");
		assertEquals(content, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// titleSetting deletes the paper after confirmation and closes the screen with a result.
		click(details, titleSetting);
		confirm();
		waitFor(details::isFinishing);
		assertEquals("该论文已删除", latestToast());
		// The result is delivered to the list by hand with the details screen's code and data; the
		// list then drops the deleted row.
		shadowOf(list).receiveResult(intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		assertEquals(n - 1, count(list, PAPERS));
		assertFalse(list.mArray.toString().contains(title));
	}

	@Test
	public void paperOpenedFromTypeListHidesDeleteAndExportNeedsLogin() {
		// flgPaper 0 is how a paper opened from a type list arrives; no user is logged in here.
		PaperDetailsActivity details = start(PaperDetailsActivity.class, new Intent(app(), PaperDetailsActivity.class)
				.putExtra("id", "4").putExtra("createdate", "2024-01-01 00:00:00").putExtra("flgPaper", "0"));
		waitFor(() -> shown(details, layout_paper_details_export));
		assertFalse(shown(details, titleSetting));
		assertTrue(shown(details, iv_paper_details_content_pic));
		// Export without a login leads to the login screen instead of saving.
		assertEquals(LoginNewActivity.class.getName(), screen(click(details, btn_export_txt)));
	}

	// 4. My account

	private static int withStatus(MyaccountActivity a, String status) {
		// Index of the first coupon with the given status string, or -1 when none has it; status 0
		// is used, 2 frozen and 1 usable, as the toasts below show.
		for (int i = 0; i < a.mArray.size(); i++)
			if (a.mArray.get(i).get("status").equals(status)) return i;
		return -1;
	}

	@Test
	public void couponsUsedAndFrozenRefusedUsableOneUsedAndListReloaded() {
		logInTeacher();
		MyaccountActivity account = start(MyaccountActivity.class);
		waitFor(() -> count(account, COUPONS) > 0);
		// The count is read from the tab's sentence by dropping every non-digit: 有3张现金券可用 gives 3.
		int ok = Integer.parseInt(text(account, tv_myaccount_voucher_num).replaceAll("\\D", ""));
		tap(account, COUPONS, withStatus(account, "0"));
		assertEquals("该现金券已被使用", latestToast());
		tap(account, COUPONS, withStatus(account, "2"));
		assertEquals("该现金券已冻结", latestToast());
		int usable = withStatus(account, "1");
		String id = account.mArray.get(usable).get("id");
		tap(account, COUPONS, usable);
		confirm();
		// Using a coupon reloads the list and the count, which drops by one.
		waitFor(() -> ("有" + (ok - 1) + "张现金券可用").equals(text(account, tv_myaccount_voucher_num)));
		assertEquals("您已成功使用该现金券", latestToast());
		// After the reload the same row holds the same coupon, now with status 0.
		assertEquals(id + " 0", account.mArray.get(usable).get("id") + " " + account.mArray.get(usable).get("status"));
		// With the row reset locally, the screen asks the server again and gets a refusal toast.
		account.mArray.get(usable).put("status", "1"); // as if shown before it was used: the server refuses it
		tap(account, COUPONS, usable);
		confirm();
		waitFor(() -> "使用该现金券失败".equals(latestToast()));
		// The notes link opens a text screen whose title and body both start with the coupon
		// wording.
		Activity notes = open(click(account, tv_myaccount_voucher_introduces));
		assertTrue((text(notes, titleTv) + text(notes, tv_about_content)).startsWith("现金券说明现金券"));
	}

	// 5. Personal info

	/** The device's media provider: the gallery picture's path, and the scan of the camera's output file. */
	public static class Media extends ContentProvider {
		/**
		 * The file the next query reports; static, so the test sets it once for every instance
		 * before the gallery result is delivered.
		 */
		static String path;

		/**
		 * Ignores the Uri, projection, selection and order: any query gets a single row whose DATA
		 * column holds path.
		 */
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * Turns the path in arg into a file Uri returned under EXTRA_STREAM; method and extras are
		 * ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Writes a black PNG of the given width and 32 px height, creating missing folders; widths
	 * differ so the test can tell which picture ends up shown.
	 */
	private static String photo(String path, int width) throws Exception {
		new File(path).getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 32, BufferedImage.TYPE_INT_RGB), "png", new File(path));
		return path;
	}

	/**
	 * Opens the upload dialog, presses the gallery or camera button and returns the Intent started
	 * for a result, so a result can be sent back to it.
	 */
	private static Intent choosePhoto(PersonalActivity personal, int button) {
		click(personal, layout_personal_head_upload);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return shadowOf(personal).getNextStartedActivityForResult().intent;
	}

	@Test
	public void headPictureFromGalleryOrCameraIsUploadedAndShown() throws Exception {
		logInFreshUser();
		PersonalActivity personal = start(PersonalActivity.class);
		// A fresh user has no name yet (未填写, not filled) and shows the mobile it registered with.
		assertEquals("未填写 " + userInfo().getString("mobile", ""), text(personal, tv_username) + " " + text(personal, tv_personal_mobile));
		// Media answers queries under the media authority from here on; its path is set just
		// below.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Media.path = photo(app().getFilesDir() + "/gallery.png", 32);
		Intent pick = choosePhoto(personal, register_photo_bt);
		// The gallery answers with a content Uri; Media answers queries on it with the 32 px file.
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// A non-empty headpic value marks the first upload as done.
		waitFor(() -> !userInfo().getString("headpic", "").equals(""));
		assertEquals("头像上传成功", latestToast());
		String fromGallery = userInfo().getString("headpic", "");
		Intent capture = choosePhoto(personal, register_camera_bt);
		// The camera result carries no data: the picture is the file named by EXTRA_OUTPUT,
		// written here 40 px wide before the result is delivered.
		photo(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 40);
		shadowOf(personal).receiveResult(capture, Activity.RESULT_OK, null);
		waitFor(() -> !userInfo().getString("headpic", "").equals(fromGallery));
		// A new Mine tab shows the stored head picture, so its width tells which upload won.
		ImageView head = (ImageView) mineTab().findViewById(img_mine_head);
		// the camera's picture (40 px wide), neither the gallery's nor the placeholder (48 px)
		waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 40);
	}

	// 6. Profile

	private static void edit(Activity a, int row, String value) {
		click(a, row);
		// The dialog view is either the EditText itself or a layout holding the etschool field.
		View v = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) (v instanceof EditText ? v : v.findViewById(etschool))).setText(value);
		confirm();
	}

	private static void choose(Activity a, int row, int radio) {
		// Picks a radio in the row's dialog and confirms it.
		click(a, row);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(radio).performClick();
		confirm();
	}

	@Test
	public void profileFieldsEditedAndSubmittedJobChangeSwitchesTabs() throws Exception {
		logInFreshUser();
		View mine = mineTab();
		MainActivity main = (MainActivity) mine.getContext();
		ProfileActivity profile = open(click(mine, layout_mine_myprofile));
		// A fresh user starts with no real name and the student job.
		assertEquals("未填写 学生", text(profile, tv_profile_realname) + " " + text(profile, tv_profile_job));
		edit(profile, layout_profile_realname, "李明");
		edit(profile, layout_profile_school, "南京大学");
		choose(profile, layout_profile_sex, radio_female);
		choose(profile, layout_profile_job, radio_teacher);
		profile.findViewById(btn_profile_submit).performClick();
		// Submit sends all edits at once and closes the screen on success.
		waitFor(profile::isFinishing);
		assertEquals("修改成功", latestToast());
		SharedPreferences u = userInfo();
		// Sex is stored as its shown text, and the teacher job as ownertype 1.
		assertEquals("李明|女|南京大学|1", u.getString("realname", "") + "|" + u.getString("sex", "") + "|"
				+ u.getString("school", "") + "|" + u.getInt("ownertype", 0));
		// The MainActivity that hosted the Mine tab already shows the teacher's tabs.
		assertTrue(shown(main, radio_confer));
		assertFalse(shown(main, radio_study));
		main.findViewById(radio_confer).performClick(); // the tabs are rebuilt here
		ShadowLooper.idleMainLooper();
	}

	// 7. My invite

	@Test
	public void inviteCodeShownCopiedAndShared() {
		logInStudent();
		View mine = mineTab();
		// The tab must have loaded before the invite row is used, since its Intent carries
		// invite_url.
		waitFor(() -> text(mine, tv_mine_paper_num).length() > 0);
		Intent intent = click(mine, layout_mine_myInvite);
		MyinviteActivity invite = open(intent);
		assertEquals("CODE2", text(invite, tv_invite_code));
		click(invite, btn_copy);
		assertEquals("邀请码已复制", latestToast());
		ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CODE2", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// The share row starts an Intent wrapping another under EXTRA_INTENT, as a chooser does;
		// the wrapped one carries the text.
		String shared = ((Intent) click(invite, layout_invite_share).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("CODE2") && shared.contains(intent.getStringExtra("invite_url")));
	}

	// 8. About us, feedback, common problems

	@Test
	public void aboutUsShowsVersionAndOpensAboutAndAgreement() {
		// The about text arrives in the service_aboutme extra, as the Mine tab passes it.
		Activity about = start(AboutUsActivity.class, new Intent(app(), AboutUsActivity.class).putExtra("service_aboutme", "关于文字"));
		assertEquals("当前版本：V1.2.0", text(about, tv_about_us_version));
		Activity shown = open(click(about, layout_about_us_about));
		assertEquals("关于我们 关于文字", text(shown, titleTv) + " " + text(shown, tv_about_content));
		assertEquals(AgreementActivity.class.getName(), screen(click(about, layout_about_us_agreement)));
	}

	@Test
	public void feedbackChecksInOrderSubmitsAndOpensProblems() {
		logInStudent();
		FeedbackActivity feedback = start(FeedbackActivity.class);
		EditText content = (EditText) feedback.findViewById(et_feedback_content);
		EditText contact = (EditText) feedback.findViewById(et_feedback_contact);
		// Each step sets content and contact, submits, and names the toast expected: empty content
		// is checked before the contact, and only success closes the screen.
		String[][] steps = { { "", "13800000002", "请输入反馈内容" }, { "   ", "", "请输入您的联系方式" },
				{ "   ", "13800000002", "提交反馈失败,请稍后重试！" }, { "希望增加夜间模式", "13800000002", "提交反馈成功，感谢您的意见！" } };
		for (String[] step : steps) { // blank content passes the screen's check; the server refuses it
			content.setText(step[0]);
			contact.setText(step[1]);
			click(feedback, btn_feedback_submit);
			waitFor(() -> step[2].equals(latestToast()));
			assertEquals(step[2].startsWith("提交反馈成功"), feedback.isFinishing());
		}
		Activity problems = open(click(feedback, layout_feedback_problems));
		// The common-problems screen shows the problem_content string.
		assertEquals(app().getString(R.string.problem_content), text(problems, tv_about_content));
	}
}
