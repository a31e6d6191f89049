/*
 * Builds annotation instances at run time: a Builder gathers member values by name, and build
 * fills the rest from the members' defaults and returns a dynamic proxy of the annotation type.
 * The proxy answers annotationType, equals, hashCode and toString itself, and answers every member
 * call from the resolved value map, so a built instance compares and hashes by its member values.
 */
package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Makes instances of annotation types at run time, for example a
 * {@code Privilege} read from the database.
 */
public class Annotations {

    /**
     * @return a builder of an instance of the annotation type
     */
    public <A extends Annotation> Builder<A> create(Class<A> type) {
        return new Builder<>(type);
    }

    /**
     * Setting a name again replaces its earlier value; build never reads names that match no
     * member.
     */
    public static final class Builder<A extends Annotation> {
        private final Class<A> type;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        private Builder(Class<A> type) {
            this.type = type;
        }

        /**
         * Sets the value of the annotation's member of the name.
         */
        public Builder<A> property(String name, Object value) {
            properties.put(name, value);
            return this;
        }

        /**
         * @return the annotation; a member not set has its default value
         * @throws IllegalStateException when a member without default is not
         *             set
         */
        public A build() {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Method member : type.getDeclaredMethods()) {
                // An explicitly set value, even null, wins over the default, so a null here means
                // build fails before any proxy exists.
                Object value = properties.containsKey(member.getName()) ? properties.get(member.getName()) : member.getDefaultValue();
                if (value == null) {
                    throw new IllegalStateException(type.getName() + "." + member.getName() + " is not set");
                }
                values.put(member.getName(), value);
            }
            // The handler reads only the values map built above, so later property calls on this
            // builder leave an already built instance unchanged.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "annotationType":
                    return type;
                case "equals":
                    // Equal when the other object is this very proxy, or an instance of the type
                    // whose declared members each deep-equal the stored values, read from it
                    // reflectively.
                    return proxy == args[0] || memberEquals(type, values, args[0]);
                case "hashCode":
                    return memberHash(values);
                case "toString":
                    return "@" + type.getName() + values;
                default:
                    Object value = values.get(method.getName());
                    return value != null && value.getClass().isArray() ? clone(value) : value;
                }
            }));
        }

        private static boolean memberEquals(Class<?> type, Map<String, Object> values, Object other) throws Exception {
            if (!type.isInstance(other)) {
                return false;
            }
            for (Method member : type.getDeclaredMethods()) {
                if (!Objects.deepEquals(values.get(member.getName()), member.invoke(other))) {
                    return false;
                }
            }
            return true;
        }

        private static int memberHash(Map<String, Object> values) {
            int hash = 0;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Wrapping the value in a one-element array makes deepHashCode return 31 plus the
                // value's hash, array contents included; subtracting 31 leaves that hash, e.g. "x"
                // contributes "x".hashCode().
                hash += (127 * entry.getKey().hashCode()) ^ (Arrays.deepHashCode(new Object[] { entry.getValue() }) - 31);
            }
            return hash;
        }

        private static Object clone(Object array) {
            return array instanceof Object[] ? Arrays.copyOf((Object[]) array, ((Object[]) array).length) : array;
        }
    }
}
