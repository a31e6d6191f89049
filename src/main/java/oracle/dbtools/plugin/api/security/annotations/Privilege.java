package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A named privilege and the roles that hold it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Privilege {
    String name();

    /**
     * The roles that hold the privilege; PrivilegeSets copies them when it creates one.
     */
    String[] roles();
}
