/*
 * Android Activity giving each instance its own new class-keyed TypedMap of extras.
 */
package unnamed;

import android.app.Activity;

public class TypedExtrasActivity extends Activity {
   private TypedMap<Class<? extends Object>, Object> extras;

   public TypedExtrasActivity() {
      this.extras = new TypedMap<>();
   }
}
