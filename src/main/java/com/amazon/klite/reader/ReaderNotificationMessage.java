/*
 * A notification bar that shows one of several download messages, chosen from a full-book download
 * status and whether the device is offline. The layout is inflated into this view, and
 * onFinishInflate binds its children to fields and then sets the initial state. showDownloadState
 * and the listener setters use those fields, so they work only after binding. Every message is
 * hidden before the one matching the status is shown, and most states copy the shown label's text
 * into this view's content description for screen readers.
 */
package com.amazon.klite.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.R;

import unnamed.FullBookDownloadManager;

public class ReaderNotificationMessage extends FrameLayout {

    /**
     * Public fields that stay null until onFinishInflate binds them.
     */
    public TextView offlineMessageLabel;

    public TextView offlineDownloadQueuedLabel;
    public TextView offlineDownloadCancelButton;

    public TextView onlineDownloadQueuedLabel;
    public TextView onlineDownloadCancelButton;

    public TextView fullBookDownloadingLabel;
    public TextView fullBookDownloadingCancelButton;
    public TextView fullBookDownloadedLabel;
    public TextView fullBookDownloadErrorLabel;
    public TextView errorDetailsButton;

    /**
     * Containers whose visibility showDownloadState switches.
     */
    private LinearLayout offlineMessage;
    private RelativeLayout offlineDownloadQueuedMessage;
    private RelativeLayout onlineDownloadQueuedMessage;
    private RelativeLayout fullBookDownloadMessage;
    private RelativeLayout fullBookDownloadErrorMessage;

    public ReaderNotificationMessage(Context context) {
        super(context);
        inflateLayout(context);
        onFinishInflate();
    }

    public ReaderNotificationMessage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // Inflating into this view adds the layout's children under this FrameLayout. Only XML
        // inflation of this view runs onFinishInflate, which binds the fields, so the context-only
        // constructor calls it itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.reader_notification_message, this);
    }

    /**
     * ERROR shows the error message. QUEUED_TO_DOWNLOAD shows the offline or online queued
     * message. DOWNLOADING shows the downloading label with its cancel button. FULLY_DOWNLOADED
     * shows the offline message when offline, otherwise the downloaded label. Any other status
     * shows the offline message when offline and nothing otherwise.
     */
    public final void showDownloadState(FullBookDownloadManager.DownloadStatus downloadStatus, boolean isOffline) {
        offlineMessage.setVisibility(View.GONE);
        offlineDownloadQueuedMessage.setVisibility(View.GONE);
        onlineDownloadQueuedMessage.setVisibility(View.GONE);
        fullBookDownloadMessage.setVisibility(View.GONE);
        // These views are hidden on their own because they live inside fullBookDownloadMessage;
        // otherwise DOWNLOADING and FULLY_DOWNLOADED would show each other's views as well.
        fullBookDownloadedLabel.setVisibility(View.GONE);
        fullBookDownloadingLabel.setVisibility(View.GONE);
        fullBookDownloadingCancelButton.setVisibility(View.GONE);
        fullBookDownloadErrorMessage.setVisibility(View.GONE);

        switch (downloadStatus) {
            case ERROR:
                fullBookDownloadErrorMessage.setVisibility(View.VISIBLE);
                setContentDescription(fullBookDownloadErrorLabel.getText());
                break;
            case QUEUED_TO_DOWNLOAD:
                if (isOffline) {
                    offlineDownloadQueuedMessage.setVisibility(View.VISIBLE);
                    setContentDescription(offlineDownloadQueuedLabel.getText());
                } else {
                    onlineDownloadQueuedMessage.setVisibility(View.VISIBLE);
                    setContentDescription(onlineDownloadQueuedLabel.getText());
                }
                break;
            case DOWNLOADING:
                // This branch leaves the content description as the previous call set it.
                fullBookDownloadMessage.setVisibility(View.VISIBLE);
                fullBookDownloadingLabel.setVisibility(View.VISIBLE);
                fullBookDownloadingCancelButton.setVisibility(View.VISIBLE);
                break;
            case FULLY_DOWNLOADED:
                if (isOffline) {
                    offlineMessage.setVisibility(View.VISIBLE);
                    setContentDescription(offlineMessageLabel.getText());
                } else {
                    fullBookDownloadMessage.setVisibility(View.VISIBLE);
                    fullBookDownloadedLabel.setVisibility(View.VISIBLE);
                    setContentDescription(fullBookDownloadedLabel.getText());
                }
                break;
            // Reached for NONE and any status not listed above. When online, every message stays
            // hidden.
            default:
                if (isOffline) {
                    offlineMessage.setVisibility(View.VISIBLE);
                    setContentDescription(offlineMessageLabel.getText());
                }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.offlineMessage = (LinearLayout) findViewById(R.id.offline_message);
        this.offlineMessageLabel = (TextView) findViewById(R.id.offline_message_label);
        this.offlineDownloadQueuedMessage = (RelativeLayout) findViewById(R.id.offline_download_queued_message);
        this.offlineDownloadQueuedLabel = (TextView) findViewById(R.id.offline_download_queued_message_label);
        this.offlineDownloadCancelButton = (TextView) findViewById(R.id.offline_download_cancel_button);
        this.onlineDownloadQueuedMessage = (RelativeLayout) findViewById(R.id.online_download_queued_message);
        this.onlineDownloadQueuedLabel = (TextView) findViewById(R.id.online_download_queued_message_label);
        this.onlineDownloadCancelButton = (TextView) findViewById(R.id.online_download_queued_cancel_button);
        this.fullBookDownloadMessage = (RelativeLayout) findViewById(R.id.full_book_download_message);
        this.fullBookDownloadingLabel = (TextView) findViewById(R.id.full_book_downloading_message_label);
        this.fullBookDownloadingCancelButton = (TextView) findViewById(R.id.full_book_downloading_message_cancel_button);
        this.fullBookDownloadedLabel = (TextView) findViewById(R.id.full_book_downloaded_message_label);
        this.fullBookDownloadErrorMessage = (RelativeLayout) findViewById(R.id.full_book_download_error_message);
        this.fullBookDownloadErrorLabel = (TextView) findViewById(R.id.full_book_download_error_message_label);
        this.errorDetailsButton = (TextView) findViewById(R.id.full_book_download_error_message_details_button);

        // NONE with offline true goes through the default branch, so the view starts by showing
        // the offline message until a caller reports the real state.
        showDownloadState(FullBookDownloadManager.DownloadStatus.NONE, true);
    }

    /**
     * One listener serves all three cancel buttons and can tell them apart only by the View it
     * receives. Must be called after onFinishInflate has bound the buttons.
     */
    public void setCancelDownloadListener(View.OnClickListener listener) {
        fullBookDownloadingCancelButton.setOnClickListener(listener);
        offlineDownloadCancelButton.setOnClickListener(listener);
        onlineDownloadCancelButton.setOnClickListener(listener);
    }

    public void setSeeErrorDetailsListener(View.OnClickListener listener) {
        errorDetailsButton.setOnClickListener(listener);
    }
}
