/*
 * Exercises the Paper tab of MainActivity and the paper generator against the data of the
 * logged-in user. paperTab picks the shown PaperFragment and waits for its types; openType clicks
 * a type row and starts the PaperListActivity that click asked for; titles reads the rows it got.
 * List positions count a header row, so position 1 is the first type or paper. The per-type paper
 * lists live in ListDataUtils and are shared between screens, which one test checks by identity
 * and another by removing them. The generator tests type a title, generate, and export through a
 * confirm dialog.
 */
package com.evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.activity.PaperDetailsActivity;
import com.evdevan.activity.PaperGenetatorActivity;
import com.evdevan.activity.PaperListActivity;
import com.evdevan.activity.R;
import com.evdevan.activity.WelcomeActivity;
import com.evdevan.fragment.PaperFragment;
import com.evdevan.utils.ListDataUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Paper tab (types, papers of a type, details, phone) and the paper generator.
 */
public class PaperTest extends AppTestBase {

	/**
	 * The teacher's type-1 papers as seeded on the server; every title that list shows must be
	 * among them.
	 */
	static final List<String> TEACHER_TYPE1 = Arrays.asList("翻转课堂在中学数学中的应用", "小组合作学习的评价方法");

	/** MainActivity with the Paper tab chosen, once its types have arrived. */
	private static PaperFragment paperTab(MainActivity main) {
		main.findViewById(R.id.radio_paper).performClick();
		// Runs the posted tab change so the chosen fragment is shown before it is searched for.
		shadowOf(Looper.getMainLooper()).idle();
		PaperFragment tab = null;
		// Only a shown PaperFragment counts; if several are shown, the last one wins.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof PaperFragment && !f.isHidden()) tab = (PaperFragment) f;
		// Copied into a final local so the lambda can read it.
		PaperFragment shown = tab;
		waitFor(() -> shown.mArray.size() > 0);
		return shown;
	}

	private static void click(ListView list, int position) {
		// Position and id are both the raw list position, header row included.
		list.performItemClick(null, position, position);
	}

