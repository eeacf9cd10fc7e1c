/*
 * Shows the user's PDF downloads as a list, joining records kept in the local database with live
 * state from Android's DownloadManager. When the view is created it first reconciles unfinished
 * records with DownloadManager, dropping failed ones and marking finished ones successful with
 * their file path. It then binds the list and starts a Handler loop that reloads the shared
 * downloadItems list and redraws it. Each row offers view, download again or stop depending on the
 * record's status, plus delete for finished ones. Row actions write to the database and rely on
 * the reload to show the result, and DownloadItem ids are also used as DownloadManager download
 * ids.
 */
package ir.elnonor.pishkhan.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;

import ir.elnonor.pishkhan.DownloadPdf;
import ir.elnonor.pishkhan.ImageLoaderHelper;
import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.widget.DialogButtonsClickListener;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.ProgressWheel;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists download records from the local database and reloads them every UPDATE_ADAPTER_TIMES ms
 * while its view lives, so progress and status changes show without user action.
 */
public class DownloadFragment extends BackFragment {
    /**
     * Period of the reload loop in milliseconds; it is also the delay before the first reload
     * after the view is built.
     */
    public static final int UPDATE_ADAPTER_TIMES = 1000;
    /**
     * Minimum gap in milliseconds between two accepted show, download or stop clicks, measured
     * against lastAction.
     */
    public static final int ACTION_DELAY = 500;
    private DownloadsAdapter adapter;
    private ListView listView;
    /**
     * Backing list of the adapter. It is cleared and refilled in place, so the adapter keeps
     * reading the same list object.
     */
    private ArrayList<DownloadItem> downloadItems;
    /**
     * Time in ms of the last accepted show, download or stop click. It is shared by all rows, so a
     * fast second tap on any row is ignored.
     */
    private long lastAction;
    private Handler handler;
    private Runnable runnable;
    /**
     * Set true each time views are built and false only in onDestroy; the loop checks it before it
     * reschedules.
     */
    private boolean isFragmentAlive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);

        // initViews loads the list before checkDownloadsStatus writes its corrections, so those
        // corrections first appear on the reload tick one UPDATE_ADAPTER_TIMES later.
        initViews(rootView);
        setOnclickListeners();
        checkDownloadsStatus();

        return rootView;
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.downloadFragment_listView);

        downloadItems = DataBaseAccess.getInstance().getDownloadItems();
        adapter = new DownloadsAdapter(getActivity());
        listView.setAdapter(adapter);

        isFragmentAlive = true;
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                updateItems();

                // Reschedules itself only while alive. onDestroyView removes the queued run, and
                // the next view creation starts a new loop.
                if (isFragmentAlive)
                    handler.postDelayed(this, UPDATE_ADAPTER_TIMES);
            }
        };
        // The first reload runs one period after creation, not at once.
        handler.postDelayed(runnable, UPDATE_ADAPTER_TIMES);
    }

    /**
     * Refills the list from the database and redraws every visible row; called by the loop and
     * after row actions.
     */
    private void updateItems() {
        downloadItems.clear();
        downloadItems.addAll(DataBaseAccess.getInstance().getDownloadItems());
        adapter.notifyDataSetChanged();
    }

    private void setOnclickListeners() {
    }

    @Override
    public void onResume() {
        // Resets MainActivity's shared chrome on every resume, titled with the downloads string.
        super.onResume();
        ((MainActivity) getActivity()).resetAll(false, false, getResources().getString(R.string.downloads), false);
    }

    @Override
    public void onDestroyView() {
        // The queued reload is removed before super tears down the view, so no reload is left
        // pending against the old list view.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleared only when the fragment itself is destroyed; initViews sets it true again for
        // each new view.
        isFragmentAlive = false;
        super.onDestroy();
    }

    /**
     * Checks each unfinished record against DownloadManager once per view creation. A failed
     * download is logged, marked failed, and removed from both the database and DownloadManager. A
     * successful one, unless deleted, gets its file path from the local URI and is saved as
     * successful. Ids DownloadManager no longer knows, and downloads still running, are left
     * unchanged.
     */
    private void checkDownloadsStatus() {
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // One query object is reused; setFilterById replaces its id on each pass.
        DownloadManager.Query query = new DownloadManager.Query();

        List<DownloadItem> downloadItems = DataBaseAccess.getInstance().getUncompletedDownloadItems();
        for (DownloadItem downloadItem : downloadItems) {
            query.setFilterById(downloadItem.id);

            Cursor cursor = downloadManager.query(query);
            // An empty cursor means DownloadManager has no row for this id, so the record is
            // untouched.
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    Logger.instance().i("STATUS_FAILED");
                    downloadItem.setFail();
                    DataBaseAccess.getInstance().deleteDownloadItem(downloadItem.id);
                    downloadManager.remove(downloadItem.id);
                } else {
                    // Deleted records are never promoted here, even if DownloadManager reports
                    // success.
                    if (downloadItem.status != DownloadItem.STATUS_DELETED) {
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // Only the path part of the file URI is stored; the view action later
                            // parses it back into a Uri.
                            File file = new File(Uri.parse(uriString).getPath());

                            downloadItem.setLocalPath(file.getPath());
                            downloadItem.setSuccessfulIfNotDeleted();
                            DataBaseAccess.getInstance().updateDownloadItem(downloadItem, downloadItem.id);
                        }
                    }
                }
            }
            // Closed on every pass, whether or not a row was found.
            cursor.close();
        }
    }

    /**
     * Adapter over the fragment's downloadItems list. It reads progress for running downloads
     * straight from DownloadManager each time such a row is drawn.
     */
    private class DownloadsAdapter extends BaseAdapter {
        DownloadManager downloadManager;
        DownloadManager.Query query;

        private DownloadsAdapter(Context context) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Reused for every progress lookup; each use resets its id filter first.
            query = new DownloadManager.Query();
        }

        public int getCount() {
            return downloadItems.size();
        }

        public DownloadItem getItem(int position) {
            return downloadItems.get(position);
        }

        public long getItemId(int position) {
            // The row id is the record id, the same value used as the DownloadManager id.
            return getItem(position).id;
        }

        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;

            // Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
            // only the first time.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.downloadfragment_list_item, null);

                holder = new ViewHolder();
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.downloadFragment_listItem_layout);
                holder.imageView = (ImageView) convertView.findViewById(R.id.downloadFragment_listItem_image);
                holder.name = (TextView) convertView.findViewById(R.id.downloadFragment_listItem_name);
                holder.date = (TextView) convertView.findViewById(R.id.downloadFragment_listItem_date);
                holder.showOrDownloadLayout = (LinearLayout) convertView.findViewById(R.id.downloadFragment_listItem_showOrDownloadLayout);
                holder.showOrDownloadIcon = (TextView) convertView.findViewById(R.id.downloadFragment_listItem_showOrDownloadIcon);
                holder.showOrDownload = (TextView) convertView.findViewById(R.id.downloadFragment_listItem_showOrDownload);
                holder.separator = convertView.findViewById(R.id.downloadFragment_listItem_verticalSeparator);
                holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.downloadFragment_listItem_deleteLayout);
                holder.delete = (TextView) convertView.findViewById(R.id.downloadFragment_listItem_delete);
                holder.deleteIcon = (TextView) convertView.findViewById(R.id.downloadFragment_listItem_deleteIcon);
                holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.downloadFragment_listItem_progressWheel);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DownloadItem downloadItem = getItem(position);

            ImageLoaderHelper.configureCacheableImage(getActivity(), holder.imageView, downloadItem.imageUrl, null, null, false);

            holder.name.setText(downloadItem.name);
            holder.date.setText(GeneralHelper.filterDate(downloadItem.date));

            // downloaded, downloading, or failed or deleted and so downloadable again
            if (downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                // Each branch sets every visibility, since a recycled row may still show the
                // layout of another status.
                holder.showOrDownloadIcon.setVisibility(View.VISIBLE);
                holder.showOrDownload.setVisibility(View.VISIBLE);
                holder.separator.setVisibility(View.VISIBLE);
                holder.deleteLayout.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.progressWheel.setVisibility(View.GONE);

                holder.showOrDownloadIcon.setText(R.string.icon_eye);
                holder.showOrDownload.setText(R.string.app_viewIssue);
            } else if (downloadItem.status == DownloadItem.STATUS_PENDING) {
                holder.showOrDownloadIcon.setVisibility(View.VISIBLE);
                holder.showOrDownload.setVisibility(View.VISIBLE);
                holder.separator.setVisibility(View.VISIBLE);
                holder.deleteLayout.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
                holder.progressWheel.setVisibility(View.VISIBLE);

                holder.showOrDownloadIcon.setText(R.string.icon_stop);
                holder.showOrDownload.setText(R.string.app_stop);

                query.setFilterById(downloadItem.id);
                Cursor cursor = downloadManager.query(query);
                // These defaults of 1 and 1 are kept when DownloadManager returns no row, which
                // draws a full wheel.
                int bytes_downloaded = 1;
                int bytes_total = 1;
                if (cursor.moveToFirst()) {
                    bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }
                cursor.close();
                // Progress is mapped to degrees of a circle as downloaded * 360 / total, computed
                // in long so large byte counts do not overflow int. Example: 500 of 2000 bytes
                // gives 500 * 360 / 2000 = 90.
                holder.progressWheel.setProgress((int) (bytes_downloaded * 360L / bytes_total));
            } else if ((downloadItem.status == DownloadItem.STATUS_FAILED) ||
                    (downloadItem.status == DownloadItem.STATUS_DELETED)) {
                holder.showOrDownloadIcon.setVisibility(View.VISIBLE);
                holder.showOrDownload.setVisibility(View.VISIBLE);
                holder.separator.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
                holder.progressWheel.setVisibility(View.GONE);

                holder.showOrDownloadIcon.setText(R.string.icon_download);
                holder.showOrDownload.setText(R.string.app_download);
            }

            // Listeners are set again on every bind, so a recycled row acts on its current record,
            // not the one it showed before.
            setShowOrDownloadItemClickListener(holder.showOrDownloadLayout, downloadItem);
            setDeleteItemClickListener(holder.deleteLayout, downloadItem);

            return convertView;
        }

        private void setShowOrDownloadItemClickListener(LinearLayout layout, final DownloadItem downloadItem) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = new Date().getTime();
                    // Debounce across all rows with ACTION_DELAY 500: a click at 1000 ms is
                    // accepted, one at 1300 ms is ignored, and one at 1600 ms is accepted.
                    if (now - lastAction >= ACTION_DELAY) {
                        lastAction = now;

                        if (downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                            // Opens the stored file path in the PDF viewer activity.
                            Uri uri = Uri.parse(downloadItem.localPath);
                            Intent intent = new Intent(getActivity(), MuPDFActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            getActivity().startActivity(intent);
                        } else if (downloadItem.status == DownloadItem.STATUS_FAILED ||
                                downloadItem.status == DownloadItem.STATUS_DELETED) {
                            // Starts a new download with the user's API key and token, then
                            // reloads so the row's new state can show.
                            DownloadPdf.downloadPdf(getActivity(), Profile.getApiKey(getActivity()), Profile.getToken(getActivity()), downloadItem);
                            updateItems();
                        } else if (downloadItem.status == DownloadItem.STATUS_PENDING) {
                            // Cancels the running download: it is removed from DownloadManager and
                            // the record is marked failed with no local path.
                            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            downloadManager.remove(downloadItem.id);
                            downloadItem.status = DownloadItem.STATUS_FAILED;
                            downloadItem.localPath = "";
                            DataBaseAccess.getInstance().updateDownloadItem(downloadItem, downloadItem.id);
                            updateItems();
                        }
                    }
                }
            });
        }

        /**
         * Delete acts only on successful records; for any other status the click just reloads the
         * list.
         */
        private void setDeleteItemClickListener(LinearLayout layout, final DownloadItem downloadItem) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                        WidgetHelper.showDialog(getActivity(), R.string.app_delete,
                                R.string.delete_prompt, R.string.yes, R.string.no, false, new DialogButtonsClickListener() {
                                    @Override
                                    public void onRightButtonClick() {
                                    }

                                    @Override
                                    public void onLeftButtonClick() {
                                        File file = new File(downloadItem.localPath);
                                        // The record is dropped when the file is already gone or
                                        // was deleted. If deleting the file fails, both the file
                                        // and the record stay.
                                        if (!file.exists() || file.delete()) {
                                            DataBaseAccess.getInstance().deleteDownloadItem(downloadItem.id);
                                            WidgetHelper.showToast(getActivity(), R.string.app_file_deleted);
                                            // This only redraws the current list; the removed
                                            // record leaves the list on the next reload.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onCloseButtonClick() {
                                    }
                                });
                    }

                    // Runs straight after the dialog is shown, before the user answers it.
                    updateItems();
                }
            });
        }

        /**
         * Caches a row's child views so recycled rows skip repeated findViewById lookups.
         */
        class ViewHolder {
            RelativeLayout layout;
            TextView delete, deleteIcon, date, name;
            ImageView imageView;
            LinearLayout showOrDownloadLayout, deleteLayout;
            TextView showOrDownload, showOrDownloadIcon;
            View separator;
            ProgressWheel progressWheel;
        }
    }
}
