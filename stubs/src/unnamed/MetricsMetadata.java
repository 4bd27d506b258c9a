// Stand-in for the outside metrics client: the priority an event is recorded with.
package unnamed;

public enum MetricsMetadata {
    NORMAL
}
