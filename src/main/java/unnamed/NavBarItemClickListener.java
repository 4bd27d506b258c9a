/*
 * Turns a view click into the nav bar item's dispatchClick, which passes the tab name on to the
 * item's listener.
 */
package unnamed;

import android.view.View;

public final class NavBarItemClickListener implements View.OnClickListener {
   final NavBarItem item;

   public NavBarItemClickListener(NavBarItem item) {
      this.item = item;
   }

   @Override
   public final void onClick(View view) {
      this.item.dispatchClick();
   }
}
