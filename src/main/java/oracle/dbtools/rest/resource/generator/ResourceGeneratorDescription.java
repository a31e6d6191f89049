package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Describes a resource generator to the people choosing one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceGeneratorDescription {
    /**
     * Translatable, so the label and description can be shown in the user's language.
     */
    TranslatableText label();

    TranslatableText description();

    /** @return an example of the handler source */
    String example();
}
