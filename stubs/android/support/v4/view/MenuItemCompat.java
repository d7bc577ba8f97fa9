// Stand-in for the support library's MenuItemCompat, as this app calls it; hands the work to the framework.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /**
     * Shows a spinning progress bar in place of the item. A MenuItem does not give out its
     * context, so a framework layout is set first: the item inflates it in the menu's themed
     * context, which the progress bar then takes.
     */
    public static void b(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar progress = new ProgressBar(item.getActionView().getContext());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    /**
     * Removes the progress bar; the item shows its icon again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
