/*
 * Starts an authenticated PDF download of one issue and records it in the database. Both public
 * overloads end in enqueue. The first builds a new DownloadItem and normalizes the date with
 * FormatHelper.formatDate. The second recovers sourceId and date from a stored record's searchId.
 * enqueue asks DownloadManager for the file first, then writes the record with the id
 * DownloadManager returned, so the record is saved only once the request has an id.
 */
package ir.elnonor.pishkhan;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.widget.FormatHelper;

/**
 * Hands an issue's PDF to DownloadManager and keeps a DownloadItem for it. The DownloadManager id
 * is the record's id, and DownloadCompleteChecker finishes the record when the file arrives. A
 * record with the same searchId is replaced, so an issue keeps one record.
 */
public class DownloadPdf {

    public static void downloadPdf(Context context, String apiKey, String token, int sourceId,
                                   String date, String title, String description, String image) {
        // enqueue sets the id, status and localPath itself, so the 0 given here never reaches the
        // database.
        DownloadItem downloadItem = new DownloadItem(0, DownloadItem.makeSearchId(sourceId, date),
                title, description, null, image);
        enqueue(context, apiKey, token, sourceId, FormatHelper.formatDate(date), downloadItem);
    }

    /** Downloads a stored record again; its searchId is "sourceId|date". */
    public static void downloadPdf(Context context, String apiKey, String token,
                                   DownloadItem downloadItem) {
        // searchId must hold a '|' with a decimal sourceId before it. With no bar, indexOf gives
        // -1 and substring throws; a non-number makes parseInt throw. The text after the first bar
        // is used as the date unchanged.
        int bar = downloadItem.searchId.indexOf('|');
        enqueue(context, apiKey, token, Integer.parseInt(downloadItem.searchId.substring(0, bar)),
                downloadItem.searchId.substring(bar + 1), downloadItem);
    }

    private static void enqueue(Context context, String apiKey, String token, int sourceId,
                                String date, DownloadItem downloadItem) {
        // The date is percent-encoded for the query string, while sourceId is an int and needs no
        // encoding.
        Uri uri = Uri.parse(ServiceHelper.ENDPOINT + "/download?source_id=" + sourceId
                + "&date=" + Uri.encode(date));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // DownloadManager sends these headers with its own request, which is how the API key and
        // the signed-in user's token reach the server.
        request.addRequestHeader("X-Elnonor-API-Key", apiKey);
        request.addRequestHeader("X-Elnonor-Identifier-Token", token);
        request.setTitle(downloadItem.name);
        request.setDescription(downloadItem.date);
        String fileName = sourceId + "_" + date + ".pdf";
        // Files go to the app's own external Downloads folder, and the name is built only from
        // sourceId and date.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloadManager.enqueue(request);

        DataBaseAccess db = DataBaseAccess.getInstance();
        // This lookup runs before the item's fields change. When a record for this issue exists,
        // updateDownloadItem is given its old id, so that row takes the new DownloadManager id.
        DownloadItem old = db.findDownloadItemBySearchId(downloadItem.searchId);
        downloadItem.id = id;
        downloadItem.status = DownloadItem.STATUS_PENDING;
        // localPath is cleared because the file is not there until the download completes.
        downloadItem.localPath = "";
        if (old != null) {
            db.updateDownloadItem(downloadItem, old.id);
        } else {
            db.addDownloadItem(downloadItem);
        }
    }
}
