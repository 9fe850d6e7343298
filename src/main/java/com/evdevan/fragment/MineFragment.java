/*
 * Shows the user's own page and sends taps from it to other screens. onCreateView inflates the
 * layout, binds the rows to onClick and reads the stored id and job from the "userInfo"
 * preferences. onResume must come after it: it picks the logged-in or logged-out panel and starts
 * a ConnectPHPToGetJSON thread whose JSON reply reaches meHandler or stelHandler. Those handlers
 * store phone, about text, invite link and counts in fields that onClick later passes on. The job
 * dialog shares jobType with onCheckedChanged, and its OK button saves the choice, updates
 * MainActivity and sets push tags.
 */
package com.evdevan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.AboutUsActivity;
import com.evdevan.activity.FeedbackActivity;
import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.activity.MyaccountActivity;
import com.evdevan.activity.MyinviteActivity;
import com.evdevan.activity.MynoticeListActivity;
import com.evdevan.activity.MypaperListActivity;
import com.evdevan.activity.PersonalActivity;
import com.evdevan.activity.ProfileActivity;
import com.evdevan.activity.R;
import com.evdevan.activity.RegisterActivity;
import com.evdevan.activity.SettingActivity;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.JPushManager;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private Context context;
	private TextView tv, tvRegister, tvLogin;
	private TextView mineUsername;
	private ImageView btn_title_back;
	private FrameLayout layoutMineStatusLogin;
	private FrameLayout layoutMineStatusNotLogin;
	private LinearLayout layoutMineMyMsg;
	private LinearLayout layoutMineMyprofile;// 资料
	private LinearLayout layoutMineMyaccount;
	private LinearLayout layoutMineMyInvite;
	private LinearLayout layoutMineMyPaper;
	private LinearLayout layoutMineJob;
	private LinearLayout layoutMineAbout;
	private LinearLayout layoutMineFeedback;
	private LinearLayout layoutMineServiceTel;
	private TextView titleSetting;

	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	private ImageLoader imageLoader;
	private String headpic;

	private DisplayImageOptions optionsHead;

	private RoundedWebImageView mineHeadImg;

	private ImageView ivMineNoticeTip;

	/**
	 * Stored user id, with 0 meaning not logged in; account rows then open the login screen
	 * instead. Re-read in onResume.
	 */
	private int uid;
	private String mobile;

	private TextView tvMineNoticeNum;
	private TextView tvMinePaperNum;
	private TextView tvMineServicetel;

	// 职业
	private RadioGroup radioGroupJob;
	private RadioButton radioTeacher;
	private RadioButton radioStudent;

	private TextView tvMineJob;
	/**
	 * Choice in the open job dialog: 1 teacher, 2 student, 3 none yet. It is set when the dialog
	 * opens and by onCheckedChanged, and read by the OK button.
	 */
	private int jobType;
	private String jobStr;
	/**
	 * Saved job under "ownertype": 1 teacher, 2 student; any other value shows no job text.
	 */
	private int ownertype;

	/**
	 * Last result code written by meHandler; stelHandler has its own field of the same name and
	 * never changes this one.
	 */
	protected int result;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mine_fragment, null);
		context = getActivity();
		// The same preferences object is read again in onResume and written by the job dialog, so
		// it must be set here before either runs.
		shared = context.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);
		Log.v("mine", "Mine       >>>uid " + uid);

		layoutMineStatusLogin = (FrameLayout) v
				.findViewById(R.id.layout_mine_status_login);
		layoutMineStatusNotLogin = (FrameLayout) v
				.findViewById(R.id.layout_mine_status_notlogin);
		tvRegister = (TextView) v.findViewById(R.id.tv_mine_register);
		tvLogin = (TextView) v.findViewById(R.id.tv_mine_login);
		tvRegister.setOnClickListener(this);
		tvLogin.setOnClickListener(this);

		mineHeadImg = (RoundedWebImageView) v.findViewById(R.id.img_mine_head);
		mineHeadImg.setOnClickListener(this);
		mineUsername = (TextView) v.findViewById(R.id.mine_user_name);
		titleSetting = (TextView) v.findViewById(R.id.titleSetting);
		titleSetting.setVisibility(View.VISIBLE);
		titleSetting.setOnClickListener(this);

		btn_title_back = (ImageView) v.findViewById(R.id.btn_title_back);
		btn_title_back.setVisibility(View.GONE);
		layoutMineMyMsg = (LinearLayout) v
				.findViewById(R.id.layout_mine_mymsg);
		layoutMineMyMsg.setOnClickListener(this);

		ivMineNoticeTip = (ImageView) v.findViewById(R.id.iv_mine_notice_tip);
		tvMineNoticeNum = (TextView) v.findViewById(R.id.tv_mine_notice_num);
		tvMineNoticeNum.setVisibility(View.GONE);

		layoutMineMyprofile = (LinearLayout) v
				.findViewById(R.id.layout_mine_myprofile);
		layoutMineMyprofile.setOnClickListener(this);

		layoutMineMyaccount = (LinearLayout) v
				.findViewById(R.id.layout_mine_myaccount);
		layoutMineMyaccount.setOnClickListener(this);

		layoutMineMyInvite = (LinearLayout) v
				.findViewById(R.id.layout_mine_myInvite);
		layoutMineMyInvite.setOnClickListener(this);

		layoutMineJob = (LinearLayout) v.findViewById(R.id.layout_mine_job);
		layoutMineJob.setOnClickListener(this);
		tvMineJob = (TextView) v.findViewById(R.id.tv_mine_job);

		// Values other than 1 and 2 leave the job text as the layout gives it.
		if (ownertype == 1) {
			tvMineJob.setText("老师");
		} else if (ownertype == 2) {
			tvMineJob.setText("学生");
		}

		layoutMineMyPaper = (LinearLayout) v
				.findViewById(R.id.layout_mine_mypaper);
		layoutMineMyPaper.setOnClickListener(this);
		tvMinePaperNum = (TextView) v.findViewById(R.id.tv_mine_paper_num);

		layoutMineAbout = (LinearLayout) v.findViewById(R.id.layout_mine_about);

		layoutMineAbout.setOnClickListener(this);
		layoutMineFeedback = (LinearLayout) v
				.findViewById(R.id.layout_mine_feedback);
		layoutMineFeedback.setOnClickListener(this);
		layoutMineServiceTel = (LinearLayout) v
				.findViewById(R.id.layout_mine_servicetel);
		tvMineServicetel = (TextView) v.findViewById(R.id.tv_mine_servicetel);
		layoutMineServiceTel.setOnClickListener(this);

		// The default head drawable shows while loading, for an empty URI and on failure; loaded
		// heads are cached in memory and on disk.
		optionsHead = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_head_large)
				.showImageForEmptyUri(R.drawable.icon_head_large)
				.showImageOnFail(R.drawable.icon_head_large).cacheInMemory(true)
				.cacheOnDisk(true).build();
		imageLoader = ImageLoader.getInstance();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView returns the view only after onCreateView has returned, which is why the title is
		// set here.
		tv = (TextView) getView().findViewById(R.id.titleTv);
		tv.setText("我的");
	}

	private String URL_GETMEINFO = ConstUtils.BASEURL + "getmeinfo.php";
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the fragment. It receives the logged-in reply: msg.obj is read as a JSONObject, and null is
	 * treated as a failed connection.
	 */
	private Handler meHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					// result 0 means success. A missing key throws JSONException and shows the
					// failure toast, but fields read before that key keep their new values.
					if (result == 0) {
						notice_num = ((JSONObject) msg.obj)
								.getString("notice_num");
						paper_num = ((JSONObject) msg.obj)
								.getString("paper_num");
						service_aboutme = ((JSONObject) msg.obj)
								.getString("service_aboutme");
						service_tel = ((JSONObject) msg.obj)
								.getString("service_tel");
						invite_url = ((JSONObject) msg.obj)
								.getString("invite_url");
						// notice_num must be integer text, since a NumberFormatException is not
						// caught here; "3" shows the unread marker and "0" hides it.
						if (Integer.parseInt(notice_num) > 0) {
							ivMineNoticeTip.setVisibility(View.VISIBLE);
						} else {
							ivMineNoticeTip.setVisibility(View.GONE);
						}
						// tvMineNoticeNum was hidden in onCreateView; only its text is updated
						// here.
						tvMineNoticeNum.setText(notice_num);
						tvMinePaperNum.setText(paper_num + "");
						tvMineServicetel.setText(service_tel);
					} else {
						Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};

	protected String service_tel, service_aboutme, invite_url;
	protected String notice_num, paper_num;
	private String URL_GETSERVICETEL = ConstUtils.BASEURL + "getservice_tel.php";
	/**
	 * Handles the logged-out reply, which is read only for the about text and service phone. A
	 * nonzero result leaves the fields as they were, and neither that nor a JSON error shows a
	 * toast; only a null reply is reported.
	 */
	private Handler stelHandler = new Handler() {
		private int result;

		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						service_aboutme = ((JSONObject) msg.obj)
								.getString("service_aboutme");
						service_tel = ((JSONObject) msg.obj)
								.getString("service_tel");
						tvMineServicetel.setText(service_tel);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	public void onResume() {
		super.onResume();
		// Re-read on every resume so that a login or logout done on another screen switches the
		// panel and the login checks in onClick.
		uid = shared.getInt("id", 0);
		mobile = shared.getString("mobile", null);
		// A missing mobile gives null, which TextView shows as empty text.
		mineUsername.setText(mobile);
		if (uid == 0) {
			layoutMineStatusLogin.setVisibility(View.GONE);
			layoutMineStatusNotLogin.setVisibility(View.VISIBLE);

			// Logged out: the request carries no parameters and only fetches the service phone and
			// about text.
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			new Thread(new ConnectPHPToGetJSON(URL_GETSERVICETEL, stelHandler,
					params)).start();
		} else {
			layoutMineStatusNotLogin.setVisibility(View.GONE);
			layoutMineStatusLogin.setVisibility(View.VISIBLE);

			// 获取我的邀请链接
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Logged in: the uid is sent, and meHandler reads counts and the invite link from the
			// reply as well.
			params.add(new BasicNameValuePair("uid", uid + ""));
			new Thread(new ConnectPHPToGetJSON(URL_GETMEINFO, meHandler, params))
					.start();
		}

		// An empty stored name shows the default head at once; otherwise the name is appended to
		// ConstUtils.IMGURL.
		headpic = shared.getString("headpic", "");
		if (!headpic.equals("")) {
			imageLoader.displayImage(ConstUtils.IMGURL + headpic, mineHeadImg,
					optionsHead);
		} else {
			mineHeadImg.setImageResource(R.drawable.icon_head_large);
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.titleSetting:
			intent = new Intent(context, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.img_mine_head:// 个人信息
			intent = new Intent(context, PersonalActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_mine_register:
			intent = new Intent(context, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_mine_login:
			intent = new Intent(context, LoginNewActivity.class);
			startActivity(intent);
			break;
		// Rows behind an account check the uid from the last onResume and open the login screen
		// while it is 0.
		case R.id.layout_mine_mymsg:
			if (uid == 0) {
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(context, MynoticeListActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_mine_myprofile:
			if (uid == 0) {
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(context, ProfileActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_mine_myaccount:
			if (uid == 0) {
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(context, MyaccountActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_mine_myInvite:// 我的邀请
			if (uid == 0) {
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(context, MyinviteActivity.class);
				// invite_url stays null until meHandler has succeeded once, and the extra is then
				// null.
				intent.putExtra("invite_url", invite_url);
				startActivity(intent);
			}
			break;
		case R.id.layout_mine_job:
			// context is the host activity taken in onCreateView, so the casts hold; the radio
			// views are new for each dialog and replace the previous ones in the fields.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View layoutJobDialog = inflater.inflate(R.layout.dialog_job,
					(ViewGroup) ((Activity) context)
							.findViewById(R.id.layout_dialog_job));
			radioGroupJob = (RadioGroup) layoutJobDialog
					.findViewById(R.id.radioGroup_job);
			radioTeacher = (RadioButton) layoutJobDialog
					.findViewById(R.id.radio_teacher);
			radioStudent = (RadioButton) layoutJobDialog
					.findViewById(R.id.radio_student);
			// jobType is re-derived from the saved ownertype each time the dialog opens, so a pick
			// made in a cancelled dialog does not carry over.
			if (ownertype == 1) {
				radioTeacher.setChecked(true);
				jobType = 1;
			} else if (ownertype == 2) {
				radioStudent.setChecked(true);
				jobType = 2;
			} else {
				radioTeacher.setChecked(false);
				radioStudent.setChecked(false);
				// 3 marks no current choice. Pressing OK without picking one changes nothing.
				jobType = 3;
			}
			// The listener is attached after the initial setChecked calls, so those calls do not
			// reach onCheckedChanged; jobType was already set directly above.
			radioGroupJob.setOnCheckedChangeListener(this);

			new AlertDialog.Builder(context)
					.setTitle("请选择职业：")
					.setView(layoutJobDialog)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									HashSet<String> tags = new HashSet<String>();
									// For 1 or 2, the choice is saved to preferences and to
									// ownertype, MainActivity is told through its static method,
									// and a one-tag set goes to JPushManager. With jobType 3,
									// nothing is saved and the label stays.
									if (jobType == 1) {
										jobStr = "老师";
										editor = shared.edit();
										editor.putInt("ownertype", 1);
										editor.commit();
										ownertype = 1;
										MainActivity.setTeacher();
										tags.add("teacher"); // 添加tag设置当前jobtype
									} else if (jobType == 2) {
										jobStr = "学生";
										editor = shared.edit();
										editor.putInt("ownertype", 2);
										ownertype = 2;
										editor.commit();
										MainActivity.setStudent();
										tags.add("student");
									} else {
										return;
									}
									JPushManager.getInstance().setTags(tags);
									tvMineJob.setText(jobStr);
								}
							})
					.setNegativeButton("取消", null).show();
			break;
		case R.id.layout_mine_mypaper:// 我投的稿件
			if (uid == 0) {
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(context, MypaperListActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_mine_about: // 关于我们
			intent = new Intent(context, AboutUsActivity.class);
			// service_aboutme is null until one of the handlers has filled it.
			intent.putExtra("service_aboutme", service_aboutme);
			startActivity(intent);
			break;
		case R.id.layout_mine_feedback:
			intent = new Intent(context, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_mine_servicetel:
			// ACTION_CALL dials at once and needs the CALL_PHONE permission. Until a handler has
			// stored service_tel the row does nothing.
			if (service_tel == null) break;
			intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + service_tel));
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Compares against the group of the most recently opened dialog; checked ids other than
		// the two buttons leave jobType unchanged.
		if (group == radioGroupJob) {
			if (checkedId == radioTeacher.getId()) {
				jobType = 1;
			} else if (checkedId == radioStudent.getId()) {
				jobType = 2;
			}
		}
	}
}
