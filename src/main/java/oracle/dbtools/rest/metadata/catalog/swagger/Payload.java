package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.TreeSet;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * The body a handler takes: a named schema of its body parameters. Two payloads of the same parameters are one.
 */
public class Payload {
    public final String name;
    final TreeSet<Parameter> parameters;

    public Payload(Handler handler, TreeSet<Parameter> parameters, String name) {
        // Copied, so later changes to the caller's set do not change this payload.
        this.parameters = new TreeSet<>(parameters);
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by parameters only, the name ignored; hashing by set size keeps equal payloads in
        // the same bucket.
        return o instanceof Payload && parameters.equals(((Payload) o).parameters);
    }

    @Override
    public int hashCode() {
        return parameters.size();
    }
}
