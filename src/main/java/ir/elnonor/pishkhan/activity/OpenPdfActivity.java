package ir.elnonor.pishkhan.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.artifex.mupdfdemo.MuPDFActivity;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.receiver.DownloadCompleteChecker;

/**
 * Opens a downloaded issue, found by the "searchId" extra, in the MuPDF viewer.
 */
public class OpenPdfActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String searchId = getIntent().getStringExtra(DownloadCompleteChecker.SEARCH_ID);

        // A missing extra is null, which is not equal to "", so it also reaches the lookup.
        if (!"".equals(searchId)) {
            DownloadItem downloadItem = DataBaseAccess.getInstance().findDownloadItemBySearchId(searchId);
            // Only a finished download is opened; a removed record is null.
            if (downloadItem != null && downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                String localPath = downloadItem.localPath;
                Logger.instance().i("Path Address: " + localPath);
                Uri uri = Uri.parse(localPath);
                Intent intent = new Intent(this, MuPDFActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        }
        // Finishing here makes Back from the viewer skip this activity, and leaves no empty screen
        // when nothing was opened.
        finish();
    }
}
