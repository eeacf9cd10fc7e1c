/*
 * Exercises the download records and the screens that show them: the downloads list, the invoice
 * list and its items, and the issue page. Most tests sign in a new account, buy or start a
 * download, then press the show-or-download and delete buttons of the first list row, which is
 * read from the list's adapter. The list field names the ListView that row() and action() read, so
 * it is set after every tap that brings up a different list. Other tests call DataBaseAccess and
 * DownloadItem directly. One test serves a partial file from a local HttpServer to check the
 * progress arc drawn in three places.
 */
package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.sun.net.httpserver.HttpServer;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.fragment.InvoiceFragment;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.Purchase;
import ir.elnonor.pishkhan.service.ServiceHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import stubs.host.DownloadService;
import stubs.host.Host;

public class DownloadsTest extends AppTest {
    /**
     * TODAY is the ISO date when the class loads. SEARCH_ID is built from source 2 and that date,
     * and is the key that finds the record of today's issue of source 2.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String SEARCH_ID = DownloadItem.makeSearchId(2, TODAY);
    /**
     * Kept so that a test can recreate the activity and pick up the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Resource id of the ListView now on screen. It must be set before row() is used.
     */
    private int list;

    @Before
    public void forgetInvoices() {
        // The app holds the invoices it fetched for its whole life; each test's account has its own.
        InvoiceFragment.invoices.clear();
    }

    @After
    public void releaseDownloads() {
        // Lifts any hold a test left on the download service, even when that test failed midway.
        DownloadService.hold(false);
    }

    private void signedIn() throws Exception {
        Host.device();
        // MainActivity is built from the intent that the splash screen started, and setup takes it
        // through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash()).getNextStartedActivity()).setup();
        main = controller.get();
        // A timestamped email gives every test a new account, so purchases and invoices from
        // earlier tests do not show.
        signIn("reader" + System.nanoTime() + "@example.com", "secret1");
    }

    /** Buys today's free issue of source 2 and opens the items of its invoice. */
    private void openInvoiceItems() throws Exception {
        // The purchase goes through ServiceHelper as the signed-in account, for source 2 and
        // today.
        answer((Callback<Purchase> callback) -> ServiceHelper.getInstance().purchase(Profile.getApiKey(main),
                Profile.getToken(main), 2, TODAY, callback));
        tap(R.id.drawer_buttonInvoiceLayout);
        list = R.id.invoiceFragment_listView;
        // Waits for the fetched invoice list, which holds only this purchase.
        Host.waitUntil(() -> ((ListView) main.findViewById(list)).getAdapter().getCount() == 1);
        ((ListView) main.findViewById(list)).performItemClick(row(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the invoice switches the same ListView to that invoice's items, which are
        // fetched in turn. This second wait is for them.
        Host.waitUntil(() -> ((ListView) main.findViewById(list)).getAdapter().getCount() == 1);
        assertTrue(texts(row()).contains("چراغ کوچه"));
    }

    /** The arc that a progress wheel draws over its track, in degrees. */
    private static float drawnProgress(View wheel) {
        // A one-element array lets the anonymous Canvas hand the sweep back. If the wheel draws
        // several arcs the last one wins, and if it draws none the result is 0.
        final float[] sweep = new float[1];
        // Only drawArc is overridden. Every other drawing call goes to Canvas as usual.
        wheel.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                sweep[0] = sweepAngle;
            }
        });
        return sweep[0];
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row of the shown list, as the list draws it. */
    private View row() {
        ListView listView = main.findViewById(list);
        // The adapter builds a fresh row with no view to reuse, so the row reflects the adapter's
        // current data without any layout.
        return listView.getAdapter().getView(0, null, listView);
    }

    private String action() {
        // The label of the row's show-or-download button, which names what a tap will do.
        return ((TextView) row().findViewById(R.id.downloadFragment_listItem_showOrDownload)).getText().toString();
    }

