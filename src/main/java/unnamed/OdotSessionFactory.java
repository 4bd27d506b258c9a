/*
 * Produces MessageSession instances on request.
 */
package unnamed;

public interface OdotSessionFactory {
  MessageSession createSession();
}
