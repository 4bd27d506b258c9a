package unnamed;

/**
 * A session made by an {@link OdotSessionFactory} for one exchange with a service.
 */
public interface MessageSession {
}
