/*
 * Base type whose subclasses supply a text label through getLabel.
 */
package unnamed;

public abstract class TextProvider {
    abstract String getLabel();
}
