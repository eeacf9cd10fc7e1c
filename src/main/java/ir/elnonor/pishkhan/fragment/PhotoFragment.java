/*
 * Shows a swipeable pager of issue cover images with a detail bar for the selected page: title,
 * category, price or status, a buy/download/view button, a favourite button and a share button.
 * getIssues fills the issue list from the local database using MainActivity's static filter fields
 * and installs IssuesPagerAdapter; setNewsPaperDetail redraws the bar on every page change and
 * after each operation finishes. The field position is the shared cursor that page changes, button
 * handlers, favourite callbacks, download polling and saved state all read or write. A buy tap
 * goes to a server purchase, to DownloadPdf, or to MuPDFActivity, depending on the local download
 * record. isAlive lets late callbacks skip view work once the fragment is destroyed.
 */
package ir.elnonor.pishkhan.fragment;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import ir.elnonor.pishkhan.DownloadPdf;
import ir.elnonor.pishkhan.ImageLoaderHelper;
import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.IServiceResponse;
import ir.elnonor.pishkhan.service.Purchase;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.service.model.Issue;
import ir.elnonor.pishkhan.widget.DialogButtonsClickListener;
import ir.elnonor.pishkhan.widget.FontHelper;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.ProgressWheel;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.senab.photoview.PhotoView;

/**
 * The constructor argument picks the first page shown. After recreation, onCreate restores
 * position from the saved Bundle instead.
 */
public class PhotoFragment extends BackFragment {

    /**
     * Bundle key. onSaveInstanceState stores MainActivity.searchText under it, and onCreate reads
     * it back into title.
     */
    public static final String TITLE = "Title";
    /**
     * Lowest opacity the page transformer allows. A page half a width off centre would get alpha
     * 0.5, which is raised to 0.7.
     */
    private static final float MIN_ALPHA = 0.7f;
    /**
     * Lowest page scale. The scale follows alpha only while alpha exceeds 0.92, that is within
     * 0.08 of a page width of centre, so most off-centre pages sit at 0.92.
     */
    public static final float MIN_SCALE = 0.92f;

    public static final String CURRENT_POSITION = "CURRENT_POSITION";

    /**
     * Milliseconds between redraws of the bar while the download record is pending.
     */
    public static final int DOWNLOADER_REFRESH_DELAY = 100;
    /**
     * Milliseconds the buy button stays disabled after a download is queued. A second tap cannot
     * reach its click handler during that time.
     */
    public static final int BUY_BUTTON_DELAY = 1200;

    /**
     * One modal dialog shared by purchase and the favourite calls. purchase makes its inner box
     * visible, while the favourite calls hide the box but still show the dialog.
     */
    private Dialog progressDialog;
    private ViewPager mViewPager;
    /**
     * The same list instance is passed to every adapter. getIssues clears and refills it in place,
     * then sets a new adapter over it.
     */
    private List<Issue> issues;
    private TextView name;
    private TextView category;
    private TextView price;
    private TextView buyButtonIcon;
    private Button favoriteButton;
    private Button shareButton;
    private ProgressBar favoriteProgress;
    private RelativeLayout buyButton;
    private ProgressWheel progressWheel;

    /**
     * Index into issues of the selected page. Handlers and callbacks read it to find the issue
     * they act on.
     */
    private int position;
    /**
     * Action-bar title, copied from IssuesFragment.issuesTitle in setNewsPaperDetail and passed to
     * MainActivity again in onResume.
     */
    private String title;
    /**
     * True from initViews or onResume until onDestroy. Async callbacks and the polling runnable
     * check it before touching views.
     */
    private boolean isAlive;

    public PhotoFragment(int position) {
        this.position = position;
    }

