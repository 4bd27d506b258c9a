/*
 * Map filter that accepts book content only when its acr is non-empty, and accepts everything once
 * the manager has been released.
 */
package unnamed;

public final class AnnotationFilter implements BookMapLoader.MapFilter {

    final AnnotationsManager manager;

    public AnnotationFilter(AnnotationsManager annotationsManager) {
        this.manager = annotationsManager;
    }

    @Override
    public final boolean accept(BookContent bookContent) {
        if (manager.released) {
            return true;
        }

        return !StringUtils2.isEmpty(bookContent.acr);
    }
}
