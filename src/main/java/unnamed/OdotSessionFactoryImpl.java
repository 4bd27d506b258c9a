/*
 * Every call creates a new SessionImpl, which adds no members beyond MessageSession.
 */
package unnamed;

public final class OdotSessionFactoryImpl implements OdotSessionFactory {

  @Override
  public MessageSession createSession() {
    return new SessionImpl();
  }

  public static final class SessionImpl implements MessageSession {
  }
}
