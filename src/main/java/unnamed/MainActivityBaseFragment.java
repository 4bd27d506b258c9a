/*
 * Base fragment for the main activity's screens: it restores a show-home flag, inflates the
 * subclass's layout, sets the activity's action bar title and home button, requests initial focus
 * on the first resume, and reports itself to the activity on every start.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.klite.MainActivity;

public abstract class MainActivityBaseFragment extends Fragment {
    protected AttachListener listener;
    protected View rootView;
    protected Boolean showHome;

    public Boolean focusPending = true;

    protected abstract int getLayoutId();
    protected abstract String getTitle();
    public abstract boolean handleBackPressed();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments; either way a missing value means false.
        if (savedInstanceState != null) {
            this.showHome = savedInstanceState.getBoolean("MainActivityBaseFragment.showHome", false);
        } else {
            final Bundle arguments = this.getArguments();
            this.showHome = (arguments != null && arguments.getBoolean("MainActivityBaseFragment.showHome", false));
        }
        // The hosting activity must implement AttachListener, or this cast throws
        // ClassCastException.
        this.listener = (AttachListener)this.getActivity();
    }
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(this.getLayoutId(), viewGroup, false);
        // The host must also be a MainActivity for the title and home calls.
        final MainActivity mainActivity = (MainActivity)this.getActivity();
        mainActivity.setActionBarTitle(this.getTitle());
        mainActivity.setShowHome(this.showHome);
        return this.rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested once: the flag is cleared after the first resume, even if rootView
        // was null.
        if (this.focusPending) {
            if (this.rootView != null) {
                ViewUtils.requestInitialFocus(this.rootView);
            }
            this.focusPending = false;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        this.listener.onAttached(this);
    }
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null flag is saved as false.
        outState.putBoolean("MainActivityBaseFragment.showHome", this.showHome != null && this.showHome);
    }
    @Override
    public void onViewCreated(final View rootView, final Bundle bundle) {
        super.onViewCreated(rootView, bundle);
    }

    public interface AttachListener
    {
        void onAttached(final MainActivityBaseFragment mainActivityBaseFragment);
    }
}
