// Stand-in for the outside metrics client: how a periodically reported metric event combines the
// values recorded into it between two reports.
package unnamed;

public enum AggregationType {
    AVERAGING
}
