/*
 * Listens for item selections on an adapter view. On any real selection, it tells the owner's list
 * popup to stop hiding its list selection.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final SpinnerOwner owner;

    public SpinnerSelectionListener(SpinnerOwner spinnerOwner) {
        this.owner = spinnerOwner;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // A position of -1, AdapterView.INVALID_POSITION, is skipped, and a null popup is ignored.
        if (position != -1) {
            ListPopup listPopup = this.owner.listPopup;
            if (listPopup != null) {
                listPopup.setListSelectionHidden(false);
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
