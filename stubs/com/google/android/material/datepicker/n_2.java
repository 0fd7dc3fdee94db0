// Stands in for the date picker dialog internal: N, which refreshes the selection, has nothing to refresh here.
package com.google.android.material.datepicker;

public class n_2 {
    public void N() {
    }
}
