/*
 * Shows the user's purchase invoices as rows of fee and date, fetched from the server into a
 * static list that every instance shares. onCreateView builds the list and loading dialog, wires
 * the listeners and starts the fetch only when that list is empty. The callback swaps in the new
 * list and refreshes the adapter, which reads the static field on every call. Tapping a row opens
 * that invoice's purchases by its id, and cancelling the dialog goes back.
 */
package ir.elnonor.pishkhan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.service.model.Invoices;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvoiceFragment extends BackFragment {

    private ListView listView;
    private InvoiceAdapter adapter;
    /**
     * Static, so a later instance shows the last fetched invoices at once and skips the fetch; the
     * adapter reads this field directly, so replacing the reference in the callback is enough to
     * show new data.
     */
    public static List<Invoices.Invoice> invoices = new ArrayList<Invoices.Invoice>(0);
    private Dialog progressDialog;
    /**
     * True from onResume until onDestroy; the fetch callbacks do nothing while it is false.
     */
    private boolean isAlive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invoice_fragment, container, false);
        initViews(rootView);
        setOnclickListeners();
        // A fragment restored from saved state fetches too when the static list is empty, as it is
        // after the process was recreated.
        if (invoices.size() == 0)
            getPurchased();
        return rootView;
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.invoiceFragment_listView);
        adapter = new InvoiceAdapter(getActivity());
        listView.setAdapter(adapter);
        progressDialog = WidgetHelper.progressDialog(getActivity(), R.string.app_gettingData);
        // Touching outside cannot close the dialog, so only a cancel such as the back key ends it
        // early, which fires the cancel listener set below.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void setOnclickListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the static list, so the id passed on is the one of the
                // invoice shown in the tapped row.
                Invoices.Invoice invoice = adapter.getItem(position);
                ((MainActivity) getActivity()).showFragment(new InvoicePurchasesListFragment(invoice.id), false, "INVOICE_PURCHASES_LIST_FRAGMENT");
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling the load leaves this screen instead of staying on an empty list.
            @Override
            public void onCancel(DialogInterface dialog) {
                ((MainActivity)getActivity()).back();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isAlive = true;
        ((MainActivity) getActivity()).resetAll(false,false,getString(R.string.app_invoices),false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isAlive = false;
        // Dismissing here keeps the dialog from outliving the fragment when it is destroyed during
        // a load.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private class InvoiceAdapter extends BaseAdapter {

        private InvoiceAdapter(Context context) {
            this.context = context;
        }

        Context context;

        @Override
        public int getCount() {
            return invoices.size();
        }

        @Override
        public Invoices.Invoice getItem(int position) {
            return invoices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id can point to a different invoice after a refetch.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and recycled, with the holder caching both text views in the
            // tag; both texts are rewritten on every call so a recycled row shows no stale values.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.invoice_fragment_list_item, null);
                holder = new ViewHolder();
                holder.fee = (TextView) convertView.findViewById(R.id.invoiceListItem_fee);
                holder.date = (TextView) convertView.findViewById(R.id.invoiceListItem_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Invoices.Invoice invoice = getItem(position);
            // A fee of exactly "0" shows the free label; any other value, such as "5000", shows as
            // that number followed by the toman label.
            if (invoice.fee.equals("0"))
                holder.fee.setText(R.string.app_free);
            else
                holder.fee.setText(invoice.fee + getString(R.string.app_toman));
            holder.date.setText(GeneralHelper.filterDate(invoice.jalali_date));

            return convertView;
        }

        class ViewHolder {
            TextView fee;
            TextView date;
        }
    }

    public void getPurchased() {
        // The dialog opens before the call and is dismissed by either callback while the fragment
        // is alive.
        progressDialog.show();
        ServiceHelper.getInstance().getPurchases(Profile.getApiKey(getActivity()), Profile.getToken(getActivity()), new Callback<Invoices>() {
            @Override
            public void success(Invoices aInvoices, Response response) {
                if (isAlive) {
                    // The server's list replaces the shared one, so later instances reuse it
                    // without fetching.
                    invoices = aInvoices.invoices;
                    adapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAlive) {
                    // On failure the list keeps what it had, the error is logged and a
                    // server-error toast is shown.
                    Logger.instance().i(error.toString());
                    progressDialog.dismiss();
                    WidgetHelper.showToast(getActivity(), R.string.app_serverError);
                }
            }
        });
    }
}
