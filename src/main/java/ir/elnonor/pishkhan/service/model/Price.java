/*
 * Print and digital fee, price and discount values, each kept as a string.
 */
package ir.elnonor.pishkhan.service.model;

public class Price {
    public String print_fee;
    public String digital_fee;
    public String print_price;
    public String print_discount;
    public String digital_price;
    public String digital_discount;
}
