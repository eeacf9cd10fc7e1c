/*
 * Holds an integer width and height pair.
 */
package ir.elnonor.pishkhan.service.model;

public class Meta {
    public int width;
    public int height;
}
