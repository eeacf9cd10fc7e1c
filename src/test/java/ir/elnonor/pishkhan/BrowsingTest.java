/*
 * Drives MainActivity under Robolectric through the main screen's browsing paths: the issue grid,
 * title search, category drawer, date choice, the issue page with its favorite, share and buy
 * buttons, the about and contact entries, and the back and exit flow. Each test first gets a fresh
 * online screen from startOnline, as a guest, and keeps it in main, which every helper reads.
 * Clicks and back presses are followed by idling the main looper, so posted work has run before
 * anything is asserted. Slower reloads are awaited with Host.waitUntil instead. Signing in runs
 * assertLoginAsked, signIn and returnFromLogin in that order, so the screen reloads under the new
 * account.
 */
package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import ir.elnonor.pishkhan.activity.LoginActivity;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.calendar.CalendarTool;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.fragment.DatePickerDialogFragment;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.service.model.Issue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;

import stubs.host.Host;

/** The main screen's browsing jobs, each driven through the screens against the API stand-in. */
public class BrowsingTest extends AppTest {
    /**
     * The screen under test. Every test assigns it first, and the helpers below read it, so none
     * of them can run before startOnline.
     */
    private MainActivity main;

    private void click(int id) {
        main.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, such as fragment transactions, so
        // the next assertion sees the screen it led to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // Goes through onBackPressed rather than a key event, then idles the looper for the same
        // reason as click.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridView grid() {
        GridView grid = main.findViewById(R.id.gridFragment_gridView);
        // A GridView has no child views until it is measured and laid out. Forcing an exact 1000
        // by 4000 size makes it build cells for its items, so texts can read what it shows. It is
        // redone on every call because the grid may have been replaced or refilled since the last
        // one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 4000);
        return grid;
    }

    private String text(int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Reads the text from the toast_text view of the newest toast's own layout. It throws if
        // no toast has been shown yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private void openIssue(int position) {
        // Clicks by adapter position with no item view and id 0, then idles so the issue page it
        // opens is in place.
        grid().performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String text) {
        SearchView search = main.findViewById(R.id.actionBar_search);
        // setIconified(false) opens the search field first. The query is set without submitting,
        // so the grid must filter as the text changes, since the search test counts the grid right
        // after.
        search.setIconified(false);
        search.setQuery(text, false);
    }

    private Intent assertLoginAsked() {
        // The toast text doubles as the failure message. getNextStartedActivity takes the login
        // intent off the queue, so a later check sees only activities started after this one. The
        // intent is returned so the test can answer it through returnFromLogin.
        assertTrue(toast(), toast().startsWith("برای"));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return login;
    }

    /** Hands MainActivity the result of the login screen that signed in, and waits for its reload. */
    private void returnFromLogin(Intent login) throws Exception {
        // The login intent is passed as the request being answered. The wait ends only once the
        // drawer shows the signed-in account's email, which marks the reload as done.
        shadowOf(main).receiveResult(login, MainActivity.RESULT_NEED_REFRESH, null);
        Host.waitUntil(() -> Profile.getEmail(context).equals(text(R.id.drawer_userEmail)));
    }

