/*
 * Edits the user's name, sex, age, school and teacher-or-student role. Each row opens a dialog
 * that changes only the on-screen TextView, or jobType for the role; nothing is saved until submit
 * sends all values by PUT to BASEURL2 plus user/id/ and the uid. The Handler then writes those
 * same values to the userInfo preferences and, if the role changed, switches MainActivity's tabs
 * and the push tags before closing.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.JPushManager;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的资料：姓名、性别、年龄、职业、学校在对话框中修改，提交到服务器成功后保存到本地
 */
public class ProfileActivity extends Activity implements View.OnClickListener {

	private Context context;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private int uid;
	/**
	 * ownertype is the role loaded from preferences; jobType starts equal to it and changes only
	 * to 1 (teacher) or 2 (student) in the role dialog, and comparing the two tells the Handler
	 * whether the role changed.
	 */
	private int ownertype;
	private int jobType;

	private ImageView btn_title_back;
	private TextView tvTitle;
	private TextView tvMobile, tvRealname, tvSex, tvAge, tvJob, tvSchool;
	private LinearLayout layoutRealname, layoutSex, layoutAge, layoutJob, layoutSchool;
	private Button btnSubmit;

	/**
	 * Taken from the TextViews on submit so the Handler saves exactly the values that were sent.
	 */
	private String realname, sex, age, school;

