package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import backend.BackendServer;
import com.bumptech.glide.Glide;
import com.mibelix.xideguo.base.SPUtil;
import com.mibelix.xideguo.http.Api;
import com.mibelix.xideguo.http.PostOkHttp;
import com.tencent.bugly.Bugly;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The tests' shared steps: the backend stand-in, waiting for its replies, moving between screens. */
public final class Flow {
  public static final String PHONE = "13800000001";
  public static final String PASSWORD = "123456";

  private Flow() {}

  /**
   * The backend stand-in in its seed state, which holds the account PHONE/PASSWORD named "小西".
   * The app's process-wide singletons start afresh too, as in a new process: Robolectric keeps
   * static state between tests, and the screens of earlier tests are never destroyed.
   */
  public static BackendServer server() {
    BackendServer server = BackendServer.start();
    server.reset();
    try {
      Field bus = EventBus.class.getDeclaredField("defaultInstance");
      bus.setAccessible(true);
      bus.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    Bugly.applicationContext = RuntimeEnvironment.getApplication();
    Glide.tearDown();
    return server;
  }

  /** Runs the main thread until the condition holds, as replies arrive from the server. */
  public static void await(BooleanSupplier condition) {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("timed out");
  }

  /** Lets time pass on the main thread (the app's delayed refreshes and timers). */
  public static void pass(long millis) {
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /** The device's last known GPS fix. */
  public static void locate(double latitude, double longitude) {
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
  }

  /** Waits for a toast with that text. */
  public static void toast(String text) {
    await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Posts the params (name, value pairs) through the app's own PostOkHttp and returns the reply's data. */
  public static String post(String url, String... params) {
    HashMap<String, String> map = new HashMap<>();
    for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
    String[] data = {null};
    new PostOkHttp(RuntimeEnvironment.getApplication(), url, map, false, "").post(reply -> data[0] = reply);
    await(() -> data[0] != null);
    return data[0];
  }

  /** Logs PHONE in through the app's own login request and stores the login as LoginActivity does. */
  public static void login() {
    post(Api.Companion.getLogin(), "username", PHONE, "password", PASSWORD, "remember-me", "on");
    SPUtil.Companion.setBoolean("isLogin", true);
    SPUtil.Companion.setString("phone", PHONE);
    SPUtil.Companion.setString("nickname", "小西");
  }

  public static <T extends Activity> T start(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  public static <T extends Activity> T start(Class<T> type) {
    return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
  }

  /** Waits until `from` opens a screen, which must be of that type, and returns its intent. */
  public static Intent opened(Activity from, Class<?> type) {
    ShadowActivity shadow = shadowOf(from);
    await(() -> shadow.peekNextStartedActivity() != null);
    Intent intent = shadow.getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Starts the screen that `from` opens next, which must be of that type. */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    return start(type, opened(from, type));
  }

  public static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  public static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  public static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  public static String text(Activity activity, int id) {
    return text(activity.getWindow().getDecorView(), id);
  }
}
