package oracle.dbtools.common.xml;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * How XML is written: the indent of nested elements, whether the XML
 * declaration is written, and the elements whose text is written as CDATA.
 */
public final class XMLSerializerOptions {
    private final int indent;
    private final boolean emitDecl;
    private final Set<QName> cdata;

    private XMLSerializerOptions(int indent, boolean emitDecl, Set<QName> cdata) {
        this.indent = indent;
        this.emitDecl = emitDecl;
        // The builder passes its own copy, so later changes to the builder do not reach options
        // already built.
        this.cdata = Collections.unmodifiableSet(cdata);
    }

    /**
     * Package-private: only code in this package can read the options.
     */
    int indent() {
        return indent;
    }

    boolean emitDecl() {
        return emitDecl;
    }

    Set<QName> cdata() {
        return cdata;
    }

    public static final class Builder {
        private int indent;
        /**
         * Defaults: no indent, the declaration is written, and no elements are written as CDATA.
         */
        private boolean emitDecl = true;
        /**
         * Keeps insertion order; a repeated name is stored only once.
         */
        private final Set<QName> cdata = new LinkedHashSet<>();

        /**
         * Package-private, so outside this package builders come only from
         * JAXBContexts.xmlSerializers().
         */
        Builder() {
        }

        /**
         * @param indent the spaces a nested element is indented by; 0 writes
         *            no line breaks
         */
        public Builder indent(int indent) {
            // Any value of 0 or below has the same effect as 0.
            this.indent = indent;
            return this;
        }

        public Builder emitDecl(boolean emitDecl) {
            this.emitDecl = emitDecl;
            return this;
        }

        public Builder cdata(QName... elements) {
            cdata.addAll(Arrays.asList(elements));
            return this;
        }

        public XMLSerializerOptions build() {
            // A fresh copy on each build, so one builder can make several independent options.
            return new XMLSerializerOptions(indent, emitDecl, new LinkedHashSet<>(cdata));
        }
    }
}
