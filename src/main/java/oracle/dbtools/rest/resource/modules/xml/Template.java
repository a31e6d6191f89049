/*
 * JAXB binding of a template element. The pattern is an attribute, the etag a child element, and
 * each handler child is added to the handlers list. The Builder sets only the pattern and the
 * handlers, so etag stays null on a template built in code.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The {@code <template>} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Template implements XMLResourceTemplate {
    @XmlAttribute
    private String pattern;
    /**
     * Bound from a child element, not an attribute like the pattern.
     */
    @XmlElement
    private String etag;
    @XmlElement(name = "handler")
    private List<Handler> handlers = new ArrayList<>();

    @Override
    public String pattern() {
        return pattern;
    }

    @Override
    public String etag() {
        return etag;
    }

    @Override
    public List<Handler> handlers() {
        return handlers;
    }

    static class Builder implements XMLResourceTemplate.Builder {
        private final Template template = new Template();

        @Override
        public Builder pattern(String pattern) {
            template.pattern = pattern;
            return this;
        }

        @Override
        public Builder add(XMLResourceHandler handler) {
            // Only this package's Handler is accepted; any other implementation fails the cast.
            template.handlers.add((Handler) handler);
            return this;
        }

        @Override
        public XMLResourceTemplate build() {
            return template;
        }
    }
}
