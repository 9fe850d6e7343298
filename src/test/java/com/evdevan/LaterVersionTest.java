/*
 * Tests screens that are started directly by intent under Robolectric, with the string extras each
 * screen reads, against the server behind ConstUtils.BASEURL2. Each test first creates its own
 * data through api with a fresh key, so searches and counts match only that data. It then opens a
 * screen, waits for background loads, and checks adapter rows, toasts, started intents and
 * handed-back results. othersFrom briefly points BASEURL2 at a local HttpServer that gives
 * scripted answers. The Media provider stands in for the media store, and its static fields are
 * shared between the picture helpers and the appeal tests.
 */
package com.evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdevan.activity.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.*;
import android.widget.*;

import com.evdevan.activity.*;
import com.evdevan.utils.ConstUtils;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The later version's screens, which nothing opens, started by intent with the extras they read.
 */
public class LaterVersionTest extends AppTestBase {

	private static JSONObject api(String path, String form) throws Exception {
		// form is passed to request unchanged; the list and lookup helpers pass null.
		return request(ConstUtils.BASEURL2 + path, form);
	}

	private static String newPost(int uid, String type, String active, String text) throws Exception {
		// The title is "t" plus text and the content is text, so a search by key matches the
		// content. The edit test later expects the loaded title to be "t" + key + "old".
		return api("paper", "user_id=" + uid + "&type=" + type + "&is_active=" + active + "&title=t" + text + "&content=" + text)
				.getJSONObject("data").getString("id");
	}

	private static int count(String active, String key) throws Exception {
		// Counts posts of types 1 and 2 with the given is_active that match key: "1" for published
		// posts, "0" for drafts.
		return api("paper/list?type=1,2&is_active=" + active + "&key=" + key, null).getJSONObject("data").getInt("total_count");
	}

	private static JSONObject post(String id) throws Exception {
		// Takes the first entry of the lookup by id, and throws JSONException if the list comes
		// back empty.
		return api("paper/list/paper_id/" + id, null).getJSONObject("data").getJSONArray("list").getJSONObject(0);
	}

