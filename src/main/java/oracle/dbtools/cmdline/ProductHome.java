package oracle.dbtools.cmdline;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.SystemState;

/**
 * The product's home folder, which holds {@code ords.war}: the folder named
 * by the system property {@value #PROPERTY}, else the folder of the jar the
 * program runs from.
 */
public final class ProductHome {
    /**
     * The system property that names the product home.
     */
    public static final String PROPERTY = "product.home";

    private final Path home;

    private ProductHome(Path home) {
        this.home = home;
    }

    public static ProductHome of(SystemState system) {
        String named = system.getProperty(PROPERTY);
        // A blank property counts as unset and falls back to the jar's folder; surrounding spaces
        // are trimmed.
        if (named != null && !named.trim().isEmpty()) {
            return new ProductHome(system.getPath(named.trim()));
        }
        Path jar = system.codeSource();
        // With no code source the home is null. The path is made absolute first, because a bare
        // relative name like "ords.war" has no parent.
        return new ProductHome(jar == null ? null : jar.toAbsolutePath().getParent());
    }

    /**
     * @return the home folder, or null when it is not known
     */
    public Path productHome() {
        return home;
    }
}
