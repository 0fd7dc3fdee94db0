// Stands in for the date picker's calendar internal: its selector, 1 for days and 2 for years, which N switches.
package com.google.android.material.datepicker;

public class l_2 {
    public int V;

    public void N(int selector) {
        V = selector;
    }
}