    @Test
    public void gridShowsNamesPricesAndMarksAndFavoritesAsksGuestToLogin() throws Exception {
        main = startOnline();
        // The guest grid must show one title, a price written in Persian digits with its currency
        // word, and another title, all read from the laid-out cells.
        List<String> shown = texts(grid());
        assertTrue(shown.toString(), shown.contains("پیک سپیده") && shown.contains("۲۰۰۰ تومان")
                && shown.contains("سفره خانواده"));
        // As a guest, the favorites entry shows nothing and sends to login instead.
        click(R.id.drawer_buttonFavoriteLayout);
        Intent login = assertLoginAsked();
        // Returning to all issues restores the full six and the action-bar title.
        click(R.id.drawer_buttonAllLayout);
        assertEquals(6, grid().getAdapter().getCount());
        assertEquals("همه نشریات", text(R.id.actionBar_title));
        // The grid that signing in reloads shows the hearts of the account's favorites.
        signIn("fav" + System.nanoTime() + "@a.com", "secret1");
        // Takes the source of the first grid issue so its heart falls on a cell that is on screen.
        // The favorite is added through ServiceHelper with the stored key and token of the account
        // just signed in, before the screen learns of the login.
        int sourceId = ((Issue) grid().getAdapter().getItem(0)).source.id;
        answer((Callback<Object> callback) -> ServiceHelper.getInstance().addToFavorites(Profile.getApiKey(context),
                Profile.getToken(context), sourceId, callback));
        returnFromLogin(login);
        // A heart among the cell texts shows that the reload fetched the account's favorites.
        assertTrue(texts(grid()).toString(), texts(grid()).contains("♥"));
    }

