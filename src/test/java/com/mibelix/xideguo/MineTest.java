package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.mibelix.xideguo.activity.*;
import com.mibelix.xideguo.base.SPUtil;
import com.mibelix.xideguo.fragment.MineFragment;
import com.mibelix.xideguo.http.Api;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17–20: Mine and Personal, my coupons, Settings, and leaving the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
  private static final String CHANGE = "/api/user/changePhone", NEW_PHONE = "13900000009";
  private BackendServer server;
  /**
   * Set by mine() and by the back-key test, so the tab's click targets can be found on it.
   */
  private MainActivity main;

  @Before
  public void setUp() {
    // The server reset must come before the login, which is a real request against the seed
    // account.
    server = Flow.server();
    Flow.login();
  }

  /** The Mine tab's view on a started main screen. */
  private View mine() {
    main = Flow.start(MainActivity.class);
    // Clicking the tab only queues the fragment transaction; pass(0) runs it, so the MineFragment
    // is in the fragment manager before the loop looks for it.
    Flow.click(main, R.id.tvMine);
    Flow.pass(0);
    for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MineFragment) return f.requireView();
    throw new AssertionError("no Mine tab");
  }

  /** The address Glide was last asked to show in that view. */
  private static Object shown(View view) throws ReflectiveOperationException {
    // A new target wraps the same view, so getRequest reads the request Glide stored on that view,
    // not on the target.
    Object request = new DrawableImageViewTarget((ImageView) view).getRequest();
    // The private model field holds whatever was passed to load, here the avatar address string.
    Field model = request.getClass().getDeclaredField("model");
    model.setAccessible(true);
    return model.get(request);
  }

  private static Intent home(Activity from) {
    Intent intent = Flow.opened(from, HomeActivity.class);
    // The clear-task flag means the app's task is dropped and HomeActivity is opened over it.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    // The default true makes the check fail unless isLogin was written as false; a missing key is
    // not enough.
    assertFalse(SPUtil.Companion.getBoolean("isLogin", true));
    return intent;
  }

  /** Job 17: Mine shows the nickname; Personal shows the profile and renames through ModifyNicknameActivity, which Mine follows. */
  @Test
  public void mineAndPersonalShowAndRenameTheUser() {
    View mine = mine();
    assertEquals("小西", Flow.text(mine, R.id.tvNickname));
    mine.findViewById(R.id.tvNickname).performClick();
    // Clicking the nickname on Mine opens Personal. The phone shows up only once Personal's
    // request returns.
    PersonalActivity personal = Flow.next(main, PersonalActivity.class);
    Flow.await(() -> Flow.text(personal, R.id.tvPhone).equals(Flow.PHONE));
    assertEquals("小西 未绑定", Flow.text(personal, R.id.tvNickname) + " " + Flow.text(personal, R.id.tvWechat));
    Flow.click(personal, R.id.tvNickname);
    ModifyNicknameActivity modify = Flow.next(personal, ModifyNicknameActivity.class);
    Flow.type(modify, R.id.etNickname, "大西");
    Flow.click(modify, R.id.tvRight);
    // The modify screen finishes only after the server takes the new name, so the next checks see
    // it stored.
    Flow.await(modify::isFinishing);
    assertEquals("大西", server.user(Flow.PHONE).get("nick"));
    // Both the still-open Personal screen and the Mine tab must show the new name without being
    // restarted.
    assertEquals("大西 大西", Flow.text(personal, R.id.tvNickname) + " " + Flow.text(mine, R.id.tvNickname));
  }

  /** A picked avatar is uploaded, saved on the account, stored and shown on Mine. */
  @Test
  public void newAvatarIsUploadedSavedAndShown() throws ReflectiveOperationException {
    View mine = mine();
    mine.findViewById(R.id.ivAvatar).performClick();
    PersonalActivity personal = Flow.next(main, PersonalActivity.class);
    Flow.click(personal, R.id.ivAvatar);
    // Personal asks for the picture with a content request for a result. Its intent is passed back
    // unchanged so the request matches.
    ShadowActivity.IntentForResult pick = shadowOf(personal).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    Uri uri = Uri.parse("content://media/avatar");
    // Three bytes are enough to give the upload a body. The resolver returns them for this content
    // address.
    shadowOf(personal.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    shadowOf(personal).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    // The stored avatar is empty until the upload and the save have both replied.
    Flow.await(() -> !SPUtil.Companion.getString("avatar").isEmpty());
    String avatar = SPUtil.Companion.getString("avatar");
    assertTrue(avatar.startsWith(server.host() + "/uploadFiles/"));
    assertNotNull(server.user(Flow.PHONE).get("photo"));
    // Lets the Mine tab react to the new avatar before Glide's request on its view is read.
    Flow.pass(0);
    assertEquals(avatar, shown(mine.findViewById(R.id.ivAvatar)));
  }

  /** ChangePhoneActivity sends a code to the old and to the new number, changes the phone, then asks for a new login. */
  @Test
  public void changePhoneWithBothCodesThenLogsOut() {
    PersonalActivity personal = Flow.start(PersonalActivity.class);
    Flow.click(personal, R.id.tvPhone);
    ChangePhoneActivity change = Flow.next(personal, ChangePhoneActivity.class);
    // The change screen opens with the current phone already filled in.
    assertEquals(Flow.PHONE, Flow.text(change, R.id.etPhone));
    Flow.click(change, R.id.tvCode);
    Flow.await(() -> !change.findViewById(R.id.tvCode).isEnabled());
    Flow.type(change, R.id.etCode, server.code(Flow.PHONE, CHANGE));
    Flow.type(change, R.id.etNewPhone, NEW_PHONE);
    Flow.click(change, R.id.tvNewCode);
    Flow.await(() -> !change.findViewById(R.id.tvNewCode).isEnabled());
    Flow.type(change, R.id.etNewCode, server.code(NEW_PHONE, CHANGE));
    // Finish is enabled only now, with the old code, the new phone and the new code all filled in.
    assertTrue(change.findViewById(R.id.tvFinish).isEnabled());
    Flow.click(change, R.id.tvFinish);
    Flow.toast("修改成功，请重新登录");
    assertNotNull(server.user(NEW_PHONE));
    // After the phone change, the same logged-out home screen is expected as after a logout.
    home(change);
  }

  /** Personal shows the WeChat bind state from user/my and unbinds after its dialog. */
  @Test
  public void wechatBindStateAndUnbind() {
    // Binds WeChat on the server first, so the state comes from the user/my reply, not from
    // anything Personal did.
    Flow.post(Api.Companion.getBind(), "code", server.wxCode("wx-1", "小西"));
    PersonalActivity personal = Flow.start(PersonalActivity.class);
    Flow.await(() -> Flow.text(personal, R.id.tvWechat).equals("已绑定"));
    Flow.click(personal, R.id.tvWechat);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("要解除与微信账号的绑定吗?", shadowOf(dialog).getMessage().toString());
    // The positive button confirms the unbind; the label then flips back and the account's wx
    // field is cleared.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.await(() -> Flow.text(personal, R.id.tvWechat).equals("未绑定"));
    assertNull(server.user(Flow.PHONE).get("wx"));
  }

  /** Job 18: my coupons shows the empty view without coupons, and Mine opens the list of the account's coupons. */
  @Test
  public void myCouponsListOrEmpty() {
    CouponActivity none = Flow.start(CouponActivity.class);
    // Before any coupon is given, the list comes back empty and the empty view is shown.
    Flow.await(() -> none.findViewById(R.id.iEmpty).getVisibility() == View.VISIBLE);
    server.giveCoupon(Flow.PHONE, 2);
    mine().findViewById(R.id.tvCoupon).performClick();
    CouponActivity coupons = Flow.next(main, CouponActivity.class);
    RecyclerView list = coupons.findViewById(R.id.rvList);
    Flow.await(() -> list.getAdapter().getItemCount() > 0);
    // Lets the list lay out, so the row at position 0 has a view holder.
    Flow.pass(100);
    View row = list.findViewHolderForAdapterPosition(0).itemView;
    // The row text is checked together with the title, in one joined string.
    assertEquals("我的优惠券 满30减5 ￥5.00 满￥30.00可用", String.join(" ", Flow.text(coupons, R.id.tvTitle), Flow.text(row, R.id.tvName),
        Flow.text(row, R.id.tvPrice), Flow.text(row, R.id.tvCondition)));
    assertEquals(View.GONE, coupons.findViewById(R.id.iEmpty).getVisibility());
  }

  /** Job 19: Settings shows the image cache's size and clears it. */
  @Test
  public void settingsShowsAndClearsTheImageCache() throws Exception {
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache");
    dir.mkdirs();
    // The file is written into Glide's disk cache folder before Settings starts, so the size is
    // read on start: 2048 bytes reads as 2.00KB.
    Files.write(new File(dir, "image").toPath(), new byte[2048]);
    SettingActivity settings = Flow.start(SettingActivity.class);
    assertEquals("2.00KB", Flow.text(settings, R.id.tvSize));
    Flow.click(settings, R.id.tvClear);
    // Clearing runs through the main looper, so time passes before the label reads 0B.
    Flow.pass(100);
    assertEquals("0B", Flow.text(settings, R.id.tvSize));
  }

  /** About opens contact us (phone and email from systemSet) and the user agreement in WebActivity. */
  @Test
  public void aboutShowsContactAndAgreement() {
    SettingActivity settings = Flow.start(SettingActivity.class);
    Flow.click(settings, R.id.tvAbout);
    AboutUsActivity about = Flow.next(settings, AboutUsActivity.class);
    Flow.click(about, R.id.tvContact);
    ContactUsActivity contact = Flow.next(about, ContactUsActivity.class);
    // The contact text is filled in after the systemSet reply, so the test waits for it.
    Flow.await(() -> Flow.text(contact, R.id.tvContact).equals("电话：0571-88886666\n邮箱：service@xideguo.example"));
    // Contact was started by hand and About is still there, so About can open the agreement next.
    Flow.click(about, R.id.tvProtocol);
    WebView web = Flow.next(about, WebActivity.class).findViewById(R.id.wvWeb);
    assertEquals("http://app.example/text/userAgreement.html", shadowOf(web).getLastLoadedUrl());
  }

  /** Feedback refuses empty text, then is sent and closes. */
  @Test
  public void feedbackIsSentAndCloses() {
    SettingActivity settings = Flow.start(SettingActivity.class);
    Flow.click(settings, R.id.tvFeedback);
    FeedbackActivity feedback = Flow.next(settings, FeedbackActivity.class);
    // The first tap with an empty field only gives a toast and sends nothing.
    Flow.click(feedback, R.id.tvFinish);
    Flow.toast("请输入您的反馈意见");
    Flow.type(feedback, R.id.etFeedback, "希望多些热带水果");
    Flow.click(feedback, R.id.tvFinish);
    Flow.toast("感谢您的反馈意见");
    // After the thanks toast, the screen is finishing and the server holds exactly one feedback
    // entry.
    assertTrue(feedback.isFinishing());
    assertEquals(List.of("希望多些热带水果"), server.feedback());
  }

  /** Logout clears the stored login and opens HomeActivity over a cleared task. */
  @Test
  public void logoutClearsTheLogin() {
    SettingActivity settings = Flow.start(SettingActivity.class);
    Flow.click(settings, R.id.tvLogout);
    home(settings);
    // Logout also empties the stored nickname.
    assertEquals("", SPUtil.Companion.getString("nickname"));
  }

  /** Job 20: a first back on the main screen only hints; a second within 2 s finishes every screen. */
  @Test
  public void backTwiceWithinTwoSecondsLeaves() {
    main = Flow.start(MainActivity.class);
    // A second screen is started so that the test can check that leaving also finishes screens
    // other than main.
    SettingActivity settings = Flow.start(SettingActivity.class);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    main.dispatchKeyEvent(back);
    // The first back only gives the hint toast; main keeps running.
    assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    assertFalse(main.isFinishing());
    // The second back comes well within two seconds of the first, so it leaves and finishes every
    // screen.
    main.dispatchKeyEvent(back);
    assertTrue(main.isFinishing() && settings.isFinishing());
  }
}
