/*
 * Drives the app's start-up under Robolectric: each test launches SplashActivity from the
 * package's launch intent, lets the splash delay pass and answers the permission request the
 * splash made, then checks which screen opens next. The controller field keeps the launched
 * activity's lifecycle, so a test can pause it and resume it after a trip to the settings page.
 */
package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import com.mibelix.xideguo.activity.HomeActivity;
import com.mibelix.xideguo.activity.MainActivity;
import com.mibelix.xideguo.activity.SplashActivity;
import com.mibelix.xideguo.base.SPUtil;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Job 1: splash, permission request, then the login home screen or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private ActivityController<SplashActivity> controller;

  @Before
  public void setUp() {
    Flow.server();
  }

  /** Starts the manifest's launcher activity, waits out the splash and answers its permission request. */
  private SplashActivity launch(int answer) {
    Application app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    SplashActivity splash = controller.get();
    // The permission request is only read after this delay. If SplashActivity has not asked by
    // then, getLastRequestedPermission gives null and the next line throws.
    Flow.pass(3000);
    ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
    // Every requested permission gets the same answer, so a test can grant all or deny all but not
    // mix them. The answer goes straight to the callback because no system dialog exists here.
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, answer);
    splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    return splash;
  }

  @Test
  public void withoutStoredLoginReachesTheLoginHome() {
    Flow.next(launch(PackageManager.PERMISSION_GRANTED), HomeActivity.class);
  }

  /** With a stored login the main screen opens; low memory then leaves the app running. */
  @Test
  public void withStoredLoginReachesTheMainScreen() {
    // Stored before launch, because the screen is chosen after the permission answer that launch
    // gives.
    SPUtil.Companion.setBoolean("isLogin", true);
    Flow.next(launch(PackageManager.PERMISSION_GRANTED), MainActivity.class);
    // ShadowProcess records calls to Process.killProcess, so this checks that the app's low-memory
    // handling does not kill its own pid.
    RuntimeEnvironment.getApplication().onLowMemory();
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
  }

  /** A denial offers the settings page; back from it with the permissions granted, the app is entered. */
  @Test
  public void deniedPermissionOffersTheSettingsPage() {
    SplashActivity splash = launch(PackageManager.PERMISSION_DENIED);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("已禁用权限，请手动授予", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.pass(0);
    // getNextStartedActivity removes the intent from the shadow's queue of started activities.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
    // These are granted at the application level, as the user would grant them on the settings
    // page.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    // Replays leaving for settings and coming back. The move to HomeActivity is expected from this
    // return alone, with no new permission callback.
    controller.pause().stop().restart().resume();
    Flow.next(splash, HomeActivity.class);
  }
}
