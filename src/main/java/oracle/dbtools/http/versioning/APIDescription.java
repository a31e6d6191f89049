package oracle.dbtools.http.versioning;

import java.util.Collection;
import java.util.List;

/**
 * A versioned REST API contributed by a plug-in: where its modules and privileges are, the path it is served
 * under and the versions it has.
 */
public interface APIDescription {
    /**
     * APIDescriptions keys APIs by this name, so of two APIs with the same name the later one
     * replaces the earlier.
     */
    String name();

    /** @return the path the API is served under, e.g. {@code /api/} */
    String basePath();

    /** @return the class path resources of its modules */
    Collection<String> modulePaths();

    Collection<String> adminModulePaths();

    Collection<String> cdbOnlyAdminModulePaths();

    /** @return the class path resources of its privilege definitions */
    Collection<String> privilegePaths();

    APIVersion introducedSince();

    /** @return the version the API was removed in, or null */
    APIVersion removedSince();

    /** @return the version the API was deprecated in, or null */
    APIVersion deprecatedSince();

    List<APIVersion> versions();

    APIVersion latest();

    /** Records the routes of a module of the API. */
    void addRoutes(Iterable<String> routes);
}
