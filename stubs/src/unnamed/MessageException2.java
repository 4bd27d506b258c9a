// Stand-in for the push messaging SDK: a push payload that can't be read.
package unnamed;

public class MessageException2 extends Exception {
    public MessageException2(String message) {
        super(message);
    }

    public MessageException2(String message, Throwable cause) {
        super(message, cause);
    }
}
