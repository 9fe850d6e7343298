/*
 * Tests the MainActivity tabs and the news search. Tab fragments are found through the support
 * fragment manager. Tests wait until a banner has an adapter or a list has data, advance looper
 * time to see which banners scroll on their own, and click rows to check the extras of the started
 * intents. List positions are one more than data indexes, because the list header takes position
 * 0. The fragments' and SearchActivity's mArray, kArray, list_num, onRefresh and onLoadMore are
 * used directly to page through results.
 */
package com.evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.activity.MainActivity;
import com.evdevan.activity.NewsDetailsCallActivity;
import com.evdevan.activity.R;
import com.evdevan.activity.SearchActivity;
import com.evdevan.activity.WebViewActivity;
import com.evdevan.fragment.ConferFragment;
import com.evdevan.fragment.HomeFragment;
import com.evdevan.fragment.JobFragment;
import com.evdevan.fragment.StudyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Home, Confer, Study and Job tabs inside MainActivity, and the news search with its details screen.
 */
public class HomeTest extends AppTestBase {

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
		// Returns the first fragment of the given type, or null if none is attached.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return (T) f;
		return null;
	}

	private static MainActivity mainWith(int radio) {
		MainActivity main = start(MainActivity.class);
		main.findViewById(radio).performClick();
		// Idled so that the tab switch handled by the click has run before the test reads the
		// fragments.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The tab's banner, once its pictures have arrived. */
	private static ViewPager banner(Fragment tab) {
		ViewPager vp = (ViewPager) tab.getView().findViewById(R.id.vp_ad);
		// The adapter is set only once the banner's pictures have arrived, so its presence means
		// the banner is ready.
		waitFor(() -> vp.getAdapter() != null);
		return vp;
	}

	private static int[] pages(ViewPager... banners) {
		int[] at = new int[banners.length];
		for (int i = 0; i < banners.length; i++) at[i] = banners[i].getCurrentItem();
		return at;
	}

	/** Lets 3 s pass and tells which banners moved on one page. */
	private static String advanced(ViewPager... banners) {
		int[] before = pages(banners);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		String moved = "";
		for (int i = 0; i < banners.length; i++)
			moved += banners[i].getCurrentItem() == (before[i] + 1) % banners[i].getAdapter().getCount() ? "+" : "-";
		return moved;
	}

	private static Intent clickRow(ListView list, int row) {
		// Clicks with a null view, using the row position as the id as well.
		list.performItemClick(null, row, row);
		return nextStarted();
	}

	private static int rowWhere(ArrayList<HashMap<String, String>> rows, String key, boolean empty) {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).get("realflg").equals("0") && rows.get(i).get(key).isEmpty() == empty) return i;
		throw new AssertionError("no such row");
	}

	private static ArrayList<String> ids(ArrayList<HashMap<String, String>> rows) {
		ArrayList<String> out = new ArrayList<String>();
		for (HashMap<String, String> row : rows) out.add(row.get("id"));
		return out;
	}

	@Test
	public void homeTabShowsBannerAndNewsWithDividerAndOpensRowsAndSearch() throws Exception {
		logInStudent();
		MainActivity main = start(MainActivity.class);
		HomeFragment home = tab(main, HomeFragment.class);
		ViewPager vp = banner(home);
		// The home banner holds two pictures in the stub data.
		assertEquals(2, vp.getAdapter().getCount());
		waitFor(() -> home.mArray.size() > 0);
		assertEquals("首页", ((TextView) home.getView().findViewById(R.id.titleTv)).getText().toString());
		ListView list = (ListView) home.getView().findViewById(R.id.listview_news);
		int d = 0;
		while (!home.mArray.get(d).get("realflg").equals("1")) d++;
		// The first realflg "1" row is drawn at list position d + 1. It must show as a divider
		// titled "▼ 新视野", with its date hidden.
		View divider = list.getAdapter().getView(d + 1, null, list);
		assertEquals("▼ 新视野", ((TextView) divider.findViewById(R.id.tv_list_news_title)).getText().toString());
		assertEquals(View.GONE, divider.findViewById(R.id.tv_list_news_createdate).getVisibility());

		// The home banner keeps advancing while its tab is shown, and stops once the paper tab is
		// selected.
		assertEquals("+", advanced(vp));
		assertEquals("+", advanced(vp));
		main.findViewById(R.id.radio_paper).performClick();
		assertEquals("-", advanced(vp));

		int inApp = rowWhere(home.mArray, "url", true), web = rowWhere(home.mArray, "url", false);
		Intent details = clickRow(list, inApp + 1);
		assertEquals(NewsDetailsCallActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(home.mArray.get(inApp).get("id"), details.getStringExtra("id"));
		// Opened from the home tab, details carry group "0".
		assertEquals("0", details.getStringExtra("groupid"));
		Intent page = clickRow(list, web + 1);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(home.mArray.get(web).get("url"), page.getStringExtra("url"));
		assertEquals(home.mArray.get(web).get("title"), page.getStringExtra("titleStr"));

		home.getView().findViewById(R.id.iv_home_search).performClick();
		Intent search = nextStarted();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// The search screen receives the home tab's title and group "0".
		assertEquals("首页", search.getStringExtra("conferTypeStr"));
		assertEquals("0", search.getStringExtra("groupid"));
	}

	@Test
	public void homeNewsPagesOnFromWhereItStopped() throws Exception {
		MainActivity main = start(MainActivity.class);
		HomeFragment home = tab(main, HomeFragment.class);
		waitFor(() -> home.mArray.size() > 0);
		ArrayList<String> all = ids(home.mArray);
		// one page held them all: no more to load
		View more = home.getView().findViewById(R.id.xlistview_footer_hint_textview);
		// Read before the refresh. The footer hint is hidden when a single page held every row.
		assertEquals(View.GONE, more.getVisibility());
		// pages of 4 from the top
		home.onRefresh(0);
		// onRefresh empties the list at once. list_num is set only afterwards, so the following
		// loads use pages of 4.
		assertEquals(0, home.mArray.size());
		home.list_num = 4;
		// the pull-up asks for the first page, scrolling near the end for the next ones
		home.onLoadMore(0);
		waitFor(() -> home.mArray.size() >= all.size());
		// Paging in fours must reproduce the same ids, in the same order, as the single full load.
		assertEquals(all, ids(home.mArray));
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void conferTabRunsItsBannerAndOpensTheSearchOfAGroup() throws Exception {
		logInTeacher();
		MainActivity main = mainWith(R.id.radio_confer);
		ConferFragment confer = tab(main, ConferFragment.class);
		assertEquals("会议", ((TextView) confer.getView().findViewById(R.id.titleTv)).getText().toString());
		// With the Confer tab shown, its banner advances while the hidden Home banner stays put.
		assertEquals("+-", advanced(banner(confer), banner(tab(main, HomeFragment.class))));
		GridView grid = (GridView) confer.getView().findViewById(R.id.gridView_confer);
		// Nine group cells. Cell 0 opens the search for "教学指导", group "1".
		assertEquals(9, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent search = nextStarted();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("教学指导", search.getStringExtra("conferTypeStr"));
		assertEquals("1", search.getStringExtra("groupid"));
	}

	@Test
	public void studentTabsRunOnlyTheShownBannerAndOpenTheirGroups() throws Exception {
		logInStudent();
		MainActivity main = mainWith(R.id.radio_study);
		StudyFragment study = tab(main, StudyFragment.class);
		JobFragment job = tab(main, JobFragment.class);
		ViewPager home = banner(tab(main, HomeFragment.class)), s = banner(study), j = banner(job);
		// One letter per banner, in the order home, study, job: only the shown tab's banner moves,
		// and the "mine" tab runs none.
		assertEquals("-+-", advanced(home, s, j));
		main.findViewById(R.id.radio_job).performClick();
		assertEquals("--+", advanced(home, s, j));
		main.findViewById(R.id.radio_mine).performClick();
		assertEquals("---", advanced(home, s, j));

		((GridView) study.getView().findViewById(R.id.gridView_confer)).performItemClick(null, 1, 1);
		Intent search = nextStarted();
		assertEquals("计算机等级", search.getStringExtra("conferTypeStr"));
		assertEquals("12", search.getStringExtra("groupid"));
		GridView jobs = (GridView) job.getView().findViewById(R.id.gridView_confer);
		assertEquals(6, jobs.getAdapter().getCount());
		jobs.performItemClick(null, 5, 5);
		search = nextStarted();
		assertEquals("外企招聘", search.getStringExtra("conferTypeStr"));
		assertEquals("26", search.getStringExtra("groupid"));
	}

	/** SearchActivity as a cell of the Confer tab opens it. */
	private static SearchActivity searchOfGroup(int cell) {
		// Logs in the teacher so the Confer tab is offered, then builds SearchActivity from the
		// intent the cell click started.
		logInTeacher();
		MainActivity main = mainWith(R.id.radio_confer);
		((GridView) tab(main, ConferFragment.class).getView().findViewById(R.id.gridView_confer)).performItemClick(null, cell, cell);
		return start(SearchActivity.class, nextStarted());
	}

	private static void search(SearchActivity s, String keywords) {
		((EditText) s.findViewById(R.id.et_info_search)).setText(keywords);
		s.findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void searchFindsTheGroupsNewsAndOpensTheirDetails() throws Exception {
		SearchActivity s = searchOfGroup(0);
		assertEquals("教学指导搜索", text(s, R.id.titleTv));
		search(s, "");
		// Empty keywords are refused locally with a toast.
		assertEquals("请输入搜索关键字", latestToast());
		search(s, "年会");
		waitFor(() -> s.kArray.size() > 0);
		// Results come in the backend's order. kArray[0] is at list position 1 because of the
		// header.
		assertEquals("全国教育学年会征稿通知", s.kArray.get(0).get("title"));
		assertEquals("教育学年会往届回顾", s.kArray.get(1).get("title"));

		Intent open = clickRow((ListView) s.findViewById(R.id.listview_info_search), 1);
		assertEquals(NewsDetailsCallActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("id"));
		assertEquals("1", open.getStringExtra("groupid"));
		NewsDetailsCallActivity d = start(NewsDetailsCallActivity.class, open);
		waitFor(() -> text(d, R.id.tv_news_details_call_name).length() > 0);
		assertEquals("详情", text(d, R.id.titleTv));
		assertEquals("全国教育学年会征稿通知", text(d, R.id.tv_news_details_call_name));
		// The date shows the first ten characters of createdate.
		assertEquals(s.kArray.get(0).get("createdate").substring(0, 10), text(d, R.id.tv_news_details_call_date));
		assertEquals("年会面向全国高校教师征集论文，截稿日期为下月底。", text(d, R.id.tv_news_details_call_content));
		assertEquals(View.GONE, d.findViewById(R.id.tv_news_details_call_empty).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.iv_news_details_call_content_pic).getVisibility());
		// Tapping the call row starts ACTION_CALL with the news item's tel: number.
		d.findViewById(R.id.layout_news_details_call_call).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-62200001", call.getDataString());
	}

	@Test
	public void searchKeepsToTheGroupPagesAndOpensWebPages() throws Exception {
		SearchActivity s = searchOfGroup(0);
		EditText field = (EditText) s.findViewById(R.id.et_info_search);
		// Gives the activity a focused view, as a typing user would have.
		shadowOf(s).setCurrentFocus(field);
		search(s, "年会");
		waitFor(() -> s.kArray.size() > 1);
		// a news without a picture keeps the picture hidden
		NewsDetailsCallActivity d = start(NewsDetailsCallActivity.class,
				clickRow((ListView) s.findViewById(R.id.listview_info_search), 2));
		waitFor(() -> text(d, R.id.tv_news_details_call_name).length() > 0);
		assertEquals("教育学年会往届回顾", text(d, R.id.tv_news_details_call_name));
		assertEquals(View.GONE, d.findViewById(R.id.iv_news_details_call_content_pic).getVisibility());
		// the keyboard's search key; 会议 is only in another group's news
		field.setText("会议");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> "没有数据".equals(latestToast()));
		// A search with no results in this group empties kArray and shows "没有数据".
		assertEquals(0, s.kArray.size());
		// Idled so that the list redraws without the earlier rows before its texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		// the earlier rows are gone, and pulling down, with nothing to reload, leaves no loading dialog
		ListView rows = (ListView) s.findViewById(R.id.listview_info_search);
		StringBuilder shown = new StringBuilder();
		shownTexts(rows, shown);
		assertFalse(shown.toString(), shown.toString().contains("年会"));
		pull(rows);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		SearchActivity all = start(SearchActivity.class, new Intent(app(), SearchActivity.class)
				.putExtra("conferTypeStr", "首页").putExtra("groupid", "0"));
		search(all, "会议");
		waitFor(() -> all.kArray.size() > 0);
		int web = rowWhere(all.kArray, "url", false);
		assertEquals("教育信息化国际会议", all.kArray.get(web).get("title"));
		Intent page = clickRow((ListView) all.findViewById(R.id.listview_info_search), web + 1);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://example.com/news/3", page.getStringExtra("url"));

		// all of 会议 was loaded; a new search loads more again
		search(all, "研");
		// Right after a new search, before any results arrive, the footer hint is visible again.
		assertEquals(View.VISIBLE, all.findViewById(R.id.xlistview_footer_hint_textview).getVisibility());
		waitFor(() -> all.kArray.size() > 2);
		ArrayList<String> found = ids(all.kArray);
		// Refreshing and reloading in pages of 2 must give the same ids. More than two results
		// means more than one page was needed, and id 8 must never appear.
		all.onRefresh(0);
		all.list_num = 2;
		all.onLoadMore(0);
		waitFor(() -> all.kArray.size() >= found.size());
		assertEquals(found, ids(all.kArray));
		assertFalse(found.contains("8"));
		assertTrue(found.size() > 2);
	}

	@Test
	public void searchDividerOnARecycledNewsRowHidesTheDescription() throws Exception {
		SearchActivity all = start(SearchActivity.class, new Intent(app(), SearchActivity.class)
				.putExtra("conferTypeStr", "首页").putExtra("groupid", "0"));
		// only spaces: every news, with the divider
		search(all, " ");
		waitFor(() -> all.kArray.size() > 0);
		ListView list = (ListView) all.findViewById(R.id.listview_info_search);
		int d = 0;
		while (!all.kArray.get(d).get("realflg").equals("1")) d++;
		// a news row once laid out, its title on one line, then reused
		View row = list.getAdapter().getView(1, null, list);
		// Measured at an exact width of 1080 and an unspecified height, then laid out at that
		// size, as a shown row would be.
		row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
		row.layout(0, 0, 1080, row.getMeasuredHeight());
		// getView(1, row) reuses the row, and description is found inside the returned view.
		// Reusing the same row for the divider must hide that same TextView.
		View description = list.getAdapter().getView(1, row, list).findViewById(R.id.tv_list_news_description);
		assertEquals(View.VISIBLE, description.getVisibility());
		list.getAdapter().getView(d + 1, row, list);
		assertEquals(View.GONE, description.getVisibility());
	}
}
