package com.mibelix.xideguo;

import static com.mibelix.xideguo.AccountTest.NEW;
import static com.mibelix.xideguo.AccountTest.logIn;
import static com.mibelix.xideguo.AccountTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.mibelix.xideguo.activity.CompleteActivity;
import com.mibelix.xideguo.activity.HomeActivity;
import com.mibelix.xideguo.activity.LoginActivity;
import com.mibelix.xideguo.activity.MainActivity;
import com.mibelix.xideguo.activity.PersonalActivity;
import com.mibelix.xideguo.activity.PhoneActivity;
import com.mibelix.xideguo.activity.RegisterActivity;
import com.mibelix.xideguo.activity.RetrievePasswordActivity;
import com.mibelix.xideguo.activity.RetrieveSuccessActivity;
import com.mibelix.xideguo.base.SPUtil;
import com.mibelix.xideguo.bean.FileBean;
import com.mibelix.xideguo.http.Api;
import com.mibelix.xideguo.http.PostOkHttp;
import com.mibelix.xideguo.http.PostOkHttpFile;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the account jobs rest on: button states, input checks, login branches, PostOkHttp's routing. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
  @Before
  public void setUp() {
    // Reuses AccountTest's setup so that AccountTest.server and the shared helpers point at this
    // test's server.
    new AccountTest().setUp();
  }

  /**
   * This is the latest toast only; any earlier toast shown in the same step is not checked.
   */
  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** Register's next button needs an 11-character phone, a code of 4+, a 6-16 password and the agreement. */
  @Test
  public void registerNextWaitsForEveryCondition() {
    RegisterActivity register = Flow.start(RegisterActivity.class);
    View next = register.findViewById(R.id.tvNext);
    assertFalse(next.isEnabled());
    Flow.type(register, R.id.etPhone, NEW);
    Flow.type(register, R.id.etCode, "1234");
    Flow.type(register, R.id.etPassword, "123456");
    assertFalse(next.isEnabled());
    Flow.click(register, R.id.cbAgree);
    assertTrue(next.isEnabled());
    // Seventeen characters is one over the limit, and the 16 that follow enable the button again.
    Flow.type(register, R.id.etPassword, "12345678901234567");
    assertFalse(next.isEnabled());
    Flow.type(register, R.id.etPassword, "1234567890123456");
    assertTrue(next.isEnabled());
    // A 3-character code is below the minimum of 4.
    Flow.type(register, R.id.etCode, "123");
    assertFalse(next.isEnabled());
  }

  /** An empty or malformed phone gets no code; a sent code locks the button for 59 s. */
  @Test
  public void registerCodeChecksThePhoneAndCountsDown() {
    RegisterActivity register = Flow.start(RegisterActivity.class);
    Flow.click(register, R.id.tvCode);
    assertEquals("手机号不能为空", toast());
    // Eleven characters, yet refused on format, unlike NEW, which differs only in its first digit.
    Flow.type(register, R.id.etPhone, "23900000002");
    Flow.click(register, R.id.tvCode);
    assertEquals("手机号格式不对", toast());
    Flow.type(register, R.id.etPhone, NEW);
    Flow.click(register, R.id.tvCode);
    Flow.toast("验证码发送成功");
    // Runs the countdown's first tick so the label shows 59s.
    Flow.pass(0);
    TextView code = register.findViewById(R.id.tvCode);
    assertEquals("59s", code.getText().toString());
    assertFalse(code.isEnabled());
    // After 59 s both the label and the button are back.
    Flow.pass(59000);
    assertEquals("获取验证码", code.getText().toString());
    assertTrue(code.isEnabled());
  }

  /** Login's button enables at 11 characters and a 6-16 password; a malformed phone and a wrong password are refused. */
  @Test
  public void loginRefusesAMalformedPhoneAndAWrongPassword() {
    LoginActivity login = Flow.start(LoginActivity.class);
    View button = login.findViewById(R.id.tvLogin);
    assertFalse(button.isEnabled());
    // The button stays off with a 5-character password, yet the phone's format toast still shows.
    logIn(login, "23800000001", "12345");
    assertFalse(button.isEnabled());
    assertEquals("手机号格式不对", toast());
    // A well-formed phone with a wrong password enables the button; only the server refuses the
    // login.
    logIn(login, Flow.PHONE, "654321");
    assertTrue(button.isEnabled());
    Flow.toast("手机号或密码错误");
    assertFalse(loggedIn());
  }

  /** An account without a nickname completes its profile first; a later login stores the avatar it got. */
  @Test
  public void loginWithoutNicknameCompletesTheProfileFirst() {
    // The null nickname is what sends this login to CompleteActivity instead of main.
    AccountTest.server.addUser(NEW, "secret1", null);
    LoginActivity login = Flow.start(LoginActivity.class);
    logIn(login, NEW, "secret1");
    CompleteActivity complete = Flow.next(login, CompleteActivity.class);
    assertFalse(loggedIn());
    AccountTest.pickAvatar(complete);
    Flow.type(complete, R.id.etNickname, "新人");
    Flow.click(complete, R.id.tvEnter);
    Flow.opened(complete, MainActivity.class);
    String avatar = SPUtil.Companion.getString("avatar");
    // Clearing the stored avatar shows that the next login writes it again from the server's data.
    SPUtil.Companion.setString("avatar", "");
    login = Flow.start(LoginActivity.class);
    logIn(login, NEW, "secret1");
    Flow.opened(login, MainActivity.class);
    // The avatar is stored as the address of a file uploaded to the test server.
    assertTrue(avatar.startsWith(AccountTest.server.host() + "/uploadFiles/"));
    assertEquals(avatar, SPUtil.Companion.getString("avatar"));
  }

  /** A login asked for by payment posts LoginEvent: the login and home screens close, no main screen opens. */
  @Test
  public void loginForPaymentClosesTheLoginScreens() {
    // source=payment makes the login post LoginEvent instead of opening main.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("source", "payment");
    HomeActivity home = Flow.start(HomeActivity.class, intent);
    Flow.click(home, R.id.tvLogin);
    LoginActivity login = Flow.next(home, LoginActivity.class);
    logIn(login, Flow.PHONE, Flow.PASSWORD);
    // Login finishes only after the network reply, so the test waits rather than asserting at
    // once.
    Flow.await(login::isFinishing);
    assertTrue(home.isFinishing());
    assertTrue(loggedIn());
    // No activity is started; the screens only close.
    assertNull(shadowOf(login).getNextStartedActivity());
  }

  /** Reset from Personal (type 1): the stored phone is filled in and locked; the success screen keeps back only. */
  @Test
  public void resetThePasswordFromPersonal() {
    Flow.login();
    PersonalActivity personal = Flow.start(PersonalActivity.class);
    Flow.click(personal, R.id.tvModifyPassword);
    RetrievePasswordActivity reset = Flow.next(personal, RetrievePasswordActivity.class);
    assertEquals("重置密码", Flow.text(reset, R.id.tvTitle));
    assertEquals(Flow.PHONE, Flow.text(reset, R.id.etPhone));
    assertFalse(reset.findViewById(R.id.etPhone).isEnabled());
    // The code comes through the same reset endpoint the login screen uses.
    AccountTest.code(reset, Flow.PHONE, "/api/user/resetPasswordByPhone");
    Flow.type(reset, R.id.etPassword, "newpass1");
    assertTrue(reset.findViewById(R.id.tvFinish).isEnabled());
    Flow.click(reset, R.id.tvFinish);
    RetrieveSuccessActivity success = Flow.next(reset, RetrieveSuccessActivity.class);
    assertEquals("修改密码成功！", Flow.text(success, R.id.tvResult));
    assertEquals(View.VISIBLE, success.findViewById(R.id.ivBack).getVisibility());
    assertEquals(View.GONE, success.findViewById(R.id.tvFinish).getVisibility());
    // The server itself now holds the new password.
    assertEquals("newpass1", AccountTest.server.user(Flow.PHONE).get("password"));
  }

  /** State 10001 (no session) clears the login and reopens the home screen with its toast. */
  @Test
  public void expiredSessionReopensTheHomeScreen() {
    // Only the local flag is set and the server has no session, so the bind request is answered
    // with 10001.
    SPUtil.Companion.setBoolean("isLogin", true);
    PhoneActivity phone = Flow.start(PhoneActivity.class);
    Flow.type(phone, R.id.etPhone, NEW);
    Flow.type(phone, R.id.etCode, "123456");
    Flow.click(phone, R.id.tvFinish);
    Flow.opened(phone, HomeActivity.class);
    assertEquals("cookie已失效，请重新登录", toast());
    assertFalse(loggedIn());
  }

  /** State 20003 (a blocked account) shows its dialog, whose button reopens the home screen. */
  @Test
  public void blockedAccountGetsItsDialog() {
    // ban makes the server answer this account's login with state 20003.
    AccountTest.server.ban(Flow.PHONE);
    LoginActivity login = Flow.start(LoginActivity.class);
    logIn(login, Flow.PHONE, Flow.PASSWORD);
    // The dialog appears only after the reply, so the test waits for it.
    Flow.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("您的帐号已被关入小黑屋，请联系客服人员处理", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.opened(login, HomeActivity.class);
    assertFalse(loggedIn());
  }

  /** A reply that is not the backend's JSON (here an image) shows a message through both posts, and reaches no callback. */
  @Test
  public void aReplyThatIsNotJsonShowsAMessage() throws Exception {
    // A file the server does serve, so a body arrives but it is not JSON.
    String image = Api.Companion.getPictureUrl() + "/uploadFiles/seed/p1s.png";
    // fail turns any callback into a test failure; only the toast count shows the error path ran.
    new PostOkHttp(RuntimeEnvironment.getApplication(), image, new HashMap<>(), false, "").post(data -> fail(data));
    Flow.await(() -> ShadowToast.shownToastCount() == 1);
    // An empty temp file is enough, because only the reply is checked.
    File file = File.createTempFile("picture", ".png");
    List<FileBean> files = List.of(new FileBean("file", file.getName(), file));
    new PostOkHttpFile(RuntimeEnvironment.getApplication(), files, image, new HashMap<>(), false, "").post(data -> fail(data));
    Flow.await(() -> ShadowToast.shownToastCount() == 2);
  }
}
