/*
 * Text helpers for showing Persian digits and for turning date strings into a single day key.
 */
package ir.elnonor.pishkhan.widget;

import java.util.Locale;

public class FormatHelper {

    /** Replaces the ASCII digits 0-9 with the Persian digits; other characters stay. */
    public static String toPersianNumber(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            result.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return result.toString();
    }

    /**
     * Gives one key for one day: "2015-03-07", "2015-3-7" and "2015-03-07 10:00:00" all become
     * "2015-03-07". Text that is not a year-month-day date comes back unchanged.
     */
    public static String formatDate(String date) {
        if (date == null) {
            return null;
        }
        // Only the part before the first space is split on '-', which drops a time of day.
        String[] parts = date.trim().split(" ")[0].split("-");
        try {
            if (parts.length == 3) {
                // Locale.US keeps the padded digits ASCII whatever the device language. A part
                // that is not a number jumps to the catch, and the input comes back as given.
                return String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
        } catch (NumberFormatException e) {
            // not a date: fall through
        }
        return date;
    }
}
