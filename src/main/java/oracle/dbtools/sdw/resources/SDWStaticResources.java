package oracle.dbtools.sdw.resources;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The static files of the Database Actions pages, on the class path below {@code oracle/dbtools/sdw/resources/static}.
 */
public class SDWStaticResources extends ClassLoaderResources {
    public SDWStaticResources() {
        // Resolved through this class's own class loader.
        super(SDWStaticResources.class.getClassLoader(), "oracle/dbtools/sdw/resources/static");
    }
}
