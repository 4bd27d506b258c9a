/*
 * Handles login results: success forwards the session string and approval flag to the fragment,
 * cancel does nothing, and an error shows an error dialog.
 */
package unnamed;

final class DownloadCallback implements MapAccountHelper.LoginCallback {
    final BookFragment fragment;

    DownloadCallback(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String s, boolean checkApproved) {
        BookFragment.onSessionResult(fragment, s, checkApproved);
    }
    @Override
    public void onCancel() {}
    @Override
    public void onError(final int errorCode, final String message) {
        // The dialog is shown from a posted runnable; its boolean flag is true only when errorCode
        // equals 200.
        AppUtils.post(new Runnable() {

            @Override
            public void run() {
                MapAccountHelper.showErrorDialog(fragment.getActivity(), message, errorCode == 200, fragment.getErrorDialogMode());
            }
        });
    }
}
