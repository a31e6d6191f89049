/*
 * Defines a connection registry contract in three steps. Text is parsed into an Identifier, a
 * Resolver maps that Identifier to a Provider, and the Provider hands out JDBC connections and
 * runs Operations on them. Failures are reported through unchecked exception types that carry the
 * Identifier, or the raw text for parse failures. A Provider builds these exceptions through the
 * Exception.Factory it receives at construction. Operation callbacks compose with andThen, so
 * several steps can share the one connection that execute opens.
 */
package oracle.dbtools.connections.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.function.Supplier;

public interface Connections {
  Identifier identifier(final CharSequence text) throws IdentifierSyntaxException;
  
  Resolver resolver();
  
  interface Identifier {
    /**
     * Implementations must define value equality so that identifiers parsed from equivalent text
     * can serve as lookup keys.
     */
    @Override int hashCode();

    @Override boolean equals(final Object o);
  }
  
  interface Resolver {
    Provider resolve(final Identifier id) throws ProviderUnavailableException;
  }
  
  default Provider resolve(final Identifier id)
    throws ProviderUnavailableException {

    return resolver().resolve(id);
  }
  
  /**
   * Parses, then resolves. A null Identifier from identifier() yields null rather than an
   * exception, while a syntax error propagates as IdentifierSyntaxException.
   */
  default Provider resolve(final CharSequence text)
    throws ProviderUnavailableException {

    Objects.requireNonNull(text);

    final Identifier id = identifier(text);
    if (null == id)
      return null;

    return resolver().resolve(id);
  }
  
  /**
   * Extends an unchecked type, so callers of resolve, get and execute need no throws clauses; the
   * cause is kept through super(t).
   */
  abstract class Exception extends IllegalStateException {
    private final Identifier identifier;

    protected Exception(final Identifier id, final Throwable t) {
      super(t);

      this.identifier = id;
    }

    public Identifier identifier() { return this.identifier; }
    
    /**
     * Builds the concrete subtype for each failure kind, so a Provider can throw without knowing
     * the implementation classes.
     */
    public interface Factory {
      ProviderUnavailableException supplierUnavailable(
          final Identifier id, final Throwable t);

      ConnectionUnavailableException connectionUnavailable(
          final Identifier id, final Throwable t);
      
      OperationFailedException operationFailed(
          final Identifier id, final Throwable t);
      
      IdentifierSyntaxException identifierSyntaxException(
          final CharSequence text, final Throwable t);
    }
  }

  abstract class ProviderUnavailableException extends Exception {
    protected ProviderUnavailableException(final Identifier id, final Throwable t) {
      super(id, t);
    }
  }
  
  abstract class ConnectionUnavailableException extends Exception {
    protected ConnectionUnavailableException(final Identifier id, final Throwable t) {
      super(id, t);
    }
  }
  
  abstract class OperationFailedException extends Exception {
    protected OperationFailedException(final Identifier id, final Throwable t) {
      super(id, t);
    }
  }
  
  abstract class IdentifierSyntaxException extends IllegalArgumentException {
    private final CharSequence text;

    protected IdentifierSyntaxException(final CharSequence text,
                                        final Throwable t) {
      super(t);

      this.text = text;
    }
    
    /**
     * The message is built from the rejected text, not from the wrapped cause.
     */
    @Override
    public String getMessage() {
      return "Invalid Identifier Syntax: " + text();
    }

    public CharSequence text() { return text; }
  }
  
  interface Operation {
    void accept(final Connection connection) throws SQLException;
    
    /**
     * The combined operation runs this one and then after on the same connection; if this one
     * throws, after is skipped.
     */
    default Operation andThen(final Operation after) {
      Objects.requireNonNull(after);

      return (Connection c) -> { accept(c); after.accept(c); };
    }
  }

  abstract class Provider implements Supplier<Connection> {
    private final Identifier identifier;
    private final Exception.Factory errorFactory;
    
    protected Provider(final Identifier identifier,
                       final Exception.Factory errorFactory) {

      this.identifier = identifier;
      this.errorFactory = errorFactory;
    }
    
    protected Exception.Factory errorFactory() {
      return this.errorFactory;
    }

    /**
     * Opens a fresh connection through get(), runs the operation, and closes the connection
     * through try-with-resources. A SQLException from the operation or from close is rethrown as
     * OperationFailedException tagged with this provider's identifier.
     * ConnectionUnavailableException from get() is unchecked, so it passes through unchanged.
     */
    public void execute(final Operation operation) {
      try (final Connection connection = get()) {
        operation.accept(connection);
      } catch (final SQLException sqle) {
        throw this.errorFactory.operationFailed(identifier(), sqle);
      }
    }

    public Identifier identifier() { return this.identifier; }

    @Override public abstract Connection get()
        throws ConnectionUnavailableException;
  }
}
