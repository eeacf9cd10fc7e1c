/*
 * Converts between the two calendars by way of a single day number. Each setter turns its date
 * into that number, and setDayNumber derives all six fields from it, so the getters always
 * describe the same day. The object is mutable and holds one day at a time.
 */
package ir.elnonor.pishkhan.calendar;

import java.util.Calendar;

/**
 * One day held in both the Gregorian and the Iranian (Jalali, solar Hijri) calendar. Months are
 * 1-based in both. The conversion goes through a day number (days since 1970-01-01). Iranian leap
 * years follow the 33-year arithmetic rule, year y being leap when (25y + 11) mod 33 &lt; 8,
 * which agrees with the official calendar for the years this app shows.
 */
public class CalendarTool {
    /** Day number of 1/1/1 in the Iranian calendar (March 622). */
    private static final long IRANIAN_EPOCH = -492268;

    private int gregorianYear, gregorianMonth, gregorianDay;
    private int iranianYear, iranianMonth, iranianDay;

    /** Today, by the device's clock and time zone. */
    public CalendarTool() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is 0-based, hence the + 1.
        setGregorianDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
    }

    public void setGregorianDate(int year, int month, int day) {
        setDayNumber(gregorianToDays(year, month, day));
    }

    public void setIranianDate(int year, int month, int day) {
        setDayNumber(iranianToDays(year, month, day));
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

    public int getIranianYear() {
        return iranianYear;
    }

    public int getIranianMonth() {
        return iranianMonth;
    }

    public int getIranianDay() {
        return iranianDay;
    }

    /** The Iranian date as year/month/day without padding, e.g. 1393/5/12. */
    public String getIranianDate() {
        return iranianYear + "/" + iranianMonth + "/" + iranianDay;
    }

    private void setDayNumber(long days) {
        // Gregorian, from the proleptic calendar's 400-year era (days counted from 0000-03-01).
        long z = days + 719468;
        // Each 400-year era is 146097 days; floorDiv keeps the era right for day numbers before
        // year 0.
        long era = floorDiv(z, 146097);
        long dayOfEra = z - era * 146097;
        // The subtracted and added quotients remove the era's leap days, so dividing by 365 gives
        // the year within the era.
        long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
        long dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
        // mp counts months from March (0) to February (11), so the leap day falls at the end of
        // the counted year.
        long mp = (5 * dayOfYear + 2) / 153;
        gregorianDay = (int) (dayOfYear - (153 * mp + 2) / 5 + 1);
        gregorianMonth = (int) (mp < 10 ? mp + 3 : mp - 9);
        // Worked example for days = 0: z = 719468, era = 4, dayOfEra = 135080, yearOfEra = 369,
        // dayOfYear = 306, mp = 10. That gives day 1, month 1 and year 369 + 1600 + 1 = 1970.
        gregorianYear = (int) (yearOfEra + era * 400 + (gregorianMonth <= 2 ? 1 : 0));

        // Iranian: estimate the year, then correct it against the day number of its first day.
        int year = (int) floorDiv((days - IRANIAN_EPOCH) * 33, 12053) + 1;
        while (iranianToDays(year + 1, 1, 1) <= days) {
            year++;
        }
        while (iranianToDays(year, 1, 1) > days) {
            year--;
        }
        int day = (int) (days - iranianToDays(year, 1, 1));
        iranianYear = year;
        // The first six months have 31 days (186 in all) and the rest have 30. For example, day
        // 185 is month 6, day 31, and day 186 is month 7, day 1.
        if (day < 186) {
            iranianMonth = day / 31 + 1;
            iranianDay = day % 31 + 1;
        } else {
            iranianMonth = (day - 186) / 30 + 7;
            iranianDay = (day - 186) % 30 + 1;
        }
    }

    private static long gregorianToDays(int year, int month, int day) {
        long y = month <= 2 ? year - 1 : year;
        long era = floorDiv(y, 400);
        long yearOfEra = y - era * 400;
        long dayOfYear = (153 * (month > 2 ? month - 3 : month + 9) + 2) / 5 + day - 1;
        long dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
        return era * 146097 + dayOfEra - 719468;
    }

    private static long iranianToDays(int year, int month, int day) {
        // Leap years before this year: a year k is common exactly when (25k + 11) / 33 grows
        // from k to k + 1, so years 1..year-1 hold year - floor((25 * year + 11) / 33) leap years.
        long leapYears = year - floorDiv(25L * year + 11, 33);
        // Month 7 starts after 6 × 31 = 186 days. From month 8 on, 30 × (month − 1) + 6 adds back
        // the six extra days; month 8, for example, gives 216.
        long daysBeforeMonth = month <= 7 ? 31 * (month - 1) : 30 * (month - 1) + 6;
        return IRANIAN_EPOCH + 365L * (year - 1) + leapYears + daysBeforeMonth + day - 1;
    }

    // Math.floorDiv needs Android 7; this works on every version.
    private static long floorDiv(long a, long b) {
        long q = a / b;
        // Java's / truncates toward zero, so when there is a remainder and the signs differ the
        // quotient is lowered by one. For example, -7 / 2 gives -3, which is corrected here to -4.
        return (a % b != 0 && (a < 0) != (b < 0)) ? q - 1 : q;
    }
}
