/*
 * Builds a short toast, length 0 or LENGTH_SHORT, whose view has importantForAccessibility set to
 * 2, the platform value IMPORTANT_FOR_ACCESSIBILITY_NO.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public final class ToastFactory {
   public static Toast makeAccessibleToast(Context context, String toastText) {
      Toast toast = Toast.makeText(context, toastText, 0);
      toast.getView().setImportantForAccessibility(2);

      return toast;
   }
}
