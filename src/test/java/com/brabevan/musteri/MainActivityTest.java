/*
 * Runs the real activity under Robolectric and drives the ApkUpdater plugin the way page script
 * would, by posting raw bridge messages into the WebView's JavaScript interface. Replies are read
 * back from the last JavaScript the WebView evaluated. Downloads go to Robolectric's shadow
 * DownloadManager, whose queued requests and statuses the tests inspect and set. Download-complete
 * broadcasts are sent by hand to show when the completion receiver installs, gives up or stays
 * registered. Each test starts from a fresh activity with the install permission granted.
 */
package com.brabevan.musteri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Used both to send completion broadcasts and to ask whether a receiver is still registered for
   * them.
   */
  private static final Intent COMPLETE = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
  private static final String URL = "{\"url\":\"https://example.com/app.apk\"}";
  private Application app;
  private ActivityController<MainActivity> controller;
  private DownloadManager downloads;

  @Before
  public void start() {
    // Gives the bridge a current WebView package and version to find when the activity starts.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    app = RuntimeEnvironment.getApplication();
    // Granted here so that only the refusal test covers the denied case.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    downloads = app.getSystemService(DownloadManager.class);
  }

  /**
   * Builds the same message page script sends, so the call goes through the bridge's routing and
   * not a direct plugin call.
   */
  private String download(String options) {
    WebView webView = controller.get().getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"ApkUpdater\","
        + "\"methodName\":\"downloadAndInstall\",\"options\":" + options + "}");
    // The plugin call may run on a non-main looper, so every looper is drained first; the main
    // looper is idled last so a reply posted back to it is evaluated before it is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    ShadowLooper.idleMainLooper();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /**
   * Idling the main looper makes the registered receiver handle the broadcast before the caller
   * asserts.
   */
  private void complete(long id) {
    app.sendBroadcast(new Intent(COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void startsWithApkUpdaterRegistered() {
    assertNotNull(controller.get().getBridge().getPlugin("ApkUpdater"));
  }

  @Test
  public void downloadsTheUpdate() throws Exception {
    // Created beforehand to show that a file left over at the destination is deleted before the
    // new download is queued.
    File old = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "uludag-mezar-bakim-guncelleme.apk");
    assertTrue(old.createNewFile());
    String js = download(URL);
    // The shadow DownloadManager hands out ids from 0, so the first request is id 0.
    assertTrue(js, js.contains("\"downloadId\":0"));
    assertFalse(old.exists());
    DownloadManager.Request request = shadowOf(downloads).getRequest(0);
    assertEquals("Uludag Mezar Bakim guncelleniyor", shadowOf(request).getTitle());
    assertEquals("Yeni surum indiriliyor", shadowOf(request).getDescription());
    assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
    assertEquals(Uri.fromFile(old), shadowOf(request).getDestination());
  }

  @Test
  public void installsWhenDone() {
    download(URL);
    // Id 5 matches no queued download, so the receiver must ignore it and stay registered.
    complete(5);
    assertTrue(shadowOf(app).hasReceiverForIntent(COMPLETE));
    // Id 0 matches, but its shadow status was never set to successful, so the failure toast shows
    // and the receiver is removed.
    complete(0);
    assertEquals("Guncelleme indirilemedi.", ShadowToast.getTextOfLatestToast());
    assertFalse(shadowOf(app).hasReceiverForIntent(COMPLETE));
    // This second request gets id 1; marking it successful makes completion start the install
    // intent.
    download(URL);
    shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    complete(1);
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(downloads.getUriForDownloadedFile(1), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    assertFalse(shadowOf(app).hasReceiverForIntent(COMPLETE));
  }

  @Test
  public void refusesWhatTheCodeChecks() {
    // A missing url and a plain HTTP url get the same message.
    assertTrue(download("{}").contains("Gecerli bir HTTPS APK adresi bulunamadi."));
    assertTrue(download("{\"url\":\"http://example.com/app.apk\"}").contains("Gecerli bir HTTPS APK adresi bulunamadi."));
    assertTrue(download("{\"url\":\"https://example.com/app.apk\",\"fileName\":\"../app.apk\"}").contains("Gecersiz dosya adi."));
    // Revoked only after the earlier refusals, so those fail on their own checks.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    assertTrue(download(URL).contains("INSTALL_PERMISSION_REQUIRED"));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.brabevan.musteri", settings.getDataString());
    // None of the refused calls, the permission case included, may have queued a download.
    assertEquals(0, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void unregistersOnDestroy() {
    download(URL);
    assertTrue(shadowOf(app).hasReceiverForIntent(COMPLETE));
    // Destroying the activity must remove a receiver left waiting by an unfinished download.
    controller.destroy();
    assertFalse(shadowOf(app).hasReceiverForIntent(COMPLETE));
  }
}