    @Test
    public void searchFiltersGridByTitleAndClosingRestoresIt() throws Exception {
        main = startOnline();
        // Only one of the six issues matches this word, so filtering leaves one cell. The
        // action-bar title is hidden while the search field is open.
        search("سپیده");
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.actionBar_title).getVisibility());
        // The first back press closes the search rather than leaving the screen, which brings back
        // all six issues and the title.
        back();
        assertEquals(6, grid().getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionBar_title).getVisibility());
    }

    @Test
    public void categoryLeafShowsItsIssuesWithBreadcrumbAndBackReturnsToDrawer() throws Exception {
        main = startOnline();
        ViewPager pager = main.findViewById(R.id.slidingMenuPager);
        ViewGroup drawer = main.findViewById(R.id.drawer);
        // The drawer's last child opens the category list. The pager then moves to page 0, where
        // that list lives.
        drawer.getChildAt(drawer.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("مجله‌ها", text(R.id.navigationCategoryFragment_title));
        ListView leaves = main.findViewById(R.id.navigationCategoryFragment_list);
        // The list has no rows until it is measured and laid out. measure(0, 0) passes UNSPECIFIED
        // for both sizes.
        leaves.measure(0, 0);
        leaves.layout(0, 0, 500, 1000);
        // The leaf title is read from the second row before clicking it, so the breadcrumb is
        // checked against whatever that row shows.
        String leaf = texts(leaves.getChildAt(1)).get(0);
        leaves.performItemClick(leaves.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(texts(grid()).toString(), 1, grid().getAdapter().getCount());
        // The breadcrumb is the category title, a slash and the leaf title. For example, a leaf
        // read as X gives the category, then " / X".
        assertEquals("مجله‌ها / " + leaf, text(R.id.actionBar_title));
        // The category list's own back button returns the pager to page 1.
        click(R.id.navigationCategoryFragment_back);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void dateChoiceLoadsThatDayWithAlertAndResetReturnsToToday() throws Exception {
        main = startOnline();
        click(R.id.actionBar_date);
        // The picker is found by the tag it was shown under after the date button was clicked.
        DatePickerDialogFragment picker = (DatePickerDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DATEPICKER_DIALOG");
        View view = picker.getView();
        // The chosen day is one week ago, converted to the Iranian calendar that the wheels use.
        LocalDate day = LocalDate.now().minusDays(7);
        CalendarTool calendar = new CalendarTool();
        calendar.setGregorianDate(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        int[] ids = {R.id.datePickerFragment_pickerYear, R.id.datePickerFragment_pickerMonth, R.id.datePickerFragment_pickerDay};
        // The year wheel takes the Iranian year less 1389, so 1403, for example, becomes 14. Month
        // and day are set as they are.
        int[] values = {calendar.getIranianYear() - 1389, calendar.getIranianMonth(), calendar.getIranianDay()};
        for (int i = 0; i < 3; i++) {
            NumberPicker wheel = view.findViewById(ids[i]);
            wheel.setValue(values[i]);
            // NumberPicker.setValue does not call the change listener, so onValueChange is called
            // by hand to make the fragment record each value.
            picker.onValueChange(wheel, 0, values[i]);
        }
        view.findViewById(R.id.datePickerFragment_choose).performClick();
        // Choosing reloads the issues for that day. The alert bar turning visible marks the end of
        // that load.
        Host.waitUntil(() -> main.findViewById(R.id.mainActivity_alert).getVisibility() == View.VISIBLE);
        assertEquals("نمایش نشریات تاریخ " + calendar.getIranianDate(), text(R.id.mainActivity_alert_title));
        // The stored issues now carry the chosen day's ISO date, so the load replaced today's
        // issues in the database.
        assertEquals(day.toString(), DataBaseAccess.getInstance().getAllIssues().get(0).date);
        // Reset hides the alert and reloads today's issues into the database.
        click(R.id.mainActivity_alert_reset);
        Host.waitUntil(() -> main.findViewById(R.id.mainActivity_alert).getVisibility() == View.GONE);
        assertEquals(LocalDate.now().toString(), DataBaseAccess.getInstance().getAllIssues().get(0).date);
    }

    @Test
    public void issuePageFollowsSwipes() throws Exception {
        main = startOnline();
        // Position 2 opens the third issue's page. Its price is written with Latin digits, unlike
        // the grid's.
        openIssue(2);
        assertEquals("ترازوی بازار", text(R.id.photoActivity_name));
        assertEquals("2500 تومان", text(R.id.photoActivity_price));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        // Swiping the pager to item 3 must refresh the name, price and category texts for that
        // issue. Its price line shows a word rather than an amount.
        assertEquals("میدان سبز", text(R.id.photoActivity_name));
        assertEquals("رایگان", text(R.id.photoActivity_price));
        assertEquals("همه نشریات", text(R.id.photoActivity_category));
    }

    @Test
    public void heartAddsAndRemovesFavoriteForSignedInAndSendsGuestToLogin() throws Exception {
        main = startOnline();
        // The search narrows the grid so that position 0 is the issue wanted.
        search("ترازو");
        openIssue(0);
        // As a guest, the heart asks to log in instead of adding a favorite.
        click(R.id.photoActivity_favoriteButton);
        Intent login = assertLoginAsked();
        signIn("fav" + System.nanoTime() + "@a.com", "secret1");
        returnFromLogin(login);
        // The page reloads with the search that built it, so it keeps its issue.
        assertEquals("ترازوی بازار", text(R.id.photoActivity_name));
        // Once signed in, the heart adds the favorite, and its text turns into a filled heart when
        // the call returns.
        click(R.id.photoActivity_favoriteButton);
        Host.waitUntil(() -> text(R.id.photoActivity_favoriteButton).equals("♥"));
        // An empty filter is expected to return every stored favorite, here only this one.
        assertEquals("ترازوی بازار", DataBaseAccess.getInstance().getFavoriteIssues("").get(0).source.title);
        // A second startOnline builds a new screen. It must show one issue that is already
        // hearted.
        main = startOnline();
        assertEquals(texts(grid()).toString(), 1, grid().getAdapter().getCount());
        assertTrue(texts(grid()).contains("♥"));
        openIssue(0);
        // Tapping the filled heart removes the favorite and empties the stored list.
        click(R.id.photoActivity_favoriteButton);
        Host.waitUntil(() -> text(R.id.photoActivity_favoriteButton).equals("♡"));
        assertEquals(0, DataBaseAccess.getInstance().getFavoriteIssues("").size());
    }

    @Test
    public void issuePageFollowsItsFavoritesWhenThereAreNoneOrFewer() throws Exception {
        main = startOnline();
        // Opening favorites as a guest starts login. The intent is kept so it can be answered
        // after signing in.
        click(R.id.drawer_buttonFavoriteLayout);
        Intent login = assertLoginAsked();
        // A guest's favorites are none: the page asks to log in and its buttons do nothing.
        openIssue(0);
        // This second login intent is taken off the queue, so the check below sees only what the
        // later clicks start.
        assertLoginAsked();
        click(R.id.photoActivity_shareButton);
        click(R.id.photoActivity_buyButton);
        signIn("fav" + System.nanoTime() + "@a.com", "secret1");
        click(R.id.photoActivity_favoriteButton);
        // The queue is empty even though share, buy and heart were all clicked, so none of the
        // three started an activity. The page's progress spinner also stays hidden.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.findViewById(R.id.photoActivity_progress).getVisibility());

        // Sources 1 and 2 become the account's favorites. Each turn gives a new final loop value,
        // so each lambda sends its own id.
        for (int sourceId : new int[]{1, 2}) {
            answer((Callback<Object> callback) -> ServiceHelper.getInstance().addToFavorites(Profile.getApiKey(context),
                    Profile.getToken(context), sourceId, callback));
        }
        // After the reload, the page follows the favorites and opens on the first one.
        returnFromLogin(login);
        Host.waitUntil(() -> text(R.id.photoActivity_name).equals("پیک سپیده"));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // After the swipe to the second favorite, the heart removes it.
        click(R.id.photoActivity_favoriteButton);
        Host.waitUntil(() -> text(R.id.photoActivity_favoriteButton).equals("♡"));
        // Reloaded with one favorite left, the page shows it.
        shadowOf(main).receiveResult(login, MainActivity.RESULT_NEED_REFRESH, null);
        // The wait ends when the page is back on the remaining favorite. Removing that one too
        // leaves none.
        Host.waitUntil(() -> text(R.id.photoActivity_name).equals("پیک سپیده"));
        click(R.id.photoActivity_favoriteButton);
        Host.waitUntil(() -> text(R.id.photoActivity_favoriteButton).equals("♡"));
    }

    @Test
    public void shareOffersImageAddressAndTitle() throws Exception {
        main = startOnline();
        openIssue(1);
        // Sharing starts a chooser, and the send intent it offers travels in EXTRA_INTENT, as
        // Intent.createChooser packs it.
        click(R.id.photoActivity_shareButton);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("چراغ کوچه", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Position 1 is source 2's issue, so the shared text ends with that source's full image
        // path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/image/2/full.png"));
    }

    @Test
    public void aboutShowsPageAndLogoOpensSiteAndContactOpensEmail() throws Exception {
        main = startOnline();
        // The about entry loads a bundled asset page into its WebView.
        click(R.id.drawer_buttonAboutLayout);
        assertEquals("file:///android_asset/about.html",
                shadowOf((WebView) main.findViewById(R.id.about_webView)).getLastLoadedUrl());
        // The logo and the contact entry each start a chooser, so their intents are read from
        // EXTRA_INTENT.
        click(R.id.about_idekLogoContainer);
        Intent web = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com", web.getDataString());
        click(R.id.drawer_buttonContactUsLayout);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The address is the first element of the EXTRA_EMAIL array.
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void backReturnsToGridAndOnGridAsksToExit() throws Exception {
        main = startOnline();
        openIssue(0);
        // The home button leaves the issue page for the grid of all six.
        click(R.id.actionBar_homeLayout);
        assertEquals(6, grid().getAdapter().getCount());
        click(R.id.drawer_buttonAboutLayout);
        assertEquals("درباره ما", text(R.id.actionBar_title));
        // Back from the about page returns to the grid. A further back on the grid asks to exit
        // instead of closing.
        back();
        assertEquals(6, grid().getAdapter().getCount());
        back();
        assertEquals("از برنامه خارج می‌شوید؟",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_description)).getText().toString());
        // The dialog's left button confirms the exit, which finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_leftButton).performClick();
        assertTrue(main.isFinishing());
    }
}
