// Stand-in for the push messaging SDK: the routing part of a notification message (category, book,
// and the customer, marketplace and channel it is meant for).
package unnamed;

public final class NotificationMetadata {
    public String category;
    public String asin;
    public String channel;
    public String marketplace;
    public String customerId;
}
