package oracle.dbtools.rest.resource.modules;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * A parameter as a module definition declares it.
 */
public interface ResourceParameter {
    /**
     * The declared name. A request may use another name, given by aliasing().
     */
    String name();

    /** @return the name the parameter has in the request, or null for its own name */
    String aliasing();

    /**
     * Together with access, this says how the parameter is bound.
     */
    ResourceGeneratorParameter.Kind kind();

    ParameterAccess access();

    /** @return the type name, e.g. {@code string}, {@code int} */
    String type();

    /** @return the type system qualifying the type name, or null */
    String typeSystem();
}
