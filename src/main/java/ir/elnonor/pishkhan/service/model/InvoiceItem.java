/*
 * Plain holder for one invoice line: price, dates, discount, fee, download count, a nested Source
 * and an Image.
 */
package ir.elnonor.pishkhan.service.model;

public class InvoiceItem {
    public String price;
    public String date;
    public String jalaliDate;
    public Integer discount;
    public String fee;
    public String downloadCount;
    public Source source;
    public Image image;

    public static class Source {
        private String id;
        private String name;
    }
}
