// Stands in for the date picker's calendar: its selector, 1 for days and 2 for years, which setSelector switches.
package com.google.android.material.datepicker;

public class MaterialCalendar {
    public int calendarSelector;

    public void setSelector(int selector) {
        calendarSelector = selector;
    }
}