	private static ArrayList<String> titles(PaperListActivity papers) {
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < papers.mArray.size(); i++) out.add(papers.mArray.get(i).get("title"));
		return out;
	}

	private static PaperListActivity openType(MainActivity main, PaperFragment tab, int row) {
		click((ListView) tab.getView().findViewById(R.id.listview_paper_type), row);
		Intent open = nextStarted();
		assertEquals(PaperListActivity.class.getName(), open.getComponent().getClassName());
		PaperListActivity papers = start(PaperListActivity.class, open);
		// Returns once rows have arrived or the no-data toast has shown, so an empty type does not
		// hang the wait.
		waitFor(() -> papers.mArray.size() > 0 || "没有数据".equals(latestToast()));
		return papers;
	}

	@Test
	public void paperTabListsTypesOpensPapersDetailsAndDials() throws Exception {
		logInTeacher();
		MainActivity main = start(MainActivity.class);
		PaperFragment tab = paperTab(main);
		assertEquals("论文", ((TextView) tab.getView().findViewById(R.id.titleTv)).getText().toString());
		// The teacher's types, in the order the server sends them.
		assertEquals("教育教学", tab.mArray.get(0).get("typename"));
		assertEquals("教育管理", tab.mArray.get(1).get("typename"));

		main.findViewById(R.id.layout_paper_tel).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-1234", call.getDataString());

		// Row 1 is the first type (index 0): 教育教学, id 1.
		PaperListActivity papers = openType(main, tab, 1);
		assertEquals("教育教学", text(papers, R.id.titleTv));
		assertEquals("1", papers.getIntent().getStringExtra("id"));
		assertTrue(papers.mArray.size() > 0 && TEACHER_TYPE1.containsAll(titles(papers)));
		// the type's papers are kept: opening it again shows them without asking the server
		PaperListActivity again = start(PaperListActivity.class, papers.getIntent());
		// The second screen for the same type reuses the very list object of the first and has its
		// adapter at once.
		assertSame(papers.mArray, again.mArray);
		assertTrue(((ListView) again.findViewById(R.id.listview_paper)).getAdapter() != null);

		// Position 1 is the first paper; from a type list the details get flgPaper 0 and that
		// paper's id.
		click((ListView) again.findViewById(R.id.listview_paper), 1);
		Intent detail = nextStarted();
		assertEquals(PaperDetailsActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("0", detail.getStringExtra("flgPaper"));
		assertEquals(papers.mArray.get(0).get("id"), detail.getStringExtra("id"));
		PaperDetailsActivity details = start(PaperDetailsActivity.class, detail);
		waitFor(() -> text(details, R.id.tv_paper_details_content).length() > 0);
		assertEquals(papers.mArray.get(0).get("title"), text(details, R.id.tv_paper_details_name));
		// Papers opened from a type list show no delete button.
		assertEquals(View.GONE, details.findViewById(R.id.titleSetting).getVisibility());
		// a paper the server does not have: the loading dialog closes and the user is told
		start(PaperDetailsActivity.class, new Intent(detail).putExtra("id", "999"));
		waitFor(() -> "获取论文失败".equals(latestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void typesFollowTheRoleAndEachOpensItsOwnPapers() throws Exception {
		logInTeacher();
		MainActivity main = start(MainActivity.class);
		ArrayList<String> teachers = titles(openType(main, paperTab(main), 1));
		// role switch as the Mine tab does it: the next tab change builds a new Paper tab
		userInfo().edit().putInt("ownertype", 2).commit();
		MainActivity.setStudent();
		// Clicking Home first makes the Paper click inside paperTab a tab change, which builds a
		// fresh Paper tab.
		main.findViewById(R.id.radio_home).performClick();
		PaperFragment student = paperTab(main);
		assertEquals("计算机", student.mArray.get(0).get("typename"));
		assertEquals("文学", student.mArray.get(1).get("typename"));
		PaperListActivity papers = openType(main, student, 1);
		assertEquals("计算机", text(papers, R.id.titleTv));
		// No title from the student's type appears among the teacher's type-1 titles.
		for (String title : titles(papers)) assertFalse(title, teachers.contains(title));

		// the shared per-type lists gone: the app restarts from the welcome screen
		ListDataUtils.PaperListActivity_mArray = null;
		// With the shared lists null, MainActivity finishes and starts the welcome screen, after
		// which the lists exist again.
		MainActivity again = start(MainActivity.class);
		waitFor(() -> again.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(ListDataUtils.PaperListActivity_mArray != null);
	}

	/** The generator as the Paper tab opens it, with a title typed. */
	private static ActivityController<PaperGenetatorActivity> generator(String title) {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.layout_paper_generator).performClick();
		Intent open = nextStarted();
		assertEquals(PaperGenetatorActivity.class.getName(), open.getComponent().getClassName());
		// Built from the very Intent the Paper tab started and set up through resume; the
		// controller is returned so a test can pause and resume it.
		ActivityController<PaperGenetatorActivity> c = Robolectric.buildActivity(PaperGenetatorActivity.class, open).setup();
		EditText field = (EditText) c.get().findViewById(R.id.et_paper_title);
		// The title field is made the window's current focus before the text is typed.
		shadowOf(c.get()).setCurrentFocus(field);
		field.setText(title);
		return c;
	}

	@Test
	public void generatorMakesTextFromTheTitleAndSavesItAsTxt() throws Exception {
		logInTeacher();
		PaperGenetatorActivity gen = generator("翻转课堂").get();
		gen.findViewById(R.id.btn_paper_genetator).performClick();
		waitFor(() -> text(gen, R.id.tv_paper_body).length() > 0);
		String body = text(gen, R.id.tv_paper_body);
		// The body begins with the seeded paper whose title holds the typed words.
		assertTrue(body.startsWith("翻转课堂在中学数学中的应用"));

		gen.findViewById(R.id.btn_export_txt).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("保存论文到存储卡？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The file is named after the typed title, not after the generated paper's title, and
		// holds the body exactly.
		File saved = new File(Environment.getExternalStorageDirectory(), "evdevan/paper_download/翻转课堂.txt");
		assertTrue(saved.getPath(), saved.exists());
		assertEquals(body, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertEquals("保存成功，请到存储卡中的evdevan/paper_download/目录下查看", latestToast());
	}

	@Test
	public void generatorChecksTitleThenLoginAndRefusesEmptyResults() throws Exception {
		ActivityController<PaperGenetatorActivity> c = generator("");
		PaperGenetatorActivity gen = c.get();
		gen.findViewById(R.id.btn_paper_genetator).performClick();
		assertEquals("请输入论文题目", latestToast());
		// The empty-title check comes before the login check, so nothing is started.
		assertEquals(null, nextStarted());
		((EditText) gen.findViewById(R.id.et_paper_title)).setText("翻转课堂");
		gen.findViewById(R.id.btn_paper_genetator).performClick();
		// Not logged in, both generating and exporting open the login screen.
		assertEquals(LoginNewActivity.class.getName(), nextStarted().getComponent().getClassName());
		gen.findViewById(R.id.btn_export_txt).performClick();
		assertEquals(LoginNewActivity.class.getName(), nextStarted().getComponent().getClassName());

		// logged in elsewhere (read again on resume): no paper holds the words, nothing to export
		logInStudent();
		// The login is read again on resume, so pausing and resuming picks up the student.
		c.pause().resume();
		((EditText) gen.findViewById(R.id.et_paper_title)).setText("量子引力");
		gen.findViewById(R.id.btn_paper_genetator).performClick();
		waitFor(() -> "无内容生成".equals(latestToast()));
		// No paper holds these words: the toast says nothing was generated and the body stays
		// empty.
		assertEquals("", text(gen, R.id.tv_paper_body));
		gen.findViewById(R.id.btn_export_txt).performClick();
		assertEquals("没有可导出的论文", latestToast());
		// No confirm dialog may be showing: an earlier dialog can exist, but it must be closed.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
