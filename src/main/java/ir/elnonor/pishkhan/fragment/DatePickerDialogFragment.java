/*
 * Full-screen dialog for choosing a date on the Iranian calendar, up to today. It starts from
 * MainActivity's stored Gregorian date, converted through CalendarTool. It caps the year, month
 * and day pickers at the current date and recomputes the month and day caps whenever the year or
 * month changes. Choosing converts the pick back to Gregorian, then either rechecks an unchanged
 * date or passes the new one to MainActivity.getPishkhanInDate.
 */
package ir.elnonor.pishkhan.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.calendar.CalendarTool;

public class DatePickerDialogFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {

    NumberPicker yearPicker;
    NumberPicker monthPicker;
    NumberPicker dayPicker;

    /**
     * Year picker values are offsets from this year: value 0 is YEAR_OFFSET itself and value 3 is
     * YEAR_OFFSET + 3.
     */
    public static final int YEAR_OFFSET = 1389;
    /**
     * Holds today's date, created once in initViews, and serves as the upper bound for all three
     * pickers.
     */
    CalendarTool nowCalendarTool;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content view is installed, which
        // happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View rootView = inflater.inflate(R.layout.datepicker_fragment, container, false);
        initViews(rootView);
        setOnclickListeners(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        nowCalendarTool = new CalendarTool();
        CalendarTool calendarTool = new CalendarTool();
        calendarTool.setGregorianDate(MainActivity.date_year, MainActivity.date_month, MainActivity.date_day);

        yearPicker = (NumberPicker) rootView.findViewById(R.id.datePickerFragment_pickerYear);
        monthPicker = (NumberPicker) rootView.findViewById(R.id.datePickerFragment_pickerMonth);
        dayPicker = (NumberPicker) rootView.findViewById(R.id.datePickerFragment_pickerDay);

        String[] years = getActivity().getResources().getStringArray(R.array.years);
        String[] months = getActivity().getResources().getStringArray(R.array.months);

        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        yearPicker.setDisplayedValues(years);
        yearPicker.setMinValue(0);
        // Order matters here: the year value is set before the month bound is computed, and the
        // month value before the day bound, because getMaxValidMonth and getMaxValidDay read the
        // pickers' current values.
        yearPicker.setMaxValue(getThisYear());
        yearPicker.setValue(calendarTool.getIranianYear() - YEAR_OFFSET);

        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setDisplayedValues(months);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(getMaxValidMonth());
        monthPicker.setValue(calendarTool.getIranianMonth());

        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(getMaxValidDay());
        dayPicker.setValue(calendarTool.getIranianDay());

        // The day picker gets no listener, since changing the day moves no other bound.
        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        // The month is bounded first because a lower maximum can pull the month value down, and
        // getMaxValidDay then reads that adjusted month.
        monthPicker.setMaxValue(getMaxValidMonth());
        dayPicker.setMaxValue(getMaxValidDay());
    }

    private int getThisYear() {
        int iranianYear = nowCalendarTool.getIranianYear();
        return iranianYear - YEAR_OFFSET;
    }

    private int getMaxValidMonth() {
        int selectedYear = yearPicker.getValue();
        // Only the current year is capped at today's month; earlier years allow all 12.
        if (selectedYear + YEAR_OFFSET == nowCalendarTool.getIranianYear()) {
            return nowCalendarTool.getIranianMonth();
        } else {
            return 12;
        }
    }

    private int getMaxValidDay() {
        int selectedYear = yearPicker.getValue();
        int selectedMonth = monthPicker.getValue();
        // Example: if today is month 4, day 10 of the current year, picking that year and month
        // caps the day at 10; month 5 of an earlier year gives 31, and month 8 gives 30.
        if (selectedYear + YEAR_OFFSET == nowCalendarTool.getIranianYear() &&
                selectedMonth == nowCalendarTool.getIranianMonth()) {
            return nowCalendarTool.getIranianDay();
        } else if (selectedMonth <= 6) {
            return 31;
        } else {
            // Day 30 of month 12 exists only in a leap year; otherwise it falls on the next year's
            // first day, and month 12 has 29 days.
            CalendarTool lastDay = new CalendarTool();
            lastDay.setIranianDate(selectedYear + YEAR_OFFSET, selectedMonth, 30);
            return lastDay.getIranianMonth() == selectedMonth ? 30 : 29;
        }
    }

    private void setOnclickListeners(View rootView) {
        rootView.findViewById(R.id.datePickerFragment_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.datePickerFragment_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarTool calendarTool = new CalendarTool();
                calendarTool.setIranianDate(yearPicker.getValue() + YEAR_OFFSET, monthPicker.getValue(), dayPicker.getValue());

                // The comparison uses Gregorian fields because MainActivity stores its date that
                // way. An unchanged pick dismisses the dialog and then calls checkDate; a new date
                // is sent first and the dialog dismissed afterwards.
                if (MainActivity.date_year == calendarTool.getGregorianYear() &&
                        MainActivity.date_month == calendarTool.getGregorianMonth() &&
                        MainActivity.date_day == calendarTool.getGregorianDay()) {
                    dismiss();
                    ((MainActivity) getActivity()).checkDate();
                } else {
                    ((MainActivity) getActivity()).getPishkhanInDate(false, calendarTool.getGregorianYear(),
                            calendarTool.getGregorianMonth(), calendarTool.getGregorianDay());
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        CalendarTool calendarTool = new CalendarTool();
        calendarTool.setIranianDate(yearPicker.getValue() + 1380, monthPicker.getValue(), dayPicker.getValue());
        super.onDestroy();
    }

}
