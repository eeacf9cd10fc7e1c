package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.model.Profile;

import java.util.List;

import org.junit.Test;

public class OnlineStartTest extends AppTest {

    @Test
    public void onlineStartShowsTodaysIssuesAndCategories() throws Exception {
        MainActivity main = startOnline();
        assertTrue(Profile.getApiKey(context).length() > 0);
        GridView grid = main.findViewById(R.id.gridFragment_gridView);
        assertEquals(6, grid.getAdapter().getCount());
        List<String> drawer = texts(main.findViewById(R.id.drawer));
        assertTrue(drawer.toString(), drawer.contains("روزنامه‌ها") && drawer.contains("مجله‌ها"));
    }
}
