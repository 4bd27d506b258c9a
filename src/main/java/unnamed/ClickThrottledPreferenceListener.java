/*
 * Drops preference clicks that arrive within 500 ms of the last accepted one. Otherwise it records
 * the time and delegates to onClicked. The timestamp is static, so every subclass instance shares
 * one throttle.
 */
package unnamed;

import android.preference.Preference;

import java.util.concurrent.TimeUnit;

public abstract class ClickThrottledPreferenceListener implements Preference.OnPreferenceClickListener {
  private static long lastClickTime;

  public abstract boolean onClicked();

  @Override
  public boolean onPreferenceClick(Preference arg0) {
    long current_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    long lasttime = current_time - lastClickTime;
    long time_thres = 500L;
    if(lasttime < time_thres) {
      return false;
    } else {
      lastClickTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
      return onClicked();
    }
  }
}
