package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The number of items a page of the servlet's collection holds.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageSize {
    /**
     * Items on each page of the collection, e.g. 25.
     */
    int value();
}
