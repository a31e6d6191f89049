package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the container creates and offers to others. The class
 * is offered under itself, each of its interfaces and superclasses, and the
 * types named in {@link #value()}. The class must also be listed in the
 * provider index, see {@code oracle.dbtools.entrypoint.Container}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {
    /**
     * @return further types the class is offered under
     */
    Class<?>[] value() default {};
}
