/*
 * Checks the app's pending downloads each time DownloadManager broadcasts that a download has
 * finished, and records the outcome in the database. For every uncompleted item it queries
 * DownloadManager by id. A failed download, or a successful one that is not a PDF, is marked
 * failed, shown as a toast and removed from DownloadManager. A good PDF gets its local path stored
 * and is marked successful, and the user is told by toast or notification. The downloadManager
 * field is set at the start of onReceive and then used by handleDownloadFail, so that method must
 * only run inside onReceive.
 */
package ir.elnonor.pishkhan.receiver;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.activity.OpenPdfActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.io.File;
import java.util.List;

public class DownloadCompleteChecker extends BroadcastReceiver {
	/**
	 * Extra key under which the item's searchId is put on the notification intent that opens
	 * OpenPdfActivity.
	 */
	public static final String SEARCH_ID = "searchId";

	/**
	 * Reassigned on every onReceive; handleDownloadFail reads it to remove failed downloads.
	 */
	private DownloadManager downloadManager;

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		downloadManager = (DownloadManager) ctxt
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// The download id carried by the broadcast is not read; instead every uncompleted item in
		// the database is checked again.
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

			// One query object is reused; setFilterById replaces the filter for each item in turn.
			DownloadManager.Query query = new DownloadManager.Query();

			List<DownloadItem> downloadItems = DataBaseAccess.getInstance()
					.getUncompletedDownloadItems();
			for (DownloadItem downloadItem : downloadItems) {
				query.setFilterById(downloadItem.id);
				Cursor c = downloadManager.query(query);
				// An id that DownloadManager no longer knows gives an empty cursor, and that item
				// is left unchanged.
				if (c.moveToFirst()) {
					// Failure is checked before the deleted status, so a failed download is always
					// marked failed and removed, even if the item was deleted.
					if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
						Logger.instance().i("STATUS_FAILED");
						handleDownloadFail(ctxt, downloadItem, c);
						c.close();
						continue;
					}

					// Check if the download succeeded and the item was not deleted
					if (downloadItem.status != DownloadItem.STATUS_DELETED
							&& c.getInt(c
									.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {

						// Check if type of downloaded file is pdf
						String mediaType = c.getString(c
								.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
						// A successful download that is not a PDF goes through exactly the same
						// path as a failed one.
						if (!checkPdfType(mediaType)) {
							Logger.instance().i(
									"STATUS_FAILED, Invalid media type:"
											+ mediaType);
							handleDownloadFail(ctxt, downloadItem, c);
							c.close();
							continue;
						}

						// The user is told of completion before the local path and status are
						// stored.
						completeNotification(ctxt, downloadItem);

						String uriString = c
								.getString(c
										.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						File file = new File(Uri.parse(uriString).getPath());
						downloadItem.setLocalPath(file.getPath());
						// The item is marked successful unless it was deleted in the meantime,
						// then written back under the same id.
						downloadItem.setSuccessfulIfNotDeleted();
						DataBaseAccess.getInstance().updateDownloadItem(
								downloadItem, downloadItem.id);
					}
				}
				// Closes the cursor on the paths that did not continue above, so each path closes
				// it exactly once.
				c.close();
			}
		}
	}

	/**
	 * The cursor must still be open and positioned on the item's row, because the reason code is
	 * read from it before the item is marked failed and the download is removed.
	 */
	protected void handleDownloadFail(Context ctxt, DownloadItem downloadItem,
			Cursor c) {
		int reasonCode = c.getInt(c
				.getColumnIndex(DownloadManager.COLUMN_REASON));
		WidgetHelper.showToast(ctxt, getDownloadManagerHttpErrorReason(reasonCode));
		downloadItem.setFail();
		DataBaseAccess.getInstance().updateDownloadItem(downloadItem,
				downloadItem.id);
		downloadManager.remove(downloadItem.id);
	}

	private boolean checkPdfType(String mediaType) {
		return "application/x-pdf".equals(mediaType)
				|| "application/pdf".equals(mediaType);
	}

	/**
	 * Maps DownloadManager ERROR_ codes to fixed user messages; any other code, including an HTTP
	 * status reported as the reason, gets the generic message.
	 */
	private String getDownloadManagerHttpErrorReason(
			int downloadManagerHttpErrorCode) {
		String errorReason;

		switch (downloadManagerHttpErrorCode) {
		case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			errorReason = "خطا ، تعداد درخواست ها زیاد می باشد.";
			break;

		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			errorReason = "خطا ، کمبود فضا برای دانلود";
			break;

		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			errorReason = "خطا ، عدم دسترسی به کارت حافظه";
			break;

		case DownloadManager.ERROR_CANNOT_RESUME:
			errorReason = "خطا ، عدم توانایی ادامه دانلود";
			break;

		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			errorReason = "خطا، فایل موجود است";
			break;

		default:
			errorReason = "خطا در دانلود";
		}

		return errorReason;
	}

	/**
	 * Shows a toast while MainActivity reports the app as alive, and a system notification
	 * otherwise; the download id, cast to int, doubles as the notification id.
	 */
	private void completeNotification(Context context, DownloadItem downloadItem) {
		if (MainActivity.isApplicationAlive) {
			WidgetHelper.showToast(context, "نشریه "
					+ downloadItem.name
					+ " دریافت شد");
		} else {
			showNotification(context, "جار",
					"نشریه " + downloadItem.name + " دریافت شد",
					(int) downloadItem.id, downloadItem.searchId);
		}
	}

	private void showNotification(Context context, String title, String text,
			int notificationId, String searchId) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		Intent notificationIntent = new Intent(context, OpenPdfActivity.class);
		notificationIntent.putExtra(SEARCH_ID, searchId);
		// setFlags replaces any flags already on the intent with CLEAR_TOP alone.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// One request code per notification so each keeps its own searchId
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
				notificationIntent, 0);

		// Auto-cancel removes the notification once it is tapped.
		builder.setContentTitle(title).setContentText(text)
				.setSmallIcon(R.drawable.logo).setContentIntent(contentIntent)
				.setAutoCancel(true);
		Notification notification = builder.build();

		// Posting again with the same id replaces the earlier notification instead of adding a new
		// one.
		notificationManager.notify(notificationId, notification);
	}
}
