/*
 * Shows the stored username, mobile number and head picture from the userInfo preferences, and
 * replaces the picture with a camera photo or a gallery image. The head row opens MyDialogBt,
 * whose buttons reuse this onClick; the chosen source starts an activity for result,
 * onActivityResult turns the result into a file path, uploadHeadpic re-encodes and uploads that
 * file on a background thread, and the Handler stores and shows the new picture name.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToUpLoadFileWithParams;
import com.evdevan.utils.BitMapUtils;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogBt;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息：用户名、手机号，头像可拍照或从相册选择后上传
 */
public class PersonalActivity extends Activity implements View.OnClickListener {

	private Context context;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private int uid;
	private String headpic;

	private ImageView btn_title_back;
	private TextView tvTitle;
	private TextView tvUsername;
	private TextView tvPersonalMobile;
	private LinearLayout layoutHeadUpload;
	private RoundedWebImageView headImg;

	MyDialogBt mDialogBt;
	Intent intent;
	/**
	 * Holds the camera file's base name between takePhoto and onActivityResult, which rebuilds the
	 * same path from it; it lives only in memory.
	 */
	private String timeString;

	/**
	 * 头像上传后的回调
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hides the dialog shown by uploadHeadpic first. On result 0 the returned name is
			// saved to preferences before it is shown from IMGURL plus the name, so the next
			// onCreate loads the new picture.
			ProgressDialogShowOrHide.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject obj = (JSONObject) msg.obj;
					int result = obj.getInt("result");
					if (result == 0) {
						headpic = obj.getString("headpic");
						editor = shared.edit();
						editor.putString("headpic", headpic);
						editor.commit();
						ImageLoader.getInstance().displayImage(ConstUtils.IMGURL + headpic, headImg,
								ConstUtils.optionsThumb);
						Toast.makeText(context, "头像上传成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "头像上传失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		context = this;

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("个人信息");

		tvUsername = (TextView) findViewById(R.id.tv_username);
		String username = shared.getString("username", "");
		if ("".equals(username)) {
			tvUsername.setText("未填写");
		} else {
			tvUsername.setText(username);
		}
		tvPersonalMobile = (TextView) findViewById(R.id.tv_personal_mobile);
		tvPersonalMobile.setText(shared.getString("mobile", ""));

		layoutHeadUpload = (LinearLayout) findViewById(R.id.layout_personal_head_upload);
		layoutHeadUpload.setOnClickListener(this);
		headImg = (RoundedWebImageView) findViewById(R.id.profile_head_camera);
		headpic = shared.getString("headpic", "");
		// An empty stored name means no picture was uploaded, so the bundled icon_head is used
		// instead of a network load.
		if (!headpic.equals("")) {
			ImageLoader.getInstance().displayImage(ConstUtils.IMGURL + headpic, headImg,
					ConstUtils.optionsThumb);
		} else {
			headImg.setImageResource(R.drawable.icon_head);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.layout_personal_head_upload:
			mDialogBt = new MyDialogBt(context, "");
			mDialogBt.show();
			// The dialog's buttons share this listener, which is why their ids are cases below;
			// mDialogBt must be set before those cases run.
			mDialogBt.registerCamera.setOnClickListener(this);
			mDialogBt.registerPhoto.setOnClickListener(this);
			mDialogBt.negativeCancel.setOnClickListener(this);
			break;
		case R.id.register_camera_bt:// 拍照
			takePhoto();
			break;
		case R.id.register_photo_bt:// 从手机相片选择
			pickPhoto();
			break;
		case R.id.register_cancel_bt:
			mDialogBt.dismiss();
			break;
		}
	}

	// 在SD卡上建立拍照目录
	public static void createSDCardDir() {
		// The result of mkdirs is ignored; the camera is pointed at this directory either way.
		new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera").mkdirs();
	}

	// 从照相机获取图片
	private void takePhoto() {
		mDialogBt.dismiss();
		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is literal, so names are IMG_ followed by yyyyMMddHHmmss digits, one per
		// second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
		timeString = dateFormat.format(date);
		createSDCardDir();
		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
				.getExternalStorageDirectory() + "/DCIM/Camera", timeString + ".jpg")));
		// Request code 1 marks the camera and 2 the gallery; onActivityResult switches on them.
		startActivityForResult(intent, 1);
	}

	// 从相册挑选图片
	private void pickPhoto() {
		mDialogBt.dismiss();
		intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results upload nothing. The camera result carries no path, so it is rebuilt
		// from timeString; the gallery Uri is resolved through MediaStore.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				uploadHeadpic(Environment.getExternalStorageDirectory().getPath()
						+ "/DCIM/Camera/" + timeString + ".jpg");
				break;
			case 2:
				uploadHeadpic(changeUriToPath(data.getData()));
				break;
			}
		}
	}

	// 将图片Uri转换为文件路径
	private String changeUriToPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Returns the DATA column of the first row, so the query must return at least one row.
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(index);
	}

	// 压缩后存入缓存目录再上传
	private void uploadHeadpic(String path) {
		// Decoding with limits of 480 by 800 is left to BitMapUtils; the result is written as
		// quality-100 JPEG to head.jpg in the cache directory, replacing any earlier copy.
		Bitmap bitmap = BitMapUtils.decodeSampledBitmapFromFile(path, 480, 800);
		String headPath = getCacheDir().getPath() + "/head.jpg";
		try {
			FileOutputStream fOut = new FileOutputStream(headPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "加载图片失败，请重试", Toast.LENGTH_LONG).show();
			// A failed write shows a toast and aborts before any upload.
			return;
		}
		// Recycled once written, since only the file on disk is uploaded.
		bitmap.recycle();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid + "");
		ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
		// Each file entry is a map whose key file holds a local path; here only head.jpg is sent,
		// with uid as a form field.
		HashMap<String, String> file = new HashMap<String, String>();
		file.put("file", headPath);
		files.add(file);
		new Thread(new ConnectPHPToUpLoadFileWithParams(ConstUtils.upLoadServerUri, handler, params, files)).start();
		ProgressDialogShowOrHide.showCustomProgrssDialog("", context);
	}
}
