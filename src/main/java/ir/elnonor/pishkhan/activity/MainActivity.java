/*
 * Hosts the main screen: a content frame that swaps full-screen fragments, a right-side drawer
 * holding a two-page pager, and a custom action bar with a title, date, search box and nav icon.
 * The viewed date, category, search text and favorites flag are held in public static fields. They
 * are saved to and restored from the instance-state bundle, and with alertAllowed they decide
 * whether a red "not today" banner appears. Public show*, resetAll and set* methods let other code
 * switch screens and set up the action bar. getPishkhanInDate fetches data for a date, then moves
 * the date fields, refreshes the fragments and rechecks the banner, while back() walks the
 * fragment back stack and asks before leaving.
 */
package ir.elnonor.pishkhan.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.calendar.CalendarTool;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.fragment.AboutFragment;
import ir.elnonor.pishkhan.fragment.BackFragment;
import ir.elnonor.pishkhan.fragment.CategoryListFragment;
import ir.elnonor.pishkhan.fragment.DatePickerDialogFragment;
import ir.elnonor.pishkhan.fragment.DownloadFragment;
import ir.elnonor.pishkhan.fragment.DrawerItemsFragment;
import ir.elnonor.pishkhan.fragment.IRefreshable;
import ir.elnonor.pishkhan.fragment.InvoiceFragment;
import ir.elnonor.pishkhan.fragment.IssuesFragment;
import ir.elnonor.pishkhan.fragment.NavFragment;
import ir.elnonor.pishkhan.fragment.PhotoFragment;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.ApiErrorHelper;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.service.model.Categories;
import ir.elnonor.pishkhan.widget.DialogButtonsClickListener;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.util.List;

public class MainActivity extends AnalyticActionBarActivity {

    //---------------------------- FRAGMENT TAGS----------------------------------------------------
    public static final String GRID_FRAGMENT_TAG = "GRID_FRAGMENT";
    /**
     * Tags also serve as back-stack entry names, because showFragment names each entry after the
     * tag of the fragment it hides.
     */
    public static final String PHOTO_FRAGMENT_TAG = "PIC";
    public static final String DOWNLOAD_FRAGMENT_TAG = "DOWNLOAD";
    public static final String INVOICE_FRAGMENT_TAG = "INVOICE";
    public static final String ABOUT_FRAGMENT_TAG = "ABOUT";
    private static final String DATEPICKER_DIALOG_FRAGMENT_TAG = "DATEPICKER_DIALOG";

    //---------------------------- Intent KEYS------------------------------------------------------

    public static final String CATEGORY_ID = "CATEGORY_ID";
    /**
     * Keys for the static state below inside the instance-state bundle written by
     * onSaveInstanceState and read in onCreate.
     */
    public static final String SUB_CATEGORY_ID = "SUB_CATEGORY_ID";
    public static final String SEARCH_TEXT = "SEARCH_TEXT";
    public static final String SHOW_FAVORITES = "SHOW_FAVORITES";
    public static final String DATE_YEAR = "DATE_YEAR";
    public static final String DATE_MONTH = "DATE_MONTH";
    public static final String DATE_DAY = "DATE_DAY";
    /**
     * One request code is shared by the login and profile activities, so onActivityResult treats
     * both results alike.
     */
    public static final int LOGIN_PROFILE_REQUEST_CODE = 1;
    /**
     * Result code a child activity returns to ask for the current date to be reloaded.
     */
    public static final int RESULT_NEED_REFRESH = 10;

    //---------------------------- SENT VARIABLES---------------------------------------------------
    public static int categoryId;
    /**
     * Static, so the values outlive this activity instance; onSaveInstanceState copies them out
     * for when the whole process is lost.
     */
    public static int subCategoryId;
    /**
     * Starts empty and is compared with equals in showSearchAndDate, so it is expected to hold a
     * string rather than null.
     */
    public static String searchText = "";
    public static boolean showFavorites;
    /**
     * The viewed date as a Gregorian year, month and day; checkDate compares it with today to
     * decide on the banner.
     */
    public static int date_year;
    public static int date_month;
    public static int date_day;
    /**
     * True between onResume and onStop.
     */
    public static boolean isApplicationAlive;
    //---------------------------- VIEWS------------------------------------------------------------
    public static Categories categories;
    private DrawerLayout drawerLayout;
    private SlidingMenuPagerAdapter slidingMenuPagerAdapter;
    private ViewPager slidingMenuPager;
    private TextView navIcon;
    private TextView actionBarDate;
    private TextView actionBarTitle;
    private SearchView actionBarSearchView;
    /**
     * Built once and reused by every getPishkhanInDate request; it is shown before the call and
     * dismissed in the callback or in onStop.
     */
    private Dialog progressDialog;
    private RelativeLayout alertLayout;
    private TextView alertTitle;
    private TextView alertReset;
    private ViewGroup homeButtonDrawerLayout;
    /**
     * Banner text built by checkDate; null when the viewed date is today.
     */
    private String alert;
    /**
     * Set only by resetAll; while false, showAlert does nothing even when alert holds text.
     */
    private boolean alertAllowed;

