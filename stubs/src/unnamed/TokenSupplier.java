// Stand-in for the metrics client's source of OAuth access tokens for authenticated uploads.
package unnamed;

public interface TokenSupplier {
    String getAccessToken() throws Exception;
}
