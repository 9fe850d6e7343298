/*
 * Collects an appeal about a tutor: a text, a contact and pictures from the camera or the gallery.
 * Everything is uploaded as one multipart request on a background thread. Each picture is decoded
 * at a reduced size, re-encoded as a JPEG in the cache directory, and tracked in two parallel
 * lists (file path and bitmap). These lists mirror the thumbnails inserted into the flow layout
 * ahead of the add button. Deleting a thumbnail removes the same index from the view and from both
 * lists, and the handler closes the screen only when the server answers with result 0.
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToUpLoadFileWithParams;
import com.evdevan.utils.BitMapUtils;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.FlowLayout;
import com.evdevan.view.MyDialogBt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppealbackActivity extends Activity implements View.OnClickListener {

	private SharedPreferences shared;
	private int uid;
	
	
	private TextView tvTitle;
	private ImageView iv_people;
	private ImageView btn_title_back;
	private TextView titleSetting;
	Intent intent;
	
	private ImageView btnAddPic;
	private FlowLayout layoutAppealPics;
	
	/**
	 * Paths of the saved JPEGs, in the same order as picBitmapList and as the thumbnail views;
	 * this list is what gets uploaded and what the picture viewer receives.
	 */
	private ArrayList<String> picPathList = new ArrayList<String>();
	private ArrayList<Bitmap> picBitmapList = new ArrayList<Bitmap>();
	private Context context;
	MyDialogBt mDialogBt;
	/**
	 * Name of the camera photo in progress, set by takePhoto and read back in onActivityResult to
	 * locate the file.
	 */
	private String timeString;
	
	private String tutor_id;
	private String teacher_user_id;
	
    private EditText feedbackContent;
    private EditText feedbackContact;
    private String  contentStr;
    private String  contactStr;
    private Button feedbackSubmit;
    
    private LinearLayout layoutFeedbackProblems;
    private TextView tvProblems;
    
    //申诉提交界面的ProgressDialog
 	private ProgressDialogShowOrHide pdsh;
	
 	/**
 	 * Endpoint that receives the multipart appeal upload.
 	 */
 	private String URL_FEEDBACK = ConstUtils.BASEURL2 + "appeal";
	
	/**
	 * 申述信息提交后回调函数
	 */
	private Handler handler = new Handler(){
		// A null reply, a non-zero result and unreadable JSON all show the same failure toast and
		// keep the screen open with the form filled, so the user can resend. Only result 0
		// finishes the activity.
		@Override
		public void handleMessage(Message msg) {
			if(pdsh != null){
				pdsh.hideCustomProgressDialog();
			}
			if(msg.obj == null){
				Toast.makeText(context, "提交申诉失败,请稍后重试！", Toast.LENGTH_SHORT).show();
			}else{
				JSONObject obj = (JSONObject)msg.obj;
				try {
					int result = obj.getInt("result");
					if(result != 0){
						Toast.makeText(context, "提交申诉失败,请稍后重试！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, "提交申诉成功！", Toast.LENGTH_SHORT).show();
						AppealbackActivity.this.finish();
					}
				} catch (JSONException e) {
					Toast.makeText(context, "提交申诉失败,请稍后重试！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	};
	
	// 首次创建时调用的方法
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appealback);
		context =AppealbackActivity.this;
		
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// 0 is used when no id is stored, and that 0 is then sent as appeal_user_id.
		uid = shared.getInt("id", 0);
		
		Intent intent = getIntent();
		tutor_id = intent.getStringExtra("tutor_id");
		teacher_user_id = intent.getStringExtra("teacher_user_id");
		// The camera may outlive this activity; the photo's name is kept for onActivityResult.
		if (savedInstanceState != null) {
			timeString = savedInstanceState.getString("timeString");
		}
		initView();
	}
	
	/**
	 * Keeps the pending camera file name across recreation so onCreate can restore it before the
	 * camera result arrives.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("timeString", timeString);
	}
	
	private void initView() {
		// 初始化头标题
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		
		tvTitle=(TextView)findViewById(R.id.titleTv);
		tvTitle.setText("申诉");
		
		titleSetting = (TextView) findViewById(R.id.titleSetting);
		titleSetting.setVisibility(View.GONE);
		iv_people = (ImageView) findViewById(R.id.iv_people);
		iv_people.setVisibility(View.GONE);
		
		feedbackContent = (EditText)findViewById(R.id.et_feedback_content);
		feedbackContact = (EditText)findViewById(R.id.et_feedback_contact);
		feedbackSubmit = (Button)findViewById(R.id.btn_feedback_submit);
		feedbackSubmit.setOnClickListener(this);
		
		// 申诉图片上传等初始化
		btnAddPic = (ImageView) findViewById(R.id.btn_appeal_picture);
		btnAddPic.setOnClickListener(this);
		layoutAppealPics = (FlowLayout) findViewById(R.id.appeal_picture_flowlayout);

		layoutFeedbackProblems = (LinearLayout) findViewById(R.id.layout_feedback_problems);
		layoutFeedbackProblems.setOnClickListener(this);
		tvProblems = (TextView) findViewById(R.id.tv_problems);
		tvProblems.setOnClickListener(this);
	}

	// 按钮点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			
			AppealbackActivity.this.finish();
			break;
		case R.id.btn_appeal_picture:
			mDialogBt = new MyDialogBt(context,"");
			mDialogBt.show();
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
        case R.id.btn_feedback_submit:
        	
    		contentStr = feedbackContent.getText().toString();
    		contactStr = feedbackContact.getText().toString();
    		// Both fields are required; an empty one stops the submit with a hint and nothing is
    		// sent. Only the exact empty string is rejected, so text made of spaces passes.
    		if("".equals(contentStr)){
    			Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
    			break;
    		}
    		if("".equals(contactStr)){
    			Toast.makeText(this, "请输入您的联系方式", Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    		HashMap<String, String> params = new HashMap<String, String>();
    		params.put("tutor_id", tutor_id);
    		params.put("content", contentStr);
    		params.put("contact", contactStr);
    		params.put("appeal_user_id", "" + uid);
    		
    		// Every picture goes under the same field name pic[] in its own map, so the server
    		// receives them as an array; with no pictures the list is empty and only the text
    		// fields are sent.
    		ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
    		for(int i = 0; i < picPathList.size(); i++){ 
    			HashMap<String, String> file = new HashMap<String, String>();
    			file.put("pic[]", picPathList.get(i));
    			files.add(file);
    		}
    		// The upload starts before the progress dialog is created; the outcome comes back
    		// through handler.
    		new Thread(new ConnectPHPToUpLoadFileWithParams(URL_FEEDBACK, handler, params, files)).start();
    		pdsh = new ProgressDialogShowOrHide();
    		pdsh.showCustomProgrssDialog("", context);
    		
        	break;
        // Both the problems row and its label open the same screen.
        case R.id.layout_feedback_problems:
        case R.id.tv_problems:
        	Intent intent = new Intent(this,ProblemActivity.class);
        	startActivity(intent);
        	break;
		}
	}

	// 从照相机获取图片
	private void takePhoto() {
		mDialogBt.dismiss();
		// The name is the literal IMG_ followed by the time from year down to seconds, so two
		// photos taken within the same second get the same name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMddHHmmss");
		timeString = dateFormat.format(date);
		PersonalActivity.createSDCardDir();
		// The camera writes the full-size photo to DCIM/Camera under that name, and
		// onActivityResult rebuilds the same path from timeString instead of reading it from the
		// result intent. Request code 1 marks the camera.
		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
				.getExternalStorageDirectory()+"/DCIM/Camera", timeString+".jpg")));	
		startActivityForResult(intent, 1);
	}

	// 从相册挑选图片
	private void pickPhoto() {
		mDialogBt.dismiss();
		intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// Request code 2 marks a gallery pick, whose result carries the chosen image as a content
		// Uri.
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed results are ignored, so no picture is added.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:				
				// Rebuilt from timeString, which survives recreation through onSaveInstanceState
				// while the camera was in front.
				File temp = new File(Environment.getExternalStorageDirectory().getPath() 
                        + "/DCIM/Camera/" + timeString + ".jpg");
                String takePath = temp.getAbsolutePath();
				setPicToView(takePath);
				break;

			case 2:
				Uri fileUri = data.getData();
				String pickPath = changeUriToPath(fileUri);
				setPicToView(pickPath);
				break;

			default:
				break;
			}
		}
	}

	// 将图片Uri转换为文件路径
	private String changeUriToPath(Uri uri) {
		// Resolves a gallery Uri to a file path by reading the media store's DATA column of the
		// first row; returns null when the query yields no row.
		String[] proj = { MediaStore.Images.Media.DATA };
		// 查询android多媒体数据库
		Cursor actualImageCursor = managedQuery(uri, proj, null, null, null);
		// 获得图片路径所在列的索引值
		int actual_image_column_index = actualImageCursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// 将光标移至开头 ，这个很重要，不小心很容易引起越界；没有结果时返回null
		if (!actualImageCursor.moveToFirst()) {
			return null;
		}
		// 最后根据索引值获取图片路径
		String currentImagePath = actualImageCursor
				.getString(actual_image_column_index);
		return currentImagePath;
	}

	// 把图片保存到缓存目录，返回文件路径，失败时返回空串
	private String savaBitmap(Bitmap bitmap) {

		// 用设备信息生成唯一文件名
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);
		// The UUID takes its high half from the Android id hash and its low half from the device
		// id hash shifted up, combined with the SIM serial hash; the timestamp prefix in front of
		// it varies the name from one second to the next.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'UIMG'_yyyyMMddHHmmss");
		String timeStr = dateFormat.format(date);
		String cutnameString = timeStr + uniqueId + ".jpg";

		String filename = context.getCacheDir().getPath() + "/" + cutnameString;

		Log.v("AppealbackActivity", "filename " + filename);
		// 将本地创建的文件作为输出流对象
		File f = new File(filename);
		FileOutputStream fOut = null;
		// If the file cannot be created or opened, the method returns an empty string before
		// anything is compressed.
		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		// 把位图输出到指定文件中
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			filename = "";
		}
		return filename;
	}


	/**
	 * Adds one picture: it decodes, saves a copy, appends it to both lists and builds a thumbnail
	 * with a delete icon. On failure nothing is appended, so lists and views keep the same length.
	 */
	private void setPicToView(String path) {
		// The bitmap is requested at 480 by 800; this same bitmap is shown as the thumbnail and
		// kept in picBitmapList until it is deleted.
		Bitmap bitmap = BitMapUtils.decodeSampledBitmapFromFile(path, 480, 800);
		String picPath = bitmap == null ? "" : savaBitmap(bitmap);
		// An empty path means there was no picture to read (no path, or not decodable) or saving
		// failed. The bitmap is freed and nothing is added, so the lists and the views stay in step.
		if(picPath.isEmpty()){
			Toast.makeText(context, "加载图片失败，请重试", Toast.LENGTH_LONG).show();
			if(bitmap != null){
				bitmap.recycle();
			}
			return;
		}
		picPathList.add(picPath);
		picBitmapList.add(bitmap);
		
		// At six pictures the add button is hidden; from the first picture on it shows its
		// alternate image. For example, the sixth add makes the size 6 and hides it.
		if(picBitmapList.size() >= 6){
			btnAddPic.setVisibility(View.GONE);
		}
		if(picBitmapList.size() >= 1){
			btnAddPic.setImageResource(R.drawable.appeal_add_pic1);
		}

		RelativeLayout picLayout = new RelativeLayout(context);
		int layoutWidth = ConstUtils.dp2px(context, 80);
		int margin = ConstUtils.dp2px(context, 5);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(layoutWidth, layoutWidth);
		params.setMargins(margin, margin, margin, margin);
		// 插在添加按钮之前
		layoutAppealPics.addView(picLayout, layoutAppealPics.getChildCount() - 1, params);

		ImageView appealImage = new ImageView(context);
		appealImage.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		picLayout.addView(appealImage, imageLayoutParams);
		// The image and the delete icon both carry their container as tag. Listeners look up the
		// position in the view tree at click time, which stays correct after earlier pictures are
		// deleted.
		appealImage.setTag(picLayout);
		appealImage.setOnClickListener(new PicClickListener());
		
		ImageView deleteBtn = new ImageView(context);
		deleteBtn.setImageResource(R.drawable.post_add_picture_delete);
		RelativeLayout.LayoutParams deleteLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		picLayout.addView(deleteBtn, deleteLayoutParams);
		deleteBtn.setTag(picLayout);
		deleteBtn.setOnClickListener(new DeleteClickListener());
	}

	class DeleteClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			View parent = (View)view.getTag();
			
			// The child index doubles as the list index; this holds while the thumbnails are the
			// only children before the add button and appear in list order.
			int pos = layoutAppealPics.indexOfChild(parent);
			layoutAppealPics.removeViewAt(pos);
			
			// The bitmap is taken before removal and recycled only after it has left both the list
			// and the view.
			Bitmap bitmap = picBitmapList.get(pos);
			
			picPathList.remove(pos);
			picBitmapList.remove(pos);
			
			bitmap.recycle();
			// Dropping below six shows the add button again; with no pictures left it gets back
			// its original image.
			if(picBitmapList.size() < 6){
				btnAddPic.setVisibility(View.VISIBLE);
			}
			if(picBitmapList.size() == 0){
				btnAddPic.setImageResource(R.drawable.post_add_picture);
			}
		}
	}
	
	class PicClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			View parent = (View)view.getTag();
			// pos is the tapped thumbnail's index in picPathList, so the viewer receives all paths
			// and opens at the tapped one.
			int pos = layoutAppealPics.indexOfChild(parent);
			
			Intent picIntent  = new Intent(context, ViewPagerActivity.class);
			picIntent.putStringArrayListExtra("imgUrls", picPathList);
			picIntent.putExtra("picPos", pos);
			context.startActivity(picIntent);
		}
	}
	
	
}
