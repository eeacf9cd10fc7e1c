/*
 * Body of a purchase call: a message, plus a credit value under user_date.
 */
package ir.elnonor.pishkhan.service;

public class Purchase {
    public String message;
    public PurchaseCredit user_date;

    public class PurchaseCredit {
        public String credit;
    }
}
