/*
 * Turns an array of ReplyInputs.RemoteInputData into Android RemoteInput objects of the same
 * length and order. Each builder is given the result key, label, choices, free-form flag and
 * extras.
 */
package unnamed;

import android.app.RemoteInput;

final class RemoteInputs {
    static RemoteInput[] toRemoteInputs(ReplyInputs.RemoteInputData[] dataArray) {
        // A null array gives null; an empty one gives an empty array.
        if (dataArray == null) {
            return null;
        }
        RemoteInput[] remoteInputs = new RemoteInput[dataArray.length];
        for (int i = 0; i < dataArray.length; i++) {
            ReplyInputs.RemoteInputData remoteInputData = dataArray[i];
            remoteInputs[i] = new RemoteInput.Builder(remoteInputData.getResultKey())
                    .setLabel(remoteInputData.getLabel())
                    .setChoices(remoteInputData.getChoices())
                    .setAllowFreeFormInput(remoteInputData.getAllowFreeFormInput())
                    .addExtras(remoteInputData.getExtras())
                    .build();
        }
        return remoteInputs;
    }
}
