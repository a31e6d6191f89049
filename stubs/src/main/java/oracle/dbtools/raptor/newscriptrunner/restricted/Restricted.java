/*
 * Stand-in for the SQL*Plus-style script runner host: the restriction level from which a command is refused.
 */
package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Restricted {

    enum Level {
        NONE, R1, R2, R3, R4
    }

    Level level();
}
