package unnamed;

/**
 * a class to implement Login call back
 */
final class LoginCallbackImpl implements MapAccountHelper.LoginCallback {

    final SettingsFragment2 fragment;
    /**
     * The checkbox choice from the login dialog. It is passed unchanged to routeAfterLogin.
     */
    final boolean checked;

    LoginCallbackImpl(SettingsFragment2 fragment, boolean checked) {
        this.fragment = fragment;
        this.checked = checked;
    }

    @Override
    public void onSuccess(String customerId, boolean newCustomer) {
        MapAccountHelper.routeAfterLogin(fragment.getActivity(), customerId, null, newCustomer, true, checked,
                MapAccountHelper.getCor(fragment.getActivity()));
    }

    @Override
    public void onError(final int errorCode, final String message) {
        // Posted through AppUtils.post instead of being shown directly. Error code 200 is passed
        // as true to the dialog.
        AppUtils.post(new Runnable() {

            @Override
            public void run() {
                MapAccountHelper.showErrorDialog(fragment.getActivity(), message,
                        errorCode == 200, 0);
            }
        });
    }

    @Override
    public void onCancel() {
    }
}
