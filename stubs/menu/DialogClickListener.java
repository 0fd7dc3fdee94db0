// Stands in for the app-compat menu callback: told which item of the popup was clicked.
package menu;

import android.widget.AdapterView;

public interface DialogClickListener extends AdapterView.OnItemClickListener {
}
