/*
 * Base class for a tab bar. It receives tab clicks by name and either re-activates the current tab
 * or moves the selection, calling the subclass hooks in each case. Moving to the main store tab
 * needs a network connection. When offline, an error dialog is shown and the selection does not
 * change.
 */
package unnamed;

import android.app.Activity;

import com.amazon.klite.R;

import java.util.List;

public abstract class NavBarController implements NavBarItem.OnTabClickListener {
   public List<NavBarItem> items;
   public Activity activity;
   public NavBarItem selectedItem;

   @Override
   public final void onTabClicked(String tabName) {
      // Clicking the tab that is already selected calls onItemActivated instead of selecting
      // again. selectedItem must be set before the first click.
      if (this.selectedItem.tabName.equals(tabName)) {
         this.onItemActivated(this.selectedItem);
      } else if (!StringUtils2.equals(tabName, this.activity.getString(R.string.main_store)) ||
            NetworkUtils.isOnline(this.activity)) {
         // Selects each item whose name matches and fires onItemSelected for it, and deselects
         // every other item.
         for (NavBarItem item : this.items) {
            if (item.tabName.equals(tabName)) {
               this.selectedItem = item;
               this.selectedItem.select();
               this.onItemSelected(this.selectedItem);
            } else {
               item.deselect();
            }
         }
      } else {
         // An offline tap on the store tab is counted as one no-network dialog event before the
         // dialog is shown.
         Metrics.logAccumulatedEvent(Metrics.Screen.NAVIGATION_BAR, Metrics.EventName.NO_NETWORK_ERROR_DIALOG, 1.0D,
                                     this.activity);
         MessageDialog.showErrorDialog(this.activity);
      }
   }

   public abstract void onItemSelected(NavBarItem selectedItem);

   public abstract void onItemActivated(NavBarItem selectedItem);
}
