package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;

/**
 * The resources on the class path, below an optional base folder.
 */
public class ClassLoaderResources implements Resources {
    private final ClassLoader loader;
    private final String base;

    /**
     * The resources of the program's own class path.
     */
    public ClassLoaderResources() {
        this(ClassLoaderResources.class.getClassLoader(), "");
    }

    /**
     * @param loader the class loader to search
     * @param base the folder the paths are relative to, for example
     *            {@code "sdw/"}
     */
    protected ClassLoaderResources(ClassLoader loader, String base) {
        this.loader = loader;
        // A non-empty base always ends with '/', so "sdw" and "sdw/" both give "sdw/".
        this.base = base.isEmpty() || base.endsWith("/") ? base : base + "/";
    }

    @Override
    public Resource get(String path) {
        URL url = loader.getResource(name(path));
        // Null when the loader finds nothing; otherwise each call of the resource opens a new
        // stream from the URL.
        return url == null ? null : url::openStream;
    }

    /**
     * @return every resource with that path, one per class path entry
     */
    public Iterable<Resource> getAll(String path) {
        try {
            List<Resource> all = new ArrayList<>();
            // One URL per class path entry holding that name, in the loader's order.
            Enumeration<URL> urls = loader.getResources(name(path));
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                all.add(url::openStream);
            }
            return all;
        } catch (IOException e) {
            // Lookup failures surface unchecked, as the Resources methods declare no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }

    private String name(String path) {
        String name = base + path;
        // Class loader names have no leading '/', so one is dropped: base "" and path "/a.txt"
        // look up "a.txt".
        return name.startsWith("/") ? name.substring(1) : name;
    }

    @Override
    public String toString() {
        return "ClassLoaderResources[" + base + "]";
    }

}
