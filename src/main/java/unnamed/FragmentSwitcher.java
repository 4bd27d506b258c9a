/*
 * Switches fragments in the main fragment container. The fragment currently shown there is
 * detached. The requested one is added under its tag the first time and reattached after that.
 * Each switch is committed and run at once, so tag lookups see the result immediately. The caller
 * supplies the back stack of tags, and this class only reads it.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.amazon.klite.R;

import java.util.List;

public final class FragmentSwitcher {
   public FragmentManager fragmentManager;
   public int containerId;
   public List<String> backStack;

   public FragmentSwitcher(FragmentManager fragmentManager,
                           List<String> backStack) {
      this.fragmentManager = fragmentManager;
      this.backStack = backStack;
      this.containerId = R.id.main_fragment_container;
   }

   public final String peekTag() {
      // Returns the last tag in the list. It throws IndexOutOfBoundsException when the list is
      // empty.
      return this.backStack.get(this.backStack.size() - 1);
   }

   public final void showFragment(Fragment frag, String tag) {
      FragmentTransaction ft = this.fragmentManager.beginTransaction();
      Fragment visibleFragment = this.fragmentManager.findFragmentById(this.containerId);
      if (visibleFragment != null) {
         ft.detach(visibleFragment);
      }

      // The choice is made by tag. If a fragment with this tag already exists, frag is attached
      // rather than added, so it must be that same instance.
      if (!this.hasFragment(tag)) {
         ft.add(this.containerId, frag, tag);
      } else {
         ft.attach(frag);
      }

      ft.commit();
      // Runs the commit synchronously so that hasFragment and findFragment reflect the switch as
      // soon as this returns.
      this.fragmentManager.executePendingTransactions();
   }

   public final boolean hasFragment(String tag) {
      return this.fragmentManager.findFragmentByTag(tag) != null;
   }

   public final Fragment findFragment(String tag) {
      return this.fragmentManager.findFragmentByTag(tag);
   }
}
