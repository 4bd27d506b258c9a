/*
 * Shows the about screen. After the base class inflates the layout, it fills the about and license
 * text from the device's region and shows the installed package's version name. Back presses go to
 * an enclosing SettingsFragment, which pops its child back stack.
 */
package unnamed;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.klite.R;

public final class InformationAboutFragment extends MainActivityBaseFragment {
  private TextView brazilVersionView;
  private TextView infoSectionView;
  private TextView licenseSectionView;
  private TextView versionView;

  public static InformationAboutFragment newInstance() {
    InformationAboutFragment fragment = new InformationAboutFragment();
    Bundle args = new Bundle();
    args.putBoolean("MainActivityBaseFragment.showHome", true);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final boolean handleBackPressed() {
    // Returns false when the fragment is not nested in a SettingsFragment, which leaves the back
    // press to the caller.
    Fragment parent = getParentFragment();
    if (parent instanceof SettingsFragment) {
      return ((SettingsFragment) parent).handleBackPressed();
    }
    return false;
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.fragment_info_about;
  }

  @Override
  protected final String getTitle() {
    return getString(R.string.settings_about);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mainview = super.onCreateView(inflater, container, savedInstanceState);
    versionView = mainview.findViewById(R.id.info_about_version);
    brazilVersionView = mainview.findViewById(R.id.info_about_brazil_version);
    infoSectionView = mainview.findViewById(R.id.info_about_info_section_textview);
    licenseSectionView = mainview.findViewById(R.id.info_about_license_section_textview);
    RegionConfig region = RegionConfig.fromDevice(getActivity());
    infoSectionView.setText(region.aboutTextResId);
    licenseSectionView.setText(region.licenseTextResId);
    // getString and the activity's package manager need the fragment to be attached; when it is
    // not, the version views keep their layout state.
    if(isAdded()) {
      try {
        // Flag 0 asks for the basic package record of this app, which carries versionName.
        PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        versionView.setVisibility(View.VISIBLE);
        versionView.setText(getString(R.string.info_about_version, packageInfo.versionName));
        brazilVersionView.setVisibility(View.GONE);
      } catch (PackageManager.NameNotFoundException e) {
        Log.e("InformationAboutFragment", "Check version\u00a0failed", e);
        versionView.setVisibility(View.GONE);
      }
    }
    return mainview;
  }
}
