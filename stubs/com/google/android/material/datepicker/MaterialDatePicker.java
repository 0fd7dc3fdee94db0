// Stands in for the date picker dialog: refreshSelection, which its confirm button calls, has nothing to refresh here.
package com.google.android.material.datepicker;

public class MaterialDatePicker {
    public void refreshSelection() {
    }
}
