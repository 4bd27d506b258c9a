/*
 * Five mutable ints set together by the constructor; with no equals or hashCode, two keys holding
 * the same numbers are different map keys.
 */
package unnamed;

/**
 * The numbers in an image resource name "img_ID_X_Y_WIDTH_HEIGHT": the image id and where and how
 * large the image is drawn.
 */
public final class ImageKey {
    int id;
    int x;
    int y;
    int width;
    int height;

    public ImageKey(int id, int x, int y, int width, int height) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
