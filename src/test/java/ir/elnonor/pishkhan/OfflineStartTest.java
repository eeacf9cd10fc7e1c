/*
 * Checks that an offline start shows stored data. store writes two categories and the given issues
 * into DataBaseAccess, the test goes offline, and the splash screen leads to MainActivity, whose
 * grid and drawer are then read. category and issue build the minimal model objects that the
 * insert calls take, and they are package-visible helpers.
 */
package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.activity.SplashActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.service.model.Categories;
import ir.elnonor.pishkhan.service.model.Category;
import ir.elnonor.pishkhan.service.model.Image;
import ir.elnonor.pishkhan.service.model.Issue;
import ir.elnonor.pishkhan.service.model.Issues;
import ir.elnonor.pishkhan.service.model.IssuesSource;
import ir.elnonor.pishkhan.service.model.Leaves;
import ir.elnonor.pishkhan.service.model.Meta;
import ir.elnonor.pishkhan.service.model.Price;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfflineStartTest extends AppTest {

    /**
     * Each leaf title is the category title, a space and the leaf id, so category 1 titled X with
     * leaf 11 gives "X 11".
     */
    static Category category(int id, String title, int... leafIds) {
        Category category = new Category();
        category.id = id;
        category.title = title;
        category.leaves = new ArrayList<>();
        for (int leafId : leafIds) {
            Leaves leaf = new Leaves();
            leaf.id = leafId;
            leaf.title = title + " " + leafId;
            category.leaves.add(leaf);
        }
        return category;
    }

    static Issue issue(int sourceId, int leafId, String title, String fee) {
        Issue issue = new Issue();
        // The issue id equals its source id, and the date is fixed. meta and image are left empty,
        // and the leaf id goes into the source's category_id.
        issue.id = sourceId;
        issue.date = "2026-12-15";
        issue.purchasable = true;
        issue.meta = new Meta();
        issue.image = new Image();
        issue.source = new IssuesSource();
        issue.source.id = sourceId;
        issue.source.category_id = leafId;
        issue.source.title = title;
        issue.source.price = new Price();
        // The fee is a string. "0" and "500" are both used below.
        issue.source.price.digital_fee = fee;
        return issue;
    }

    static void store(Issue... stored) {
        Categories categories = new Categories();
        // Category 1 has leaves 11 and 12, and category 2 has leaf 21. The test issues use exactly
        // these leaf ids.
        categories.categories.add(category(1, "روزنامه", 11, 12));
        categories.categories.add(category(2, "مجله", 21));
        DataBaseAccess.getInstance().insertCategories(categories);
        Issues issues = new Issues();
        // Arrays.asList wraps the passed array, so the list is fixed-size.
        issues.issues = java.util.Arrays.asList(stored);
        DataBaseAccess.getInstance().insertIssues(issues);
    }

    @Test
    public void offlineStartShowsStoredIssuesAndCategories() throws Exception {
        // Three issues, one under each leaf, are stored before going offline.
        store(issue(5, 11, "همشهری", "500"), issue(6, 12, "ایران", "0"), issue(7, 21, "دانستنی ها", "700"));
        setOffline();

        // Without a network, the splash screen must still lead to MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = startNext(splash, MainActivity.class);

        GridView grid = main.findViewById(R.id.gridFragment_gridView);
        assertEquals(3, grid.getAdapter().getCount());
        List<String> drawer = texts(main.findViewById(R.id.drawer));
        assertTrue(drawer.toString(), drawer.contains("روزنامه") && drawer.contains("مجله"));
        // measure(0, 0) passes UNSPECIFIED sizes. layout then makes the grid build cells so texts
        // can read them.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        List<String> shown = texts(grid);
        // The fee "500" must show in Persian digits with its currency word.
        assertTrue(shown.toString(), shown.contains("همشهری") && shown.contains("۵۰۰ تومان"));
    }
}
