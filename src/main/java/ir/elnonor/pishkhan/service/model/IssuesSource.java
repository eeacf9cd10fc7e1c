/*
 * Source of issues: category id, id, logo, title, slug, Price, website and favorite data.
 */
package ir.elnonor.pishkhan.service.model;

public class IssuesSource {
    public int category_id;
    public int id;
    public String logo;
    public String title;
    public String slug;
    public Price price;
    public String website;
    public UserFavoriteData user_data;
}
