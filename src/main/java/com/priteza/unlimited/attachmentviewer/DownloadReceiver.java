package com.priteza.unlimited.attachmentviewer;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Handles DownloadManager broadcasts by looking up the download whose id the intent carries.
 */
public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

                // The id is -1 when the extra is missing. The query then matches no row, so
                // moveToFirst returns false.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager manager= (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = manager.query(query);
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (c.moveToFirst()) {
                    c.getInt(columnIndex);
                }
                c.close();
        }

    }
