package unnamed;

/**
 * A JSON body of the dictionary service, as DictionaryApiClient.get parses it.
 */
public interface ApiResponse {
}
