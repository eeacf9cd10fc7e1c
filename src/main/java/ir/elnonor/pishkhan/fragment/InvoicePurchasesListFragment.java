/*
 * Lists the items of one purchased invoice and lets the user download each PDF, follow its
 * progress, stop it, open it in the PDF viewer or delete the file. The invoice id comes from the
 * constructor or the saved state, and onCreateView fetches that invoice: its items go into a
 * static list and its date into the adapter. Each row finds its download record in the local
 * database by a search id built from the item's source id and date, and picks its buttons from the
 * record's status. A handler refreshes the list every second so progress keeps moving, and one tap
 * delay shared by all rows throttles the download buttons.
 */
package ir.elnonor.pishkhan.fragment;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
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
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.service.model.Invoices;
import ir.elnonor.pishkhan.widget.DialogButtonsClickListener;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.ProgressWheel;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvoicePurchasesListFragment extends BackFragment {

    /**
     * Static and read by the adapter on every call; a successful fetch replaces the reference,
     * while a fresh view clears it in place.
     */
    static List<Invoices.InvoiceItem> invoiceItems = new ArrayList<Invoices.InvoiceItem>(0);
    private InvoiceAdapter adapter;
    private Handler handler;
    private Runnable runnable;
    private boolean isFragmentAlive;
    /**
     * Period of the progress refresh loop, in milliseconds.
     */
    public static final int UPDATE_ADAPTER_TIMES = 1000;
    private ListView listView;
    /**
     * Set by the constructor for a new fragment and by onCreate from the saved state after
     * recreation, since the system recreates fragments through the empty constructor.
     */
    private String invoiceId;
    private Dialog progressDialog;
    /**
     * Time in epoch milliseconds of the last accepted tap on a show or download button.
     */
    private long lastAction;
    public static final String INVOICE_ID = "invoiceId";

    public InvoicePurchasesListFragment() {
    }

    public InvoicePurchasesListFragment(String invoiceId) {
        // onSaveInstanceState stores this id under INVOICE_ID so a recreated instance fetches the
        // same invoice.
        this.invoiceId = invoiceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            invoiceId = savedInstanceState.getString(INVOICE_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INVOICE_ID, invoiceId);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).resetAll(false,false,getString(R.string.app_invoices),false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invoice_fragment, container, false);
        initViews(rootView);
        setOnclickListeners();
        // Clearing the list first keeps another invoice's items from showing while this one loads.
        // A restored instance keeps the static list while it refetches, which brings back the
        // invoice date and, after the process was recreated, the items.
        if (savedInstanceState == null) {
            invoiceItems.clear();
            adapter.notifyDataSetChanged();
        }
        getInvoicePurchases(invoiceId);
        return rootView;
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.invoiceFragment_listView);
        adapter = new InvoiceAdapter(getActivity());
        listView.setAdapter(adapter);
        // Set before the first post so each run of the loop sees true and reposts; only onDestroy
        // clears it.
        isFragmentAlive = true;
        handler = new Handler();
        // refreshes the list periodically so download progress stays current
        runnable = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // Reposting stops once onDestroy clears isFragmentAlive. onDestroyView removes the
                // queued run, and the next view creation starts a new loop.
                if (isFragmentAlive)
                    handler.postDelayed(this, UPDATE_ADAPTER_TIMES);
            }
        };
        // The first refresh runs one period after the view is built.
        handler.postDelayed(runnable, UPDATE_ADAPTER_TIMES);
        progressDialog = WidgetHelper.progressDialog(getActivity(), R.string.app_gettingData);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void setOnclickListeners() {
        // Cancelling the loading dialog leaves this screen instead of staying on an empty list.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((MainActivity)getActivity()).back();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removing the queued run keeps the loop from refreshing the adapter after its view is
        // gone; the next onCreateView posts a fresh run.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        isFragmentAlive = false;
        // Dismissing here keeps the dialog from outliving the fragment when it is destroyed during
        // a load.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class InvoiceAdapter extends BaseAdapter {
        Context context;
        DownloadManager downloadManager;
        DownloadManager.Query query;
        /**
         * Date of the whole invoice, shown on every row and passed to new downloads; empty until
         * the fetch succeeds.
         */
        String jalaliDate = "";

        private InvoiceAdapter(Context context) {
            this.context = context;
            // The download manager and one reusable query are created once per adapter; getView
            // sets the query's id filter before each lookup.
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            query = new DownloadManager.Query();
        }

        @Override
        public int getCount() {
            return invoiceItems.size();
        }

        @Override
        public Invoices.InvoiceItem getItem(int position) {
            return invoiceItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its child views are found once and cached in the holder on
            // the tag; recycled rows reuse that holder.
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

            final Invoices.InvoiceItem invoiceItem = getItem(position);
            // Integer.parseInt throws NumberFormatException when the source id is not a decimal
            // number. A null record below means no download is stored for this item.
            final String searchId = DownloadItem.makeSearchId(Integer.parseInt(invoiceItem.source.id), invoiceItem.date);
            final DownloadItem downloadItem = DataBaseAccess.getInstance().findDownloadItemBySearchId(searchId);
            // Every branch sets the visibility of each control because the row view may be
            // recycled from a row that showed another state.
            if (downloadItem == null) {
                holder.showOrDownloadIcon.setVisibility(View.VISIBLE);
                holder.showOrDownload.setVisibility(View.VISIBLE);

                holder.separator.setVisibility(View.GONE);

                holder.deleteLayout.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);

                holder.progressWheel.setVisibility(View.GONE);

                holder.showOrDownloadIcon.setText(R.string.icon_download);
                holder.showOrDownload.setText(R.string.app_download);
                setShowOrDownloadItemClickListener(holder.showOrDownloadLayout, null, invoiceItem);
            } else {
                // downloaded
                if (downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                    holder.showOrDownloadIcon.setVisibility(View.VISIBLE);
                    holder.showOrDownload.setVisibility(View.VISIBLE);

                    holder.separator.setVisibility(View.VISIBLE);

                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.delete.setVisibility(View.VISIBLE);

                    holder.progressWheel.setVisibility(View.GONE);

                    holder.showOrDownloadIcon.setText(R.string.icon_eye);
                    holder.showOrDownload.setText(R.string.app_viewIssue);

                // downloading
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

                    // Reusing the adapter's query, the filter narrows each lookup to this row's
                    // download id.
                    query.setFilterById(downloadItem.id);
                    Cursor cursor = downloadManager.query(query);
                    // Both start at 1 so that, when the manager no longer has the job, the ratio
                    // is 1/1 and the wheel shows full instead of dividing by zero.
                    int bytes_downloaded = 1;
                    int bytes_total = 1;
                    if (cursor.moveToFirst()) {
                        bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    }
                    cursor.close();

                    // The wheel takes degrees: 512 of 2048 bytes gives 360*512/2048 = 90. The long
                    // literal keeps the product in range, since 10,000,000 bytes times 360 would
                    // overflow an int.
                    holder.progressWheel.setProgress((int) ((360L * bytes_downloaded) / bytes_total));
                // failed or deleted: not finished, can be downloaded again
                } else if (downloadItem.status == DownloadItem.STATUS_FAILED || downloadItem.status == DownloadItem.STATUS_DELETED) {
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

                // Listeners are set again on every bind so a recycled row acts on its current
                // record, not the one it showed before.
                setShowOrDownloadItemClickListener(holder.showOrDownloadLayout, downloadItem, invoiceItem);
                setDeleteItemClickListener(holder.deleteLayout, downloadItem);
            }

            holder.name.setText(invoiceItem.source.name);
            // Every row shows the invoice date, not a date of its own.
            holder.date.setText(GeneralHelper.filterDate(jalaliDate));

            ImageLoaderHelper.configureCacheableImage(getActivity(), holder.imageView, invoiceItem.image.thumb, null, null, false);
            return convertView;
        }

        private void setShowOrDownloadItemClickListener(LinearLayout layout, final DownloadItem downloadItem, final Invoices.InvoiceItem invoiceItem) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // lastAction belongs to the fragment, not the row. The ACTION_DELAY window
                    // therefore covers taps on any row.
                    long now = new Date().getTime();
                    // ignore taps within ACTION_DELAY ms of the previous one
                    if (now - lastAction >= DownloadFragment.ACTION_DELAY) {
                        lastAction = now;
                        // With no record the tap starts a download, then refreshes the list at
                        // once instead of waiting for the next timed refresh.
                        if (downloadItem == null) {
                            DownloadPdf.downloadPdf(getActivity(), Profile.getApiKey(getActivity()), Profile.getToken(getActivity()), Integer.parseInt(invoiceItem.source.id), invoiceItem.date, invoiceItem.source.name, jalaliDate, invoiceItem.image.thumb);
                            adapter.notifyDataSetChanged();
                        } else {
                            if (downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                                // A finished item opens its stored local path in the PDF viewer
                                // activity through a view intent.
                                Uri uri = Uri.parse(downloadItem.localPath);
                                Intent myIntent = new Intent(getActivity(), MuPDFActivity.class);
                                myIntent.setAction(Intent.ACTION_VIEW);
                                myIntent.setData(uri);
                                getActivity().startActivity(myIntent);
                            } else if (downloadItem.status == DownloadItem.STATUS_FAILED || downloadItem.status == DownloadItem.STATUS_DELETED) {
                                // Failed or deleted items download again with the same arguments
                                // as new ones.
                                DownloadPdf.downloadPdf(getActivity(), Profile.getApiKey(getActivity()), Profile.getToken(getActivity()), Integer.parseInt(invoiceItem.source.id), invoiceItem.date, invoiceItem.source.name, adapter.jalaliDate, invoiceItem.image.thumb);
                                adapter.notifyDataSetChanged();
                            } else if (downloadItem.status == DownloadItem.STATUS_PENDING) {
                                // Stopping removes the job from the download manager. It also
                                // marks the record failed with an empty path, so the row offers
                                // download again.
                                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                downloadManager.remove(downloadItem.id);
                                downloadItem.status = DownloadItem.STATUS_FAILED;
                                downloadItem.localPath = "";
                                DataBaseAccess.getInstance().updateDownloadItem(downloadItem, downloadItem.id);
                                notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }

        private void setDeleteItemClickListener(LinearLayout layout, final DownloadItem downloadItem) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a finished download can be deleted. In the downloading state the delete
                    // layout is visible without its icon and text, and a tap there only refreshes
                    // the list.
                    if (downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                        WidgetHelper.showDialog(getActivity(), R.string.app_delete, R.string.delete_prompt, R.string.yes, R.string.no, false, new DialogButtonsClickListener() {
                            @Override
                            public void onLeftButtonClick() {
                                File deleteFile = new File(downloadItem.localPath);
                                // The record is removed and the toast shown only when File.delete
                                // returns true; if deletion fails, the record and the row stay as
                                // they were.
                                if (deleteFile.delete()) {
                                    DataBaseAccess.getInstance().deleteDownloadItem(downloadItem.id);
                                    WidgetHelper.showToast(getActivity(), R.string.app_file_deleted);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onRightButtonClick() {
                            }

                            @Override
                            public void onCloseButtonClick() {
                            }
                        });
                    }
                    // Runs right after the dialog opens, before any answer; a confirmed delete
                    // refreshes the list again from its callback.
                    notifyDataSetChanged();
                }
            });
        }

        class ViewHolder {
            LinearLayout deleteLayout;
            ImageView imageView;
            View separator;
            RelativeLayout layout;
            TextView name;
            LinearLayout showOrDownloadLayout;
            TextView showOrDownloadIcon;
            TextView deleteIcon;
            TextView delete;
            TextView showOrDownload;
            TextView date;
            ProgressWheel progressWheel;
        }
    }

    private void getInvoicePurchases(String invoiceId) {
        // The dialog stays up until either callback fires. On success, the items and the invoice
        // date replace the current ones. On failure, the list stays as it was and the error is
        // logged and, while the fragment lives, shown.
        progressDialog.show();
        ServiceHelper.getInstance().getPurchase(Profile.getApiKey(getActivity()), Profile.getToken(getActivity()), invoiceId, new Callback<Invoices>() {
            @Override
            public void success(Invoices invoices, Response response) {
                // The invoice's items replace the shared list and its date becomes the date shown
                // on every row.
                invoiceItems = invoices.invoice.items;
                adapter.jalaliDate = invoices.invoice.jalali_date;
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();
                Logger.instance().w("error:" + error);
                if (isFragmentAlive)
                    WidgetHelper.showToast(getActivity(), R.string.app_serverError);
            }
        });
    }
}
