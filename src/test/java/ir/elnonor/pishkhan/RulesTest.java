/*
 * Issues are written straight into the database from JSON shaped as the API sends it, built by
 * issue() and parsed by Gson in store(), so each test controls exactly which rows exist. The grid
 * test then reads them back through a freshly built MainActivity, while the filter tests read them
 * back through DataBaseAccess. The calendar and picker tests compare CalendarTool both with fixed
 * known days and with the picker limits it should set for today.
 */
package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.calendar.CalendarTool;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.fragment.DatePickerDialogFragment;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.model.Categories;
import ir.elnonor.pishkhan.service.model.Issue;
import ir.elnonor.pishkhan.service.model.Issues;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the browsing jobs rest on: calendar, date picker limits, grid marks and issue filters. */
public class RulesTest extends AppTest {

    /** An issue as the API sends it: source id, leaf, title, fee, purchasable, download count, favorite. */
    private static String issue(int id, int leaf, String title, String fee, boolean purchasable, int downloads, int favorite) {
        // Every issue gets the date 2026-12-15 and uses the source id as its own id. Only the
        // title is wrapped in double quotes, so a title may contain an apostrophe, as it's does.
        return "{id:" + id + ",date:'2026-12-15',purchasable:" + purchasable + ",image:{},meta:{},user_data:{download_count:"
                + downloads + "},source:{id:" + id + ",category_id:" + leaf + ",title:\"" + title + "\",price:{digital_fee:'"
                + fee + "'},user_data:{favorite:" + favorite + "}}}";
    }

    private static void store(String... issues) {
        // Wrapping the issues as {issues:[...]} gives Gson the Issues shape that insertIssues
        // takes from the API.
        DataBaseAccess.getInstance().insertIssues(new Gson().fromJson("{issues:[" + String.join(",", issues) + "]}", Issues.class));
    }

    private static List<String> titles(List<Issue> issues) {
        List<String> result = new ArrayList<>();
        for (Issue issue : issues) {
            result.add(issue.source.title);
        }
        return result;
    }

    @Test
    public void calendarConvertsBothWaysOnKnownDays() {
        // Each row holds a Gregorian year, month and day followed by the Iranian date of that day.
        // The rows include first days of years and the 30th of month 12, which only leap years
        // 1395 and 1403 have, and the 31st of month 6.
        int[][] days = {{2015, 3, 21, 1394, 1, 1}, {2017, 3, 20, 1395, 12, 30}, {2026, 12, 15, 1405, 9, 24},
                {2024, 9, 21, 1403, 6, 31}, {2025, 3, 20, 1403, 12, 30}, {2025, 3, 21, 1404, 1, 1}};
        CalendarTool calendar = new CalendarTool();
        for (int[] d : days) {
            calendar.setGregorianDate(d[0], d[1], d[2]);
            assertEquals(d[3] + "/" + d[4] + "/" + d[5], calendar.getIranianDate());
            calendar.setIranianDate(d[3], d[4], d[5]);
            // Both dates are compared as one yyyymmdd number, so 2015, 3, 21 becomes 20150321 and
            // one assert covers the year, month and day.
            assertEquals(d[0] * 10000 + d[1] * 100 + d[2],
                    calendar.getGregorianYear() * 10000 + calendar.getGregorianMonth() * 100 + calendar.getGregorianDay());
        }
    }

    @Test
    public void datePickerGoesNoLaterThanTodayAndKnowsMonthLengths() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.actionBar_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // findFragmentByTag gives null for any other tag, so this string must match the tag the
        // date button shows the fragment with.
        DatePickerDialogFragment picker = (DatePickerDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DATEPICKER_DIALOG");
        NumberPicker year = picker.getView().findViewById(R.id.datePickerFragment_pickerYear);
        NumberPicker month = picker.getView().findViewById(R.id.datePickerFragment_pickerMonth);
        NumberPicker day = picker.getView().findViewById(R.id.datePickerFragment_pickerDay);
        CalendarTool today = new CalendarTool();
        // Year values are offsets from 1389, with 0 showing 1389, so the text at the highest index
        // must be this Iranian year.
        assertEquals(String.valueOf(today.getIranianYear()), year.getDisplayedValues()[year.getMaxValue()]);
        // In the current year, the month and day pickers stop at today, so no later date can be
        // chosen.
        assertEquals(today.getIranianMonth(), month.getMaxValue());
        assertEquals(today.getIranianDay(), day.getMaxValue());
        assertEquals(today.getIranianDate(), (year.getValue() + 1389) + "/" + month.getValue() + "/" + day.getValue());
        // 1403 - 1389 = 14 selects 1403, a past year, so all twelve months become selectable.
        // onValueChange is called by hand because NumberPicker.setValue does not notify the
        // listener.
        year.setValue(1403 - 1389);
        picker.onValueChange(year, 0, year.getValue());
        assertEquals(12, month.getMaxValue());
        // Month and day-count pairs for 1403: months up to 6 have 31 days, months 7 to 11 have 30,
        // and month 12 has 30 only because 1403 is a leap year.
        int[][] lengths = {{6, 31}, {7, 30}, {11, 30}, {12, 30}};
        for (int[] length : lengths) {
            month.setValue(length[0]);
            picker.onValueChange(month, 0, length[0]);
            assertEquals("month " + length[0], length[1], day.getMaxValue());
        }
    }