	/**
	 * 资料提交后的回调
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null msg.obj gives the network-failure toast, any result other than 0 gives the
			// failure toast, and nothing is stored in either case.
			ProgressDialogShowOrHide.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					int result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						editor = shared.edit();
						editor.putString("realname", realname);
						editor.putString("sex", sex);
						editor.putString("age", age);
						editor.putString("school", school);
						// The role is saved even when unchanged, so a stored 0 stays 0.
						editor.putInt("ownertype", jobType);
						editor.commit();
						// 职业改变时切换首页标签和推送tag
						if (jobType != ownertype) {
							HashSet<String> tags = new HashSet<String>();
							// jobType can differ from ownertype only after the dialog set it to 1
							// or 2, so the else branch always means student.
							if (jobType == 1) {
								MainActivity.setTeacher();
								tags.add("teacher");
							} else {
								MainActivity.setStudent();
								tags.add("student");
							}
							JPushManager.getInstance().setTags(tags);
						}
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.activity_profile);
		context = this;

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("我的资料");

		tvMobile = (TextView) findViewById(R.id.tv_profile_mobile);
		tvMobile.setText(shared.getString("mobile", ""));
		tvRealname = (TextView) findViewById(R.id.tv_profile_realname);
		showValue(tvRealname, shared.getString("realname", ""));
		tvSex = (TextView) findViewById(R.id.tv_profile_sex);
		showValue(tvSex, shared.getString("sex", ""));
		tvAge = (TextView) findViewById(R.id.tv_profile_age);
		showValue(tvAge, shared.getString("age", ""));
		tvSchool = (TextView) findViewById(R.id.tv_profile_school);
		showValue(tvSchool, shared.getString("school", ""));
		tvJob = (TextView) findViewById(R.id.tv_profile_job);
		jobType = ownertype;
		// Any stored value other than 1 or 2, including the default 0, shows the not-filled text.
		if (ownertype == 1) {
			tvJob.setText("老师");
		} else if (ownertype == 2) {
			tvJob.setText("学生");
		} else {
			tvJob.setText("未填写");
		}

		layoutRealname = (LinearLayout) findViewById(R.id.layout_profile_realname);
		layoutRealname.setOnClickListener(this);
		layoutSex = (LinearLayout) findViewById(R.id.layout_profile_sex);
		layoutSex.setOnClickListener(this);
		layoutAge = (LinearLayout) findViewById(R.id.layout_profile_age);
		layoutAge.setOnClickListener(this);
		layoutJob = (LinearLayout) findViewById(R.id.layout_profile_job);
		layoutJob.setOnClickListener(this);
		layoutSchool = (LinearLayout) findViewById(R.id.layout_profile_school);
		layoutSchool.setOnClickListener(this);

		btnSubmit = (Button) findViewById(R.id.btn_profile_submit);
		btnSubmit.setOnClickListener(this);
	}

	// 空值显示“未填写”
	private void showValue(TextView tv, String value) {
		// Empty values are shown as the not-filled placeholder so every row displays something;
		// getValue reverses this.
		tv.setText("".equals(value) ? "未填写" : value);
	}

	// 取出显示的值，“未填写”视为空
	private String getValue(TextView tv) {
		String value = tv.getText().toString();
		// The placeholder maps back to empty, so typing that exact text saves an empty value.
		return "未填写".equals(value) ? "" : value;
	}

	// 输入框对话框，确定后把输入的内容显示到tv
	private void showInputDialog(String title, final TextView tv, View view, final EditText et) {
		// The shown view and the EditText read are passed separately so a dialog can wrap its
		// EditText in an inflated layout, as the school dialog does. Confirm changes only the
		// TextView; cancel leaves it as it was.
		et.setText(getValue(tv));
		new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showValue(tv, et.getText().toString());
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.layout_profile_realname:
			EditText etName = new EditText(context);
			showInputDialog("请输入真实姓名：", tvRealname, etName, etName);
			break;
		case R.id.layout_profile_age:
			EditText etAge = new EditText(context);
			// Restricts the keyboard to digits; the age is still sent and stored as a string.
			etAge.setInputType(InputType.TYPE_CLASS_NUMBER);
			showInputDialog("请输入年龄：", tvAge, etAge, etAge);
			break;
		case R.id.layout_profile_school:
			View layoutSchoolDialog = getLayoutInflater().inflate(R.layout.dialog_school, null);
			showInputDialog("请输入学校：", tvSchool, layoutSchoolDialog,
					(EditText) layoutSchoolDialog.findViewById(R.id.etschool));
			break;
		case R.id.layout_profile_sex:
			View layoutSexDialog = getLayoutInflater().inflate(R.layout.dialog_sex, null);
			final RadioButton radioMale = (RadioButton) layoutSexDialog.findViewById(R.id.radio_male);
			RadioButton radioFemale = (RadioButton) layoutSexDialog.findViewById(R.id.radio_female);
			// Preselects the radio matching the current text; confirming with neither checked
			// leaves the text unchanged.
			if ("男".equals(getValue(tvSex))) {
				radioMale.setChecked(true);
			} else if ("女".equals(getValue(tvSex))) {
				radioFemale.setChecked(true);
			}
			new AlertDialog.Builder(context).setTitle("请选择性别：").setView(layoutSexDialog)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (radioMale.isChecked()) {
								tvSex.setText("男");
							} else if (radioFemale.isChecked()) {
								tvSex.setText("女");
							}
						}
					}).setNegativeButton("取消", null).show();
			break;
		case R.id.layout_profile_job:
			View layoutJobDialog = getLayoutInflater().inflate(R.layout.dialog_job, null);
			final RadioButton radioTeacher = (RadioButton) layoutJobDialog.findViewById(R.id.radio_teacher);
			final RadioButton radioStudent = (RadioButton) layoutJobDialog.findViewById(R.id.radio_student);
			// Preselects from jobType rather than the text; confirming with nothing checked leaves
			// jobType and the text unchanged.
			if (jobType == 1) {
				radioTeacher.setChecked(true);
			} else if (jobType == 2) {
				radioStudent.setChecked(true);
			}
			new AlertDialog.Builder(context).setTitle("请选择职业：").setView(layoutJobDialog)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (radioTeacher.isChecked()) {
								jobType = 1;
								tvJob.setText("老师");
							} else if (radioStudent.isChecked()) {
								jobType = 2;
								tvJob.setText("学生");
							}
						}
					}).setNegativeButton("取消", null).show();
			break;
		case R.id.btn_profile_submit:
			realname = getValue(tvRealname);
			sex = getValue(tvSex);
			age = getValue(tvAge);
			school = getValue(tvSchool);
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("id", uid + ""));
			params.add(new BasicNameValuePair("realname", realname));
			params.add(new BasicNameValuePair("sex", sex));
			params.add(new BasicNameValuePair("age", age));
			params.add(new BasicNameValuePair("school", school));
			// ownertype is sent only once a role is set, e.g. a user still at 0 submits without
			// that field.
			if (jobType == 1 || jobType == 2) {
				params.add(new BasicNameValuePair("ownertype", jobType + ""));
			}
			// The uid is part of the path as well as the id field, e.g. uid 42 gives user/id/42.
			new Thread(new ConnectPHPToGetJSONPut(ConstUtils.BASEURL2 + "user/id/" + uid, handler,
					params)).start();
			ProgressDialogShowOrHide.showCustomProgrssDialog("", context);
			break;
		}
	}
}
