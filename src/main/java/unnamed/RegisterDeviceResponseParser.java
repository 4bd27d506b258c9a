/*
 * Parses JSON into RegisterDeviceResponse, using the given_name and name field parser when no
 * field parser is supplied.
 */
package unnamed;

public final class RegisterDeviceResponseParser extends JsonParser2<RegisterDeviceResponse> {

    public RegisterDeviceResponseParser(final JsonFieldParser fieldParser) {
        super("com.amazon.identity.kcpsdk.auth.RegisterDeviceResponseJsonParser", fieldParser);
    }

    public RegisterDeviceResponseParser() {
        this(new NameFieldsParser());
    }

}
