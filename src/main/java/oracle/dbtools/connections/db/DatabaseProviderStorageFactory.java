/*
 * Rebuilds a DatabaseProvider from a stored ConnectionReference, the reverse of
 * DatabaseProvider.getReference. It reads the subtype first to find the ConnectionCreator, then
 * walks every reference pair. Secure pairs, and string pairs the creator marks for encryption, are
 * decrypted with the ReferenceWorker found in the environment map. Path names are resolved against
 * an optional root URI, and everything else is copied as a plain property. An empty name yields an
 * unnamed provider, and that null name is also passed to decrypt.
 */
package oracle.dbtools.connections.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.connections.ConnectionFactory;
import oracle.dbtools.connections.ConnectionReference;
import oracle.dbtools.connections.ReferencePair;
import oracle.dbtools.connections.StorageException;
import oracle.dbtools.connections.StringReferencePair;
import oracle.dbtools.connections.security.ReferenceWorker;
import oracle.dbtools.connections.security.SecureReferencePair;

public class DatabaseProviderStorageFactory implements ConnectionFactory<DatabaseProvider> {
  public static final String TYPE = "jdbc";
  
  /**
   * Returns the worker stored under ReferenceWorker.KEY when the stored object has that type, and
   * null otherwise.
   */
  private static ReferenceWorker getReferenceWorker(final boolean encryption,
                                                    final Map<String, ?> env) {
    ReferenceWorker retval = null;
    
    if (env != null) {
      final Object worker = env.get(ReferenceWorker.KEY);
      
      if (worker instanceof ReferenceWorker)
        retval = (ReferenceWorker)worker;
    }
    
    return retval;
  }

  @Override
  public Class<DatabaseProvider> getConnectionClass() {
    return DatabaseProvider.class;
  }

  @Override
  public String getConnectionType() {
    return TYPE;
  }

  @Override
  public DatabaseProvider createObject(final String name,
                                       final ConnectionReference ref,
                                       final Map<String, ?> env)
    throws StorageException {
    final String connectionName;
    
    if (name == null || name.length() <= 0)
      connectionName = null;
    else
      connectionName = name;
    final DatabaseProvider.Builder builder =
        DatabaseProvider.builder(connectionName);

    final ReferenceWorker<?> encryptionWorker = getReferenceWorker(true, env);
    
    builder.worker(encryptionWorker);
      
    final ReferencePair typeAddr =
        ref.get(DatabaseProvider.SUBTYPE_CLASS_REFTYPE);
    final String subtype = typeAddr == null ? null :
        (String) typeAddr.getValue();
    
    // A null subtype makes build() remove the key rather than store null; the loop below re-adds
    // the subtype from the reference anyway.
    builder.property(DatabaseProvider.SUBTYPE_CLASS_REFTYPE, subtype);

    // An unknown subtype leaves cc null. Names are then neither decrypted nor path-resolved by
    // creator rules, though SecureReferencePair entries are still decrypted.
    ConnectionCreator cc;
    try {
      cc = DatabaseProvider.getCreator(subtype);
    } catch (final SQLException sqe) {
      cc = null;
    }

    // The root comes from the "Location.Root" entry and must be a URI when present.
    final URI root = env == null ? null : (URI) env.get("Location.Root");

    for (final Iterator<ReferencePair> iter = ref.iterator(); iter.hasNext();) {
      final ReferencePair next = iter.next();
      final String refName = next.getKey();
      
      if (next instanceof StringReferencePair) {
        final StringReferencePair stringRef = (StringReferencePair)next;
        final String refValue = stringRef.getValue();
        
        // A plain string pair whose name the creator wants encrypted is converted to a secure pair
        // and decrypted into a credential.
        if (cc != null && cc.shouldEncrypt(refName)) {
          @SuppressWarnings("unchecked")
          final SecureReferencePair<char []> secRef =
              SecureReferencePair.convertToSecureReference(stringRef);
        
          builder.credential(refName,
                             encryptionWorker.decrypt(secRef,
                                                      connectionName));
        }
        else if (cc != null && cc.isPath(refName)) {
          // Falls back to the raw text when it is not a valid URI, so the property is still set.
          // Example: root file:/a/b/ and value c.txt resolve to file:/a/b/c.txt.
          String pathString = refValue;
          try {
            final URI path = new URI(refValue);
            final URI resolved = root == null ? path : root.resolve(path);
            
            pathString = resolved.toString();
          } catch (final URISyntaxException e) {
            DatabaseProviderHelper.getLogger()
            .severe(connectionName + ": invalid URI format for property " + refName +
                    "(" + refValue + ")");
          }
          builder.property(refName, pathString);
        } else {
          builder.property(refName, refValue);
        }
      } else if (next instanceof SecureReferencePair) {
        @SuppressWarnings("unchecked")
        final SecureReferencePair<char[]> spair = (SecureReferencePair)next;

        builder.credential(refName,
                           encryptionWorker.decrypt(spair,
                                                    connectionName));
      } else {
        // Any pair that is neither a string pair nor a secure pair is logged and skipped.
        DatabaseProviderHelper.getLogger()
        .warning(connectionName + ": invalid value for property " + refName);
      }
    }
    
    return builder.build();
  }
}
