/*
 * Downloads an APK over HTTPS through the system DownloadManager into the app's external Downloads
 * directory, then opens the package installer when that download finishes. downloadAndInstall
 * checks the URL, the install permission and the file name, queues the download, then registers a
 * completion receiver. The downloadReceiver field holds that receiver until it fires, a newer
 * download replaces it, or the plugin is destroyed.
 */
package com.brabevan.musteri;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {
  /**
   * Belongs only to the most recent download; replacing it unregisters the old one, so an earlier
   * download's completion no longer starts an install.
   */
  private BroadcastReceiver downloadReceiver;

  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String downloadUrl = call.getString("url");

    // A missing "url" key gives null and is rejected like a non-HTTPS address.
    if (downloadUrl == null || !downloadUrl.startsWith("https://")) {
      call.reject("Gecerli bir HTTPS APK adresi bulunamadi.");
      return;
    }

    Context context = getContext();
    // From API 26 the per-app "install unknown apps" grant is required; without it the settings
    // screen opens and the call is rejected with a fixed code, so the caller must retry after the
    // user grants it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
      Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
      getActivity().startActivity(settingsIntent);
      call.reject("INSTALL_PERMISSION_REQUIRED");
      return;
    }

    String fileName = call.getString("fileName", "uludag-mezar-bakim-guncelleme.apk");
    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    if (downloadManager == null) {
      call.reject("Telefonun indirme yoneticisi kullanilamiyor.");
      return;
    }

    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
    request.setTitle("Uludag Mezar Bakim guncelleniyor");
    request.setDescription("Yeni surum indiriliyor");
    request.setMimeType("application/vnd.android.package-archive");
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setAllowedOverMetered(true);
    request.setAllowedOverRoaming(false);

    // May be null when external storage is unavailable, in which case the name and leftover-file
    // checks are skipped.
    File downloadDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    File destination = downloadDirectory == null ? null
      : new File(downloadDirectory, fileName);
    // fileName comes from the caller, so a name like "../x.apk" resolves outside the directory and
    // is refused.
    if (destination != null && !isInsideDirectory(downloadDirectory, destination)) {
      call.reject("Gecersiz dosya adi.");
      return;
    }
    // A leftover file with the same name is removed before queueing; if it cannot be deleted the
    // call is rejected.
    if (destination != null && destination.exists() && !destination.delete()) {
      call.reject("Eski guncelleme dosyasi temizlenemedi.");
      return;
    }
    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

    // The promise resolves once the download is queued; installation happens later in the
    // receiver.
    final long downloadId = downloadManager.enqueue(request);
    registerDownloadReceiver(context, downloadManager, downloadId);

    JSObject result = new JSObject();
    result.put("downloadId", downloadId);
    call.resolve(result);
  }

  private void registerDownloadReceiver(Context context, DownloadManager downloadManager, long downloadId) {
    if (downloadReceiver != null) {
      try {
        context.unregisterReceiver(downloadReceiver);
      } catch (IllegalArgumentException ignored) {
      }
    }

    downloadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        // Completion broadcasts arrive for every DownloadManager download, so only the id captured
        // for this request proceeds.
        long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (completedId != downloadId) {
          return;
        }

        // Null means no downloaded file is available, so a toast is shown and the receiver stops
        // listening.
        Uri apkUri = downloadManager.getUriForDownloadedFile(downloadId);
        if (apkUri == null) {
          Toast.makeText(receiverContext, "Guncelleme indirilemedi.", Toast.LENGTH_LONG).show();
          unregisterReceiver(receiverContext);
          return;
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because a receiver context is not an activity; the read grant lets
        // the installer open the content URI.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        receiverContext.startActivity(installIntent);
        unregisterReceiver(receiverContext);
      }
    };

    // The completion broadcast comes from the system download provider, a different app.
    ContextCompat.registerReceiver(
      context,
      downloadReceiver,
      new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
      ContextCompat.RECEIVER_EXPORTED
    );
  }

  private static boolean isInsideDirectory(File directory, File file) {
    try {
      // The trailing separator stops a sibling such as ".../Downloads2/x.apk" from matching the
      // prefix ".../Downloads".
      String base = directory.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      // A path that cannot be canonicalized counts as outside the directory.
      return false;
    }
  }

  /**
   * Can be called repeatedly: a null field returns early and an already-removed receiver's
   * exception is ignored.
   */
  private void unregisterReceiver(Context context) {
    if (downloadReceiver == null) {
      return;
    }

    try {
      context.unregisterReceiver(downloadReceiver);
    } catch (IllegalArgumentException ignored) {
    }
    downloadReceiver = null;
  }

  @Override
  protected void handleOnDestroy() {
    // The receiver is removed so it does not outlive the plugin.
    unregisterReceiver(getContext());
    super.handleOnDestroy();
  }
}
