/*
 * Hosts the settings screens in a child container with its own back stack. onViewCreated places
 * the root preference list without a back-stack entry, and showFragment pushes each later screen
 * on top. handleBackPressed pops that stack and hides the action bar home button when returning to
 * the root, and the showHome flag survives recreation through the saved-state bundle.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

public final class SettingsFragment extends MainActivityBaseFragment {
  private boolean showHome;

  public static SettingsFragment newInstance() {
    SettingsFragment fragment = new SettingsFragment();
    Bundle args = new Bundle();
    args.putBoolean("MainActivityBaseFragment.showHome", true);
    fragment.setArguments(args);
    return fragment;
  }

  public final void showFragment(Fragment fragment, String identifier) {
    // Each shown screen is pushed onto the back stack so that handleBackPressed can pop it. State
    // loss is allowed so the commit cannot throw after state has been saved.
    getChildFragmentManager().beginTransaction().replace(R.id.settings_container, fragment, identifier).addToBackStack(null).commitAllowingStateLoss();
  }

  @Override
  public final boolean handleBackPressed() {
    // Example: with one pushed screen, the pop lands on the root list, which shows no home button.
    // With none, the pop returns false and the caller handles back itself.
    if (getChildFragmentManager().getBackStackEntryCount() <= 1) {
      ((MainActivity) getActivity()).setShowHome(false);
    }
    return getChildFragmentManager().popBackStackImmediate();
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.fragment_settings;
  }

  @Override
  protected final String getTitle() {
    return getString(R.string.actionbar_title_settings);
  }

  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On first creation there is no saved state, so the flag comes from the arguments set in
    // newInstance.
    if (savedInstanceState == null) {
      savedInstanceState = getArguments();
    }
    showHome = savedInstanceState.getBoolean("MainActivityBaseFragment.showHome");
  }

  public final void onPause() {
    super.onPause();
    ReadingStreamsLogger logger = ReadingStreamsLogger.getInstance(getActivity().getBaseContext());
    logger.recordScreen(ReadingStreamsLogger.Screen.SETTINGS);
  }

  public final void onResume() {
    super.onResume();
    ReadingStreamsLogger logger = ReadingStreamsLogger.getInstance(getActivity().getBaseContext());
    logger.recordEventFlush(ReadingStreamsLogger.Screen.SETTINGS);
  }

  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("MainActivityBaseFragment.showHome", this.showHome);
  }

  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The root list is added without addToBackStack, so it never counts as an entry; a count of
    // zero means no sub-screen is open.
    if (getChildFragmentManager().getBackStackEntryCount() == 0) {
      String title = getString(R.string.actionbar_title_settings);
      getChildFragmentManager().beginTransaction().replace(R.id.settings_container, SettingsFragment2.newInstance(R.xml.main_preferences, title), "preferences_settings").commitAllowingStateLoss();
    }
    MainActivity activity = (MainActivity) getActivity();
    activity.updateActionBar();
    // Home is shown only while a sub-screen is on the stack, and then only if the stored flag
    // allows it.
    boolean showhome = getChildFragmentManager().getBackStackEntryCount() > 0 ?  this.showHome : false;
    activity.setShowHome(showhome);
  }
}
