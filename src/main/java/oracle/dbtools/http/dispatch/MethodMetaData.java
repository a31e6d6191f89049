/*
 * Pairs an upper-cased HTTP method name with the object that answers it, as an immutable value
 * made through its Builder.
 */
package oracle.dbtools.http.dispatch;

/**
 * One HTTP method of a path template and the object (the handle) that answers it.
 */
public final class MethodMetaData {
    private final String method;
    private final Object handle;

    private MethodMetaData(Builder b) {
        this.method = b.method;
        this.handle = b.handle;
    }

    public static Builder builder(String method) {
        return new Builder(method);
    }

    public String method() {
        return method;
    }

    public Object handle() {
        return handle;
    }

    public static final class Builder {
        private final String method;
        private Object handle;

        Builder(String method) {
            // Upper-casing here means a name like "get" is stored as "GET", which is the key
            // PathTemplateMetaData uses for lookups. A null method throws a NullPointerException.
            this.method = method.toUpperCase();
        }

        /**
         * If handle is never called, the built value's handle is null.
         */
        public Builder handle(Object handle) {
            this.handle = handle;
            return this;
        }

        public MethodMetaData build() {
            return new MethodMetaData(this);
        }
    }
}
