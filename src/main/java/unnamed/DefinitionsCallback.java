/*
 * Receives the outcome of one definition lookup and passes it to AppUtils.post: a failure is
 * wrapped in a FailureRunnable, and a list of entries in a DefinitionsRenderer. The constructor
 * snapshots the controller's pending request, so the renderer can later tell whether a newer
 * lookup has replaced it.
 */
package unnamed;

import java.util.List;

final class DefinitionsCallback implements DictionaryApiClient.DefinitionCallback {
    final DictionaryController controller;
    final DictionaryController.DefinitionRequest request;
    final DictionaryInfo info;

    DefinitionsCallback(DictionaryController controller, DictionaryInfo info) {
        this.controller = controller;
        this.info = info;
        this.request = this.controller.pendingRequest;
    }

    @Override
    public final void onFailure() {
        AppUtils.post(new FailureRunnable(this));
    }

    @Override
    public final void onSuccess(List<DictionaryEntry> entries) {
        AppUtils.post(new DefinitionsRenderer(this, entries));
    }
}
