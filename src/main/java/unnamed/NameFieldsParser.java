/*
 * Configures the base field parser with the keys given_name and name.
 */
package unnamed;

import java.util.Arrays;

public final class NameFieldsParser extends JsonFieldParser {

    public NameFieldsParser() {
        super(
                Arrays.asList("given_name", "name")
                    );
    }
}
