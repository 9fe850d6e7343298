/*
 * Robolectric tests that drive the account screens through their views against the stub backend.
 * They type into fields, click buttons, then check toasts, dialogs, started intents and
 * SharedPreferences. The helpers build on each other. refused asserts that a local check blocked a
 * submit, with no dialog shown. sent asserts that a progress dialog opened, waits for it to close,
 * and returns the toast. smsCode reads a screen's private "code" field by reflection once the
 * request has answered. register and logInNew chain these for tests that need a fresh account.
 * freshMobile keeps each registration from clashing with seeded numbers or numbers used earlier.
 */
package com.evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.evdevan.activity.AgreementActivity;
import com.evdevan.activity.LoginActivity;
import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.LoginpwdUpdateActivity;
import com.evdevan.activity.NotificationSettingActivity;
import com.evdevan.activity.R;
import com.evdevan.activity.RegisterActivity;
import com.evdevan.activity.ResetpwdActivity;
import com.evdevan.activity.SettingActivity;
import com.evdevan.utils.ConstUtils;
import com.zxing.codescan.activity.MipcaActivityCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Log in, register, reset and change password, settings. */
public class AccountTest extends AppTestBase {
	/**
	 * Added to the clock so that two calls within the same millisecond still give different
	 * numbers.
	 */
	private static long seq = 0;

	private static String freshMobile() {
		// Keeps the last eight digits of clock plus seq, zero-padded. For example, 1700000012345
		// mod 100000000 is 12345, which gives "00012345" and the 11-digit "13900012345".
		return "139" + String.format("%08d", (System.currentTimeMillis() + seq++) % 100000000L);
	}

