package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Helper to resolve common renderer files paths and return File objects.
 */
public final class RendererFiles
{
    public static File getRendererDir(final Context context) {
        // Renderer assets live under the app's private files directory.
        return AppUtils.resolveFile(context.getFilesDir(), "renderer");
    }

    public static String getIndexUrl(final Context context) {
        // Returned as a file: URI string for loading into the WebView.
        return AppUtils.resolveFile(RendererFiles.getRendererDir(context), "index.html").
                toURI().toString();
    }
}
