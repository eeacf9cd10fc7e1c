/*
 * Holds either a list of invoices or a single invoice, and each invoice owns an items list that
 * starts empty. Inside this class, InvoiceItem and Source mean the inner classes declared here,
 * not the top-level types. Being inner, they need an enclosing Invoices instance to be created.
 */
package ir.elnonor.pishkhan.service.model;

import java.util.ArrayList;
import java.util.List;

public class Invoices {
    public List<Invoice> invoices;

    public Invoice invoice;

    public class Invoice {
        public String id;
        public String name;
        public String fee;
        public String date;
        public String jalali_date;
        public List<InvoiceItem> items = new ArrayList<InvoiceItem>();
    }
    public class InvoiceItem {
        public String price;
        public String date;
        public String jalaliDate;
        public Integer discount;
        public String fee;
        public String downloadCount;
        public Source source;
        public Image image;
    }

    public class Source {
        public String id;
        public String name;
    }

}
