/*
 * Shows one paper fetched from the server by the id passed in the launching intent, and lets the
 * user delete it or save its text to external storage. onCreate reads the extras, wires the views
 * and starts a background ConnectPHPToGetJSON request whose reply reaches handler on the main
 * thread, which fills the views and stores title and content. Those stored fields feed the text
 * export, so the export writes the server's text only after a successful load. Deleting posts to a
 * second endpoint through delHandler, which on success returns RESULT_OK with the original
 * position and closes the screen. uid is reread from shared preferences on every resume and gates
 * the export.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.WebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperDetailsActivity extends Activity implements View.OnClickListener {
	/**
	 * Extras from the launching intent; id is sent to both the content and the delete endpoint,
	 * and title is later replaced by the server's title.
	 */
	private String id;
	private String title;
	private String createdate;
	private String flgPaper;
	/**
	 * Passed back unchanged as the "position" result extra after a successful delete.
	 */
	private String position;

	private ImageView btn_title_back;// 返回箭头
	private TextView tvTitle;// 标题
	private ImageView ivPink;
	private TextView tvPaperDetailsName;// 论文标题
	private TextView tvPaperDetailsDate;// 论文日期
	private Button btnExportWord;
	private Button btnExportTxt;
	private TextView tvPaperDetailsContent;// 论文内容
	private WebImageView ivPaperDetailsContentPic;// 论文图片
	private LinearLayout layoutPaperDetailsExport;// 导出布局
	private TextView titleDel;

	private Context context;
	// 定义下载地址
	private String catch_path = Environment.getExternalStorageDirectory() + "/evdevan/paper_download/";

	private SharedPreferences shared;
	/**
	 * Stored user id, 0 when none is saved; the text export opens the login screen instead of
	 * saving while it is 0.
	 */
	private int uid;

	private ImageLoader imageLoader;
	private ProgressDialogShowOrHide pdsh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper_details);

		context = PaperDetailsActivity.this;

		// 上个activity传递过来的值
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		title = intent.getStringExtra("title");
		createdate = intent.getStringExtra("createdate");
		flgPaper = intent.getStringExtra("flgPaper");
		position = intent.getStringExtra("position");

		// 找控件，设监听
		btn_title_back = (ImageView) this.findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) this.findViewById(R.id.titleTv);
		tvTitle.setText(title);
		titleDel = (TextView) this.findViewById(R.id.titleSetting);
		titleDel.setText("删除");
		// "0" hides the delete action and "1" shows it; any other value leaves the visibility set
		// by the layout.
		if (flgPaper.equals("0")) {
			titleDel.setVisibility(View.GONE);
		} else if (flgPaper.equals("1")) {
			titleDel.setVisibility(View.VISIBLE);
		}
		titleDel.setOnClickListener(this);
		ivPink = (ImageView) this.findViewById(R.id.iv_paper_details_pink);
		tvPaperDetailsName = (TextView) this
				.findViewById(R.id.tv_paper_details_name);
		tvPaperDetailsDate = (TextView) this
				.findViewById(R.id.tv_paper_details_date);
		btnExportWord = (Button) this.findViewById(R.id.btn_export_word);
		btnExportWord.setOnClickListener(this);
		btnExportTxt = (Button) this.findViewById(R.id.btn_export_txt);
		btnExportTxt.setOnClickListener(this);
		tvPaperDetailsContent = (TextView) this
				.findViewById(R.id.tv_paper_details_content);
		ivPaperDetailsContentPic = (WebImageView) this
				.findViewById(R.id.iv_paper_details_content_pic);
		layoutPaperDetailsExport = (LinearLayout) this
				.findViewById(R.id.layout_paper_details_export);

		// 获取论文内容
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		// The request runs off the main thread and its reply is handled by handler, which hides
		// pdsh; pdsh is assigned just below on the main thread, and handler cannot run before
		// onCreate returns, so the dialog always exists when the reply is handled.
		new Thread(new ConnectPHPToGetJSON(URL_GETPAPERCONTENT, handler,
				params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);

		// imageloader初始化
		imageLoader = ImageLoader.getInstance();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从sp中读取值
		shared = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Read on every resume rather than once in onCreate, so a login finished in
		// LoginNewActivity is seen when this screen returns to the front.
		uid = shared.getInt("id", 0);
	}

	// 获取论文内容
	private String URL_GETPAPERCONTENT = ConstUtils.BASEURL + "get_papercontent.php";
	public ArrayList<HashMap<String, String>> aArray;
	protected int a_total_num;
	protected String content;
	private String content_pic_name;// 图片名字
	protected int aResult;

	/**
	 * Created on the main thread during construction, so it is bound to the main looper and may
	 * touch views. A null msg.obj is treated as a network failure; otherwise result 0 fills the
	 * screen, and any other result or a missing key shows the load-failed toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					aResult = ((JSONObject) msg.obj).getInt("result");
					if (aResult == 0) {
						// Replaces the intent's title with the server's, which the text export
						// later uses as the file name.
						title = ((JSONObject) msg.obj).getString("title");
						content = ((JSONObject) msg.obj).getString("content");
						content_pic_name = ((JSONObject) msg.obj)
								.getString("content_pic_name");
						layoutPaperDetailsExport.setVisibility(View.VISIBLE);
						tvPaperDetailsName.setText(title);
						// Keeps only the first ten characters of the intent's createdate, so that
						// extra must hold at least ten characters.
						tvPaperDetailsDate.setText(createdate.substring(0, 10));
						tvPaperDetailsContent.setText(content);
						// org.json's getString returns the text "null" for a JSON null, so both
						// that and an empty name mean no picture; the picture view then keeps its
						// layout visibility.
						if (!content_pic_name.equals("")
								&& !content_pic_name.equals("null")) {
							ivPaperDetailsContentPic.setVisibility(View.VISIBLE);
							imageLoader.displayImage(ConstUtils.IMGURL + content_pic_name,
									ivPaperDetailsContentPic, ConstUtils.options2);
						}
						ivPink.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(context, "获取论文失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "获取论文失败", Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		};
	};

	// 删除论文
	private String URL_DEL_PAPER = ConstUtils.BASEURL + "mypaper_delete.php";
	protected int delResult;

	/**
	 * Unlike handler, a non-zero result or a JSON error shows no message here; only the progress
	 * dialog is dismissed and the screen stays open.
	 */
	private Handler delHandler = new Handler() {
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					delResult = ((JSONObject) msg.obj).getInt("result");
					if (delResult == 0) {
						Toast.makeText(context, "该论文已删除", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent();
						intent.putExtra("position", position);
						// The intent hands back the position this screen was opened with.
						setResult(RESULT_OK, intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.titleSetting:
			// Deletion asks for confirmation first; only the positive button sends paper_id to the
			// delete endpoint.
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("确定要删除吗？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 删除论文
									ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
									params.add(new BasicNameValuePair(
											"paper_id", id));
									new Thread(new ConnectPHPToGetJSON(
											URL_DEL_PAPER, delHandler, params))
											.start();
									// A new dialog replaces pdsh, and delHandler hides whichever
									// dialog pdsh holds when the reply arrives.
									pdsh = new ProgressDialogShowOrHide();
									pdsh.showCustomProgrssDialog("", context);
									dialog.dismiss();
								}
							}).show();
			break;

		case R.id.btn_export_txt:
			// uid 0 means no user is stored, so the login screen opens instead of the save dialog.
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				new AlertDialog.Builder(context)
						.setTitle("提示")
						.setMessage("保存论文到存储卡？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 保存论文
										try {
											File dir = new File(catch_path);
											// A failed mkdirs is not checked. The FileWriter below
											// then throws, and that is caught and reported.
											if (!dir.exists())
												dir.mkdirs();
											// The name comes from title, which after a successful
											// load holds the server's title; when
											// resolveExportFile throws, the catch below shows the
											// save-failed toast.
											FileWriter fw = new FileWriter(
													resolveExportFile(title));
											try {
												fw.flush();
												fw.write(content);
											} finally {
												// Closing in finally releases the file handle even
												// when write throws.
												fw.close();
											}
											Toast.makeText(
													context,
													"保存成功，请到存储卡中的evdevan/paper_download/目录下查看",
													Toast.LENGTH_LONG).show();
										} catch (Exception ex) {
											ex.printStackTrace();
											Toast.makeText(context, "保存失败", Toast.LENGTH_LONG).show();
										}
										dialog.dismiss();
									}
								}).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the export file and rejects any name whose resolved path leaves catch_path. For
	 * example, "../x" resolves to evdevan/x.txt and throws. The trailing separator on base
	 * means a sibling folder with the same prefix, such as paper_download2, is not accepted. A
	 * name holding "/" passes, but lands in a subfolder that may not exist.
	 */
	private File resolveExportFile(String name) throws IOException {
		File dir = new File(catch_path);
		File file = new File(dir, name + ".txt");
		String base = dir.getCanonicalPath() + File.separator;
		// getCanonicalPath resolves ".." segments and symbolic links before the prefix comparison.
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
}
