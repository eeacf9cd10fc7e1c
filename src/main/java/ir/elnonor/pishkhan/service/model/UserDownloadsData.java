/*
 * Holds one integer, the user's download count.
 */
package ir.elnonor.pishkhan.service.model;

public class UserDownloadsData {
    public int download_count;
}