	private static String key() {
		// Two calls never give the same key, so each test's posts match its own searches and no
		// other test's.
		return "k" + System.nanoTime();
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, so UI work queued by a click has happened
		// before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** Row or header view of a list, as its adapter makes it. */
	private static View row(ListView list, int pos) {
		// A header view comes back as the same object that is shown, so a test can keep it and
		// watch it change. Data rows are built fresh on each call, so call row again after the
		// data changes. In these lists position 0 comes before the data: search results start at
		// 1, and in the detail list the post is at 1 and comments start at 2.
		return list.getAdapter().getView(pos, null, list);
	}

	private static Intent intent(Class<?> screen, String... extras) {
		Intent i = new Intent(app(), screen);
		// extras are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key. Int extras such as commentListType are added with putExtra afterwards.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	private static String started() {
		// Compares by class name only, so a wrong extra on the started intent would not be caught
		// here.
		return nextStarted().getComponent().getClassName();
	}

	private static String result(Activity a) {
		// Throws NullPointerException if the screen never set a result intent.
		return shadowOf(a).getResultIntent().getStringExtra("result");
	}

	private static <T extends Activity> T open(Class<T> screen, String... extras) {
		return start(screen, intent(screen, extras));
	}

	@Test
	public void feedSearchOpensDetailsAndTakesBackCounts() throws Exception {
		// The one post by user 1 (type 1, active) whose content is key, so exactly one result is
		// expected.
		String key = key(), id = newPost(1, "1", "1", key);
		SearchFeedListActivity search = open(SearchFeedListActivity.class, "keyword", key);
		waitFor(() -> search.mArray.size() == 1);
		ListView list = list(search, listview_search_feed);
		assertEquals(key, text(row(list, 1), feed_item_content));
		// The reply is added on the server after the list has loaded, so the row still shows 0
		// until a result comes back.
		api("paper_reply", "paper_id=" + id + "&user_id=2&content=r");
		// Position 1 is the first result, since position 0 precedes the data.
		list.performItemClick(null, 1, 1);
		IntentForResult open = shadowOf(search).getNextStartedActivityForResult();
		// The detail screen is started from the very intent the search screen asked a result for,
		// just as the system would.
		FeedDetailActivity detail = start(FeedDetailActivity.class, open.intent);
		waitFor(() -> detail.mArray.size() == 1);
		click(detail, btn_title_back);
		// A cancelled result with no data must leave the row as it was: the list changes only from
		// a returned intent.
		shadowOf(search).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		assertEquals("0", text(row(list, 1), feed_item_commentcount));
		shadowOf(search).receiveResult(open.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals("1", text(row(list, 1), feed_item_commentcount));
	}

	@Test
	public void feedSearchPagesFiltersAndSearchesTypedWord() throws Exception {
		String key = key(), other = key();
		// 16 matching active posts, alternating types 1 and 2. The draft, the type-3 post and the
		// post under the other key must all be left out.
		for (int i = 0; i < 16; i++) newPost(1, i % 2 == 0 ? "1" : "2", "1", key + "n" + i);
		newPost(1, "1", "0", key + "draft");
		newPost(1, "3", "1", key + "type3");
		newPost(2, "2", "1", other);
		SearchFeedListActivity search = open(SearchFeedListActivity.class, "keyword", key);
		waitFor(() -> search.mArray.size() == 15);
		// The first page holds 15 rows, newest first, so "n15" comes before "n0".
		assertEquals(key + "n15", search.mArray.get(0).get("content"));
		ListView list = list(search, listview_search_feed);
		// The rows sit at 1..15, so selecting 15 reaches the end and loads page 2, which holds the
		// 16th post.
		list.setSelection(15);
		waitFor(() -> search.mArray.size() == 16);
		// Reaching the end again after the last page must not ask for more; the idle shows that
		// nothing was appended.
		list.setSelection(16);
		idle();
		assertEquals(16, search.mArray.size());

		// A blank keyword is ignored and the current rows stay.
		type(search, et_paper_search, "  ");
		click(search, btn_search);
		assertEquals(16, search.mArray.size());
		// A new word replaces the old results rather than adding to them.
		type(search, et_paper_search, other);
		click(search, btn_search);
		waitFor(() -> search.mArray.size() == 1);
		assertEquals(other, search.mArray.get(0).get("content"));
	}

	@Test
	public void feedCommentAndFavorNeedLoginCommentRulesAtReplyPagingAndBan() throws Exception {
		String key = key(), id = newPost(1, "1", "1", key);
		for (int i = 0; i < 16; i++) api("paper_reply", "paper_id=" + id + "&user_id=2&content=r" + i);
		Intent open = intent(FeedDetailActivity.class, "paperId", id);
		// Not logged in: both commenting and favoring must send the user to the login screen
		// instead of calling the server.
		FeedDetailActivity guest = start(FeedDetailActivity.class, open);
		click(guest, btn_feed_comment);
		assertEquals(LoginNewActivity.class.getName(), started());
		row(list(guest, listview_feed_comments), 1).findViewById(layout_feed_item_favor).performClick();
		assertEquals(LoginNewActivity.class.getName(), started());

		logInTeacher();
		FeedDetailActivity detail = start(FeedDetailActivity.class, open);
		ListView list = list(detail, listview_feed_comments);
		// 16 comments come in pages of 15; the scroll to 16 loads the last one.
		waitFor(() -> detail.mArray.size() == 15);
		list.setSelection(16);
		waitFor(() -> detail.mArray.size() == 16);
		// A comment of one space counts as empty, and the toast asks for content.
		type(detail, edit_feed_comment, " ");
		click(detail, btn_feed_comment);
		assertEquals("请输入评论内容", latestToast());
		// Position 2 is the first comment, by student (user 2). Clicking it makes the next comment
		// a reply to that user, which the hint shows.
		list.performItemClick(null, 2, 2);
		EditText edit = (EditText) detail.findViewById(edit_feed_comment);
		assertEquals("@student", edit.getHint().toString());
		edit.setText("a" + key);
		click(detail, btn_feed_comment);
		waitFor(() -> "发表评论成功".equals(latestToast()));
		// the list starts again from its first page; the answer is the last comment, on the second
		waitFor(() -> detail.mArray.size() == 15);
		list.setSelection(16);
		waitFor(() -> detail.mArray.size() == 17);
		assertEquals("评论(17)", text(detail, feed_item_comment_header));
		// The sent text is shown with "@student " in front of it. With 17 comments in rows 2..18,
		// the new one is at row 18.
		assertEquals("@student a" + key, text(row(list, 18), feed_comment_item_content));

		// User 3 logs in as "banned". The server refuses the comment, and the text stays in the
		// field so nothing typed is lost.
		logIn(3, "banned", "13800000003", 2);
		FeedDetailActivity banned = start(FeedDetailActivity.class, open);
		type(banned, edit_feed_comment, "b" + key);
		click(banned, btn_feed_comment);
		waitFor(() -> "您已被禁言，暂时不能评论".equals(latestToast()));
		assertEquals("b" + key, text(banned, edit_feed_comment));
	}

	@Test
	public void feedDetailByIdCountsReadFavorsExpandsSharesOpensPicturesAndPoster() throws Exception {
		logInTeacher();
		// Reads the count before opening, because opening the detail itself adds one read.
		int reads = post("5").getInt("read_count");
		FeedDetailActivity detail = open(FeedDetailActivity.class, "paperId", "5");
		View head = row(list(detail, listview_feed_comments), 1);
		// Waits both for the header to fill and for the server's read count to rise by exactly
		// one.
		waitFor(() -> text(head, feed_item_name).equals("banned") && post("5").getInt("read_count") == reads + 1);
		int before = Integer.parseInt(text(head, feed_item_favorcount));
		// A first click favors and a second takes the favor back, each shown as a change of one in
		// the count.
		head.findViewById(layout_feed_item_favor).performClick();
		waitFor(() -> text(head, feed_item_favorcount).equals("" + (before + 1)));
		head.findViewById(layout_feed_item_favor).performClick();
		waitFor(() -> text(head, feed_item_favorcount).equals("" + before));

		TextView content = (TextView) head.findViewById(feed_item_content);
		// Expanding lifts the limit to 100 lines, and collapsing brings it back to 4.
		head.findViewById(his_post_page_open).performClick();
		assertEquals(100, content.getMaxLines());
		head.findViewById(his_post_page_stop).performClick();
		assertEquals(4, content.getMaxLines());

		click(detail, titleshare);
		// Sharing starts a chooser. The shared text is in the wrapped intent under EXTRA_INTENT,
		// and it ends with the post's link path and its first picture.
		String shared = ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.endsWith("paper/id/5\n" + post("5").getString("pic1")));

		// The second picture opens the viewer on both pictures at index 1.
		head.findViewById(feed_item_pic2).performClick();
		Intent pics = nextStarted();
		ViewPager pager = (ViewPager) start(ViewPagerActivity.class, pics).findViewById(viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// The author's name opens that user's home page, which shows the author's phone number.
		head.findViewById(feed_item_name).performClick();
		assertEquals("13800000003", text(start(HisHomePageActivity.class, nextStarted()), tv_his_home_page_target_id));
	}

	@Test
	public void feedSearchButtonEmptiesShownRowsAtOnce() throws Exception {
		String key = key();
		newPost(1, "1", "1", key);
		SearchFeedListActivity search = open(SearchFeedListActivity.class, "keyword", key);
		waitFor(() -> search.mArray.size() == 1);
		ListView list = list(search, listview_search_feed);
		type(search, et_paper_search, key());
		click(search, btn_search);
		// the next frame, before the new answer: no row of the old search stays on screen
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		for (int i = 0; i < list.getChildCount(); i++) assertNull(list.getChildAt(i).findViewById(feed_item_content));
		// Waits for the loading dialog to close, so the request finishes inside the test.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void feedDetailOfMissingPostIgnoresFavor() throws Exception {
		logInTeacher();
		// No post has this id. The test passes as long as neither favor click throws, one before
		// the load and one after the empty answer.
		FeedDetailActivity detail = open(FeedDetailActivity.class, "paperId", "99999");
		View head = row(list(detail, listview_feed_comments), 1);
		head.findViewById(layout_feed_item_favor).performClick();
		waitFor(() -> text(head, feed_item_comment_header).equals("评论(0)"));
		head.findViewById(layout_feed_item_favor).performClick();
	}

	@Test
	public void userCommentTabsAndOthersMode() throws Exception {
		MyUsercommentListActivity own = open(MyUsercommentListActivity.class, "userId", "2");
		ListView received = list(own, listview_my_received_comment_list), sent = list(own, listview_my_send_comment_list);
		// In own mode the sent list loads its two comments and the received list gets an adapter.
		waitFor(() -> own.mArray_send.size() == 2 && received.getAdapter() != null);
		// The right title button switches to the sent tab.
		click(own, title_right_btn);
		assertEquals(View.VISIBLE, sent.getVisibility());

		// someone else's: only what was received, no tabs
		Intent open = intent(MyUsercommentListActivity.class, "userId", "1")
				.putExtra("commentListType", MyUsercommentListActivity.TYPE_OTHERSCOMMENTLIST);
		MyUsercommentListActivity others = start(MyUsercommentListActivity.class, open);
		waitFor(() -> others.mArray_received.size() == 2);
		assertEquals(View.GONE, others.findViewById(title_right_btn).getVisibility());
		assertEquals("TA的口碑", text(others, select_titleTv));
		assertEquals("student", text(row(list(others, listview_my_received_comment_list), 1), user_comment_item_name));
		// In this mode the sent list is never given an adapter.
		assertNull(list(others, listview_my_send_comment_list).getAdapter());
	}

	private static boolean loading() {
		// Assumes some dialog has already been shown; getLatestDialog is null before any has been.
		return ShadowDialog.getLatestDialog().isShowing();
	}

	/**
	 * Holds each request's query string. The server handler runs on its own thread while the test
	 * reads on the main thread, hence the concurrent list.
	 */
	private final List<String> asked = new CopyOnWriteArrayList<>();
	private HttpServer backend;

	@After
	public void stopBackend() {
		// JUnit makes a new instance for each test, so backend is null unless othersFrom ran in
		// this test.
		if (backend != null) backend.stop(0);
	}

	/** Someone else's comments, from a backend of the test's own that answers its n-th request (from 1) with reply(n). */
	private MyUsercommentListActivity othersFrom(IntFunction<String> reply) throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback only.
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/", x -> {
			asked.add(x.getRequestURI().getQuery());
			// n is the size after this request is recorded, so the first request gets reply(1).
			// The Content-Length is the byte length of the UTF-8 body.
			byte[] body = reply.apply(asked.size()).getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		backend.start();
		String url = ConstUtils.BASEURL2;
		// BASEURL2 is static. The swap lasts only while the screen starts, and the finally puts
		// the real address back for api calls and later tests. Later requests from the screen
		// still reach this backend, so the tests depend on the screen keeping the address it read
		// while starting.
		ConstUtils.BASEURL2 = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
		try {
			return start(MyUsercommentListActivity.class, intent(MyUsercommentListActivity.class, "userId", "1")
					.putExtra("commentListType", MyUsercommentListActivity.TYPE_OTHERSCOMMENTLIST));
		} finally {
			ConstUtils.BASEURL2 = url;
		}
	}

	private static String comments(int n, int pages) {
		// For example, comments(2, 1) gives
		// {"result":0,"data":{"total_count":2,"total_pages":1,"list":[{"id":1},{"id":2}]}}. A
		// result of 0 is the success case here, and {"result":1} is the refusal.
		String list = "";
		for (int i = 1; i <= n; i++) list += (i > 1 ? "," : "") + "{\"id\":" + i + "}";
		return "{\"result\":0,\"data\":{\"total_count\":" + n + ",\"total_pages\":" + pages + ",\"list\":[" + list + "]}}";
	}

	@Test
	public void userCommentRefreshAfterFailedFirstPageAndSentRefresh() throws Exception {
		// Only the first request is refused; every later one returns one comment on one page.
		MyUsercommentListActivity others = othersFrom(n -> n == 1 ? "{\"result\":1}" : comments(1, 1));
		ListView received = list(others, listview_my_received_comment_list);
		// the first page fails; pulled down, the list asks again and shows what comes
		waitFor(() -> !loading());
		pull(received);
		// A count of 3 for one comment: the adapter's count includes two views besides the data
		// row.
		waitFor(() -> received.getAdapter() != null && received.getAdapter().getCount() == 3 && !loading());

		// the sent list's refresh takes the dialog away too
		MyUsercommentListActivity own = open(MyUsercommentListActivity.class, "userId", "2");
		waitFor(() -> own.mArray_send.size() == 2 && !loading());
		click(own, title_right_btn);
		pull(list(own, listview_my_send_comment_list));
		waitFor(() -> own.mArray_send.size() == 2 && !loading());
	}

	@Test
	public void userCommentLoadMoreAsksForFailedPageAgain() throws Exception {
		// The requests go: page 1 with 15 of 2 pages, then "x", which is not JSON, then a refusal,
		// then the one remaining comment.
		MyUsercommentListActivity others = othersFrom(n -> n == 1 ? comments(15, 2) : n == 2 ? "x" : n == 3 ? "{\"result\":1}" : comments(1, 2));
		ListView received = list(others, listview_my_received_comment_list);
		// page 2 fails twice (no answer, then a refusal) and is asked for again
		waitFor(() -> {
			// Scrolling is repeated inside the wait because each failed load needs another scroll
			// to the end before it asks again.
			received.setSelection(15);
			return others.mArray_received.size() == 16;
		});
		// The fourth request (index 3) still asks for page 2, so a failed page does not move the
		// page number forward.
		assertEquals("pageno=2&pagesize=15", asked.get(3));
	}

	private static void answerSaveDialog(boolean save) {
		// POSITIVE saves the draft and NEGATIVE leaves without saving; idle runs what the click
		// posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(save ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void handwritingCountsSizesAndPublishes() throws Exception {
		logInTeacher();
		String key = key();
		NewHandwritingActivity hw = open(NewHandwritingActivity.class, "type", "new");
		type(hw, et_paper_content, key + " 2");
		// The count is the length of the whole text: key, a space and "2", so key.length() + 2.
		assertEquals(key.length() + 2 + "字", text(hw, text_title_wordcount));
		click(hw, btn_title_fontsize);
		android.app.Dialog sizes = ShadowDialog.getLatestDialog();
		// Medium is the size already chosen, marked by white text.
		assertEquals(0xFFFFFFFF, ((TextView) sizes.findViewById(btn_size_m)).getCurrentTextColor());
		sizes.findViewById(btn_size_s).performClick();
		assertFalse(sizes.isShowing());
		EditText content = (EditText) hw.findViewById(et_paper_content);
		// Choosing small closes the dialog and sets the content to 13sp, converted with the
		// display metrics, so compare in pixels with a tolerance.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, hw.getResources().getDisplayMetrics()), content.getTextSize(), 0.01);
		click(hw, btn_title_publish);
		waitFor(() -> hw.isFinishing());
		assertEquals("发表论文成功", latestToast());
		// Publishing ends with result code 1 and exactly one active post holding the key.
		assertEquals(1, shadowOf(hw).getResultCode());
		assertEquals(1, count("1", key));
	}

	@Test
	public void handwritingLeavingEditingAndBan() throws Exception {
		logInTeacher();
		String key = key();
		NewHandwritingActivity discard = open(NewHandwritingActivity.class, "type", "new");
		type(discard, et_paper_content, key);
		// Both the back key and the back button ask whether to save a draft.
		discard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("是否保存论文草稿？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answerSaveDialog(false);
		assertTrue(discard.isFinishing());

		NewHandwritingActivity draft = open(NewHandwritingActivity.class, "type", "new");
		type(draft, et_paper_content, key);
		click(draft, btn_title_back);
		answerSaveDialog(true);
		waitFor(() -> draft.isFinishing());
		// Saving leaves one post with the key and is_active 0.
		assertEquals(1, count("0", key));

		String id = newPost(1, "2", "1", key + "old");
		// Edit mode loads the post with this id into the title and content fields.
		NewHandwritingActivity edit = open(NewHandwritingActivity.class, "type", "edit", "id", id);
		waitFor(() -> text(edit, et_paper_content).equals(key + "old"));
		assertEquals("t" + key + "old", text(edit, et_paper_title));
		type(edit, et_paper_title, "e" + key);
		click(edit, btn_title_back);
		answerSaveDialog(true);
		waitFor(() -> edit.isFinishing());
		assertEquals("保存草稿成功", latestToast());
		assertEquals(1, shadowOf(edit).getResultCode());
		// Saving an edit changes the same post on the server, with no new post made.
		assertEquals("e" + key, post(id).getString("title"));

		logIn(3, "banned", "13800000003", 2);
		NewHandwritingActivity banned = open(NewHandwritingActivity.class, "type", "new");
		type(banned, et_paper_content, "b" + key);
		click(banned, btn_title_publish);
		waitFor(() -> "您已被禁言，暂时不能发帖".equals(latestToast()));
		// A refused publish keeps the screen open.
		assertFalse(banned.isFinishing());
	}

	/** The media provider: every gallery picture is the one file (none while path is null); the camera's file is scanned in. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider itself. path is what a gallery picture
		 * resolves to. scanned is the path passed to call, which the tests treat as the file the
		 * camera writes.
		 */
		static String path, scanned;

		public Bundle call(String method, String arg, Bundle extras) {
			// Records arg and answers every call with one stream Uri, whatever the method.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// With path null the cursor has no rows, so the picked picture has no file.
			if (path != null) cursor.addRow(new Object[] { path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
	}

	/** Adds a picture as the app does: add button, camera or gallery, and what that hands back. */
	private static void addPicture(AppealbackActivity appeal, boolean camera) throws Exception {
		click(appeal, btn_appeal_picture);
		ShadowDialog.getLatestDialog().findViewById(camera ? register_camera_bt : register_photo_bt).performClick();
		IntentForResult asked = shadowOf(appeal).getNextStartedActivityForResult();
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, asked.intent.getAction());
		// The camera choice must already have given call a path, since the fake photo is written
		// to scanned before the result arrives.
		if (camera) ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(Media.scanned));
		shadowOf(appeal).receiveResult(asked.intent, Activity.RESULT_OK,
				camera ? null : new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	private static AppealbackActivity appeal() throws Exception {
		File image = new File(app().getCacheDir(), "gallery.png");
		// A 40x30 PNG in the cache folder serves as every gallery picture.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		Media.path = image.getPath();
		// Registered under the "media" authority, so the screen's media queries and calls come to
		// the Media class.
		Robolectric.setupContentProvider(Media.class, "media");
		logInStudent();
		return open(AppealbackActivity.class, "tutor_id", "1", "teacher_user_id", "1");
	}

	@Test
	public void appealAddsPicturesAndSends() throws Exception {
		AppealbackActivity appeal = appeal();
		addPicture(appeal, true);
		addPicture(appeal, false);
		ViewGroup pics = (ViewGroup) appeal.findViewById(appeal_picture_flowlayout);
		// Two pictures plus the add button.
		assertEquals(3, pics.getChildCount());
		((ViewGroup) pics.getChildAt(1)).getChildAt(0).performClick();
		Intent show = nextStarted();
		assertEquals(2, show.getStringArrayListExtra("imgUrls").size());
		assertEquals(1, show.getIntExtra("picPos", -1));
		type(appeal, et_feedback_content, "申诉内容");
		type(appeal, et_feedback_contact, "13800000002");
		click(appeal, btn_feedback_submit);
		waitFor(() -> appeal.isFinishing());
		assertEquals("提交申诉成功！", latestToast());
	}

	@Test
	public void appealChecksCapsDeletesAndRefusal() throws Exception {
		AppealbackActivity appeal = appeal();
		// Empty content is checked first, then the contact.
		click(appeal, btn_feedback_submit);
		assertEquals("请输入反馈内容", latestToast());
		// A single space passes the content check, so the contact check comes next.
		type(appeal, et_feedback_content, " ");
		click(appeal, btn_feedback_submit);
		assertEquals("请输入您的联系方式", latestToast());

		View add = appeal.findViewById(btn_appeal_picture);
		ViewGroup pics = (ViewGroup) appeal.findViewById(appeal_picture_flowlayout);
		for (int i = 0; i < 5; i++) addPicture(appeal, false);
		addPicture(appeal, false);
		// Six pictures fill the row and hide the add button, which still counts as a child: 6 + 1
		// = 7.
		assertEquals(View.GONE, add.getVisibility());
		assertEquals(7, pics.getChildCount());
		((ViewGroup) pics.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(6, pics.getChildCount());
		assertEquals(View.VISIBLE, add.getVisibility());
		// blank text passes the screen's check but not the server's
		type(appeal, et_feedback_contact, "13800000002");
		click(appeal, btn_feedback_submit);
		waitFor(() -> "提交申诉失败,请稍后重试！".equals(latestToast()));
		assertFalse(appeal.isFinishing());
	}

	@Test
	public void appealPictureNotSavedIsLeftOut() throws Exception {
		AppealbackActivity appeal = appeal();
		File cache = app().getCacheDir(), image = new File(app().getFilesDir(), "gallery.png");
		// The picture moves out of the cache folder so the provider can still point at a readable
		// file.
		new File(Media.path).renameTo(image);
		Media.path = image.getPath();
		// the cache folder is a file, so no copy can be saved
		cache.delete();
		cache.createNewFile();
		addPicture(appeal, false);
		assertEquals("加载图片失败，请重试", latestToast());
		// Only the add button is left.
		assertEquals(1, ((ViewGroup) appeal.findViewById(appeal_picture_flowlayout)).getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appealGalleryItemWithoutFileIsLeftOut() throws Exception {
		AppealbackActivity appeal = appeal();
		// With no row from the provider, the picked picture resolves to no file.
		Media.path = null;
		addPicture(appeal, false);
		assertEquals("加载图片失败，请重试", latestToast());
		assertEquals(1, ((ViewGroup) appeal.findViewById(appeal_picture_flowlayout)).getChildCount());
	}

	@Test
	public void appealCameraPictureKeptOverRecreate() throws Exception {
		appeal();
		// Built through a controller so the same screen can be recreated.
		ActivityController<AppealbackActivity> c = Robolectric.buildActivity(AppealbackActivity.class,
				intent(AppealbackActivity.class, "tutor_id", "1", "teacher_user_id", "1")).setup();
		click(c.get(), btn_appeal_picture);
		ShadowDialog.getLatestDialog().findViewById(register_camera_bt).performClick();
		IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(Media.scanned));
		// The screen is recreated before the camera result arrives, and the new instance receives
		// it.
		AppealbackActivity again = c.recreate().get();
		shadowOf(again).receiveResult(asked.intent, Activity.RESULT_OK, null);
		ViewGroup pic = (ViewGroup) ((ViewGroup) again.findViewById(appeal_picture_flowlayout)).getChildAt(0);
		// The shown bitmap was decoded from the camera's file, so the path chosen before the
		// recreate is still known after it.
		assertEquals(Media.scanned, shadowOf(((BitmapDrawable) ((ImageView) pic.getChildAt(0)).getDrawable()).getBitmap()).getCreatedFromPath());
	}

	@Test
	public void profileEditsSentAndHandedBack() throws Exception {
		ProduceActivity produce = open(ProduceActivity.class, "id", "1", "description", "未填写");
		// The "未填写" placeholder is shown as an empty field.
		assertEquals("", text(produce, et_paper_input));
		type(produce, et_paper_input, "我的介绍");
		click(produce, iv_finish);
		// This screen finishes and hands back the text at once; the server's toast follows later.
		assertTrue(produce.isFinishing());
		assertEquals("我的介绍", result(produce));
		waitFor(() -> "修改成功".equals(latestToast()));

		AlipayActivity alipay = open(AlipayActivity.class, "id", "1", "alipayStr", "old@pay.example");
		type(alipay, et_alipay_input, "new@pay.example");
		click(alipay, iv_finish);
		// This screen waits for the server before finishing, and also stores the new value in
		// userInfo.
		waitFor(() -> alipay.isFinishing());
		assertEquals("修改成功", latestToast());
		assertEquals("new@pay.example", result(alipay));
		assertEquals("new@pay.example", userInfo().getString("alipayContent", ""));

		MyShopActivity shop = open(MyShopActivity.class, "id", "1", "shop", "未填写");
		click(shop, iv_finish);
		// The placeholder does not count as an address and is refused.
		assertEquals("请填写正确的店铺地址", latestToast());
		type(shop, et_paper_input, "shop.example.com");
		click(shop, iv_finish);
		waitFor(() -> shop.isFinishing());
		assertEquals("修改成功", latestToast());
		assertEquals("http://shop.example.com", result(shop));
		// an unknown user: refused by the server, the screen stays open with nothing handed back
		MyShopActivity other = open(MyShopActivity.class, "id", "999", "shop", "https://s.example");
		click(other, iv_finish);
		waitFor(() -> "修改失败".equals(latestToast()));
		assertFalse(other.isFinishing());
	}
}
