/*
 * Holds the views and state of one navigation tab and restyles them when the selection changes. A
 * click is passed to the listener as the tab name. select and deselect swap the icon resource and
 * tint the icon and label with a color chosen by the dark-theme preference. Both always rewrite
 * the container's accessibility description. The views and the listener are public fields set
 * outside the constructor, and the views must be assigned before select or deselect is called.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.R;
import com.amazon.klite.common.SVGPathImageView;

public final class NavBarItem {
   public String key;
   public int unselectedIconRes;
   private int selectedIconRes;
   public String tabName;
   public OnTabClickListener listener;
   private Context context;
   public RelativeLayout container;
   public SVGPathImageView icon;
   public TextView label;

   /**
    * When true, select and deselect leave the icon and label unchanged and only update the content
    * description.
    */
   public boolean skipStyling;
   /**
    * Starts at 1, fully opaque. This class does not read it.
    */
   public float iconAlpha;

   public NavBarItem(Context context, String key, String tabName, int iconRes, int selectedIconRes,
                     boolean skipStyling) {
      this.context = context;
      this.key = key;
      this.unselectedIconRes = iconRes;
      this.selectedIconRes = selectedIconRes;
      this.tabName = tabName;
      this.iconAlpha = 1;
      this.skipStyling = skipStyling;
   }

   public final void dispatchClick() {
      // With no listener set, a click does nothing.
      if (this.listener != null) {
         this.listener.onTabClicked(this.tabName);
      }
   }

   public final void select() {
      if (!this.skipStyling) {
         int selectedColor;
         if (ThemePreferences.isDarkTheme(this.context)) {
            selectedColor = this.context.getResources().getColor(R.color.navBarItemSelectedDark);
         } else {
            selectedColor = this.context.getResources().getColor(R.color.navbarItemSelectedLight);
         }

         this.icon.setImageResource(selectedIconRes);
         this.icon.setColor(selectedColor);
         this.label.setTextColor(selectedColor);
      }

      // The description is the tab name followed directly by the "selected" suffix string, with no
      // separator added here.
      this.container.setContentDescription(this.tabName + this.context.getString(R.string.main_tab_selected_description));
   }

   public final void deselect() {
      if (!this.skipStyling) {
         int unselectedColor;
         if (ThemePreferences.isDarkTheme(this.context)) {
            unselectedColor = this.context.getResources().getColor(R.color.navbarItemUnselectedDark);
         } else {
            unselectedColor = this.context.getResources().getColor(R.color.navbarItemUnselectedLight);
         }

         this.icon.setImageResource(unselectedIconRes);
         this.icon.setColor(unselectedColor);

         this.label.setTextColor(unselectedColor);
      }

      // Same pattern as select, using the plain tab description suffix.
      this.container.setContentDescription(this.tabName + this.context.getString(R.string.main_tab_description));
   }

   public interface OnTabClickListener {
      void onTabClicked(String tabName);
   }
}
