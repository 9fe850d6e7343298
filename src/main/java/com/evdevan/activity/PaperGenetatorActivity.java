/*
 * Sends a paper title typed by the user to a server endpoint that generates body text, shows the
 * reply, and can save that text as a .txt file in external storage. Tapping generate stores the
 * title in paperTitleStr and starts a background ConnectPHPToGetJSON request whose reply reaches
 * kHandler on the main thread, which sets content and the body view. The export reads both fields,
 * so it names the file after the title used for the last generation. The user id, reread from
 * shared preferences on every resume, must be non-zero for both generating and exporting;
 * otherwise the login screen opens.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperGenetatorActivity extends Activity implements
		View.OnClickListener {
	private ImageView btn_title_back;
	private TextView tvTitle;// 标题
	private ImageView iv_people;
	private EditText etPaperTitle;
	private TextView tvPaperBody;
	private Button btnPaperGenetator;
	private Button btnExportWord;
	private Button btnExportTxt;
	private Button btnChooseall;

	private Context context;
	// 定义下载地址
	private String catch_path = Environment.getExternalStorageDirectory() + "/evdevan/paper_download/";

	private SharedPreferences shared;
	/**
	 * 0 when no id is saved, which sends both the generate and the export buttons to the login
	 * screen.
	 */
	public int uid;// 用户id
	private int ownertype;

	private ProgressDialogShowOrHide pdsh;

	/**
	 * Title captured at the last generate tap; the export file name uses it, not the text field's
	 * current contents.
	 */
	private String paperTitleStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generator_paper);

		context = PaperGenetatorActivity.this;

		// 找控件，设监听
		btn_title_back = (ImageView) this.findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaperGenetatorActivity.this.finish();
			}
		});
		tvTitle = (TextView) this.findViewById(R.id.titleTv);
		tvTitle.setText("论文生成器");
		iv_people = (ImageView) this.findViewById(R.id.iv_people);
		iv_people.setOnClickListener(this);
		etPaperTitle = (EditText) this.findViewById(R.id.et_paper_title);
		tvPaperBody = (TextView) this.findViewById(R.id.tv_paper_body);
		btnPaperGenetator = (Button) this
				.findViewById(R.id.btn_paper_genetator);
		btnPaperGenetator.setOnClickListener(this);
		btnExportWord = (Button) this.findViewById(R.id.btn_export_word);
		btnExportWord.setOnClickListener(this);
		btnExportTxt = (Button) this.findViewById(R.id.btn_export_txt);
		btnExportTxt.setOnClickListener(this);
		btnChooseall = (Button) this.findViewById(R.id.btn_chooseall);
		btnChooseall.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从sp中读取值
		shared = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);// 用户id
		ownertype = shared.getInt("ownertype", 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_export_word:// word文档

			// The word button only shows a short toast; no file is written.
			Toast.makeText(context, "word", Toast.LENGTH_SHORT).show();
			break;

		case R.id.btn_export_txt:// 保存到存储卡
		// Both buttons run the same save-to-card flow.
		case R.id.btn_chooseall:
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else if ("".equals(tvPaperBody.getText().toString())) {
				Toast.makeText(context, "没有可导出的论文", Toast.LENGTH_SHORT)
						.show();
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
											if (!dir.exists())
												dir.mkdirs();
											// A title whose resolved path leaves the download
											// folder makes resolveExportFile throw, and the catch
											// shows the save-failed toast.
											FileWriter fw = new FileWriter(
													resolveExportFile(paperTitleStr));
											try {
												fw.flush();
												// content is the text kHandler last stored, the same
												// text the body view shows.
												fw.write(content);
											} finally {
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

		case R.id.btn_paper_genetator:// 生成论文
			// 隐藏输入法
			InputMethodManager imm = (InputMethodManager) etPaperTitle
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard through the window token of whichever view currently has focus.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			paperTitleStr = etPaperTitle.getText().toString();
			// An empty title stops here with a prompt; the login check runs only once a title is
			// filled in.
			if ("".equals(paperTitleStr)) {
				Toast.makeText(context, "请输入论文题目", Toast.LENGTH_SHORT).show();
				break;
			} else if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// uid is sent as text, with the typed title as the keywords parameter.
				params.add(new BasicNameValuePair("uid", uid + ""));
				params.add(new BasicNameValuePair("keywords", paperTitleStr));
				new Thread(new ConnectPHPToGetJSON(URL_PAPER_GENETATOR,
						kHandler, params)).start();
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Appends .txt and compares canonical paths, so a name that climbs out of the download folder,
	 * such as "../a", throws IOException instead of returning a file.
	 */
	private File resolveExportFile(String name) throws IOException {
		File dir = new File(catch_path);
		File file = new File(dir, name + ".txt");
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	private String URL_PAPER_GENETATOR = ConstUtils.BASEURL + "paper_create.php";
	protected int k_total_num;
	protected String content;
	protected int kResult;

	/**
	 * 异步将生成的论文内容显示在界面上
	 */
	private Handler kHandler = new Handler() {
		// Bound to the main looper because it is created on the main thread. Result 0 puts content
		// in the body view; any other result shows a nothing-generated toast and keeps the earlier
		// content; a JSON error is only logged.
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			if (msg.obj == null) {
				pdsh.hideCustomProgressDialog();
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					kResult = ((JSONObject) msg.obj).getInt("result");
					if (kResult == 0) {
						content = ((JSONObject) msg.obj).getString("content");
						tvPaperBody.setText(content);
					} else {
						Toast.makeText(context, "无内容生成", Toast.LENGTH_SHORT)
								.show();
					}
					pdsh.hideCustomProgressDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		};
	};
}
