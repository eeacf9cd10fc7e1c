/*
 * Holds creation and expiry times as unparsed strings.
 */
package ir.elnonor.pishkhan.service.model;

public class LinkResponse {
    public String create_time;

    public String expiry_time;
}
