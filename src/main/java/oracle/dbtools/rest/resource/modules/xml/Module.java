/*
 * JAXB root binding for a module element. Twelve attributes describe the module, and each nested
 * template element is added to the templates list. The getters return the fields as bound, with
 * null for any attribute the document leaves out. The Builder sets only the name, URI prefix, page
 * size and templates, so every other attribute stays null on a module assembled in code.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The {@code <module>} element.
 */
@XmlRootElement(name = "module")
@XmlAccessorType(XmlAccessType.FIELD)
public class Module implements XMLResourceModule {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String uriPrefix;
    @XmlAttribute
    private String preHook;
    /**
     * An Integer rather than an int, so an absent attribute stays null. XMLPaginationMetadata then
     * uses its default of 25 items per page.
     */
    @XmlAttribute
    private Integer pageSize;
    @XmlAttribute
    private String originsAllowed;
    @XmlAttribute
    private String disabledBy;
    @XmlAttribute
    private String enabledBy;
    @XmlAttribute
    private String enabledByCondition;
    @XmlAttribute
    private String resourceBundle;
    @XmlAttribute
    private String introducedSince;
    @XmlAttribute
    private String removedSince;
    @XmlAttribute
    private String describedBy;
    @XmlElement(name = "template")
    private List<Template> templates = new ArrayList<>();

    @Override
    public String name() {
        return name;
    }

    @Override
    public String uriPrefix() {
        return uriPrefix;
    }

    @Override
    public List<Template> templates() {
        return templates;
    }

    @Override
    public String preHook() {
        return preHook;
    }

    @Override
    public Integer pageSize() {
        return pageSize;
    }

    @Override
    public String originsAllowed() {
        return originsAllowed;
    }

    @Override
    public String disabledBy() {
        return disabledBy;
    }

    @Override
    public String enabledBy() {
        return enabledBy;
    }

    @Override
    public String enabledByCondition() {
        return enabledByCondition;
    }

    @Override
    public String resourceBundle() {
        return resourceBundle;
    }

    @Override
    public String introducedSince() {
        return introducedSince;
    }

    @Override
    public String removedSince() {
        return removedSince;
    }

    @Override
    public String describedBy() {
        return describedBy;
    }

    static class Builder implements XMLResourceModule.Builder {
        /**
         * Each setter changes this one instance, and build returns it without a copy, so calls
         * made after build also change the module already returned.
         */
        private final Module module = new Module();

        @Override
        public Builder name(String name) {
            module.name = name;
            return this;
        }

        @Override
        public Builder uriPrefix(String uriPrefix) {
            module.uriPrefix = uriPrefix;
            return this;
        }

        @Override
        public Builder pageSize(Integer pageSize) {
            module.pageSize = pageSize;
            return this;
        }

        @Override
        public Builder add(XMLResourceTemplate template) {
            // Only this package's Template is accepted; any other implementation throws
            // ClassCastException.
            module.templates.add((Template) template);
            return this;
        }

        @Override
        public XMLResourceModule build() {
            return module;
        }
    }
}
