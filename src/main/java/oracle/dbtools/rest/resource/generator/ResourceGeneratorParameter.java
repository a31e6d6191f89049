package oracle.dbtools.rest.resource.generator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A bind parameter of a handler: its name, the request part it comes from (or goes to), its access and type.
 */
public interface ResourceGeneratorParameter extends Aliasable {
    /** Where a parameter's value comes from or goes to. */
    enum Kind {
        /** a request or response header */
        HEADER,
        /** the URI (template variable or query parameter) or the body */
        URI,
        /** a value of the response body */
        RESPONSE;

        /** @param text {@code HEADER}, {@code URI} or {@code RESPONSE} in any case; null gives {@link #URI} */
        public static Kind value(String text) {
            // Surrounding blanks and case are ignored, so " header " gives HEADER. Any other name
            // makes valueOf throw IllegalArgumentException.
            return text == null ? URI : valueOf(text.trim().toUpperCase(Locale.ROOT));
        }

        /**
         * @param type a parameter type as the handler definitions name it: STRING, INT, INTEGER, LONG, DOUBLE,
         *             NUMBER, BOOLEAN, TIMESTAMP, RESULTSET
         * @throws IllegalArgumentException for any other name
         */
        public static Class<?> databaseType(String type) {
            // A null type means STRING. The root locale keeps upper-casing independent of the
            // default locale.
            switch (type == null ? "STRING" : type.trim().toUpperCase(Locale.ROOT)) {
            case "STRING":
                return String.class;
            case "INT":
            case "INTEGER":
                return Integer.class;
            case "LONG":
                return Long.class;
            case "DOUBLE":
                return Double.class;
            case "NUMBER":
                return BigDecimal.class;
            case "BOOLEAN":
                return Boolean.class;
            case "TIMESTAMP":
                return Timestamp.class;
            case "RESULTSET":
                return ResultSet.class;
            default:
                throw new IllegalArgumentException("unknown parameter type: " + type);
            }
        }

        /** @param name an XML Schema type name, optionally prefixed ({@code xsd:int}), or a handler type name */
        public static Class<?> xmlType(String name) {
            // Drops everything up to the first colon. With no colon, indexOf gives -1 and the
            // whole name is kept, so xsd:int and int both give Integer. A null name throws
            // NullPointerException.
            String local = name.substring(name.indexOf(':') + 1);
            // dateTime is the one XML name mapped here; any other local name must be a handler
            // type name.
            return databaseType("dateTime".equalsIgnoreCase(local) ? "TIMESTAMP" : local);
        }

        /** @return the type name qualified by its type system when there is one */
        public static String xmlTypeName(String type, String typeSystem) {
            // Example: ("int", "xsd") gives xsd:int. A null type gives string, and a null or empty
            // type system leaves the name bare.
            String name = type == null ? "string" : type;
            return typeSystem == null || typeSystem.isEmpty() ? name : typeSystem + ":" + name;
        }
    }

    ParameterAccess access();

    Kind kind();

    /** @return the Java type the value is coerced to */
    Class<?> type();

    /** @return the database type, or null when not known */
    DataType datatype();
}
