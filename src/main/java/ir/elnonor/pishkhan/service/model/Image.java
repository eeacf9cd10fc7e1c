/*
 * Holds three image strings: full, thumb and mobile.
 */
package ir.elnonor.pishkhan.service.model;

public class Image {
    public String full;
    public String thumb;
    public String mobile;
}
