// Stand-in for the outside metrics client: the channel an event is recorded on, anonymous or tied
// to the signed-in customer.
package unnamed;

public enum MetricsRecord {
    ANONYMOUS,
    NON_ANONYMOUS
}
