// Stands in for the date picker dialog internal: its confirm button; N, which refreshes the selection, has nothing to refresh here.
package com.google.android.material.datepicker;

import android.widget.Button;

public class n_2 {
    public Button v0;

    public void N() {
    }
}