    /** Taps a button of the first row; taps closer than half a second are ignored by the lists. */
    private void tapRow(int id) throws Exception {
        Thread.sleep(500);
        row().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DownloadItem record() {
        // Returns null once the record is deleted.
        return DataBaseAccess.getInstance().findDownloadItemBySearchId(SEARCH_ID);
    }

    private void viewAndDelete() throws Exception {
        // Waits until the row offers viewing, meaning the file has finished downloading. The path
        // is read first, because after the delete the record is gone.
        Host.waitUntil(() -> action().equals("مشاهده"));
        String path = record().localPath;
        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        // Viewing opens MuPDFActivity on the downloaded file's path.
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(path, viewer.getData().getPath());

        tapRow(R.id.downloadFragment_listItem_deleteLayout);
        // The confirm dialog's left button performs the delete. The toast, the missing file and
        // the missing record then all show it went through.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_leftButton).performClick();
        assertTrue(PurchaseTest.toasts().contains("فایل حذف شد"));
        assertFalse(new File(path).exists());
        assertNull(record());
    }

    @Test
    public void downloadsListStopsDownloadsAgainViewsAndDeletes() throws Exception {
        signedIn();
        // With downloads held, the download started below stays unfinished, so the row offers to
        // stop it.
        DownloadService.hold(true);
        // Starts the download of today's issue of source 2 under the account's key and token.
        DownloadPdf.downloadPdf(main, Profile.getApiKey(main), Profile.getToken(main), 2, TODAY, "چراغ کوچه", "1405-09-24", null);
        tap(R.id.drawer_buttonDownloadedLayout);
        list = R.id.downloadFragment_listView;
        assertTrue(texts(row()).contains("چراغ کوچه"));
        assertEquals("توقف", action());

        // Stopping turns the action back into downloading. The hold is then lifted, so the second
        // tap downloads to the end.
        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        assertEquals("دانلود", action());
        DownloadService.hold(false);
        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        viewAndDelete();
        // After the delete, the downloads list empties.
        Host.waitUntil(() -> ((ListView) main.findViewById(list)).getAdapter().getCount() == 0);
    }

    @Test
    public void invoicesListTheAccountsPurchasesAndTheirItemsDownloadViewAndDelete() throws Exception {
        signedIn();
        // answer must return a result for the purchase, showing the buy went through.
        assertNotNull(answer((Callback<Purchase> callback) -> ServiceHelper.getInstance().purchase(Profile.getApiKey(main),
                Profile.getToken(main), 2, TODAY, callback)));
        tap(R.id.drawer_buttonInvoiceLayout);
        list = R.id.invoiceFragment_listView;
        Host.waitUntil(() -> ((ListView) main.findViewById(list)).getAdapter().getCount() == 1);
        assertTrue(texts(row()).contains("رایگان"));

        ListView invoices = main.findViewById(list);
        invoices.performItemClick(row(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitUntil(() -> ((ListView) main.findViewById(list)).getAdapter().getCount() == 1);
        assertTrue(texts(row()).contains("چراغ کوچه"));
        assertEquals("دانلود", action());

        // Downloads the issue from its invoice item. viewAndDelete waits for the download to
        // finish.
        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        viewAndDelete();
        assertEquals("دانلود", action());
    }

    @Test
    public void progressOfADownloadOverSixMegabytesShowsInTheListsAndOnTheIssuePage() throws Exception {
        signedIn();
        // A server of its own sends 6,000,000 bytes of a 7,000,000-byte file, then waits.
        final CountDownLatch rest = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which is read back from getAddress
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The declared length of 7,000,000 bytes is more than is sent, so the download keeps
            // running at 6,000,000 bytes until the latch is released.
            exchange.sendResponseHeaders(200, 7_000_000);
            exchange.getResponseBody().write(new byte[6_000_000]);
            exchange.getResponseBody().flush();
            try {
                // Blocks the server's handler thread until the test ends. An interrupt restores
                // the flag and closes the exchange early.
                rest.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is queued directly with DownloadManager, outside the app, and then tied to
        // today's issue of source 2 by a record that holds its id.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/2.pdf"))
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "2.pdf"));
        try {
            DataBaseAccess.getInstance().addDownloadItem(new DownloadItem(id, SEARCH_ID, "چراغ کوچه", "", null, null));
            // 6,000,000 of 7,000,000 bytes are 308 degrees.
            tap(R.id.drawer_buttonDownloadedLayout);
            list = R.id.downloadFragment_listView;
            // 6,000,000 / 7,000,000 × 360 is 308.57. The exact comparison means the wheel draws
            // 308, with the fraction dropped, once it has picked up the progress.
            Host.waitUntil(() -> drawnProgress(row().findViewById(R.id.downloadFragment_listItem_progressWheel)) == 308);

            openInvoiceItems();
            // The invoice's item row for the same issue must draw the same arc.
            assertEquals(308, drawnProgress(row().findViewById(R.id.downloadFragment_listItem_progressWheel)), 0);

            tap(R.id.drawer_buttonAllLayout);
            ((GridView) main.findViewById(R.id.gridFragment_gridView)).performItemClick(null, 1, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Grid position 1 is source 2's issue, and its page draws its own progress wheel with
            // the same arc.
            assertEquals(308, drawnProgress(main.findViewById(R.id.photoActivity_downloadProgress)), 0);
        } finally {
            // Runs even on failure: the download is removed, the latch is released so the handler
            // thread can finish, and the server stops without delay.
            manager.remove(id);
            rest.countDown();
            server.stop(0);
        }
    }

    @Test
    public void recreatedInvoiceScreensShowTheInvoiceDateAndFetchAnEmptyList() throws Exception {
        signedIn();
        openInvoiceItems();
        // The item row must show a non-empty invoice date, which is compared again after
        // recreation.
        String date = ((TextView) row().findViewById(R.id.downloadFragment_listItem_date)).getText().toString();
        assertFalse(date.isEmpty());
        // As after the process was recreated, no invoices are held.
        InvoiceFragment.invoices.clear();
        // recreate destroys the activity and builds a new one, so main is fetched again. The new
        // item screen must show the same date even with no invoices held.
        controller.recreate();
        main = controller.get();
        Host.waitUntil(() -> ((TextView) row().findViewById(R.id.downloadFragment_listItem_date)).getText().toString().equals(date));

        // Back from the items brings up the invoice list, fetched anew, which again holds the one
        // purchase.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitUntil(() -> ((ListView) main.findViewById(list)).getAdapter().getCount() == 1);
        assertTrue(texts(row()).contains("رایگان"));
    }

    @Test
    public void downloadStatesKeepADeletedRecordAndMarkFailures() {
        DownloadItem item = new DownloadItem(1, SEARCH_ID, "چراغ کوچه", "", null, null);
        // A new record becomes successful, and a failed one can become successful again.
        item.setSuccessfulIfNotDeleted();
        assertEquals(DownloadItem.STATUS_SUCCESSFUL, item.status);
        item.setFail();
        assertEquals(DownloadItem.STATUS_FAILED, item.status);
        item.setSuccessfulIfNotDeleted();
        assertEquals(DownloadItem.STATUS_SUCCESSFUL, item.status);
        item.status = DownloadItem.STATUS_DELETED;
        // Once a record is marked deleted, setSuccessfulIfNotDeleted leaves its status alone.
        item.setSuccessfulIfNotDeleted();
        assertEquals(DownloadItem.STATUS_DELETED, item.status);
    }

    @Test
    public void downloadRecordsAreFoundByIssueUpdatedUnderANewIdAndDeleted() {
        DataBaseAccess db = DataBaseAccess.getInstance();
        db.addDownloadItem(new DownloadItem(7, SEARCH_ID, "چراغ کوچه", "a", null, null));
        db.addDownloadItem(new DownloadItem(8, DownloadItem.makeSearchId(4, TODAY), "میدان سبز", "b", null, null));
        // A search id made from source 2 and today's date with a time of day still finds the
        // record stored under the plain date, which is id 7.
        DownloadItem found = db.findDownloadItemBySearchId(DownloadItem.makeSearchId(2, TODAY + " 10:00:00"));
        assertEquals(7, found.id);

        found.id = 9;
        found.localPath = "/sdcard/2.pdf";
        found.status = DownloadItem.STATUS_SUCCESSFUL;
        // The old id 7 is passed to find the row, because the record's own id is now 9. Afterwards
        // the search id finds it with the new id and path.
        db.updateDownloadItem(found, 7);
        assertEquals(9, record().id);
        assertEquals("/sdcard/2.pdf", record().localPath);
        // Now successful, record 9 no longer counts as uncompleted, which leaves only record 8.
        assertEquals(1, db.getUncompletedDownloadItems().size());
        assertEquals(8, db.getUncompletedDownloadItems().get(0).id);

        // Deleting id 9 removes today's record and keeps the other one.
        db.deleteDownloadItem(9);
        assertNull(record());
        assertEquals(1, db.getDownloadItems().size());
    }

    @Test
    public void receiverMarksFailedAndNonPdfDownloadsFailed() throws Exception {
        Host.server();
        // The download for source 1 is requested with an empty key and token.
        DownloadPdf.downloadPdf(context, "", "", 1, TODAY, "پیک سپیده", "", null);
        // An image is queued under a .pdf name, so the file received is not a PDF even though its
        // name says it is.
        DownloadManager.Request image = new DownloadManager.Request(Uri.parse(Host.server().endpoint() + "/image/2/logo.png"))
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "logo.pdf");
        long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(image);
        // The record for SEARCH_ID holds the image download's id, so the finished download can be
        // matched to it.
        DataBaseAccess.getInstance().addDownloadItem(new DownloadItem(id, SEARCH_ID, "چراغ کوچه", "", null, null));

        // Both the image download's record and source 1's record must end up failed.
        Host.waitUntil(() -> DataBaseAccess.getInstance().getDownloadItemById(id).get(0).status == DownloadItem.STATUS_FAILED
                && DataBaseAccess.getInstance().findDownloadItemBySearchId(DownloadItem.makeSearchId(1, TODAY)).status
                == DownloadItem.STATUS_FAILED);
        assertTrue(PurchaseTest.toasts().contains("خطا در دانلود"));
        // The non-PDF file must be gone from the downloads folder.
        assertFalse(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logo.pdf").exists());
    }
}
