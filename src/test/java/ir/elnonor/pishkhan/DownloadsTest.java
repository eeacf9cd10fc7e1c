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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.Purchase;
import ir.elnonor.pishkhan.service.ServiceHelper;

import java.io.File;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import stubs.host.DownloadService;
import stubs.host.Host;

public class DownloadsTest extends AppTest {
    private static final String TODAY = LocalDate.now().toString();
    private static final String SEARCH_ID = DownloadItem.makeSearchId(2, TODAY);
    private MainActivity main;
    private int list;

    @After
    public void releaseDownloads() {
        DownloadService.hold(false);
    }

    private void signedIn() throws Exception {
        main = startOnline();
        signIn("reader" + System.nanoTime() + "@example.com", "secret1");
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row of the shown list, as the list draws it. */
    private View row() {
        ListView listView = main.findViewById(list);
        return listView.getAdapter().getView(0, null, listView);
    }

    private String action() {
        return ((TextView) row().findViewById(R.id.downloadFragment_listItem_showOrDownload)).getText().toString();
    }

    /** Taps a button of the first row; taps closer than half a second are ignored by the lists. */
    private void tapRow(int id) throws Exception {
        Thread.sleep(500);
        row().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DownloadItem record() {
        return DataBaseAccess.getInstance().findDownloadItemBySearchId(SEARCH_ID);
    }

    private void viewAndDelete() throws Exception {
        Host.waitUntil(() -> action().equals("مشاهده"));
        String path = record().localPath;
        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(path, viewer.getData().getPath());

        tapRow(R.id.downloadFragment_listItem_deleteLayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_leftButton).performClick();
        assertTrue(PurchaseTest.toasts().contains("فایل حذف شد"));
        assertFalse(new File(path).exists());
        assertNull(record());
    }

    @Test
    public void downloadsListStopsDownloadsAgainViewsAndDeletes() throws Exception {
        signedIn();
        DownloadService.hold(true);
        DownloadPdf.downloadPdf(main, Profile.getApiKey(main), Profile.getToken(main), 2, TODAY, "چراغ کوچه", "1405-09-24", null);
        tap(R.id.drawer_buttonDownloadedLayout);
        list = R.id.downloadFragment_listView;
        assertTrue(texts(row()).contains("چراغ کوچه"));
        assertEquals("توقف", action());

        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        assertEquals("دانلود", action());
        DownloadService.hold(false);
        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        viewAndDelete();
        Host.waitUntil(() -> ((ListView) main.findViewById(list)).getAdapter().getCount() == 0);
    }

    @Test
    public void invoicesListTheAccountsPurchasesAndTheirItemsDownloadViewAndDelete() throws Exception {
        signedIn();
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

        tapRow(R.id.downloadFragment_listItem_showOrDownloadLayout);
        viewAndDelete();
        assertEquals("دانلود", action());
    }

    @Test
    public void downloadStatesKeepADeletedRecordAndMarkFailures() {
        DownloadItem item = new DownloadItem(1, SEARCH_ID, "چراغ کوچه", "", null, null);
        item.setSuccessfulIfNotDeleted();
        assertEquals(DownloadItem.STATUS_SUCCESSFUL, item.status);
        item.setFail();
        assertEquals(DownloadItem.STATUS_FAILED, item.status);
        item.setSuccessfulIfNotDeleted();
        assertEquals(DownloadItem.STATUS_SUCCESSFUL, item.status);
        item.status = DownloadItem.STATUS_DELETED;
        item.setSuccessfulIfNotDeleted();
        assertEquals(DownloadItem.STATUS_DELETED, item.status);
    }

    @Test
    public void downloadRecordsAreFoundByIssueUpdatedUnderANewIdAndDeleted() {
        DataBaseAccess db = DataBaseAccess.getInstance();
        db.addDownloadItem(new DownloadItem(7, SEARCH_ID, "چراغ کوچه", "a", null, null));
        db.addDownloadItem(new DownloadItem(8, DownloadItem.makeSearchId(4, TODAY), "میدان سبز", "b", null, null));
        DownloadItem found = db.findDownloadItemBySearchId(DownloadItem.makeSearchId(2, TODAY + " 10:00:00"));
        assertEquals(7, found.id);

        found.id = 9;
        found.localPath = "/sdcard/2.pdf";
        found.status = DownloadItem.STATUS_SUCCESSFUL;
        db.updateDownloadItem(found, 7);
        assertEquals(9, record().id);
        assertEquals("/sdcard/2.pdf", record().localPath);
        assertEquals(1, db.getUncompletedDownloadItems().size());
        assertEquals(8, db.getUncompletedDownloadItems().get(0).id);

        db.deleteDownloadItem(9);
        assertNull(record());
        assertEquals(1, db.getDownloadItems().size());
    }

    @Test
    public void receiverMarksFailedAndNonPdfDownloadsFailed() throws Exception {
        Host.server();
        DownloadPdf.downloadPdf(context, "", "", 1, TODAY, "پیک سپیده", "", null);
        DownloadManager.Request image = new DownloadManager.Request(Uri.parse(Host.server().endpoint() + "/image/2/logo.png"))
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "logo.pdf");
        long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(image);
        DataBaseAccess.getInstance().addDownloadItem(new DownloadItem(id, SEARCH_ID, "چراغ کوچه", "", null, null));

        Host.waitUntil(() -> DataBaseAccess.getInstance().getDownloadItemById(id).get(0).status == DownloadItem.STATUS_FAILED
                && DataBaseAccess.getInstance().findDownloadItemBySearchId(DownloadItem.makeSearchId(1, TODAY)).status
                == DownloadItem.STATUS_FAILED);
        assertTrue(PurchaseTest.toasts().contains("خطا در دانلود"));
        assertFalse(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logo.pdf").exists());
    }
}
