/*
 * Lets the user write a paper's title and body, either starting blank or, when the intent's type
 * is "edit", first loading the stored text for the paper id passed in the intent. A character
 * counter follows the body, a dialog switches the body among three text sizes, and the back key or
 * back button asks whether to keep a draft whenever either field holds text. Saving and publishing
 * run on worker threads built from the network helpers, and their replies come back to Handlers on
 * the main thread. Those Handlers hide the shared progress dialog, show a toast and, on success,
 * finish with result 1. The saveType field, set before each request, decides which replies are
 * acted on.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.network.ConnectPHPToUpLoadFileWithParams;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogFontSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewHandwritingActivity extends Activity implements View.OnClickListener {

	/**
	 * Modes chosen from the intent's "type" extra in onCreate. Only EDIT_TYPE_EDIT updates an
	 * existing paper by id; the new mode creates a paper.
	 */
	private static final int EDIT_TYPE_NEW = 0;
	private static final int EDIT_TYPE_EDIT = 1;
	/**
	 * Set just before a request starts. The reply handlers read it to tell a draft save from a
	 * publish, since both paths call the same request methods.
	 */
	private static final int SAVE_TYPE_DRAFT = 0;
	private static final int SAVE_TYPE_PUBLISH = 1;


	private int editType = EDIT_TYPE_NEW;
	private int saveType = SAVE_TYPE_DRAFT;
	/**
	 * Index of the current body size: 0, 1 or 2 for 13, 16 or 20 sp. It starts at 1, so the medium
	 * button is highlighted the first time the dialog opens, and picking medium first changes
	 * nothing.
	 */
	private int fontSizeType = 1;

	private ImageView backImg;
	private ImageView fontSizeImg;
	private MyDialogFontSize mDialogFontSize;
	private TextView publishText;
	private TextView wordCountText;

	private EditText titleEdit;
	private EditText contentEdit;
	private String createdate;
	private String specialtyId;
	private Context context;
	private SharedPreferences shared;
	private int uid;
	private String paperId;
	private String title;//论文标题
	private String content_pic_name;
	/**
	 * Replaced with a new instance each time a request starts. The handlers hide whichever
	 * instance is current, so it is null only before the first request.
	 */
	private ProgressDialogShowOrHide pdsh;
	public ArrayList<HashMap<String, String>> aArray;
	HandwritingListActivity handwritingListActivity;
	protected int aResult;
	protected String content;

	/**
	 * onCreate appends the paper id straight onto this path.
	 */
	private String URL_GETPAPERCONTENT = ConstUtils.BASEURL2 + "paper/list/paper_id/";

	//---------------请求content时的处理---------------//
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread with the reply to the GET started in onCreate for edit mode.
			// The dialog shown there is hidden first, whatever the reply holds.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// A null reply object means the request produced no JSON, so only a network-failure
			// toast is shown and both fields stay empty.
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				JSONObject json = (JSONObject) msg.obj;
				try {
					// Result 0 marks success. A missing result key throws, and the exception is
					// only printed, leaving the fields unchanged.
					aResult = json.getInt("result");
					if (aResult == 0) {
						JSONObject data = json.optJSONObject("data");
						if (data != null) {
							JSONArray mJSONArray = data.optJSONArray("list");
							if (mJSONArray != null && mJSONArray.length() > 0) {
								// Only the first list entry is used. optString returns the text
								// "null" for a JSON null, so that case is cleared to an empty
								// field below.
								JSONObject jsonItem = mJSONArray.optJSONObject(0);
								String title = jsonItem.optString("title","");
								if (title.equals("null")) {
									title = "";
								}
								String content = jsonItem.optString("content","");
								if (content.equals("null")) {
									content = "";
								}

								// Setting the body fires the watcher added in onCreate, so the
								// counter shows the length of the loaded text.
								titleEdit.setText(title);
								contentEdit.setText(content);
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_handwriting);

		context = this;
		// The user id and specialty come from the login preferences. uid defaults to 0 and
		// specialtyId to an empty string when absent, and both are sent with every new paper.
		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		specialtyId = shared.getString("specialtyId", "");

		Intent intent = getIntent();
		paperId = intent.getStringExtra("id");
		String type = intent.getStringExtra("type");

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(this);
		wordCountText = (TextView) findViewById(R.id.text_title_wordcount);
		fontSizeImg = (ImageView) findViewById(R.id.btn_title_fontsize);
		fontSizeImg.setOnClickListener(this);
		publishText = (TextView) findViewById(R.id.btn_title_publish);
		publishText.setOnClickListener(this);

		titleEdit = (EditText) findViewById(R.id.et_paper_title);
		contentEdit = (EditText) findViewById(R.id.et_paper_content);

		// Counts characters, not words: for the body "abc def", s.length() is 7, shown as "7字".
		contentEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int count = s.length();
				wordCountText.setText("" + count + "字");
			}});

		// A type other than "new" or "edit" keeps the default new mode and loads nothing.
		if(type.equals("new")){
			editType = EDIT_TYPE_NEW;
		}else if(type.equals("edit")){
			editType = EDIT_TYPE_EDIT;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The request runs on its own thread and posts its reply to handler. The progress
			// dialog is shown right after start, and handler hides it.
			new Thread(new ConnectPHPToGetJSONGet(URL_GETPAPERCONTENT+paperId, handler, params)).start();
			pdsh =  new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			// An empty title and body leave nothing to keep, so the screen closes at once;
			// otherwise the draft prompt decides. onKeyDown repeats this check for the hardware
			// back key.
			String title = titleEdit.getText().toString();
			String content = contentEdit.getText().toString();
			if (title.equals("") && content.equals("")) {
				finish();
			} else {
				showDialog();
			}
			break;
		case R.id.btn_title_publish:
			// saveType must be set before any request starts, because the reply handlers read it.
			saveType = SAVE_TYPE_PUBLISH;
			// In edit mode the existing paper is first updated as inactive; otherwise an inactive
			// new paper is created. Both of those replies are ignored while saveType is publish.
			// Only the reply to createNewPaper(1) below drives the toast, the progress dialog and
			// closing the screen.
			if (editType == EDIT_TYPE_EDIT) {
				saveChangesToPaper(paperId);
			}else {
				createNewPaper(0);
			}
			createNewPaper(1);
			pdsh =  new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
			break;
		case R.id.btn_title_fontsize:
			// A fresh dialog is built each time. Its three size buttons report back to this same
			// onClick, and setSelect highlights the current size before the dialog shows.
			mDialogFontSize = new MyDialogFontSize(context);
			mDialogFontSize.btnFontSizeS.setOnClickListener(this);
			mDialogFontSize.btnFontSizeM.setOnClickListener(this);
			mDialogFontSize.btnFontSizeL.setOnClickListener(this);
			setSelect(fontSizeType);
			mDialogFontSize.show();
			break;
		// Each size choice dismisses the dialog and resizes only the body field. Choosing the size
		// already in use changes nothing.
		case R.id.btn_size_s:
			mDialogFontSize.dismiss();
			if (fontSizeType != 0) {
				fontSizeType = 0;
				contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}
			break;
		case R.id.btn_size_m:
			mDialogFontSize.dismiss();
			if (fontSizeType != 1) {
				fontSizeType = 1;
				contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			break;
		case R.id.btn_size_l:
			mDialogFontSize.dismiss();
			if (fontSizeType != 2) {
				fontSizeType = 2;
				contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Returning true consumes the back key, which stops the default finish. The screen then
		// closes only through finish() here or through the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String title = titleEdit.getText().toString();
			String content = contentEdit.getText().toString();
			if (title.equals("") && content.equals("")) {
				finish();
			} else {
				showDialog();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Asks whether to save a draft. Confirming sets saveType to draft and starts the matching save
	 * without finishing; that save's reply handler closes the screen on success. Cancelling
	 * discards the text and closes. The dialog cannot be cancelled, so one of the two buttons must
	 * be pressed.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("是否保存论文草稿？");
		builder.setCancelable(false);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
			@Override
					public void onClick(DialogInterface dialog,
							int which) {
				saveType = SAVE_TYPE_DRAFT;
				if (editType == EDIT_TYPE_EDIT) {
					saveChangesToPaper(paperId);
				}else {
					createNewPaper(0);
				}

				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);

				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
			@Override
					public void onClick(DialogInterface dialog,
							int which) {
				dialog.dismiss();
				finish();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Highlights the button for type 0, 1 or 2 (small, medium, large) and resets the other two.
	 * Any other value leaves all three as they are. mDialogFontSize must be built before this is
	 * called.
	 */
	private void setSelect(int type) {
		switch (type) {
		case 0:
			mDialogFontSize.btnFontSizeS.setBackgroundResource(R.drawable.btn_fontsize_on);
			mDialogFontSize.btnFontSizeS.setTextColor(Color.WHITE);
			mDialogFontSize.btnFontSizeM.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeM.setTextColor(Color.BLACK);
			mDialogFontSize.btnFontSizeL.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeL.setTextColor(Color.BLACK);
			break;
		case 1:
			mDialogFontSize.btnFontSizeM.setBackgroundResource(R.drawable.btn_fontsize_on);
			mDialogFontSize.btnFontSizeM.setTextColor(Color.WHITE);
			mDialogFontSize.btnFontSizeS.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeS.setTextColor(Color.BLACK);
			mDialogFontSize.btnFontSizeL.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeL.setTextColor(Color.BLACK);
			break;
		case 2:
			mDialogFontSize.btnFontSizeL.setBackgroundResource(R.drawable.btn_fontsize_on);
			mDialogFontSize.btnFontSizeL.setTextColor(Color.WHITE);
			mDialogFontSize.btnFontSizeM.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeM.setTextColor(Color.BLACK);
			mDialogFontSize.btnFontSizeS.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeS.setTextColor(Color.BLACK);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts a new paper through the upload helper, with the current title and body and an empty
	 * file list; isActive is sent as "0" or "1". The reply handler uses isActive together with
	 * saveType to decide whether to react.
	 */
	private void createNewPaper(final int isActive){
		String url = ConstUtils.BASEURL2+"paper";
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		params.put("content", content);
		params.put("user_id", ""+uid);
		params.put("specialty_id", specialtyId);
		params.put("is_active", ""+isActive);
		params.put("type", "2");
		ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
		new Thread(new ConnectPHPToUpLoadFileWithParams(url, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(isActive==0 && saveType==SAVE_TYPE_PUBLISH) {
					// the inactive copy sent while publishing gives no feedback
				}else{
					// For a draft or the active copy, the progress dialog is hidden first. After
					// that, a null reply, a non-zero result or unreadable JSON each give the
					// failure toast.
					if(pdsh!=null)
						pdsh.hideCustomProgressDialog();
					if(msg.obj==null){
						Toast.makeText(context, "发表论文失败", Toast.LENGTH_SHORT).show();
					}else{
						try{
							JSONObject json = (JSONObject)msg.obj;
							int result = json.getInt("result");
							if(result!=0) {
								Toast.makeText(context, "发表论文失败", Toast.LENGTH_SHORT).show();
							}else{
								JSONObject data = json.optJSONObject("data");
								if(data!=null){
									// A successful reply may still carry a non-zero ban_speak. In
									// that case its msg is shown and the screen stays open, with
									// the progress dialog already hidden.
									int ban_speak = data.optInt("ban_speak", 0);
									if(ban_speak!=0){
										String ban_msg = data.optString("msg", "");
										Toast.makeText(context, ban_msg, Toast.LENGTH_SHORT).show();
										return;
									}
								}
								Toast.makeText(context, "发表论文成功", Toast.LENGTH_SHORT).show();
								// Result code 1 is returned to the activity that started this
								// screen.
								NewHandwritingActivity.this.setResult(1);
								NewHandwritingActivity.this.finish();
							}
						} catch (JSONException e) {
							Toast.makeText(context, "发表论文失败", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}
			}

		}, params, files)).start();
	}

	/**
	 * Updates the paper at paperId by PUT and always sends is_active "0". The reply is judged by
	 * msg.what, not by the JSON: 0 is treated as saved and closes with result 1, 1 shows a failure
	 * toast, and any other value only hides the dialog. While publishing, the reply is ignored
	 * entirely.
	 */
	private void saveChangesToPaper(String paperId){
		String url = ConstUtils.BASEURL2+"paper/id/"+paperId;
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("title",title));
		params.add(new BasicNameValuePair("content",content));
		params.add(new BasicNameValuePair("is_active", "0"));

		new Thread(new ConnectPHPToGetJSONPut(url, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if (saveType != SAVE_TYPE_PUBLISH) {
					switch (msg.what) {
					case 0:
						Toast.makeText(context, "保存草稿成功", Toast.LENGTH_SHORT).show();
						NewHandwritingActivity.this.setResult(1);
						NewHandwritingActivity.this.finish();
						break;
					case 1:
						Toast.makeText(context, "保存草稿失败", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}

					if (pdsh!=null) {
						pdsh.hideCustomProgressDialog();
					}
				}
			}

		}, params)).start();
	}

	private String changeUriToPath(Uri uri) {
		// 使用managedQuery()方法获取得到uri所对应的Cursor
		// 相当于告诉Activity相关联的Cursor,让Activity自动管理Cursor的状态
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualImageCursor = managedQuery(uri,proj,null,null,null);
		int actual_image_column_index = actualImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		actualImageCursor.moveToFirst();
		String currentImagePath = actualImageCursor.getString(actual_image_column_index);

		return currentImagePath;
	}
}
