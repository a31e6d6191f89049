/*
 * Holds a named set of connection properties and acts as a DataSource whose connections come from
 * a ConnectionCreator chosen by the "subtype" property. Creators are registered per subtype in a
 * static table, either directly or as a Callable invoked on each lookup. DefaultConnectionCreator
 * serves as the fallback wherever a default is requested. Secret values are kept as char[] in the
 * same map as plain strings; the creator's shouldEncrypt decides which names become char[].
 * getReference encrypts those values through a ReferenceWorker when producing a storable
 * ConnectionReference. A PasswordPrompter from DatabaseProviderHelper, when present, can take over
 * connecting, caching and disconnecting.
 */
package oracle.dbtools.connections.db;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.dbtools.connections.ConnectionConstants;
import oracle.dbtools.connections.ConnectionReference;
import oracle.dbtools.connections.ConnectionReferenceable;
import oracle.dbtools.connections.PathReferencePair;
import oracle.dbtools.connections.ReferencePair;
import oracle.dbtools.connections.StringReferencePair;
import oracle.dbtools.connections.security.ReferenceWorker;

public class DatabaseProvider implements ConnectionReferenceable, DataSource,
                                         ConnectionConstants {
  static final Class PROVIDER_CLASS = DatabaseProvider.class;
  static final String PROVIDER_CLASSNAME = PROVIDER_CLASS.getName();
  
  public final static String SUBTYPE_CLASS_REFTYPE = "subtype";
  public final static String CUSTOM_URL_CLASS_REFTYPE = "customUrl";
  public final static String DRIVER_CLASS_REFTYPE = "driver";
  public final static String ROLE_CLASS_REFTYPE = "role";
  public final static String SID_CLASS_REFTYPE = "sid";
  public final static String DSN_CLASS_REFTYPE = "dataSourceName";
  @Deprecated public final static String INSTANCE_CLASS_REFTYPE = "instanceName";
  public final static String PARAMETERS_CLASS_REFTYPE = "parameters";
  public final static String SERVICENAME_CLASS_REFTYPE = "serviceName";
  public final static String SAVE_PASSWORD_CLASS_REFTYPE = "SavePassword";
  @Deprecated public final static String DEPLOY_PASSWORD_CLASS_REFTYPE = "DeployPassword";
  @Deprecated public final static String ALL_SCHEMAS_REFTYPE = "allSchemas";
    
  /**
   * Collects values and applies them in build(). The worker is set first and properties before
   * credentials, so a credential with the same key as a property overwrites it.
   */
  public static class Builder {
    private final String name;
    private ReferenceWorker worker;
    private final Map<String, String>  props = new HashMap<>();
    private final Map<String, char[]>  creds = new HashMap<>();

    public Builder(final String name) {
      this.name = name;
    }

    public Builder worker(final ReferenceWorker worker) {
      this.worker = worker;
      return this;
    }
    
    public Builder property(final String key, final String value) {
      this.props.put(key, value);
      return this;
    }

    public Builder credential(final String key, final char[] value) {
      this.creds.put(key, value);
      return this;
    }
    
    public DatabaseProvider build() {
      final DatabaseProvider provider = new DatabaseProvider(this.name);

      provider.setReferenceWorker(this.worker);
      
      for (final Map.Entry<String, String> e : this.props.entrySet())
        provider.setProperty(e.getKey(), e.getValue());
      
      for (final Map.Entry<String, char[]> e : this.creds.entrySet())
        provider.setCredential(e.getKey(), e.getValue());
      
      return provider;
    }
  }
  
  public static Builder builder(final String name) {
    return new Builder(name);
  }
  
  /**
   * The creator for the given subtype, or the default, decides encryption before the provider
   * exists. char[] values go straight in as credentials. Non-String keys and null values are
   * dropped, and every other value is stringified.
   */
  public static DatabaseProvider createFromProperties(final Properties props) {
    final Builder builder = builder(null);
    
    final String subtype = props.getProperty(SUBTYPE_CLASS_REFTYPE);
    final ConnectionCreator cc = getCreatorImpl(subtype, true);
    
    for (final Map.Entry<?, ?> entry : props.entrySet()) {
      final Object key = entry.getKey();
      
      if (!(key instanceof String))
        continue;
      
      final Object val = entry.getValue();
      final String propName = (String)key;
      
      if (val instanceof char[]) {
        builder.credential(propName, (char[])val);
        
        continue;
      }
      
      if (val == null)
        continue;
      
      final String s = String.valueOf(val);
      if (cc.shouldEncrypt(propName))
        builder.credential(propName, s.toCharArray());
      else
        builder.property(propName, s);
    }
    
    return builder.build();
  }
  
  /**
   * Maps each property name to either a String or a char[]. ConcurrentHashMap rejects null keys
   * and values, so a property is cleared by removing it.
   */
  private final Map<String, Object> m_properties = new ConcurrentHashMap<>();

  private final String m_name;

  /**
   * May be null; getReference then falls back to the helper's default worker.
   */
  private ReferenceWorker m_worker;
  private PrintWriter m_pw;
  private int m_timeout;
  
  private DatabaseProvider(final String name) {
    m_name = name;
  }
  
  void setReferenceWorker(final ReferenceWorker worker) {
    m_worker = worker;
  }

  public String getName() {
    return m_name;
  }
  
  /**
   * Walks every property. Saved secrets go through the worker, saved paths become
   * PathReferencePair, and other saved values become plain string pairs. Unsaved secrets are left
   * out of the reference; if any exist, the provider is handed to the prompter's cache instead.
   */
  @Override
  public ConnectionReference getReference() {
    final ConnectionCreator cc = getCreatorImpl(this, true);
    final ReferenceWorker encryptionWorker = m_worker == null ?
        DatabaseProviderHelper.getDefaultWorker() : m_worker;
    
    ConnectionReference.ReferenceBuilder builder =
        new ConnectionReference.ReferenceBuilder(DatabaseProvider.class.getName());
    boolean cacheWithPrompter = false;
    for (final Map.Entry<String, Object> entry : m_properties.entrySet()) {
        final String name = entry.getKey();
        final Object value = entry.getValue();
        final boolean isCharArr = value instanceof char[];
        // A char[] value always counts as encrypted, even when the creator would not mark its
        // name.
        boolean enc = isCharArr || cc.shouldEncrypt(name);
        boolean save = cc.shouldSave(name, this);
        
        if (!(isCharArr || value instanceof String)) {
            getLogger().warning(m_name + ": invalid value for property " + name);
            
            continue;
        }
        
        if (save) {
            if (enc) {
                final char[] pwd;
                if (isCharArr) {
                    pwd = (char []) value;
                } else {
                    pwd = ((String) value).toCharArray();
                }
                final ReferencePair<?> addr;
                // With no worker at all, the name is stored with a null value rather than the
                // secret.
                if (encryptionWorker == null) {
                    addr = new StringReferencePair(name, null);
                } else {
                    addr = encryptionWorker.encrypt(name,
                                                    pwd,
                                                    m_name);
                }
                // A worker returning null causes the property to be skipped; only the name is
                // logged, never the secret.
                if (addr == null) {
                    getLogger().info(DBAdapterBundle.format("ERROR_NO_ENCRYPTION", name));
                
                    continue;
                }
                
                builder.addValue(addr);
                
                continue;
            }
            
            // A path value must parse as a URI; an unparsable one is logged and left out of the
            // reference.
            if (cc.isPath(name)) {
                try {
                    final URI path = new URI((String) value);
                    builder.addValue(new PathReferencePair(name, path));
                } catch (final URISyntaxException e) {
                    getLogger().warning("Invalid path value for property " + name +
                                        "(" + value + ")");
                }
                continue;
            }
            
            builder.addValue(new StringReferencePair(name, (String) value));
            
            continue;
        }
        // Reached only for properties the creator does not save, so any unsaved secret sets the
        // caching flag.
        if (enc && (value != null))
          cacheWithPrompter = true;
    }
    if (cacheWithPrompter) {
      final PasswordPrompter pp =
          DatabaseProviderHelper.getPasswordPrompter();
      if (pp != null)
        pp.cache(this);
    }
    return builder.build();
  }
  
  private ReferenceWorker getReferenceWorker() {
    return m_worker;
  }
  
  
  // methods for DataSource

  @Override
  public Connection getConnection() throws SQLException {
    return getConnection(getProperties());
  }

  /**
   * Overrides user and password only on the fresh copy that getProperties returns; the stored
   * properties stay unchanged.
   */
  @Override
  public Connection getConnection(String username, String password)
    throws SQLException {

    final Properties props = getProperties();
    props.setProperty("user", username);
    props.setProperty("password", password);
    
    return getConnection(props);
  }
  
  // internal connection method
  private Connection getConnection(final Properties props)
    throws SQLException {
    
    // No default creator applies here: a missing or unregistered subtype throws SQLException.
    ConnectionCreator creator = getCreator(this);
    // When prompting is needed and a prompter exists, the prompter produces the connection;
    // otherwise the creator connects with the properties as they are.
    if (creator.shouldPromptForPassword(props)) {
      final PasswordPrompter pp = DatabaseProviderHelper.getPasswordPrompter();
      if (pp != null)
        return pp.promptForPassword(this);
    }

    return creator.getConnection(props);
  }
    
  @Override
  public PrintWriter getLogWriter() {
      return m_pw;
  }

  @Override
  public void setLogWriter(final PrintWriter out) {
      m_pw = out;
  }

  @Override
  public int getLoginTimeout() throws SQLException {
      return m_timeout;
  }

  @Override
  public void setLoginTimeout(final int seconds) throws SQLException {
      m_timeout = seconds;      
  }

  @Override
  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
      return false;
  }

  @Override
  public <T> T unwrap(final Class<T> iface) throws SQLException {
      return null;
  }

  @Override
  public Logger getParentLogger() {
      return getLogger();
  }
  
  // convenience methods for interrogating properties
  public String getConnectionURL() 
  throws SQLException {
    return getCreator(this).getConnectionURL(getProperties());
  }
  
  public Properties getJDBCProperties()
  throws SQLException {
    return getCreator(this).getJDBCProperties(getProperties());
  }
  
  public String getDriverClassName() throws SQLException {
    return getCreator(this).getDriverClassName(getProperties());
  }
  
  /**
   * Uses no default creator, so an unknown subtype answers false instead of throwing.
   */
  public boolean shouldPromptForCredentials() {
    final ConnectionCreator creator = getCreatorImpl(this, false);
    
    return creator != null && creator.shouldPromptForPassword(getProperties());
  }
  
  // property setters/getters
  public String getProperty(String name) {
    final Object val = m_properties.get(name);
    final String retval;
    
    if (val instanceof char[])
      retval = new String((char[]) val);
    else if (val instanceof String)
      retval = (String) val;
    else
      retval = null;
    
    return retval;
  }
  
  /**
   * Builds a fresh copy on each call, with credentials converted to strings; changes to the copy
   * do not reach this provider.
   */
  public Properties getProperties() {
    final Properties retval = new Properties();
    
    for (String prop : m_properties.keySet()) {
      final String value = getProperty(prop);
      
      if (value != null)
        retval.setProperty(prop, value);
    }
    
    return retval;
  }
  
  /**
   * For a non-null value, the current subtype's creator (or the default) decides whether the value
   * is stored as a String or as a char[] credential.
   */
  public void setProperty(final String name, final String value) {
    /* if value is null, remove any existing property with that name */
    if (value == null)
      m_properties.remove(name);
    else {
      final ConnectionCreator cc = getCreatorImpl(this, true);
      
      setPropertyImpl(name, value, cc);    
    }
  }

  private void setPropertyImpl(final String name,
                               final String value,
                               final ConnectionCreator cc) {
    if (cc.shouldEncrypt(name))
      setCredential(name, value.toCharArray());
    else
      m_properties.put(name, value);
  }

  /**
   * Stores the caller's array itself, not a copy, so later changes to that array show through.
   */
  public void setCredential(final String name, final char[] value) {
    if (value == null)
      m_properties.remove(name);
    else
      m_properties.put(name, value);
  }
  
  // other methods/operations
  public void disconnect() {
    // Delegates to the prompter if one is installed; otherwise it does nothing.
    final PasswordPrompter pp = DatabaseProviderHelper.getPasswordPrompter();
    
    if (pp != null)
      pp.disconnect(this);
  }
  
  @Override
  public int hashCode() {
    // char[] values are hashed by content to stay consistent with equals
    int hash = 0;
    // Sums per-entry hashes, so the result does not depend on iteration order. The name is not
    // hashed, which still agrees with equals, because equal providers have equal maps.
    for (final Map.Entry<String, Object> entry : m_properties.entrySet()) {
      final Object value = entry.getValue();
      hash += entry.getKey().hashCode() ^
          (value instanceof char[] ? Arrays.hashCode((char[]) value) : value.hashCode());
    }
    return hash;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof DatabaseProvider && equalsImpl((DatabaseProvider) obj);
  }
  
  /**
   * Two providers are equal when their names match and their property maps hold the same keys with
   * equal values, with char[] values compared by content.
   */
  private boolean equalsImpl(final DatabaseProvider prov) {
    return
      areEqual(m_name,          prov.m_name) &&
      areEqual(m_properties,    prov.m_properties);
  }
  
  private static boolean areEqual(final Object o1, final Object o2) {
    final boolean retval;
    
    if (o1 == o2) {
      retval = true;
    } else if (o1 == null || o2 == null) {
      retval = false;
    } else if (o1 instanceof Map && o2 instanceof Map) {
      boolean mapsAreEqual = true;
      final Map<?, ?> map1 = (Map)o1;
      final Map<?, ?> map2 = (Map)o2;
      // Walks the union of both key sets, so a key present on only one side compares null against
      // a value and fails. Example: {a="x"} against {a="x", b="y"} gives null against "y" at key
      // b, so the result is false.
      final Set<Object> allKeys = new HashSet<>();
      
      allKeys.addAll(map1.keySet());
      allKeys.addAll(map2.keySet());
      for (final Object key : allKeys) {
            final Object val1 = map1.get(key);
            final Object val2 = map2.get(key);
            
            if (!areEqual(val1, val2)) {
          mapsAreEqual = false;
          
          break;
            }
      }
      retval = mapsAreEqual;
    } else if (o1 instanceof char[] && o2 instanceof char[]) {
      retval = Arrays.equals((char[])o1, (char[])o2);
    } else {
      retval = o1.equals(o2);
    }
    
    return retval;
  }
  
  // a utility function to find a ClassLoader which contains the named class
  static ClassLoader getClassLoader(final String driverClass,
                                    final ClassLoader creatorClassLoader) {
    ClassLoader cl = null;
    
    if (s_clFactory != null)
      cl = s_clFactory.getClassLoader(driverClass);

    if (cl == null && creatorClassLoader != null)
      cl = tryLoad(creatorClassLoader, driverClass);
    
    if (cl == null)
      cl = tryLoad(Thread.currentThread().getContextClassLoader(), driverClass);
    
    final ClassLoader ourClassLoader = PROVIDER_CLASS.getClassLoader();
    if (cl == null && creatorClassLoader != ourClassLoader)
      cl = tryLoad(ourClassLoader, driverClass);
    
    if (cl == null)
      cl = tryLoad(ClassLoader.getSystemClassLoader(), driverClass);
    
    return cl;
  }  
  
  // absorb any class not found exception here and return null.
  private static ClassLoader tryLoad(final ClassLoader l, final String name) {
    // A null loader counts as not found, the same as a ClassNotFoundException.
    if (l == null)
      return null;
    
    try {
      l.loadClass(name);
      
      return l;
    } catch (final ClassNotFoundException ex) {
      return null;
    }
  }
  
  //DB Adapter specific code
  private static DatabaseProviderClassLoaderFactory s_clFactory;
  
  public static void setClassLoaderFactory(DatabaseProviderClassLoaderFactory factory) {
    s_clFactory = factory;
  }
  
  /**
   * Each value is either a ConnectionCreator or a Callable that produces one, keyed by subtype.
   */
  private static Map<String, Object> s_creators = new ConcurrentHashMap<String, Object>();
  
  public static ConnectionCreator getCreator(final String subtype)
  throws SQLException {
    final ConnectionCreator retval = getCreatorImpl(subtype, false);
    
    if (retval == null)
      throw new SQLException(DBAdapterBundle.format("ERROR_INVALID_SUBTYPE",
                                                    subtype));
    return retval;
  }

  public static ConnectionCreator getCreator(final DatabaseProvider dp)
  throws SQLException {
    return getCreator(dp.getProperty(SUBTYPE_CLASS_REFTYPE));
  }
  
  private static ConnectionCreator getCreatorImpl(final DatabaseProvider dp,
                                                  final boolean useDefault) {
    return getCreatorImpl(dp.getProperty(SUBTYPE_CLASS_REFTYPE), useDefault);
  }

  /**
   * A Callable is invoked on every lookup, and its result is not stored back. If the Callable
   * throws, the error is logged at severe level and the default is used when requested. Example: a
   * lazy entry for "x" that throws makes getCreatorImpl("x", true) return
   * DefaultConnectionCreator.
   */
  private static ConnectionCreator getCreatorImpl(final String subtype,
                                                  final boolean useDefault) {
    ConnectionCreator retval = null;

    if (subtype != null) {
      final Object obj = s_creators.get(subtype);

      if (obj instanceof ConnectionCreator)
        retval = (ConnectionCreator) obj;
      else if (obj instanceof Callable) {
        try {
          retval = (ConnectionCreator) ((Callable) obj).call();
        } catch (final Exception e) {
          getLogger().log(Level.SEVERE, subtype, e);
        }
      }
    }

    if (retval == null && useDefault)
      retval = DefaultConnectionCreator.getInstance();

    return retval;
  }

  /**
   * Synchronizing on the class serializes registrations; lookups read the ConcurrentHashMap
   * without taking this lock.
   */
  public synchronized static void registerConnectionCreator(final String subtype,
                                                            final ConnectionCreator creator) {
    registerCCImpl(subtype, creator);
  }

  public synchronized static void registerLazyConnectionCreator(final String subtype,
                                                                final Callable<ConnectionCreator> creator) {
    registerCCImpl(subtype, creator);
  }

  /**
   * A null creator unregisters the subtype. Replacing or removing an existing entry is logged at
   * fine level.
   */
  private static void registerCCImpl(final String subtype, final Object obj) {
      final Object removed;

      if (obj == null)
        removed = s_creators.remove(subtype);
      else
        removed = s_creators.put(subtype, obj);

      if (removed != null)
        getLogger().fine("DB Adapter warning: Replacing connection creator " +
                         " for subtype " + subtype);
  }

  private static Logger getLogger() {
      return DatabaseProviderHelper.getLogger();
  }
}
