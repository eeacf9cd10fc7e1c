/*
 * One issue: pdf, purchase flag, dates, id, image, width/height Meta, source and per-user download
 * data.
 */
package ir.elnonor.pishkhan.service.model;

public class Issue {
    public String pdf;
    public boolean purchasable;
    public String date;
    public String jalali_date;
    public int id;
    public Image image;
    public Meta meta;
    public IssuesSource source;
    public UserDownloadsData user_data;
}
