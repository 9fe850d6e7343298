/*
 * Shows three notification switches (system, comment and reply), keeps their states in the
 * "settings" preferences and mirrors each change to the server. The switches start from the stored
 * values, which default to on. A GET of the user's config list then overwrites them with the
 * server's values when it answers. Each toggle updates the matching field, commits the preference
 * and sends a PUT with the server's type code: "1" for system, "3" for comment, "2" for reply.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.SwitchButton;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "NotificationSettingActivity";
	/**
	 * Last known state of each switch. The change listeners compare against these to skip repeated
	 * reports, and the server reply updates them too.
	 */
	private boolean setting_system;
	private boolean setting_comment;
	private boolean setting_reply;
	/**
	 * One editor is created in onCreate and reused. Each change calls commit, which writes
	 * synchronously before the upload starts.
	 */
	private SharedPreferences.Editor editorSettings;
	private SharedPreferences sharedSettings;
	private SharedPreferences shared;
	private ImageView btn_title_back;
	private TextView tvTitle;
	private int uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_setting);

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// uid defaults to 0 when no user is stored. It goes into the list URL and into every
		// change request.
		uid = shared.getInt("id", 0);

		sharedSettings = getSharedPreferences("settings",Context.MODE_PRIVATE);
		editorSettings = sharedSettings.edit();
		setting_system = sharedSettings.getBoolean("system_notification",true);
		setting_comment = sharedSettings.getBoolean("comment_notification",true);
		setting_reply = sharedSettings.getBoolean("reply_notification",true);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("通知设置");

		// The switch is set before its listener is attached, so this listener cannot fire for the
		// restored state.
		final SwitchButton sbNotification = (SwitchButton)findViewById(R.id.wiperSwitch_notification);
		sbNotification.setSwitchOnOrOff(setting_system);
		sbNotification.setOnChangeListener(new SwitchButton.OnChangeListener(){

			@Override
			public void onChange(SwitchButton sb, boolean state) {
				// Acts only on a real change, so repeated reports of the same state send nothing.
				// The preference is committed before the upload; a failed upload is logged and
				// shown to the user.
				if(setting_system!=state){
					setting_system = state;
					editorSettings.putBoolean("system_notification", state);
					editorSettings.commit();
					uplodeConfig("1", state);
				}
			}});
		final SwitchButton sbComment = (SwitchButton)findViewById(R.id.wiperSwitch_comment);
		sbComment.setSwitchOnOrOff(setting_comment);
		sbComment.setOnChangeListener(new SwitchButton.OnChangeListener(){

			@Override
			public void onChange(SwitchButton sb, boolean state) {
				// Same steps as the system switch, but the server code for comments is "3".
				if(setting_comment!=state){
					setting_comment = state;
					editorSettings.putBoolean("comment_notification", state);
					editorSettings.commit();
					uplodeConfig("3", state);
				}
			}});
		final SwitchButton sbReply = (SwitchButton)findViewById(R.id.wiperSwitch_reply);
		sbReply.setSwitchOnOrOff(setting_reply);
		sbReply.setOnChangeListener(new SwitchButton.OnChangeListener(){

			@Override
			public void onChange(SwitchButton sb, boolean state) {
				// Same steps again, with server code "2" for replies.
				if(setting_reply!=state){
					setting_reply = state;
					editorSettings.putBoolean("reply_notification", state);
					editorSettings.commit();
					uplodeConfig("2", state);
				}
			}});

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String url = ConstUtils.BASEURL2+"user_config/list/user_id/"+uid;
		// Fetches the server's settings; a null reply or a non-zero result leaves the local states
		// as they are. Each entry's type picks a switch, and unknown types are skipped. is_enable
		// "0" turns the switch off; any other value, or a missing one that defaults to "1", turns
		// it on.
		new Thread(new ConnectPHPToGetJSONGet(url, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					try {
						JSONObject json = (JSONObject) msg.obj;
						int result = json.getInt("result");
						if (result == 0) {
							JSONArray data = json.getJSONArray("data");
							for(int i=0;i<data.length();i++){
								JSONObject config = data.getJSONObject(i);
								String type = config.optString("type", "");
								String is_enable = config.optString("is_enable", "1");
								if(type!=null){
									if(type.equals("1")){
										// The field is updated before the switch, so if
										// setSwitchOnOrOff reports a change, the listener sees no
										// difference and sends nothing back. Server values update
										// the fields and switches but are not written to the
										// preferences.
										setting_system = !is_enable.equals("0");
										if(is_enable.equals("0"))
											sbNotification.setSwitchOnOrOff(false);
										else
											sbNotification.setSwitchOnOrOff(true);
									}else if(type.equals("2")){
										setting_reply = !is_enable.equals("0");
										if(is_enable.equals("0"))
											sbReply.setSwitchOnOrOff(false);
										else
											sbReply.setSwitchOnOrOff(true);
									}else if(type.equals("3")){
										setting_comment = !is_enable.equals("0");
										if(is_enable.equals("0"))
											sbComment.setSwitchOnOrOff(false);
										else
											sbComment.setSwitchOnOrOff(true);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, params)).start();


	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_title_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends one setting change as a PUT carrying the user id, the type code and is_enable "1" or
	 * "0". The reply only logs or shows a toast and changes no state.
	 */
	private void uplodeConfig(String type,boolean isEnable){
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_id", ""+uid));
		params.add(new BasicNameValuePair("type",type));
		params.add(new BasicNameValuePair("is_enable",isEnable?("1"):("0")));
		String url = ConstUtils.BASEURL2+"user_config/change";
		new Thread(new ConnectPHPToGetJSONPut(url, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// On a failure the local preference stays changed while the server keeps its old
				// value, so the user is told.
				if (msg.obj != null) {
					int result;
					try {
						// A missing result key throws and is handled like a non-zero result: a log
						// line and the failure toast.
						result = ((JSONObject)msg.obj).getInt("result");
						if(result==0){
							Log.d(TAG, "change config done");
						}else{
							Log.d(TAG, "change config failed");
							Toast.makeText(NotificationSettingActivity.this, "设置失败，请稍后重试", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Log.d(TAG, "change config failed");
						Toast.makeText(NotificationSettingActivity.this, "设置失败，请稍后重试", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}else{
					Toast.makeText(NotificationSettingActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			}
		}, params)).start();
	}

}
