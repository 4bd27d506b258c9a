/*
 * Reports the result of a device-rename request back to the settings fragment that started it. On
 * success it has the fragment reload the name and closes the progress dialog. On error it closes
 * the dialog first, then shows a message on the UI thread that is picked by the error code in the
 * extras.
 */
package unnamed;

import android.os.Bundle;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

final class DeviceNameCallback implements AuthCallback {
    final SettingsFragment2 fragment;
    final LoadingDialog progressDialog;

    DeviceNameCallback(SettingsFragment2 fragment, LoadingDialog progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onSuccess(Bundle extras) {
        // The description is refreshed by fetching the name again from the account service, so it
        // shows what the service now returns rather than the text the user typed.
        fragment.loadDeviceName();
        progressDialog.dismiss();
    }

    @Override
    public void onError(Bundle extras) {
        // The code is read with getInt, so extras without this key yield 0, and 0 falls to the
        // default unknown-error message.
        final int errorCode = extras.getInt("error_code_key");
        final MainActivity activity = (MainActivity) fragment.getActivity();
        progressDialog.dismiss();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 1 also counts a no-network metric before it shows the generic error dialog.
                // Codes 3 and 5 each get their own rename message, and any other value gets the
                // unknown-error text.
                switch (errorCode) {
                    case 1:
                        Metrics.logAccumulatedEvent(Metrics.Screen.SETTINGS,
                                Metrics.EventName.NO_NETWORK_ERROR_DIALOG, 1d, fragment.getActivity());
                        MessageDialog.showErrorDialog(activity);
                        break;
                    case 3:
                        MessageDialog.showMessageDialog(activity,
                                fragment.getString(R.string.settings_edit_device_name_error_input_message));
                        break;
                    case 5:
                        MessageDialog.showMessageDialog(activity,
                                fragment.getString(R.string.settings_edit_device_name_error_already_used_message));
                        break;
                    default:
                        MessageDialog.showMessageDialog(activity,
                                fragment.getString(R.string.settings_edit_device_name_error_unknown_message));
                }

            }
        });
    }
}// end DeviceNameCallback
