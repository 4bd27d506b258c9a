/*
 * Holds the moving-average state: the sample count, the estimate (-1.0 when empty), and constants.
 */
package unnamed;

final class EwmaState {
    int count;
    double estimate = -1.0;
    final double alpha = 0.05;
    final int minSamples = (int) Math.ceil(1.0 / 0.05);
}
