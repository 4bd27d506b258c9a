/*
 * Classifies download failures into five categories, each holding a numeric code plus title and
 * message string resources for an error dialog. fromCode finds a category by its code, and
 * fromException picks one by the exception's type.
 */
package unnamed;

import com.amazon.klite.R;

public enum DownloadError {
  DEVICE_OFFLINE(0, R.string.library_item_download_error_device_offline_title, R.string.library_item_download_error_device_offline_message),
  RETRIABLE_NETWORK_ERROR(1, R.string.library_item_download_error_poor_connection_title, R.string.library_item_download_error_poor_connection_message),
  BOOK_LICENSE_LIMIT_EXCEEDED(2, R.string.library_item_download_error_license_limit_reached_title, R.string.library_item_download_error_license_limit_reached_message),
  UNSUPPORTED_BOOK_ERROR(3, R.string.library_item_download_error_unsupported_book_title, R.string.library_item_download_error_unsupported_book_message),
  GENERIC_ERROR(4, R.string.library_item_download_error_generic_title, R.string.library_item_download_error_generic_message);

  public int code;
  int titleRes;
  int messageRes;

  DownloadError(int code, int titleRes, int messageRes) {
    this.code = code;
    this.titleRes = titleRes;
    this.messageRes = messageRes;
  }

  /**
   * Scans every constant in declaration order and returns the first whose code matches; a code
   * outside 0–4, such as 7, gives null.
   */
  public static DownloadError fromCode(int code) {
    for (DownloadError item : values()) {
      if (item.code == code) return item;
    }
    return null;
  }

  /**
   * The type checks run in order and the first match wins, so a null exception gives null and any
   * exception matching none of the four types gives GENERIC_ERROR.
   */
  public static DownloadError fromException(Exception err) {
    if (err == null) return null;
    if (err instanceof DrmIOException) {
      return DEVICE_OFFLINE;
    } else if (err instanceof WrappedIOException) {
      return RETRIABLE_NETWORK_ERROR;
    } else if (err instanceof ManifestFormatException) {
      return BOOK_LICENSE_LIMIT_EXCEEDED;
    } else if (err instanceof ManifestParseException) {
      return UNSUPPORTED_BOOK_ERROR;
    } else {
      return GENERIC_ERROR;
    }
  }
}