	/**
	 * getDeclaredField finds only fields declared on the runtime class itself, not on its
	 * superclasses, so name must be declared there.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static boolean isOn(Activity a, int id) throws Exception {
		// Reads the switch view's private mSwitchOn. Unboxing would throw if the field held null.
		return (Boolean) field(a.findViewById(id), "mSwitchOn");
	}

	/** Types into fields: id, text, id, text... */
	private static void type(Activity a, Object... idText) {
		// Arguments come in id/text pairs. An odd count throws on the missing text, and a wrong
		// type throws ClassCastException.
		for (int i = 0; i < idText.length; i += 2)
			((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	private static File write(File dir, int bytes) throws Exception {
		dir.mkdirs();
		// The size is in the name, so files of different sizes in one directory never overwrite
		// each other. The content is all zero bytes.
		File f = new File(dir, "cached" + bytes + ".bin");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[bytes]);
		}
		return f;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Clicks a submit button and asserts the check's toast, with no request sent. */
	private static void refused(Activity a, int id, String toast) {
		click(a, id);
		assertEquals(toast, latestToast());
		// No dialog means no request was started. This depends on no earlier dialog still being
		// recorded, which is why the request-sending helpers call ShadowDialog.reset afterwards.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Clicks a submit button that sends a request; the progress dialog shows until the answer. */
	private static String sent(Activity a, int id) {
		click(a, id);
		// Fails with a NullPointerException if the click opened no dialog at all.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return latestToast();
	}

	/** Asks the SMS code through the screen's button; returns the code the screen received. */
	private static String smsCode(Activity a, int button) throws Exception {
		click(a, button);
		// Waits until the field is both non-null and non-empty. Reflection errors thrown inside
		// the condition surface as an AssertionError through waitFor.
		waitFor(() -> field(a, "code") != null && !"".equals(field(a, "code")));
		return (String) field(a, "code");
	}

	private static void register(String mobile, String pwd) throws Exception {
		RegisterActivity r = start(RegisterActivity.class);
		type(r, R.id.register_tel, mobile);
		type(r, R.id.register_code, smsCode(r, R.id.btn_register_code));
		type(r, R.id.register_psw, pwd, R.id.register_psw_confirm, pwd);
		// Registration must answer with this exact toast, or every test built on register fails
		// here.
		assertEquals("注册成功", sent(r, R.id.register_submit));
		// Cleared so that a later refused call in the same test does not see this progress dialog.
		ShadowDialog.reset();
	}

	private static LoginNewActivity logInNew(String name, String pwd) {
		LoginNewActivity a = start(LoginNewActivity.class);
		type(a, R.id.login_name, name, R.id.login_password, pwd);
		// The result toast is not checked here. Callers check isFinishing to tell whether the
		// log-in succeeded.
		sent(a, R.id.btn_login);
		ShadowDialog.reset();
		return a;
	}

	private static Intent started(Class<?> type) {
		Intent next = nextStarted();
		// Each call consumes the next recorded start, so consecutive calls check starts in order.
		// If nothing was started, next is null and the assertion throws.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static SharedPreferences settings() {
		return app().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static boolean logged(String tag, String text) {
		// A substring match: any message of the tag that contains text counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text)) return true;
		return false;
	}

	@Test
	public void loginNewStoresUserAndPushAlias() {
		// Pre-stored so the screen can fill in the login name from it, as the next assertion
		// checks.
		userInfo().edit().putString("mobile", "13800000001").commit();
		LoginNewActivity a = start(LoginNewActivity.class);
		assertEquals("13800000001", text(a, R.id.login_name));
		type(a, R.id.login_password, "123456");
		sent(a, R.id.btn_login);
		assertTrue(a.isFinishing());
		// The values are those the stub backend returns for user 1. The push alias and tags are
		// checked through the log lines.
		assertEquals(1, userInfo().getInt("id", 0));
		assertEquals("alias_1", userInfo().getString("jpushalias", ""));
		assertEquals("TCH001", userInfo().getString("myinvite_code", ""));
		assertTrue(logged("JPush", "alias=alias_1"));
		assertTrue(logged("JPush", "tags=[student]"));
	}

	@Test
	public void loginNewChecksInOrderShowsPasswordAndLinks() {
		LoginNewActivity a = start(LoginNewActivity.class);
		refused(a, R.id.btn_login, "请输入用户名或手机号码");
		type(a, R.id.login_name, "student");
		refused(a, R.id.btn_login, "请输入密码");
		type(a, R.id.login_password, "654321");
		// A wrong password keeps the screen open and stores no user id.
		assertEquals("用户名或密码错误", sent(a, R.id.btn_login));
		assertFalse(a.isFinishing());
		assertEquals(0, userInfo().getInt("id", 0));
		EditText pwd = a.findViewById(R.id.login_password);
		click(a, R.id.btn_login_showpwd);
		assertEquals("隐藏", text(a, R.id.btn_login_showpwd));
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(a, R.id.btn_login_showpwd);
		assertEquals("显示", text(a, R.id.btn_login_showpwd));
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The forgot-password link leaves the login screen open, while the register link finishes
		// it.
		click(a, R.id.tv_login_forget);
		started(ResetpwdActivity.class);
		assertFalse(a.isFinishing());
		click(a, R.id.tv_login_register);
		started(RegisterActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginActivityByPasswordAndBySmsCode() throws Exception {
		LoginActivity a = start(LoginActivity.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_login_password).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_login_code).getVisibility());
		type(a, R.id.login_name, "student", R.id.login_password, "123456");
		click(a, R.id.btn_login_username);
		waitFor(a::isFinishing);
		assertEquals(2, userInfo().getInt("id", 0));
		// The SMS log-in half below uses a fresh activity, because the first one has finished.
		assertFalse(userInfo().contains("password"));

		LoginActivity m = start(LoginActivity.class);
		click(m, R.id.tv_login_title_mobile);
		assertEquals(View.GONE, m.findViewById(R.id.layout_login_password).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.layout_login_code).getVisibility());
		click(m, R.id.login_code_ibtn);
		assertEquals("请输入手机号码", latestToast());
		type(m, R.id.login_mobile, "13800000004");
		click(m, R.id.btn_login_mobile);
		assertEquals("请输入验证码", latestToast());
		String code = smsCode(m, R.id.login_code_ibtn);
		// Once the code has arrived, this button is clickable again, unlike the register screen's,
		// which stays locked through its countdown.
		assertTrue(m.findViewById(R.id.login_code_ibtn).isClickable());
		// A wrong code is refused by the server rather than locally, so the toast has to be
		// awaited instead of read at once.
		type(m, R.id.login_code, "x" + code);
		click(m, R.id.btn_login_mobile);
		waitFor(() -> "用户名或密码错误".equals(latestToast()));
		type(m, R.id.login_code, code);
		click(m, R.id.btn_login_mobile);
		waitFor(m::isFinishing);
		assertEquals(4, userInfo().getInt("id", 0));
	}

	@Test
	public void registerWithCodeCountdownAndTypedInvite() throws Exception {
		RegisterActivity r = start(RegisterActivity.class);
		click(r, R.id.btn_register_code);
		assertEquals("请输入手机号码", latestToast());
		String mobile = freshMobile();
		type(r, R.id.register_tel, mobile);
		type(r, R.id.register_code, smsCode(r, R.id.btn_register_code));
		assertTrue(text(r, R.id.btn_register_code).startsWith("重新发送("));
		assertFalse(r.findViewById(R.id.btn_register_code).isClickable());
		// 61 seconds of simulated time on the main looper let the resend countdown run out,
		// restoring the plain label and clickability.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重新发送", text(r, R.id.btn_register_code));
		assertTrue(r.findViewById(R.id.btn_register_code).isClickable());
		type(r, R.id.register_psw, "abc123", R.id.register_psw_confirm, "abc123", R.id.register_spreading_code, "STU002");
		assertEquals("注册成功", sent(r, R.id.register_submit));
		assertTrue(r.isFinishing());
		started(LoginNewActivity.class);
		// With a default of -1, this passes only if registration left id stored as 0, not merely
		// absent.
		assertEquals(0, userInfo().getInt("id", -1));
		assertTrue(logInNew(mobile, "abc123").isFinishing());
	}

	@Test
	public void registerChecksInOrderScannerResultCodesAndAgreement() throws Exception {
		RegisterActivity r = start(RegisterActivity.class);
		// The checks run in a fixed order, and each step fixes one field. At the step with a wrong
		// code and a 5-character password, the code error wins, which shows the code is checked
		// before the password length.
		refused(r, R.id.register_submit, "请输入手机号码");
		type(r, R.id.register_tel, freshMobile());
		refused(r, R.id.register_submit, "请输入验证码");
		String code = smsCode(r, R.id.btn_register_code);
		type(r, R.id.register_code, code + "1", R.id.register_psw, "12345");
		refused(r, R.id.register_submit, "验证码有误");
		type(r, R.id.register_code, code, R.id.register_psw, "");
		refused(r, R.id.register_submit, "请输入密码");
		type(r, R.id.register_psw, "12345", R.id.register_psw_confirm, "54321");
		// The password is 5 characters and the confirmation differs, yet the length error is
		// shown. Here length is checked before match, the reverse of the reset screen below.
		refused(r, R.id.register_submit, "密码为6~16位字母和数字，请确认密码位数");
		type(r, R.id.register_psw, "12345678901234567");
		refused(r, R.id.register_submit, "密码为6~16位字母和数字，请确认密码位数");
		type(r, R.id.register_psw, "123456", R.id.register_psw_confirm, "123457");
		refused(r, R.id.register_submit, "密码输入不一致，请重新输入");
		type(r, R.id.register_psw_confirm, "123456");
		// The agreement box starts checked. This click unchecks it, and the second click restores
		// it.
		click(r, R.id.register_checkBox_agree);
		refused(r, R.id.register_submit, "请同意《服务条款》");
		click(r, R.id.register_checkBox_agree);

		click(r, R.id.btn_spreading_code);
		Intent scan = started(MipcaActivityCapture.class);
		// Simulates the scanner returning a "result" extra, which the screen copies into the
		// invite field.
		shadowOf(r).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "NOSUCH"));
		assertEquals("NOSUCH", text(r, R.id.register_spreading_code));
		assertEquals("邀请码有误，请确认", sent(r, R.id.register_submit));
		// With the invite cleared, the seeded student number is refused by the server as already
		// registered.
		type(r, R.id.register_spreading_code, "", R.id.register_tel, "13800000002");
		assertEquals("该手机号码已注册", sent(r, R.id.register_submit));
		assertFalse(r.isFinishing());

		click(r, R.id.tv_register_agreement);
		// Starts the agreement screen from the exact intent the register screen launched.
		AgreementActivity g = start(AgreementActivity.class, started(AgreementActivity.class));
		assertEquals("服务条款", text(g, R.id.titleTv));
		assertEquals(g.getString(R.string.agreement_content), text(g, R.id.tv_about_content));
		click(g, R.id.btn_title_back);
		assertTrue(g.isFinishing());
	}

	@Test
	public void resetPasswordWithSmsCode() throws Exception {
		String mobile = freshMobile();
		register(mobile, "first1");
		ResetpwdActivity a = start(ResetpwdActivity.class);
		type(a, R.id.resetpwd_mobile, mobile);
		type(a, R.id.resetpwd_code, smsCode(a, R.id.btn_resetpwd_code));
		type(a, R.id.resetpwd_psw, "second2", R.id.resetpwd_psw_confirm, "second2");
		assertEquals("登录密码修改成功", sent(a, R.id.btn_resetpwd));
		assertTrue(a.isFinishing());
		assertTrue(logInNew(mobile, "second2").isFinishing());
	}

	@Test
	public void resetChecksInOrderAndUnknownUser() throws Exception {
		ResetpwdActivity a = start(ResetpwdActivity.class);
		refused(a, R.id.btn_resetpwd, "请输入手机号码");
		refused(a, R.id.btn_resetpwd_code, "请输入手机号码");
		type(a, R.id.resetpwd_mobile, freshMobile());
		refused(a, R.id.btn_resetpwd, "请输入验证码");
		String code = smsCode(a, R.id.btn_resetpwd_code);
		type(a, R.id.resetpwd_code, "0" + code, R.id.resetpwd_psw, "12345");
		refused(a, R.id.btn_resetpwd, "验证码有误");
		type(a, R.id.resetpwd_code, code, R.id.resetpwd_psw, "");
		refused(a, R.id.btn_resetpwd, "请输入密码");
		type(a, R.id.resetpwd_psw, "12345", R.id.resetpwd_psw_confirm, "54321");
		// Unlike registration, a mismatch is reported before the 5-character length.
		refused(a, R.id.btn_resetpwd, "密码输入不一致，请重新输入");
		type(a, R.id.resetpwd_psw_confirm, "12345");
		refused(a, R.id.btn_resetpwd, "密码为6~16位字母和数字，请确认密码位数");
		type(a, R.id.resetpwd_psw, "123456", R.id.resetpwd_psw_confirm, "123456");
		assertEquals("登录密码修改失败", sent(a, R.id.btn_resetpwd));
		assertFalse(a.isFinishing());
	}

	@Test
	public void registerAndResetRefusedWithoutTheSentCode() throws Exception {
		String mobile = freshMobile(), form = "&password=123456";
		// Posting straight to the endpoints without a sent code must be refused. Registering the
		// same number afterwards succeeds, and the first password still logs in, showing that
		// neither direct call took effect.
		assertEquals(1, request(ConstUtils.BASEURL + "regist.php", "mobile=" + mobile + form).getInt("result"));
		register(mobile, "first1");
		assertEquals(1, request(ConstUtils.BASEURL + "findpassword.php", "userinfo=" + mobile + form).getInt("result"));
		assertTrue(logInNew(mobile, "first1").isFinishing());
	}

	@Test
	public void changePassword() throws Exception {
		String mobile = freshMobile();
		register(mobile, "old111");
		logInNew(mobile, "old111");
		LoginpwdUpdateActivity a = start(LoginpwdUpdateActivity.class);
		type(a, R.id.loginpwd_old, "old111", R.id.loginpwd_new, "new222", R.id.loginpwd_new_confirm, "new222");
		assertEquals("登录密码修改成功", sent(a, R.id.btn_loginpwd_submit));
		assertTrue(a.isFinishing());
		assertTrue(logInNew(mobile, "new222").isFinishing());
	}

	@Test
	public void changePasswordChecksInOrderWrongOldAndLoggedOut() {
		LoginpwdUpdateActivity a = start(LoginpwdUpdateActivity.class);
		refused(a, R.id.btn_loginpwd_submit, "请输入原密码");
		type(a, R.id.loginpwd_old, "123456");
		refused(a, R.id.btn_loginpwd_submit, "请输入新密码");
		type(a, R.id.loginpwd_new, "654321");
		refused(a, R.id.btn_loginpwd_submit, "新密码输入不一致，请重新输入");
		type(a, R.id.loginpwd_new, "123456", R.id.loginpwd_new_confirm, "123456");
		refused(a, R.id.btn_loginpwd_submit, "新旧密码相同，请重新输入新密码");
		type(a, R.id.loginpwd_new, "654321", R.id.loginpwd_new_confirm, "654321");
		// With no stored user, the server answers with the failure toast even though all local
		// checks passed.
		assertEquals("登录密码修改失败", sent(a, R.id.btn_loginpwd_submit));

		// The seeded teacher is logged in, so the server now checks the old password and rejects
		// the wrong one.
		logInTeacher();
		LoginpwdUpdateActivity t = start(LoginpwdUpdateActivity.class);
		type(t, R.id.loginpwd_old, "wrong0", R.id.loginpwd_new, "654321", R.id.loginpwd_new_confirm, "654321");
		assertEquals("原密码错误", sent(t, R.id.btn_loginpwd_submit));
		assertFalse(t.isFinishing());
	}

	@Test
	public void settingsSwitchesCacheAndLogout() throws Exception {
		logInTeacher();
		// Cleared first so that leftover images do not add to the expected total.
		ImageLoader.getInstance().getDiskCache().clear();
		File cached = write(app().getCacheDir(), 3072);
		File image = write(ImageLoader.getInstance().getDiskCache().getDirectory(), 2048);
		SettingActivity s = start(SettingActivity.class);
		// The shown size sums the app cache directory and the image disk cache, using integer KB:
		// (3072 + 2048) / 1024 = 5, giving "5KB".
		assertEquals((3072 + 2048) / 1024 + "KB", text(s, R.id.tv_cache));
		click(s, R.id.layout_clear_cache);
		assertEquals("缓存已清理", latestToast());
		assertEquals("0KB", text(s, R.id.tv_cache));
		assertFalse(cached.exists());
		assertFalse(image.exists());

		assertTrue(isOn(s, R.id.wiperSwitch_sound));
		click(s, R.id.wiperSwitch_sound);
		assertFalse(settings().getBoolean("sound", true));
		click(s, R.id.wiperSwitch_notice);
		assertFalse(settings().getBoolean("notice", true));
		// Turning notices off logs stopPush. resumePush is logged only after they are switched
		// back on.
		assertTrue(logged("JPush", "stopPush"));
		assertFalse(logged("JPush", "resumePush"));
		click(s, R.id.wiperSwitch_notice);
		assertTrue(settings().getBoolean("notice", false));
		assertTrue(logged("JPush", "resumePush"));

		assertEquals(View.VISIBLE, s.findViewById(R.id.layout_pwd).getVisibility());
		click(s, R.id.layout_setting_pwd);
		started(LoginpwdUpdateActivity.class);
		click(s, R.id.btn_login_exit);
		// Logging out stores id 0, resets the push tags and opens the login screen.
		assertEquals(0, userInfo().getInt("id", -1));
		assertTrue(logged("JPush", "tags=[nothing]"));
		started(LoginNewActivity.class);
		assertTrue(s.isFinishing());

		SettingActivity out = start(SettingActivity.class);
		// The sound switch shows the false stored by the earlier click. The password row and
		// logout button are hidden while logged out.
		assertFalse(isOn(out, R.id.wiperSwitch_sound));
		assertEquals(View.GONE, out.findViewById(R.id.layout_pwd).getVisibility());
		assertEquals(View.GONE, out.findViewById(R.id.btn_login_exit).getVisibility());
	}

	@Test
	public void notificationSwitchesLoadedFromServerStoredAndSent() throws Exception {
		logInTeacher();
		// All three are stored as false, yet the screen waits to show them on. This shows that the
		// values loaded from the server replace the stored ones.
		settings().edit().putBoolean("system_notification", false).putBoolean("comment_notification", false)
				.putBoolean("reply_notification", false).commit();
		NotificationSettingActivity a = start(NotificationSettingActivity.class);
		waitFor(() -> isOn(a, R.id.wiperSwitch_notification) && isOn(a, R.id.wiperSwitch_comment) && isOn(a, R.id.wiperSwitch_reply));
		click(a, R.id.wiperSwitch_comment);
		waitFor(() -> logged("NotificationSettingActivity", "change config done"));
		assertFalse(settings().getBoolean("comment_notification", true));

		// The stored value is true but the switch settles off, so the server's earlier change is
		// what gets shown. The log is cleared so the second wait needs a fresh "change config
		// done".
		settings().edit().putBoolean("comment_notification", true).commit();
		ShadowLog.reset();
		NotificationSettingActivity b = start(NotificationSettingActivity.class);
		waitFor(() -> !isOn(b, R.id.wiperSwitch_comment));
		assertTrue(isOn(b, R.id.wiperSwitch_reply));
		click(b, R.id.wiperSwitch_comment);
		waitFor(() -> logged("NotificationSettingActivity", "change config done"));
		assertTrue(settings().getBoolean("comment_notification", false));
	}
}
