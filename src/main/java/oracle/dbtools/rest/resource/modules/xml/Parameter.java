/*
 * JAXB binding of a parameter element that keeps its six attributes as strings. kind and access
 * are converted to their enums on each read through the enums' value lookups. The Builder stores
 * enum names, so a parameter built in code is read back through the same conversion as one read
 * from XML. typeSystem has no builder setter and stays null on a built parameter.
 */
package oracle.dbtools.rest.resource.modules.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * The {@code <parameter>} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter implements XMLResourceParameter {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String aliasing;
    /**
     * Kept as the attribute's raw string; the conversion to the enum happens in kind().
     */
    @XmlAttribute
    private String kind;
    @XmlAttribute
    private String access;
    @XmlAttribute
    private String type;
    @XmlAttribute
    private String typeSystem;

    @Override
    public String name() {
        return name;
    }

    @Override
    public String aliasing() {
        return aliasing;
    }

    @Override
    public ResourceGeneratorParameter.Kind kind() {
        // The conversion runs on every call, not once when the element is bound.
        return ResourceGeneratorParameter.Kind.value(kind);
    }

    @Override
    public ParameterAccess access() {
        // Like kind(), this converts the stored string on each read.
        return ParameterAccess.value(access);
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public String typeSystem() {
        return typeSystem;
    }

    static class Builder implements XMLResourceParameter.Builder {
        private final Parameter parameter = new Parameter();

        @Override
        public Builder name(String name) {
            parameter.name = name;
            return this;
        }

        @Override
        public Builder aliasing(String aliasing) {
            parameter.aliasing = aliasing;
            return this;
        }

        @Override
        public Builder kind(ResourceGeneratorParameter.Kind kind) {
            // kind.name() dereferences its argument, so passing null throws NullPointerException.
            parameter.kind = kind.name();
            return this;
        }

        @Override
        public Builder access(ParameterAccess access) {
            // As with kind, a null access throws NullPointerException here.
            parameter.access = access.name();
            return this;
        }

        @Override
        public Builder type(String type) {
            parameter.type = type;
            return this;
        }

        @Override
        public XMLResourceParameter build() {
            return parameter;
        }
    }
}
