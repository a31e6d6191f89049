/*
 * Binds the text of a content element through JAXB field access and returns it as the handler's
 * source. Its Builder fills the same field when a content is assembled in code.
 */
package oracle.dbtools.rest.resource.modules.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The {@code <content>} element: the handler's source.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Content implements XMLResourceHandlerContent {
    @XmlValue
    private String text;

    @Override
    public String text() {
        return text;
    }

    static class Builder implements XMLResourceHandlerContent.Builder {
        private final Content content = new Content();

        @Override
        public Builder text(String text) {
            // The builder writes to its single instance, and build returns that same object.
            content.text = text;
            return this;
        }

        @Override
        public XMLResourceHandlerContent build() {
            return content;
        }
    }
}
