package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Names a {@link oracle.dbtools.plugin.api.cmdline.CommandProvider}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
    /**
     * @return the name typed on the command line
     */
    String name();

    /**
     * @return the text listed with the command
     */
    TranslatableText description();

    /**
     * @return true when the command parses its arguments itself
     */
    boolean processArgs() default false;
}