    /**
     * Copies the static state into the bundle so onCreate can restore it when the process was
     * recreated and the statics were reset.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(DATE_YEAR, date_year);
        outState.putInt(DATE_MONTH, date_month);
        outState.putInt(DATE_DAY, date_day);
        outState.putInt(SUB_CATEGORY_ID, subCategoryId);
        outState.putInt(CATEGORY_ID, categoryId);
        outState.putBoolean(SHOW_FAVORITES, showFavorites);
        outState.putString(SEARCH_TEXT, searchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // initActionBar must run first, because it attaches the custom action bar view whose
        // children initViews then finds by id.
        initActionBar();
        initViews();
        setOnclickListeners();
        // A fresh start opens on today's issues in all sub-categories, with favorites turned on
        // only for a logged-in user.
        if (savedInstanceState == null) {
            CalendarTool calendarTool = new CalendarTool();
            date_year = calendarTool.getGregorianYear();
            date_month = calendarTool.getGregorianMonth();
            date_day = calendarTool.getGregorianDay();
            subCategoryId = IssuesFragment.ALL_CATEGORIES;
            showFavorites = Profile.isLogin(this);
            // Clears the back stack, making the grid the root screen.
            showIssuesFragment();
        } else {
            // If categories is still set, the process survived and the statics are current. If it
            // is null, the process was recreated, so the categories are reloaded from the database
            // and the fields are read back from the bundle.
            if (categories == null) {
                categories = DataBaseAccess.getInstance().getCategories();
                date_year = savedInstanceState.getInt(DATE_YEAR);
                date_month = savedInstanceState.getInt(DATE_MONTH);
                date_day = savedInstanceState.getInt(DATE_DAY);
                subCategoryId = savedInstanceState.getInt(SUB_CATEGORY_ID);
                categoryId = savedInstanceState.getInt(CATEGORY_ID);
                showFavorites = savedInstanceState.getBoolean(SHOW_FAVORITES);
                searchText = savedInstanceState.getString(SEARCH_TEXT);
            }
        }
        // Runs on both paths; until resetAll allows alerts, a date other than today only stores
        // the banner text.
        checkDate();
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar ab = getSupportActionBar();
        ActionBar.LayoutParams actionBarLayoutParam = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // Inflated without a parent, so the layout params passed to setCustomView are what size
        // and centre it.
        @SuppressLint("InflateParams") View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_view, null);
        ab.setCustomView(customNav, actionBarLayoutParam);
        ab.setDisplayShowCustomEnabled(true);
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
    }

    private void initViews() {
        homeButtonDrawerLayout = (ViewGroup) findViewById(R.id.actionBar_homeLayout);
        actionBarDate = (TextView) findViewById(R.id.actionBar_date);
        actionBarTitle = (TextView) findViewById(R.id.actionBar_title);
        navIcon = (TextView) findViewById(R.id.actionBar_homeDrawerNav);
        actionBarSearchView = (SearchView) findViewById(R.id.actionBar_search);
        drawerLayout = (DrawerLayout) findViewById(R.id.mainActivity_drawerLayout);
        alertLayout = (RelativeLayout) findViewById(R.id.mainActivity_alert);
        alertTitle = (TextView) findViewById(R.id.mainActivity_alert_title);
        alertReset = (TextView) findViewById(R.id.mainActivity_alert_reset);

        // Builds the drawer pager before the listeners are attached.
        setUpSlidingMenuPager();

        // Expanding the search box hides the title, date and home button to give it the width;
        // onClose undoes this and showSearchAndDate repeats it.
        actionBarSearchView.setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBarTitle.setVisibility(View.GONE);
                actionBarDate.setVisibility(View.GONE);
                homeButtonDrawerLayout.setVisibility(View.GONE);
            }
        });
        actionBarSearchView.setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the search view's default handling, since
                // filtering already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every change, including the empty string when the text is cleared.
                changeGridFilter(newText);
                return false;
            }
        });

        actionBarSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                actionBarTitle.setVisibility(View.VISIBLE);
                actionBarDate.setVisibility(View.VISIBLE);
                homeButtonDrawerLayout.setVisibility(View.VISIBLE);
                // Closing stores an empty search text and redisplays the grid.
                changeGridFilter("");
                return false;
            }
        });

        drawerLayout.setDrawerListener(new DrawerListener() {
            @Override
            public void onDrawerSlide(View p, float slideOffset) {
                // The icon slides only while a NavFragment is current. slideOffset runs from 0
                // (closed) to 1 (open), so a 20px dimension at half open gives a right padding of
                // -10.
                if (getCurrentFragment(getSupportFragmentManager()) instanceof NavFragment) {
                    int movement = getResources().getDimensionPixelSize(R.dimen.drawerIconMovement);
                    navIcon.setPadding(0, 0, (int) (-movement * slideOffset), 0);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View v) {
            }

            @Override
            public void onDrawerClosed(View v) {
            }
        });

        progressDialog = WidgetHelper.progressDialog(this, R.string.app_gettingData);
        // Touches outside the dialog don't dismiss it, so it stays up until the request's
        // callback.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Stores the text only while the grid is visible and then has the grid reload; with the grid
     * hidden, the text is dropped and searchText keeps its old value.
     */
    private void changeGridFilter(String text) {
        IssuesFragment issuesFragment = (IssuesFragment) getSupportFragmentManager().findFragmentByTag(
                GRID_FRAGMENT_TAG);
        if (issuesFragment != null && issuesFragment.isVisible()) {
            searchText = text;
            issuesFragment.showIssues();
        }
    }

