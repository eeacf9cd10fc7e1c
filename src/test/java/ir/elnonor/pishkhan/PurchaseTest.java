/*
 * Drives the buy button on an issue page from end to end against the test API server. It covers
 * free and paid purchases, the credit check, stopping and restarting a download, replies that
 * arrive after the page closed, and a download that ends while the activity is stopped. Each test
 * calls openIssue first, because that fills controller, main and issue, which tapBuy, record and
 * price then read. The test follows progress by polling Host.waitUntil on the download row in
 * DataBaseAccess and on the price label, since the server answers on its own thread.
 * releaseDownloads clears the DownloadService hold after every test, so a test that ends while
 * holding it does not hold the next one.
 */
package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.activity.OpenPdfActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.service.model.Issue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.host.DownloadService;
import stubs.host.Host;

public class PurchaseTest extends AppTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Issue issue;

    @After
    public void releaseDownloads() {
        DownloadService.hold(false);
    }

    /** Starts online, signs a new account in and opens the issue page of the given source. */
    private String openIssue(int sourceId) throws Exception {
        Host.device();
        // The main activity is built from the intent the splash started, so it receives whatever
        // the splash passed on instead of a bare launch.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash()).getNextStartedActivity()).setup();
        main = controller.get();
        // The nanoTime suffix gives every call a new email, since the server answers 409 to an
        // email it already has.
        String email = "buyer" + System.nanoTime() + "@example.com";
        signIn(email, "secret1");
        GridView grid = main.findViewById(R.id.gridFragment_gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The server lists one issue per source for a day, so exactly one item matches; issue
            // keeps it for record() to use.
            if (((Issue) grid.getAdapter().getItem(i)).source.id == sourceId) {
                issue = (Issue) grid.getAdapter().getItem(i);
                grid.performItemClick(null, i, 0);
            }
        }
        // Runs the queued main-thread work so the issue page opened by the click exists before its
        // views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return email;
    }

    private void tapBuy() {
        main.findViewById(R.id.photoActivity_buyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadItem record() {
        // Looks the row up by the same search id the app builds from source id and issue date; the
        // tests read null as no download recorded.
        return DataBaseAccess.getInstance().findDownloadItemBySearchId(DownloadItem.makeSearchId(issue.source.id, issue.date));
    }

    private void waitUntilDone() throws Exception {
        // The record must exist before its status is read; record() runs twice per poll, each time
        // a database lookup.
        Host.waitUntil(() -> record() != null && record().status == DownloadItem.STATUS_SUCCESSFUL);
    }

    static List<String> toasts() {
        List<String> shown = new ArrayList<>();
        // Collects the text views inside every toast shown so far, which lets the tests match a
        // toast's text with contains.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            shown.addAll(texts(toast.getView()));
        }
        return shown;
    }

    private String price() {
        return ((TextView) main.findViewById(R.id.photoActivity_price)).getText().toString();
    }

    @Test
    public void freeIssueIsBoughtAtOnceDownloadsAndOpensInViewer() throws Exception {
        openIssue(2);
        tapBuy();
        waitUntilDone();
        assertTrue(toasts().toString(), toasts().contains("نشریه چراغ کوچه دریافت شد"));
        File file = new File(record().localPath);
        // The server's PDF bytes begin with %PDF, so this shows the app saved the body it
        // downloaded.
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
        // Once the file is saved, the button's label becomes the view label, and the second tap
        // opens MuPDFActivity on the local file instead of buying again.
        Host.waitUntil(() -> price().equals("مشاهده"));

        tapBuy();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(file.getPath(), viewer.getData().getPath());
    }

    @Test
    public void paidIssueAsksThenNeedsCreditThenDownloads() throws Exception {
        String email = openIssue(1);
        tapBuy();
        // A paid issue first asks for confirmation, and popup_leftButton is the confirming choice.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("خرید شماره", ((TextView) ask.findViewById(R.id.popup_title)).getText().toString());
        ask.findViewById(R.id.popup_leftButton).performClick();
        // A new account has 0 credit, so the server answers 402 and the app shows the
        // not-enough-credit toast without creating a download row.
        Host.waitUntil(() -> toasts().contains("اعتبار شما کافی نیست"));
        assertNull(record());

        // setCredit is the server's only way to give credit; the test relies on 5000 covering
        // source 1's fee.
        Host.server().setCredit(email, 5000);
        tapBuy();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_leftButton).performClick();
        waitUntilDone();
        assertTrue(new File(record().localPath).length() > 0);
    }

    @Test
    public void issuePageShowsProgressStopsAndDownloadsAgain() throws Exception {
        openIssue(4);
        // Holding downloads keeps this one running, so the page shows the stop label, the progress
        // bar and an enabled button.
        DownloadService.hold(true);
        tapBuy();
        Host.waitUntil(() -> price().equals("توقف") && main.findViewById(R.id.photoActivity_buyButton).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.photoActivity_downloadProgress).getVisibility());

        long id = record().id;
        // A tap while the stop label shows cancels the download: the row turns failed and
        // DownloadManager no longer knows the job's id.
        tapBuy();
        assertEquals(DownloadItem.STATUS_FAILED, record().status);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, manager.query(new DownloadManager.Query().setFilterById(id)).getCount());
        Host.waitUntil(() -> price().equals("دانلود"));

        DownloadService.hold(false);
        // After the hold is released, the same button starts a new download, and that one
        // completes.
        tapBuy();
        waitUntilDone();
        Host.waitUntil(() -> price().equals("مشاهده"));
    }

    @Test
    public void repliesToHeartAndBuyAfterTheIssuePageClosedAreKept() throws Exception {
        openIssue(2);
        TextView heart = main.findViewById(R.id.photoActivity_favoriteButton);
        heart.performClick();
        // The test waits for the filled heart so that the second tap inside the block is a
        // removal, not another add.
        Host.waitUntil(() -> heart.getText().toString().equals("♥"));
        // The stand-in answers no call while the test holds it, so both replies come after the page closed.
        synchronized (Host.server()) {
            heart.performClick();
            tapBuy();
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both late replies must still take effect: the favorite removal reaches the local
        // database, and the purchase reply, whose message is Bought, is logged under JAAAR.
        Host.waitUntil(() -> DataBaseAccess.getInstance().getFavoriteIssues("").isEmpty()
                && ShadowLog.getLogsForTag("JAAAR").stream().anyMatch(log -> log.msg.equals("Bought")));
        // Going back returns to the grid, which still lists all six issues.
        assertEquals(6, ((GridView) main.findViewById(R.id.gridFragment_gridView)).getAdapter().getCount());
    }

    @Test
    public void downloadEndingWhileAppIsClosedNotifiesAndOpensViewer() throws Exception {
        openIssue(2);
        DownloadService.hold(true);
        tapBuy();
        Host.waitUntil(() -> record() != null);
        // Pausing and stopping the activity before releasing the hold makes the download end while
        // the app is in the background.
        controller.pause().stop();
        DownloadService.hold(false);
        waitUntilDone();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification must be the first one posted, and its text must match the
        // in-app toast.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("نشریه چراغ کوچه دریافت شد", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's intent opens OpenPdfActivity, which must hand the saved file on to
        // MuPDFActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        OpenPdfActivity opener = Robolectric.buildActivity(OpenPdfActivity.class, open).setup().get();
        Intent viewer = shadowOf(opener).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(record().localPath, viewer.getData().getPath());
    }
}
