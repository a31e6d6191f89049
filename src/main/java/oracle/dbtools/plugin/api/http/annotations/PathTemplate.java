package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One URL template: literal segments, {@code :name} parameters, {@code :name*} and {@code *} for the rest of the path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    // Template text, e.g. items/:id takes one value as id; :rest* or * takes the remaining path.
    String value();

    // Empty when the template has no name.
    String name() default "";

    /** The template may match paths that other templates match too. */
    boolean overlaps() default false;

    /** The HTTP methods it answers, all when empty. */
    String[] methods() default {};
}
