/*
 * Supplies the single fallback ConnectionCreator, with all of its behavior inherited from
 * AbstractConnectionCreator.
 */
package oracle.dbtools.connections.db;

public class DefaultConnectionCreator extends AbstractConnectionCreator {
  /**
   * The JVM initializes Holder only when getInstance first reads INSTANCE, and it does so
   * thread-safely.
   */
  private static class Holder {
    private static DefaultConnectionCreator INSTANCE =
        new DefaultConnectionCreator();
  }
  
  public static DefaultConnectionCreator getInstance() {
    return Holder.INSTANCE;
  }
  
  private DefaultConnectionCreator() {
    // empty
  }
}