    @Test
    public void gridMarksPriceFreeBoughtAndNotPurchasableAndHeartOnlyWhenSignedIn() {
        // The four issues cover each mark: a priced favorite, a free issue, one with a download
        // count, and one that cannot be bought.
        store(issue(1, 1, "a", "2000", true, 0, 1), issue(2, 1, "b", "0", true, 0, 0),
                issue(3, 2, "c", "2500", true, 1, 0), issue(4, 5, "d", "7000", false, 0, 0));
        // Columns are heart, name, mark and price. A guest sees only empty hearts, even for a,
        // whose favorite flag is 1, and prices appear in Persian digits followed by تومان.
        String[][] guest = {{"♡", "a", "¤", "۲۰۰۰ تومان"}, {"♡", "b", "⬇", ""}, {"♡", "c", "✓", "خریداری شده"}, {"♡", "d", "", ""}};
        // Comparing the Gson JSON of the two arrays checks every cell in one assert and prints all
        // of them on failure.
        assertEquals(new Gson().toJson(guest), new Gson().toJson(grid(false)));
        String[][] signedIn = {{"♥", "a", "¤", "۲۰۰۰ تومان"}, {"♡", "b", "⬇", ""}, {"♡", "c", "✓", "خریداری شده"}, {"♡", "d", "", ""}};
        assertEquals(new Gson().toJson(signedIn), new Gson().toJson(grid(true)));
    }

    /** What each grid item shows (heart, name, mark, price; a hidden mark or price as ""), after "All" in the drawer. */
    private String[][] grid(boolean signedIn) {
        // The login flag is set before the activity is built, so the activity starts in that
        // state.
        Profile.setIsLogin(context, signedIn);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_buttonAllLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.gridFragment_gridView);
        // Measuring and laying out at 1000 by 4000 pixels creates the child views read below;
        // getChildCount counts only the items that fit in that area.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 4000);
        int[] ids = {R.id.photoGridItem_favoriteIcon, R.id.photoGridItem_issueName, R.id.photoGridItem_freeIcon, R.id.photoGridItem_price};
        String[][] shown = new String[grid.getChildCount()][];
        for (int i = 0; i < shown.length; i++) {
            View item = grid.getChildAt(i);
            shown[i] = new String[4];
            for (int j = 0; j < 4; j++) {
                TextView view = item.findViewById(ids[j]);
                // A hidden view reads as "", so the expected arrays can tell a hidden mark or
                // price from a shown one.
                shown[i][j] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
            }
        }
        return shown;
    }

    @Test
    public void issueFiltersMatchSearchTextLeafGroupAndFavorites() {
        // Category 2 lists leaves 0 to 3 and category 1 lists leaves 4 and 5; the custom-category
        // queries below are expected to use this list.
        MainActivity.categories = new Gson().fromJson("{categories:[{id:2,leaves:[{id:0},{id:1},{id:2},{id:3}]},{id:1,leaves:[{id:4},{id:5}]}]}", Categories.class);
        store(issue(1, 1, "پیک سپیده", "0", true, 0, 1), issue(2, 2, "چراغ سپیده", "0", true, 0, 0),
                issue(3, 3, "میدان", "0", true, 0, 1), issue(4, 4, "ستاره", "0", true, 0, 1), issue(5, 5, "it's", "0", true, 0, 0));
        DataBaseAccess db = DataBaseAccess.getInstance();
        // The search matches any part of the title, so both titles containing سپیده are returned
        // and the rest are not.
        assertEquals("[پیک سپیده, چراغ سپیده]", titles(db.getFilteredIssues("سپیده")).toString());
        assertEquals(5, db.getFilteredIssues("").size());
        // An apostrophe in the search text must still find its title instead of breaking the
        // query.
        assertEquals("[it's]", titles(db.getFilteredIssues("it's")).toString());
        // With these categories, (2, 0) returns the leaf 2 issue and (4, 1) the leaf 4 issue. (0,
        // 0) returns every issue whose leaf is in the first category's list, here leaves 1, 2 and
        // 3.
        assertEquals("[چراغ سپیده]", titles(db.getCustomCategoryIssues(2, 0, "")).toString());
        assertEquals("[ستاره]", titles(db.getCustomCategoryIssues(4, 1, "")).toString());
        assertEquals("[پیک سپیده, چراغ سپیده, میدان]", titles(db.getCustomCategoryIssues(0, 0, "")).toString());
        assertEquals("[میدان]", titles(db.getCustomCategoryIssues(0, 0, "میدان")).toString());
        // Favorites are the rows stored with source favorite 1, in insertion order, and the search
        // text narrows them as well.
        assertEquals("[پیک سپیده, میدان, ستاره]", titles(db.getFavoriteIssues("")).toString());
        assertEquals("[ستاره]", titles(db.getFavoriteIssues("ستا")).toString());
    }

    @Test
    public void databaseKeysCategoriesAndEndsAFailedFill() {
        DataBaseAccess db = DataBaseAccess.getInstance();
        // Both categories have id 2, so the second insert must raise a constraint error.
        Categories twice = new Gson().fromJson("{categories:[{id:2,leaves:[{id:0}]},{id:2,leaves:[{id:1}]}]}", Categories.class);
        assertThrows(SQLiteConstraintException.class, () -> db.insertCategories(twice));
        // The failed insert must not leave its transaction open on the shared writable database.
        assertFalse(db.getWritableDatabase().inTransaction());
        // This issue lacks fields the others carry, such as meta, user_data and the source title
        // and fee. The insert is expected to throw NullPointerException and still end its
        // transaction.
        assertThrows(NullPointerException.class, () -> store("{id:1,date:'2026-12-15',image:{},source:{id:1,category_id:1,price:{}}}"));
        assertFalse(db.getWritableDatabase().inTransaction());
    }
}
