package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.mibelix.xideguo.activity.HomeActivity;
import com.mibelix.xideguo.activity.MainActivity;
import com.mibelix.xideguo.activity.SplashActivity;
import com.mibelix.xideguo.base.SPUtil;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: splash, permission request, then the login home screen or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Before
  public void setUp() {
    Flow.server();
  }

  /** Starts the manifest's launcher activity, waits out the splash and answers its permission request. */
  private SplashActivity launch(int answer) {
    Application app = RuntimeEnvironment.getApplication();
    SplashActivity splash = Flow.start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    Flow.pass(3000);
    ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, answer);
    splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    return splash;
  }

  @Test
  public void withoutStoredLoginReachesTheLoginHome() {
    Flow.next(launch(PackageManager.PERMISSION_GRANTED), HomeActivity.class);
  }

  @Test
  public void withStoredLoginReachesTheMainScreen() {
    SPUtil.Companion.setBoolean("isLogin", true);
    Flow.next(launch(PackageManager.PERMISSION_GRANTED), MainActivity.class);
  }

  @Test
  public void deniedPermissionOffersTheSettingsPage() {
    SplashActivity splash = launch(PackageManager.PERMISSION_DENIED);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("已禁用权限，请手动授予", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.pass(0);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
  }
}