    /**
     * No-argument constructor for when the system recreates the fragment. position then comes only
     * from savedInstanceState.
     */
    public PhotoFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(CURRENT_POSITION);
            title = savedInstanceState.getString(TITLE);
        }
        // The boolean resource app_isPortrait decides the window mode: fullscreen is cleared when
        // it is true and set otherwise.
        if (getResources().getBoolean(R.bool.app_isPortrait)) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_POSITION, position);
        outState.putString(TITLE, MainActivity.searchText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before setListeners, because the listeners are attached to the views
        // initViews looks up.
        View view = inflater.inflate(R.layout.photo_fragment, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    private void initViews(View view) {
        isAlive = true;
        // A new dialog is built each time the view is created, so purchase and the favourite calls
        // always use the one tied to the current activity.
        progressDialog = WidgetHelper.progressDialog(getActivity(), R.string.app_wait);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        name = (TextView) view.findViewById(R.id.photoActivity_name);
        category = (TextView) view.findViewById(R.id.photoActivity_category);
        price = (TextView) view.findViewById(R.id.photoActivity_price);
        buyButtonIcon = (TextView) view.findViewById(R.id.photoActivity_buyButtonIcon);
        favoriteButton = (Button) view.findViewById(R.id.photoActivity_favoriteButton);
        favoriteProgress = (ProgressBar) view.findViewById(R.id.photoActivity_progress);
        shareButton = (Button) view.findViewById(R.id.photoActivity_shareButton);
        buyButton = (RelativeLayout) view.findViewById(R.id.photoActivity_buyButton);
        progressWheel = (ProgressWheel) view.findViewById(R.id.photoActivity_downloadProgress);
        // The favourite and share buttons show glyphs from the icon typeface, such as icon_heart,
        // rather than plain text.
        favoriteButton.setTypeface(FontHelper.getInstance(getActivity()).getIconTypeface());
        shareButton.setTypeface(FontHelper.getInstance(getActivity()).getIconTypeface());
        progressWheel.setVisibility(View.INVISIBLE);
        // Example: a page at offset 0.05 gets alpha 0.95 and scale 0.95; at offset 0.5 it gets
        // alpha 0.7 and scale 0.92 from the floors.
        mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                    @Override
                    public void transformPage(View view, float position) {
                        float alpha = 1 - Math.abs(position);
                        view.setAlpha((alpha > MIN_ALPHA) ? alpha : MIN_ALPHA);
                        float scale = (alpha > MIN_SCALE) ? alpha : MIN_SCALE;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                }
        );
        // The list must exist before getIssues runs, because getIssues clears and fills it rather
        // than creating it.
        issues = new ArrayList<>();
        getIssues(MainActivity.searchText);
    }

    /**
     * Refills issues from one of three database queries, chosen by MainActivity's static filters
     * and narrowed by text, then rebuilds the pager and the bar for the kept position.
     */
    public void getIssues(String text) {
        // When favourites are shown to a user who is not logged in, the list is left as it was. An
        // empty list shows no page and no detail, and the buttons then do nothing.
        if (MainActivity.showFavorites) {
            if (isUserLoggedIn("مشاهده منتخب ها")) {
                issues.clear();
                issues.addAll(DataBaseAccess.getInstance().getFavoriteIssues(text));
            }
        } else if (MainActivity.subCategoryId == IssuesFragment.ALL_CATEGORIES) {
            issues.clear();
            issues.addAll(DataBaseAccess.getInstance().getFilteredIssues(text));
        } else {
            issues.clear();
            issues.addAll(DataBaseAccess.getInstance().getCustomCategoryIssues(MainActivity.categoryId,
                    MainActivity.subCategoryId , text));
        }
        // A fresh adapter makes the pager rebuild every page from the refilled list.
        mViewPager.setAdapter(new IssuesPagerAdapter(getActivity(), issues));
        mViewPager.setCurrentItem(position);
        if (!issues.isEmpty()) {
            // setCurrentItem keeps the page inside a list that got shorter; position follows it.
            position = mViewPager.getCurrentItem();
            setNewsPaperDetail(position);
        }
    }

    private void setListeners() {
        // The field is updated before the redraw, so favourite callbacks and the polling runnable
        // compare against the new page.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                PhotoFragment.this.position = position;
                setNewsPaperDetail(position);
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps do nothing and show no message.
                if (GeneralHelper.isOnline(getActivity())) {
                    if (!isUserLoggedIn("منتخب کردن") || issues.isEmpty()) return;
                    // The favourite flag on the issue's source picks removal or addition. The
                    // callbacks flip that flag once the server call succeeds.
                    if (issues.get(position).source.user_data.favorite == 1) {
                        removeFavorite(Profile.getApiKey(getActivity()), Profile.getToken(getActivity()),
                                position);
                    } else {
                        makeFavorite(Profile.getApiKey(getActivity()), Profile.getToken(getActivity()),
                                position);
                    }
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-size image URL is shared as plain text, with the source title as both
                // subject and title.
                if (issues.isEmpty()) return;
                Issue issue = issues.get(position);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, issue.image.full);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, issue.source.title);
                shareIntent.putExtra(Intent.EXTRA_TITLE, issue.source.title);
                startActivity(Intent.createChooser(shareIntent, "به اشتراک گذاری..."));
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issues.isEmpty()) return;
                final Issue issue = issues.get(position);
                // The download record is looked up before the online and login checks, so a
                // finished download can still be opened offline.
                String searchId = DownloadItem.makeSearchId(issue.source.id, issue.date);
                final DownloadItem downloadItem = DataBaseAccess.getInstance().
                        findDownloadItemBySearchId(searchId);
                // The && short-circuits, so an offline tap never shows the login prompt. An online
                // tap without login shows the prompt and then falls to the else-if below.
                if (GeneralHelper.isOnline(getActivity()) && isUserLoggedIn("خرید کردن")) {
                    if (downloadItem == null) {
                        // Price is compared as the string "0"; any other text, including "0.0",
                        // counts as paid.
                        if (!issue.source.price.digital_fee.equals("0")) {
                            // A positive download_count skips the purchase dialog and downloads
                            // directly.
                            if (issue.user_data != null && issue.user_data.download_count > 0) {
                                startDownloadPdf(issue);
                            } else {
                                // غیر رایگان
                                WidgetHelper.showDialog(getActivity(), R.string.app_buyIssues,
                                        R.string.app_buyDescription, R.string.yes, R.string.no,
                                        false, new DialogButtonsClickListener() {
                                            @Override
                                            public void onLeftButtonClick() {
                                                purchase(Profile.getApiKey(getActivity()),
                                                        Profile.getToken(getActivity()),
                                                        issue.source.id, issue.date,
                                                        issue.source.title, issue.jalali_date,
                                                        issue.image.thumb, issue.id);
                                            }

                                            @Override
                                            public void onRightButtonClick() { }

                                            @Override
                                            public void onCloseButtonClick() { }
                                        });
                            }
                        } else {
                            // رایگان
                            purchase(Profile.getApiKey(getActivity()), Profile.getToken(getActivity()),
                                    issue.source.id, issue.date, issue.source.title, issue.jalali_date,
                                    issue.image.thumb, issue.id);
                        }
                    } else {
                        // An existing record decides the action by status. Any status not tested
                        // here makes the tap do nothing.
                        if (downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                            openPdf(downloadItem);
                        } else if (downloadItem.status == DownloadItem.STATUS_FAILED || downloadItem.status == DownloadItem.STATUS_DELETED) {
                            startDownloadPdf(issue);
                        } else if (downloadItem.status == DownloadItem.STATUS_PENDING) {
                            // A tap on a pending download cancels the DownloadManager job and marks
                            // the record failed with no local path, so the next tap starts a fresh
                            // download.
                            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            downloadManager.remove(downloadItem.id);
                            downloadItem.status = DownloadItem.STATUS_FAILED;
                            downloadItem.localPath = "";
                            DataBaseAccess.getInstance().updateDownloadItem(downloadItem, downloadItem.id);
                        }

                    }

                } else if (downloadItem !=null && downloadItem.status == DownloadItem.STATUS_SUCCESSFUL) {
                    openPdf(downloadItem);
                }
            }
        });
    }

    /**
     * Unpacks the issue and reads the stored API key and token, then delegates to the full
     * overload.
     */
    public void startDownloadPdf(final Issue issue) {
        startDownloadPdf(issue.id, Profile.getApiKey(getActivity()),
                Profile.getToken(getActivity()), issue.source.id, issue.date,
                issue.source.title, issue.jalali_date, issue.image.thumb);


    }

    /**
     * Increments the issue's download count in the database and hands the request to DownloadPdf.
     * It then redraws the bar for the current page and disables the buy button for
     * BUY_BUTTON_DELAY ms.
     */
    public void startDownloadPdf(int issueId, String apiKey, String token, int sourceID,
                                 String date, String title, String description, String image) {
        DataBaseAccess.getInstance().increaseDownloadCount(issueId);
        DownloadPdf.downloadPdf(getActivity(), apiKey, token, sourceID, date, title,
                description, image);
        setNewsPaperDetail(position);
        setEnabledBuyButton(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable can fire after the fragment is gone, so the null check runs before
                // the button is touched.
                if (buyButton != null) {
                    setEnabledBuyButton(true);
                }
            }
        }, BUY_BUTTON_DELAY);
    }

    /**
     * The price label is hidden while the button is disabled, leaving only the icon or progress
     * wheel.
     */
    public void setEnabledBuyButton(boolean enable) {
        buyButton.setEnabled(enable);
        if (enable) {
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The stored local path is parsed as a Uri and passed to MuPDFActivity with ACTION_VIEW.
     */
    public void openPdf(DownloadItem downloadItem) {
        Uri uri = Uri.parse(downloadItem.localPath);
        Intent myIntent = new Intent(getActivity(), MuPDFActivity.class);
        myIntent.setAction(Intent.ACTION_VIEW);
        myIntent.setData(uri);
        getActivity().startActivity(myIntent);

    }

    /**
     * Resets every widget to the plain buy state, then applies overrides in order: purchasable and
     * price, then the download record, then download_count, then favourite. Later steps win. For
     * example, a free issue whose record is successful ends with the view label and eye icon, not
     * the free label and download icon.
     */
    private void setNewsPaperDetail(final int position) {
        Issue issue = issues.get(position);
        name.setText(issue.source.title);
        category.setText(IssuesFragment.issuesTitle);
        // Kept in the field so onResume can hand the same title back to MainActivity.
        title = IssuesFragment.issuesTitle;
        ((MainActivity) getActivity()).setActionBarTitle(title);
        buyButton.setEnabled(true);
        progressWheel.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        price.setVisibility(View.VISIBLE);
        buyButtonIcon.setVisibility(View.VISIBLE);
        buyButtonIcon.setText(R.string.icon_buy);
        // A non-purchasable issue hides the buy button. The record switch below can still change
        // the hidden price text.
        if (issue.purchasable) {
            if (issue.source.price.digital_fee.equals("0")) {
                price.setText(R.string.app_free);
                buyButtonIcon.setText(R.string.icon_download);
            } else {
                price.setText(issue.source.price.digital_fee + " " + getString(R.string.app_toman));
            }
        } else {
            price.setText(R.string.app_notPurchasable);
            buyButton.setVisibility(View.GONE);
        }
        final String searchId = DownloadItem.makeSearchId(issue.source.id, issue.date);
        DownloadItem downloadItem = DataBaseAccess.getInstance().findDownloadItemBySearchId(searchId);
        if (downloadItem != null) {
            // A status matching none of these cases leaves the defaults chosen above.
            switch (downloadItem.status) {
                case DownloadItem.STATUS_PENDING:
                    // refresh progress while the download is running
                    Handler handler = new Handler();
                    // This reschedules itself every 100 ms through setNewsPaperDetail for as long
                    // as the record stays pending. It stops once the user pages away (the
                    // captured position no longer matches) or the fragment is destroyed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // position here is the captured parameter, while
                            // PhotoFragment.this.position is the live field. They differ once the
                            // user swipes away.
                            if (position == PhotoFragment.this.position && isAlive) {
                                setNewsPaperDetail(PhotoFragment.this.position);
                            }
                        }
                    }, DOWNLOADER_REFRESH_DELAY);
                    price.setText(getResources().getString(R.string.app_stop));
                    // The wheel takes degrees, not a percentage; getDownloadDegrees converts the
                    // byte counts.
                    progressWheel.setProgress(getDownloadDegrees(downloadItem.id));
                    progressWheel.setVisibility(View.VISIBLE);
                    buyButtonIcon.setVisibility(View.GONE);
                    break;
                case DownloadItem.STATUS_FAILED:
                case DownloadItem.STATUS_DELETED:
                    price.setText(R.string.app_download);
                    break;
                case DownloadItem.STATUS_SUCCESSFUL:
                    price.setText(R.string.app_viewIssue);
                    buyButtonIcon.setText(R.string.icon_eye);
                    break;
            }
        } else if (issue.user_data != null && issue.user_data.download_count > 0) {
            price.setText(R.string.app_download);
            buyButtonIcon.setText(R.string.icon_download);
        }
        // A source with no user_data shows the empty heart, the same as a non-favourite.
        if (issue.source.user_data != null && issue.source.user_data.favorite == 1) {
            favoriteButton.setText(R.string.icon_heart_filled);
            favoriteButton.setTextColor(getResources().getColor(R.color.mainRed_color));
        } else {
            favoriteButton.setText(R.string.icon_heart);
            favoriteButton.setTextColor(getResources().getColor(R.color.photoFragment_textColors));
        }
    }

    // progress in degrees (0..360) for the progress wheel
    private int getDownloadDegrees(long id) {
        // Returns 0 when the fragment has no activity. When DownloadManager has no row for the id,
        // both counts stay 1 and the result is 360.
        int degrees = 0;
        if (getActivity() == null) return degrees;
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(id);
        Cursor cursor = downloadManager.query(q);
        int bytes_downloaded = 1;
        int bytes_total = 1;
        if (cursor.moveToFirst()) {
            bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }
        cursor.close();
        // Example: 512000 of 1024000 bytes gives 512000 × 360 / 1024000 = 180. The 360L keeps the
        // product in long, so large byte counts do not overflow int before the division.
        degrees = (int) ((bytes_downloaded * 360L) / bytes_total);
        return degrees;
    }

    /**
     * When logged out, shows a toast with the action label inserted into app_pleaseLogin and opens
     * the login screen through MainActivity. Callers only test the returned flag.
     */
    private boolean isUserLoggedIn(String action) {
        boolean isLogin = Profile.isLogin(getActivity());
        if (!isLogin) {
            WidgetHelper.showToast(getActivity(), getString(R.string.app_pleaseLogin, action));
            ((MainActivity) getActivity()).showLoginActivity();
        }
        return isLogin;
    }

    /**
     * Shows the dialog with its box, rechecks connection and login, then calls the purchase
     * service. On success, and only while alive, it queues the PDF and refetches the user's
     * credit. Either way it clears InvoiceFragment's cached invoices.
     */
    public void purchase(final String apiKey, final String token, final int sourceId,
                         final String pdfDate, final String title, final String description,
                         final String image, final int issueId) {
        progressDialog.findViewById(R.id.progressDialog_box).setVisibility(View.VISIBLE);
        progressDialog.show();
        if (GeneralHelper.isOnline(getActivity())) {
            if (!isUserLoggedIn("خرید کردن")) return;
            ServiceHelper.getInstance().purchase(apiKey, token, sourceId, pdfDate, new Callback<Purchase>() {
                @Override
                public void success(Purchase purchase, Response response) {

                    Logger.instance().i(purchase.message);
                    // Only a successful purchase starts the download, while the fragment lives;
                    // the credit is then refetched so the toast in getUserData shows the new
                    // balance.
                    if (isAlive) {
                        startDownloadPdf(issueId, apiKey, token, sourceId, pdfDate, title,
                                description, image);

                        getUserData();
                    }
                    progressDialog.dismiss();
                    //refresh invoice
                    if (InvoiceFragment.invoices != null)
                        InvoiceFragment.invoices.clear();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Handles three error cases. An HTTP response with reason "Payment Required"
                    // gives the not-enough-money toast. Any other HTTP error is silent. No
                    // response at all gives the download-fail toast. The dialog is dismissed in
                    // every case.
                    if (retrofitError.getResponse() != null) {
                        if (isAlive && "Payment Required".equals(retrofitError.getResponse().getReason())) {
                            WidgetHelper.showToast(getActivity(), getString(R.string.app_notEnoughMoney));
                        }
                    } else if (isAlive) {
                        WidgetHelper.showToast(getActivity(), R.string.app_downloadFail);
                    }
                    progressDialog.dismiss();
                }

            });
        }
    }

    /**
     * Refreshes the profile from the server. On success it shows the credit stored by Profile;
     * failures are ignored.
     */
    private void getUserData() {
        ServiceHelper.getInstance().getUserData(getActivity(), Profile.getApiKey(getActivity()),
                Profile.getToken(getActivity()), new IServiceResponse() {
                    @Override
                    public void success(String message) {
                        if (isAlive)
                            WidgetHelper.showToast(getActivity(), getString(R.string.app_remainedMoney,
                                    Profile.getCredit(getActivity())));
                    }

                    @Override
                    public void fail(String message) {

                    }
                });
    }

    /**
     * Captures the page index so the callbacks act on the issue that was tapped. It clears the
     * heart text and shows a spinner while the call runs. On success, the issue flag and the
     * database are updated even if the fragment is gone; views are touched only while alive.
     */
    public void makeFavorite(String apiKey, String token, final int position) {
        progressDialog.findViewById(R.id.progressDialog_box).setVisibility(View.INVISIBLE);
        progressDialog.show();
        favoriteProgress.setVisibility(View.VISIBLE);
        favoriteButton.setEnabled(false);
        favoriteButton.setText("");
        ServiceHelper.getInstance().addToFavorites(apiKey, token,
                issues.get(position).source.id, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        issues.get(position).source.user_data.favorite = 1;
                        DataBaseAccess.getInstance().makeIssuesFavorite(issues.get(position).source.id);
                        if (isAlive) {
                            // The bar is redrawn only if the user is still on the same page.
                            // Otherwise it would show another issue's details.
                            if (PhotoFragment.this.position == position)
                                setNewsPaperDetail(position);
                            progressDialog.dismiss();
                            favoriteProgress.setVisibility(View.GONE);
                            favoriteButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Failure changes no data. The redraw only restores the heart glyph
                        // cleared at the start.
                        if (isAlive) {
                            if (PhotoFragment.this.position == position)
                                setNewsPaperDetail(position);
                            progressDialog.dismiss();
                            favoriteProgress.setVisibility(View.GONE);
                            favoriteButton.setEnabled(true);
                        }
                    }
                });
    }


    /**
     * Mirror of makeFavorite. It sets the flag to 0 and removes the favourite from the database on
     * success.
     */
    public void removeFavorite(String apiKey, String token, final int position) {
        progressDialog.findViewById(R.id.progressDialog_box).setVisibility(View.INVISIBLE);
        progressDialog.show();
        favoriteProgress.setVisibility(View.VISIBLE);
        favoriteButton.setEnabled(false);
        favoriteButton.setText("");
        ServiceHelper.getInstance().deleteFromFavorites(apiKey, token,
                issues.get(position).source.id, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        issues.get(position).source.user_data.favorite = 0;
                        DataBaseAccess.getInstance().removeIssuesFavorite(issues.get(position).source.id);
                        if (isAlive) {
                            if (PhotoFragment.this.position == position)
                                setNewsPaperDetail(position);
                            progressDialog.dismiss();
                            favoriteProgress.setVisibility(View.GONE);
                            favoriteButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (isAlive) {
                            if (PhotoFragment.this.position == position)
                                setNewsPaperDetail(position);
                            progressDialog.dismiss();
                            favoriteProgress.setVisibility(View.GONE);
                            favoriteButton.setEnabled(true);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // isAlive is cleared first, so the polling runnable and late service callbacks stop
        // touching views.
        isAlive = false;
        super.onDestroy();
        ((MainActivity) getActivity()).setGridScroll(position);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isAlive = true;
        setEnabledBuyButton(true);
        ((MainActivity) getActivity()).resetAll(true, false, title, true);
        Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    /**
     * Builds each page in code: a RelativeLayout with a centred spinner, a full-size PhotoView on
     * top, and a small broken-image view added only when loading fails.
     */
    static class IssuesPagerAdapter extends PagerAdapter {

        private List<Issue> issues;
        private Context context;

        IssuesPagerAdapter(Context context, List<Issue> issues) {
            this.issues = issues;
            this.context = context;
        }

        @Override
        public int getCount() {
            return issues.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final Issue issue = issues.get(position);
            final RelativeLayout layout = new RelativeLayout(context);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ProgressBar progressBar = new ProgressBar(context);
            RelativeLayout.LayoutParams progressParam =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(progressBar, progressParam);
            final PhotoView photoView = new PhotoView(context);
            final PhotoView photoViewFail = new PhotoView(context);
            // Both listener callbacks hide the spinner. On completion, the never-added failure
            // view is set GONE. On failure, the broken_item image is added centred at 90 × 92
            // pixels.
            ImageLoaderHelper.configureCacheableImage(context, photoView,
                    issue.image.full, null, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            progressBar.setVisibility(View.GONE);
                            photoViewFail.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            photoViewFail.setImageResource(R.drawable.broken_item);
                            progressBar.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params =
                                    new RelativeLayout.LayoutParams(90, 92);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            layout.addView(photoViewFail, params);
                        }
                    }, true);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The photo view is added after the spinner, so it is drawn above it.
            layout.addView(photoView, params);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object passed here is the layout that instantiateItem returned, so it is removed
            // directly as a View.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return view == object;
        }
    }
}