    /**
     * Forwards a scroll position to the grid and is ignored when the grid is absent or hidden.
     */
    public void setGridScroll(int currentPosition) {
        IssuesFragment issuesFragment = (IssuesFragment) getSupportFragmentManager().findFragmentByTag(
                GRID_FRAGMENT_TAG);
        if (issuesFragment != null && issuesFragment.isVisible()) {
            issuesFragment.setScroll(currentPosition);
        }
    }

    private void setOnclickListeners() {
        actionBarDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialogFragment();
            }
        });

        homeButtonDrawerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a BackFragment the home button acts as back; otherwise it toggles the
                // right-hand drawer.
                Fragment currentFragment = getCurrentFragment(getSupportFragmentManager());
                if (currentFragment instanceof BackFragment) {
                    back();
                } else {
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        // Resets the pager before opening, so the drawer starts on the drawer
                        // items page rather than a page left from last time.
                        showFirstDrawerItems();
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                }
            }
        });

        alertLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialogFragment();
            }
        });

        alertReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset reloads today's data; the null date parts are not used when today is true.
                getPishkhanInDate(true, null, null, null);
            }
        });
    }

    /**
     * Needs both permission from resetAll and text from checkDate; the date label turns red to
     * match the banner.
     */
    public void showAlert() {
        if (alertAllowed && alert != null) {
            actionBarDate.setTextColor(getResources().getColor(R.color.mainRed_color));
            alertTitle.setText(alert);
            alertLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    /**
     * Hides the banner and restores the normal date colour but keeps the alert text, so a later
     * showAlert can bring it back.
     */
    public void hideAlert() {
        actionBarDate.setTextColor(getResources().getColor(R.color.actionBar_icons_color));
        alertLayout.setVisibility(View.GONE);
    }

    //---------------------------SETTING UP SLIDING MENU--------------------------------------------

    private void setUpSlidingMenuPager() {
        slidingMenuPager = (ViewPager) findViewById(R.id.slidingMenuPager);
        slidingMenuPagerAdapter = new SlidingMenuPagerAdapter(getSupportFragmentManager());
        // A limit of 2 keeps both pages alive while switching; the adapter only has two.
        slidingMenuPager.setOffscreenPageLimit(2);
        slidingMenuPager.setAdapter(slidingMenuPagerAdapter);
        showFirstDrawerItems();
    }

    /**
     * Sends a null date for today; otherwise it sends year-month-day without zero padding, so
     * month 3 goes out as 3. Nothing is requested when offline. The static date changes only after
     * a successful response, so a failed request keeps the previous date.
     */
    public void getPishkhanInDate(final boolean today, Integer year, Integer month,
                                  final Integer day) {
        if (GeneralHelper.isOnline(this)) {
            String date = null;
            if (!today) {
                date = year + "-" + month + "-" + day;
            }
            progressDialog.show();
            ServiceHelper.getInstance().getPishkhan(Profile.getApiKey(this),
                    Profile.getToken(this), date, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Dismissed first, so both the success and the error paths clear it.
                            progressDialog.dismiss();
                            // An arg1 of 1 means success; any other value goes to ApiErrorHelper
                            // for the toast text.
                            if (msg.arg1 == 1) {
                                if (today) {
                                    // Today is read from the clock when the response arrives, not
                                    // when the request was made.
                                    CalendarTool calendarTool = new CalendarTool();
                                    date_year = calendarTool.getGregorianYear();
                                    date_month = calendarTool.getGregorianMonth();
                                    date_day = calendarTool.getGregorianDay();
                                } else {
                                    date_year = year;
                                    date_month = month;
                                    date_day = day;
                                }
                                // Favorites mode is turned off when there are no favorite issues
                                // to show.
                                if (DataBaseAccess.getInstance().getFavoriteIssuesCount() == 0) {
                                    showFavorites = false;
                                }
                                IssuesFragment issuesFragment = (IssuesFragment) getSupportFragmentManager()
                                        .findFragmentByTag(GRID_FRAGMENT_TAG);
                                if (issuesFragment != null && issuesFragment.isVisible()) {
                                    issuesFragment.showIssues();
                                }
                                PhotoFragment photoFragment = (PhotoFragment) getSupportFragmentManager()
                                        .findFragmentByTag(PHOTO_FRAGMENT_TAG);
                                if (photoFragment != null && photoFragment.isVisible()) {
                                    // The photo viewer reloads using the current search text.
                                    photoFragment.getIssues(searchText);
                                }
                            } else {
                                WidgetHelper.showToast(MainActivity.this, ApiErrorHelper
                                        .getPishkhanStringError(MainActivity.this, msg.arg1));
                            }
                            // Runs after both success and failure, so the fragments and the banner
                            // follow the date actually held.
                            refreshFragments();
                            checkDate();
                            return false;
                        }
                    }
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both login and profile use this request code. The date already on screen is reloaded,
        // and getPishkhanInDate reads the API key and token afresh.
        if (requestCode == LOGIN_PROFILE_REQUEST_CODE &&
                resultCode == RESULT_NEED_REFRESH) {
            getPishkhanInDate(false, date_year, date_month, date_day);
        }
    }

    //--------------------- SHOWING FRAGMENTS--------------------------------------------------------
    public void showIssuesFragment() {
        // A visible grid is just reloaded. Otherwise the grid, reused by tag when it still exists,
        // replaces the content with the back stack cleared.
        IssuesFragment issuesFragment = (IssuesFragment) getSupportFragmentManager()
                .findFragmentByTag(GRID_FRAGMENT_TAG);
        if (issuesFragment != null && issuesFragment.isVisible()) {
            issuesFragment.showIssues();
        } else {
            if (issuesFragment != null) {
                showFragment(issuesFragment, true, GRID_FRAGMENT_TAG);
            } else {
                showFragment(new IssuesFragment(), true, GRID_FRAGMENT_TAG);
            }
        }
    }

    /**
     * position is used only when a new PhotoFragment is created; an existing one keeps the
     * position it was built with.
     */
    public void showPictureFragment(int position) {
        PhotoFragment photoFragment = (PhotoFragment) getSupportFragmentManager()
                .findFragmentByTag(PHOTO_FRAGMENT_TAG);
        if (photoFragment != null) {
            showFragment(photoFragment, false, PHOTO_FRAGMENT_TAG);
        } else {
            showFragment(new PhotoFragment(position), false, PHOTO_FRAGMENT_TAG);
        }
    }

    /**
     * Does nothing when this screen is already visible; otherwise it reuses the tagged instance or
     * makes a new one and stacks it above the current screen.
     */
    public void showDownloadFragment() {
        DownloadFragment downloadFragment = (DownloadFragment) getSupportFragmentManager()
                .findFragmentByTag(DOWNLOAD_FRAGMENT_TAG);
        if (downloadFragment == null || !downloadFragment.isVisible()) {
            if (downloadFragment != null) {
                showFragment(downloadFragment, false, DOWNLOAD_FRAGMENT_TAG);
            } else {
                showFragment(new DownloadFragment(), false, DOWNLOAD_FRAGMENT_TAG);
            }
        }
    }

    /**
     * Same pattern as showDownloadFragment.
     */
    public void showInvoiceFragment() {
        InvoiceFragment invoiceFragment = (InvoiceFragment) getSupportFragmentManager()
                .findFragmentByTag(INVOICE_FRAGMENT_TAG);
        if (invoiceFragment == null || !invoiceFragment.isVisible()) {
            if (invoiceFragment != null) {
                showFragment(invoiceFragment, false, INVOICE_FRAGMENT_TAG);
            } else {
                showFragment(new InvoiceFragment(), false, INVOICE_FRAGMENT_TAG);
            }
        }
    }

    public void showLoginActivity() {
        Fragment fragment = getCurrentFragment(getSupportFragmentManager());
        // The login screen is told to show its default screen afterwards unless the user came from
        // the photo viewer.
        boolean showDefault = !(fragment instanceof PhotoFragment);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.SHOW_DEFAULT_AFTER_LOGIN, showDefault);
        startActivityForResult(intent, LOGIN_PROFILE_REQUEST_CODE);
    }

    /**
     * Same pattern as showDownloadFragment.
     */
    public void showAboutFragment() {
        AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager()
                .findFragmentByTag(ABOUT_FRAGMENT_TAG);
        if (aboutFragment == null || !aboutFragment.isVisible()) {
            if (aboutFragment != null) {
                showFragment(aboutFragment, false, ABOUT_FRAGMENT_TAG);
            } else {
                showFragment(new AboutFragment(), false, ABOUT_FRAGMENT_TAG);
            }
        }
    }

    public void showProfileActivity() {
        startActivityForResult(new Intent(this, ProfileActivity.class), LOGIN_PROFILE_REQUEST_CODE);
    }

    public void showDatePickerDialogFragment() {
        showDialogFragment(new DatePickerDialogFragment(), DATEPICKER_DIALOG_FRAGMENT_TAG);
    }

    /**
     * With clearBackStack, every entry is popped; that pop is queued and runs before this
     * transaction commits. Otherwise, popping up to tag returns to a screen already in history
     * instead of stacking a duplicate.
     */
    public void showFragment(Fragment fragment, boolean clearBackStack, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (clearBackStack) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // Example: grid, then download (entry GRID_FRAGMENT), then about (entry DOWNLOAD).
            // Showing download again pops the DOWNLOAD entry, so download is current, popped is
            // true, no entry is added, and back then leads to the grid.
            boolean popped = fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment currentFragment = getCurrentFragment(fm);
            if (currentFragment != null && !popped) {
                // An entry is added only when something is on screen and nothing was popped; the
                // first screen gets none, so back from it reaches the exit dialog.
                ft.addToBackStack(currentFragment.getTag());
            }
        }
        // Animations must be set before replace for them to apply to it.
        ft.setCustomAnimations(R.anim.fade_in, R.anim.splash_out_anim, R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.mainActivity_contentFrame, fragment, tag);
        ft.commit();
    }


    //------------------ SHOWING DIALOGS-------------------------------------------------------------

    private Fragment getCurrentFragment(FragmentManager fm) {
        // The fragment now occupying the content frame, or null before the first one is committed.
        return fm.findFragmentById(R.id.mainActivity_contentFrame);
    }

    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getSupportFragmentManager(), tag);
    }

    public void refreshFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The support library's getFragments can return null. Every added fragment that implements
        // IRefreshable is refreshed, whether or not it is visible.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IRefreshable) {
                    ((IRefreshable) fragment).refresh();
                }
            }
        }
    }

    public void checkDate() {
        CalendarTool currentDate = new CalendarTool();

        // Compares with today's Gregorian date field by field. When they differ, the same
        // CalendarTool is moved to the viewed date so its Iranian form can go into the banner
        // text.
        if (currentDate.getGregorianDay() == date_day &&
                currentDate.getGregorianMonth() == date_month &&
                currentDate.getGregorianYear() == date_year) {
            setAlert(null);
            hideAlert();
        } else {
            currentDate.setGregorianDate(date_year, date_month, date_day);
            setAlert(getString(R.string.showingAlertDateText, currentDate.getIranianDate()));
            showAlert();
        }
    }

    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * For screens without search: the title and home button stay visible.
     */
    private void hideSearchAndDate() {
        actionBarSearchView.setVisibility(View.GONE);
        actionBarDate.setVisibility(View.GONE);
        actionBarTitle.setVisibility(View.VISIBLE);
        homeButtonDrawerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the search box from the stored searchText, so a query survives screen changes.
     * Empty text collapses the box and shows the date. Non-empty text expands it with the query
     * and hides the title, date and home button, as a search click would.
     */
    private void showSearchAndDate() {
        actionBarSearchView.setVisibility(View.VISIBLE);
        if (searchText.equals("")) {
            actionBarSearchView.setQuery("", false);
            actionBarDate.setVisibility(View.VISIBLE);
            actionBarSearchView.setIconified(true);
        } else {
            actionBarSearchView.setQuery(searchText, false);
            actionBarSearchView.setIconified(false);
            actionBarDate.setVisibility(View.GONE);
            actionBarTitle.setVisibility(View.GONE);
            homeButtonDrawerLayout.setVisibility(View.GONE);
        }
    }

    public void setSubCategoryId(int subCategoryId) {
        // Passes the id to every added CategoryListFragment; the parameter hides the static field,
        // which is left unchanged.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof CategoryListFragment) {
                ((CategoryListFragment) fragment).setSubCategoryId(subCategoryId);
            }
        }
    }

    public void setActionBarTitle(String title) {
        actionBarTitle.setText(title);
    }

    /**
     * Applies one screen's settings: banner permission, drawer lock, search visibility and title.
     * alertAllowed is set before showAlert runs, so that call already sees the new value.
     */
    public void resetAll(boolean isDrawerLocked, boolean searchVisible, String title, boolean showAlert) {
        alertAllowed = showAlert;
        if (showAlert) {
            showAlert();
        } else {
            hideAlert();
        }

        if (isDrawerLocked) {
            // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut against swipe gestures.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (searchVisible) {
            showSearchAndDate();
        } else {
            hideSearchAndDate();
        }

        setActionBarTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resValue;
        // The hardware menu key toggles the drawer and is consumed; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                drawerLayout.openDrawer(Gravity.RIGHT);

            }
            resValue = true;
        } else {
            resValue = super.onKeyDown(keyCode, event);
        }
        return resValue;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded search and clears its query, which resets the grid
        // filter through the query listener; only then does it navigate.
        if (actionBarSearchView.getVisibility() == View.VISIBLE && !actionBarSearchView.isIconified()) {
            actionBarSearchView.setQuery("", false);
            actionBarSearchView.setIconified(true);
        } else {
            back();
        }
    }

    /**
     * Pops one screen while the back stack has entries; on the root screen it asks before leaving.
     */
    public void back() {
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            invalidateOptionsMenu();
            fm.popBackStack();
        } else {
            WidgetHelper.showDialog(this, R.string.exit, R.string.exit_prompt, R.string.yes,
                    R.string.no, false, new DialogButtonsClickListener() {
                        // Only the left button leaves; this one and the close button keep the
                        // activity running.
                        @Override
                        public void onRightButtonClick() {
                        }

                        @Override
                        public void onLeftButtonClick() {
                            // Calls the superclass method directly, because this class's
                            // onBackPressed would lead back to this dialog.
                            MainActivity.super.onBackPressed();
                        }

                        @Override
                        public void onCloseButtonClick() {
                        }
                    });
        }
    }

    public void showFirstDrawerItems() {
        // Page 1 of the drawer pager holds DrawerItemsFragment.
        slidingMenuPager.setCurrentItem(1);
    }

    public void showCategoryListNavigationItems() {
        // Page 0 holds CategoryListFragment.
        slidingMenuPager.setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isApplicationAlive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isApplicationAlive = false;
        // Dismissed so the dialog is not left showing while the activity is stopped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void setNavIcon(int navIconRes) {
        // Takes a string resource id, set as the TextView's text.
        navIcon.setText(navIconRes);
    }

    public void setNavIconRightMargin(int navIconRightMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navIcon.getLayoutParams();
        // Edits the existing layout params object in place, changing only the right margin.
        params.setMargins(0, 0, navIconRightMargin, 0);
    }

    public void setBackIconRightPadding(int backIconRightPadding) {
        // onDrawerSlide overwrites this padding while a NavFragment is current.
        navIcon.setPadding(0, 0, backIconRightPadding, 0);
    }

    /**
     * Supplies the two drawer pages. FragmentPagerAdapter calls getItem only when no fragment
     * exists yet for that position, then keeps that instance.
     */
    public class SlidingMenuPagerAdapter extends FragmentPagerAdapter {
        public SlidingMenuPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new CategoryListFragment();
                    break;
                case 1:
                    fragment = new DrawerItemsFragment();
                    break;
                // Unreachable while getCount returns 2; it falls back to the drawer items page.
                default:
                    fragment = new DrawerItemsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
