package unnamed;

// Schema name of the record carrying the Android version information
public final class AndroidVersionInformation extends TextProvider {
    @Override
    final String getLabel() {
        // Used as the payload schema name in FastMetricsPublisher2; changing it changes the record
        // schema.
        return "android_version_information";
    }
}
