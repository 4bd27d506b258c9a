/*
 * Bandwidth quality bands ordered from slowest to fastest, plus UNKNOWN.
 */
package unnamed;

public enum SpeedLevel {
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT,
    UNKNOWN
}
