/*
 * Marks a servlet type, readable at run time, with the PathTemplate entries that give the URLs it
 * answers.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The URL templates an HTTP servlet answers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Dispatches {
    PathTemplate[] value();
}
