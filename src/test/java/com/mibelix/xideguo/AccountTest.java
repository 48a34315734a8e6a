/*
 * Walks the account screens as a user would, in Robolectric. Flow starts activities, types, clicks
 * and follows started intents. server, taken fresh before each test, hands out the SMS and WeChat
 * codes and holds the user records being checked. Results are read on both sides: the SPUtil
 * settings the app writes and server.user. NEW, setUp and the static helpers are reused by
 * AccountRulesTest.
 */
package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import backend.BackendServer;
import com.mibelix.xideguo.activity.CompleteActivity;
import com.mibelix.xideguo.activity.HomeActivity;
import com.mibelix.xideguo.activity.LoginActivity;
import com.mibelix.xideguo.activity.MainActivity;
import com.mibelix.xideguo.activity.PhoneActivity;
import com.mibelix.xideguo.activity.RegisterActivity;
import com.mibelix.xideguo.activity.RetrievePasswordActivity;
import com.mibelix.xideguo.activity.RetrieveSuccessActivity;
import com.mibelix.xideguo.base.SPUtil;
import com.mibelix.xideguo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3-6: register, log in, WeChat login with phone binding, retrieve the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * The phone the register and bind flows claim as a new account; Flow.PHONE is the account that
   * already logs in with Flow.PASSWORD.
   */
  static final String NEW = "13900000002";
  /**
   * Static so the static helpers and AccountRulesTest can reach it; setUp reassigns it before each
   * test.
   */
  static BackendServer server;

  @Before
  public void setUp() {
    server = Flow.server();
  }

  /** Asks for a code for the phone in the field and types the one the stand-in sent. */
  static void code(Activity a, String phone, String url) {
    // The code is read only after Flow.toast sees the sent toast, so the request has been answered
    // first.
    Flow.click(a, R.id.tvCode);
    Flow.toast("验证码发送成功");
    // url names the endpoint the code was asked for, such as /api/user/phoneRegistered when
    // registering or /api/user/bindPhone when binding.
    Flow.type(a, R.id.etCode, server.code(phone, url));
  }

  /**
   * Only fills and taps; callers check the outcome, such as Flow.opened for MainActivity or
   * Flow.toast for a refusal.
   */
  static void logIn(Activity login, String phone, String password) {
    Flow.type(login, R.id.etPhone, phone);
    Flow.type(login, R.id.etPassword, password);
    Flow.click(login, R.id.tvLogin);
  }

  /** Picks a small picture in the system picker the avatar opens, and waits for its upload. */
  static void pickAvatar(Activity a) {
    Flow.click(a, R.id.ivAvatar);
    // The avatar tap must start a content picker; the same intent is what receiveResult answers
    // below.
    Intent pick = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The bytes of a 4x4 PNG, which the content resolver will serve for the picked URI.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri uri = Uri.parse("content://media/external/images/media/1");
    // After this, opening an input stream on the URI yields the PNG.
    shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
    // Delivers RESULT_OK with the URI, as if the user had chosen it in the picker.
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    // Waiting for the latest dialog to close keeps the following steps after the upload has ended.
    Flow.await(() -> !ShadowDialog.getLatestDialog().isShowing());
  }

  /** WeChat's auth reply, sent as WeChat sends it to the app's WXEntryActivity, which hands it on. */
  static void weChat(String code) {
    // The response carries only the code that server.wxCode issued for the given WeChat id and
    // nickname.
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.code = code;
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    // The SDK token marks the bundle as a WeChat message, which the entry activity's handleIntent
    // looks for.
    bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    Application app = RuntimeEnvironment.getApplication();
    // MMessageActV2.send builds and starts the intent aimed at the app's WXEntryActivity.
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = WXEntryActivity.class.getName();
    args.bundle = bundle;
    assertTrue(MMessageActV2.send(app, args));
    // Starting that intent runs handleIntent and onResp, which posts the WXEvent; a finishing
    // activity shows the reply was taken.
    assertTrue(Flow.start(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).isFinishing());
  }

  static boolean loggedIn() {
    // isLogin reads false when it was never written.
    return SPUtil.Companion.getBoolean("isLogin", false);
  }

  /** Job 3: phone, SMS code, password and agreement, then nickname (capped at 16) and avatar. */
  @Test
  public void registerAndCompleteTheProfile() {
    HomeActivity home = Flow.start(HomeActivity.class);
    Flow.click(home, R.id.tvRegister);
    RegisterActivity register = Flow.next(home, RegisterActivity.class);
    Flow.type(register, R.id.etPhone, NEW);
    code(register, NEW, "/api/user/phoneRegistered");
    Flow.type(register, R.id.etPassword, "secret1");
    Flow.click(register, R.id.cbAgree);
    Flow.click(register, R.id.tvNext);
    CompleteActivity complete = Flow.next(register, CompleteActivity.class);
    // Enter is disabled on arrival, before an avatar and a nickname are given.
    assertFalse(complete.findViewById(R.id.tvEnter).isEnabled());
    pickAvatar(complete);
    // Seventeen characters: with max 16 and an empty field, MyLengthFilter keeps 16 - 0 = 16 < 17,
    // so the first sixteen stay and the limit is toasted.
    Flow.type(complete, R.id.etNickname, "一二三四五六七八九十一二三四五六七");
    assertEquals("最多输入16个字", ShadowToast.getTextOfLatestToast());
    Flow.click(complete, R.id.tvEnter);
    Flow.opened(complete, MainActivity.class);
    // The profile is checked both in the settings the app stored and in the record the server
    // holds.
    assertTrue(loggedIn());
    assertEquals("一二三四五六七八九十一二三四五六", SPUtil.Companion.getString("nickname"));
    // The avatar URL comes back from the upload under the server's uploadFiles path.
    assertTrue(SPUtil.Companion.getString("avatar").startsWith(server.host() + "/uploadFiles/"));
    assertEquals("一二三四五六七八九十一二三四五六", server.user(NEW).get("nick"));
    assertEquals("secret1", server.user(NEW).get("password"));
  }

  /** Job 4: log in from the home screen; the login and the profile are stored. */
  @Test
  public void logInWithPhoneAndPassword() {
    HomeActivity home = Flow.start(HomeActivity.class);
    Flow.click(home, R.id.tvLogin);
    LoginActivity login = Flow.next(home, LoginActivity.class);
    logIn(login, Flow.PHONE, Flow.PASSWORD);
    Flow.opened(login, MainActivity.class);
    // The login screen finishes once MainActivity is open.
    assertTrue(login.isFinishing());
    assertTrue(loggedIn());
    // Login stores the phone and the account's nickname.
    assertEquals(Flow.PHONE, SPUtil.Companion.getString("phone"));
    assertEquals("小西", SPUtil.Companion.getString("nickname"));
  }

  /** Job 5: WeChat is not installed; its reply logs in, binding a phone first when the account has none. */
  @Test
  public void weChatLoginBindsAPhone() {
    HomeActivity home = Flow.start(HomeActivity.class);
    Flow.click(home, R.id.ivWechat);
    // The tap only toasts that WeChat is missing; weChat then delivers the reply directly.
    assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    weChat(server.wxCode("wx-1", "微信用户"));
    // A WeChat account with no phone goes on to PhoneActivity and is not logged in yet.
    PhoneActivity phone = Flow.next(home, PhoneActivity.class);
    assertFalse(loggedIn());
    assertFalse(phone.findViewById(R.id.tvFinish).isEnabled());
    Flow.type(phone, R.id.etPhone, NEW);
    code(phone, NEW, "/api/user/bindPhone");
    Flow.click(phone, R.id.tvFinish);
    Flow.opened(phone, MainActivity.class);
    assertTrue(loggedIn());
    assertEquals(NEW, SPUtil.Companion.getString("phone"));
    assertEquals("微信用户", SPUtil.Companion.getString("nickname"));
    // Binding links the WeChat id to the NEW account on the server.
    assertEquals("wx-1", server.user(NEW).get("wx"));
    // The same WeChat id now has a phone, so its next reply logs straight in, opens MainActivity
    // and finishes home.
    weChat(server.wxCode("wx-1", "微信用户"));
    Flow.opened(home, MainActivity.class);
    assertTrue(home.isFinishing());
  }

  /** Job 6: retrieve the password from the login screen; the old one is refused, the new one logs in. */
  @Test
  public void retrieveTheForgottenPassword() {
    LoginActivity login = Flow.start(LoginActivity.class);
    // A password typed before leaving lets the test check that returning clears it.
    Flow.type(login, R.id.etPassword, Flow.PASSWORD);
    Flow.click(login, R.id.tvForgetPassword);
    RetrievePasswordActivity retrieve = Flow.next(login, RetrievePasswordActivity.class);
    assertEquals("找回密码", Flow.text(retrieve, R.id.tvTitle));
    // Finish stays disabled until phone, code and password are given.
    assertFalse(retrieve.findViewById(R.id.tvFinish).isEnabled());
    Flow.type(retrieve, R.id.etPhone, Flow.PHONE);
    code(retrieve, Flow.PHONE, "/api/user/resetPasswordByPhone");
    Flow.type(retrieve, R.id.etPassword, "newpass1");
    Flow.click(retrieve, R.id.tvFinish);
    RetrieveSuccessActivity success = Flow.next(retrieve, RetrieveSuccessActivity.class);
    assertEquals("找回密码成功！", Flow.text(success, R.id.tvResult));
    // On this path the success screen hides the back arrow and offers only the finish button.
    assertEquals(View.GONE, success.findViewById(R.id.ivBack).getVisibility());
    Flow.click(success, R.id.tvFinish);
    // Finishing comes back to the same login screen with its password emptied.
    assertEquals("", Flow.text(login, R.id.etPassword));
    logIn(login, Flow.PHONE, Flow.PASSWORD);
    // The old password is refused after the reset.
    Flow.toast("手机号或密码错误");
    logIn(login, Flow.PHONE, "newpass1");
    Flow.opened(login, MainActivity.class);
  }
}
