package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves static files over HTTP.
 */
@Provides
public final class HttpResources {

    /**
     * @param resources where the files are found
     */
    public Builder serve(Resources resources) {
        return new Builder(resources);
    }

    public static final class Builder {
        private final Resources resources;
        /**
         * Empty by default, which serves files from the root path.
         */
        private String basePath = "";

        private Builder(Resources resources) {
            this.resources = resources;
        }

        /**
         * @param basePath the first segments of the request path, which the file paths leave out
         */
        public Builder basePath(String basePath) {
            // Outer slashes are stripped and inner ones kept: "/docs/api/" becomes "docs/api", and
            // "/" becomes "".
            this.basePath = basePath.replaceAll("^/+|/+$", "");
            return this;
        }

        public HttpResourceHandler build() {
            return new HttpResourceHandler(resources, basePath);
        }
    }
}
