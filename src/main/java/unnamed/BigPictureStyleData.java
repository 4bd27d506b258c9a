/*
 * Plain mutable holder whose public fields are set directly; any field may be null, since nothing
 * here fills or checks them.
 */
package unnamed;

/**
 * Content of a notification's expanded view: the long text or the picture URL, the summary line,
 * and up to two action buttons.
 */
public final class BigPictureStyleData {
    public String bigText;
    public String bigPictureUrl;
    public String summaryText;
    public NotificationAction firstButtonAction;
    public NotificationAction secondButtonAction;
}
