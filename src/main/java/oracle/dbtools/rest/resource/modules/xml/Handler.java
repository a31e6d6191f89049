/*
 * JAXB binding of a handler element. The method and type come from attributes, the source from a
 * nested content element, and each nested parameter element is added to a list. content() unwraps
 * the nested element's text and gives null when the element is absent. The Builder writes the same
 * fields on one instance and returns that instance from build.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The {@code <handler>} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Handler implements XMLResourceHandler {
    @XmlAttribute
    private String method;
    @XmlAttribute
    private String type;
    @XmlElement
    private Content content;
    @XmlElement(name = "parameter")
    private List<Parameter> parameters = new ArrayList<>();

    @Override
    public String method() {
        return method;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public String content() {
        return content == null ? null : content.text();
    }

    @Override
    public List<Parameter> parameters() {
        return parameters;
    }

    static class Builder implements XMLResourceHandler.Builder {
        private final Handler handler = new Handler();

        @Override
        public Builder method(String method) {
            handler.method = method;
            return this;
        }

        @Override
        public Builder type(String type) {
            handler.type = type;
            return this;
        }

        @Override
        public Builder content(XMLResourceHandlerContent content) {
            // The cast accepts only this package's Content; any other implementation throws
            // ClassCastException.
            handler.content = (Content) content;
            return this;
        }

        @Override
        public Builder add(XMLResourceParameter parameter) {
            // As with content, only this package's Parameter is accepted; anything else fails the
            // cast.
            handler.parameters.add((Parameter) parameter);
            return this;
        }

        @Override
        public XMLResourceHandler build() {
            return handler;
        }
    }
}
