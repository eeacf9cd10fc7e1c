/*
 * Checks the app's start path against the test API server: a plain online start, the update screen
 * the splash opens when the server reports a newer version, a device that still gets its key, and
 * a failed key request. Tests that change the server's versions or key failure reset them in
 * finally. This returns the server to its starting state of 1.0 and 1.0 with no failure, so later
 * tests see it unchanged.
 */
package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.activity.SplashActivity;
import ir.elnonor.pishkhan.activity.UpdateActivity;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.widget.GeneralHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;
import stubs.host.Host;

public class OnlineStartTest extends AppTest {

    @Test
    public void onlineStartShowsTodaysIssuesAndCategories() throws Exception {
        MainActivity main = startOnline();
        assertTrue(Profile.getApiKey(context).length() > 0);
        GridView grid = main.findViewById(R.id.gridFragment_gridView);
        // The server lists one issue per catalogue source for the requested day, so this count
        // follows the catalogue rather than the app.
        assertEquals(6, grid.getAdapter().getCount());
        List<String> drawer = texts(main.findViewById(R.id.drawer));
        assertTrue(drawer.toString(), drawer.contains("روزنامه‌ها") && drawer.contains("مجله‌ها"));
    }

    @Test
    public void newerVersionOpensUpdatePromptWhoseSkipIsRemembered() throws Exception {
        ApiServer server = Host.device();
        // Required 1.0 and last 2.0 means a newer version exists but is not the required one, so
        // the prompt offers a skip.
        server.setVersions(1.0f, 2.0f);
        try {
            UpdateActivity update = startNext(splash(), UpdateActivity.class);

            update.findViewById(R.id.updateActivity_downloadButton).performClick();
            Dialog links = ShadowDialog.getLatestDialog();
            // ApiServer.version gives every version two download links, so the popup list must
            // show two rows.
            assertEquals(2, ((ListView) links.findViewById(R.id.downloadListPopup_list)).getAdapter().getCount());
            links.dismiss();

            update.findViewById(R.id.updateActivity_skipButton).performClick();
            // The skip is stored for 2.0 itself, so the same prompt should not come back until a
            // later last version appears.
            assertTrue(GeneralHelper.isUpdateSkipped(context, 2.0f));
            startNext(update, MainActivity.class);
        } finally {
            server.setVersions(1.0f, 1.0f);
        }
    }

    @Test
    public void requiredVersionCannotBeSkipped() throws Exception {
        ApiServer server = Host.device();
        // Here the required version is newer too, and the test expects the skip button to be gone.
        server.setVersions(2.0f, 2.0f);
        try {
            UpdateActivity update = startNext(splash(), UpdateActivity.class);
            assertEquals(View.GONE, update.findViewById(R.id.updateActivity_skipButton).getVisibility());
        } finally {
            server.setVersions(1.0f, 1.0f);
        }
    }

    @Test
    public void deviceWithoutDeviceIdGetsItsKey() throws Exception {
        Host.server();
        // The key request must carry a non-empty value for every one of the server's
        // DEVICE_FIELDS, uuid among them, or it is answered 400 and no key is kept.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9a4c1e07d35b2f68");
        startNext(splash(), MainActivity.class);
        assertTrue(Profile.getApiKey(context).length() > 0);
    }

    @Test
    public void failedKeyRequestStillOpensMainScreen() throws Exception {
        ApiServer server = Host.device();
        server.failApiKey(true);
        try {
            SplashActivity splash = splash();
            // With failApiKey set, POST /mobile answers 500. The splash must show the failure
            // toast and still continue to the main screen.
            assertEquals(context.getString(R.string.app_failToGetKey), latestToast());
            startNext(splash, MainActivity.class);
        } finally {
            server.failApiKey(false);
        }
    }
}
