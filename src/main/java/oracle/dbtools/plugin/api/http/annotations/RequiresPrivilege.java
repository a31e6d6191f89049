package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name of the privilege a user must hold to reach the servlet, or the {@code doXXX} method it annotates.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RequiresPrivilege {
    // A privilege name, looked up by name among the privileges that plug-ins define.
    String value();
}
