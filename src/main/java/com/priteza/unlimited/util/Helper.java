package com.priteza.unlimited.util;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.security.ProviderInstaller;

/**
 * Static helpers shared by the screens: the security provider, storage access and downloads.
 */
public class Helper {

    private static final int PERMISSION_REQUEST_DOWNLOAD = 123;

    /**
     * Brings the device's security provider up to date through Google Play services, so that TLS
     * connections use current protocols. Without Play services nothing changes.
     */
    public static void updateAndroidSecurityProvider(Activity activity) {
        try {
            ProviderInstaller.installIfNeeded(activity);
        } catch (Exception e) {
            Log.d("Helper", "Security provider not updated: " + e.getMessage());
        }
    }

    /**
     * True when this app declares the storage write permission, i.e. it may save files at all.
     * Whether the user has granted it at run time is checked by the callers.
     */
    public static boolean hasPermissionToDownload(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Helper", e.getMessage());
        }
        Toast.makeText(activity, "Saving files is not available", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Downloads the file at url into the public Downloads folder with the system DownloadManager,
     * which shows the progress and the finished file as a notification. Without the storage
     * permission it asks for it first, and the user taps again once it is granted.
     */
    public static void download(Activity activity, String url) {
        if (activity == null || url == null || url.isEmpty()) return;
        if (!hasPermissionToDownload(activity)) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_DOWNLOAD);
            return;
        }

        String fileName = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return;
        try {
            manager.enqueue(request);
            Toast.makeText(activity, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException | IllegalStateException e) {
            Toast.makeText(activity, "This file can't be downloaded", Toast.LENGTH_SHORT).show();
        }
    }
}
