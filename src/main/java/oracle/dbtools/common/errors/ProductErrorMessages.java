package oracle.dbtools.common.errors;

import java.util.Locale;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Builds {@link ProductErrorMessage}s whose text is held in a message bundle under the error code.
 */
public final class ProductErrorMessages {
    private ProductErrorMessages() {
    }

    /**
     * @param bundle the class naming the message bundle
     * @param code   the error code, the key of the message
     */
    public static Builder from(Class<?> bundle, int code) {
        return new Builder(bundle, code);
    }

    public static final class Builder {
        private final Class<?> bundle;
        private final int code;
        /**
         * Defaults to no arguments, so build() works without a call to cause.
         */
        private Object[] cause = new Object[0];

        Builder(Class<?> bundle, int code) {
            this.bundle = bundle;
            this.code = code;
        }

        /** @param arguments the values filled into the message */
        public Builder cause(Object... arguments) {
            // The array is stored as given. A later cause call replaces it but leaves messages
            // already built unchanged.
            this.cause = arguments;
            return this;
        }

        public ProductErrorMessage build() {
            // The code in decimal is the bundle key, e.g. code 42 looks up key "42".
            Translatable message = new TranslatableMessage(bundle, String.valueOf(code), "", cause);
            return new ProductErrorMessage() {
                @Override
                public int code() {
                    return code;
                }

                @Override
                public Translatable message() {
                    return message;
                }

                @Override
                public String toString() {
                    // Rendered in the JVM's default locale.
                    return message.toString(Locale.getDefault());
                }
            };
        }
    }
}
