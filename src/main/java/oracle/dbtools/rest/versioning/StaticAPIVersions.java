package oracle.dbtools.rest.versioning;

import oracle.dbtools.http.versioning.APIVersion;

/**
 * The versions of the REST APIs this program serves.
 */
public final class StaticAPIVersions {
    private static final StaticAPIVersions INSTANCE = new StaticAPIVersions();
    /** The current version of the REST APIs. */
    private static final APIVersion LATEST = new APIVersion("1");

    private StaticAPIVersions() {
    }

    public static StaticAPIVersions instance() {
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException when the text is not a version
     */
    public APIVersion version(String version) {
        return new APIVersion(version);
    }

    /**
     * Always the same shared instance, while version() builds a new APIVersion on every call.
     */
    public APIVersion latest() {
        return LATEST;
    }
}
