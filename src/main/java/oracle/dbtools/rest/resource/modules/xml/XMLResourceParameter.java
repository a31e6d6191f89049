/*
 * Declares the builder of a handler parameter kept in a module's XML; name, aliasing, kind, access
 * and type are set through chained calls that end with build.
 */
package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * A parameter of a handler.
 */
public interface XMLResourceParameter extends ResourceParameter {
    interface Builder {
        Builder name(String name);

        Builder aliasing(String aliasing);

        Builder kind(ResourceGeneratorParameter.Kind kind);

        Builder access(ParameterAccess access);

        Builder type(String type);

        XMLResourceParameter build();
    }
}
