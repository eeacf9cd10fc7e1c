/*
 * Download record mapped to the database through DbField, with id as primary key. makeSearchId
 * builds the lookup key from an issue, and the status setters move a record between the status
 * constants.
 */
package ir.elnonor.pishkhan.model;

import ir.elnonor.pishkhan.data.DbField;
import ir.elnonor.pishkhan.data.IDataObject;
import ir.elnonor.pishkhan.widget.FormatHelper;

public class DownloadItem implements IDataObject {
    /**
     * dbColumn = false keeps these status constants out of the table's columns.
     */
    @DbField(dbColumn = false)
    public static final int STATUS_PENDING = 0;
    @DbField(dbColumn = false)
    public static final int STATUS_FAILED = 1;
    @DbField(dbColumn = false)
    public static final int STATUS_SUCCESSFUL = 3;
    @DbField(dbColumn = false)
    public static final int STATUS_DELETED = 4;

    @DbField(primary = true)
    public long id;

    public String searchId;
    public String name;
    public String localPath;
    public String date;
    public String patch;
    public String imageUrl;
    public int status;

    public DownloadItem() {
        super();
    }

    public DownloadItem(long id, String searchId, String name, String date, String path, String imageUrl) {
        this.id = id;
        this.searchId = searchId;
        this.name = name;
        this.date = date;
        this.patch = path;
        this.imageUrl = imageUrl;
        // 0 equals STATUS_PENDING; localPath stays null until setLocalPath, and the path argument
        // is stored in patch.
        status = 0;
    }

    /**
     * Key is the id, a pipe, then FormatHelper.formatDate(date); id 42 gives "42|" followed by the
     * formatted date.
     */
    public static String makeSearchId(int id, String date) {
        return String.valueOf(id) + "|" + FormatHelper.formatDate(date);
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * STATUS_DELETED wins over success, but setFail replaces any status, deleted included.
     */
    public void setSuccessfulIfNotDeleted() {
        if (status != STATUS_DELETED) {
            status = STATUS_SUCCESSFUL;
        }
    }

    public void setFail() {
        this.status = STATUS_FAILED;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

}
