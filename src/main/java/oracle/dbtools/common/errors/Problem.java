/*
 * Defines a failure kind by its HTTP status and audit flag, and records occurrences of it. A
 * Problem is made once through Builder. Each call to instance() starts an InstanceBuilder whose
 * optional parts (message, reason, exception) may be set in any order before build() copies them
 * into an Instance. Every Instance keeps a reference to its Problem and reads status and audit
 * from it, so all occurrences of one kind share those settings.
 */
package oracle.dbtools.common.errors;

import java.util.Locale;

import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

/**
 * A kind of failure answered with an HTTP status. Each occurrence ({@link Instance}) carries its message, the reason
 * and the exception that caused it.
 */
public final class Problem {
    /** The problem is written to the log when it occurs. */
    public static final boolean AUDIT = true;
    private final int status;
    private final boolean audit;

    private Problem(int status, boolean audit) {
        this.status = status;
        this.audit = audit;
    }

    public static Builder builder(int status, boolean audit) {
        return new Builder(status, audit);
    }

    /**
     * Gives a fresh builder on each call; the Problem itself never changes, so one Problem can be
     * shared by many occurrences.
     */
    public InstanceBuilder instance() {
        return new InstanceBuilder(this);
    }

    public static final class Builder {
        private final int status;
        private final boolean audit;

        Builder(int status, boolean audit) {
            this.status = status;
            this.audit = audit;
        }

        public Problem build() {
            return new Problem(status, audit);
        }
    }

    public static final class InstanceBuilder {
        private final Problem problem;
        private ProductErrorMessage message;
        private Reason reason;
        private Throwable exception;

        InstanceBuilder(Problem problem) {
            this.problem = problem;
        }

        public InstanceBuilder using(ProductErrorMessage message) {
            this.message = message;
            return this;
        }

        public InstanceBuilder reason(Reason reason) {
            this.reason = reason;
            return this;
        }

        public InstanceBuilder exception(Throwable exception) {
            this.exception = exception;
            return this;
        }

        public Instance build() {
            return new Instance(this);
        }
    }

    /** One occurrence of a problem. */
    public static final class Instance {
        private final Problem problem;
        private final ProductErrorMessage message;
        private final Reason reason;
        private final Throwable exception;

        /**
         * Takes the builder's fields as they stand at build(). Parts never set stay null, and
         * later calls on the same builder don't reach this instance.
         */
        Instance(InstanceBuilder b) {
            this.problem = b.problem;
            this.message = b.message;
            this.reason = b.reason;
            this.exception = b.exception;
        }

        public int status() {
            return problem.status;
        }

        public boolean audit() {
            return problem.audit;
        }

        public Throwable exception() {
            return exception;
        }

        /** @return the reason's message, else the product error message */
        public String message() {
            // A reason whose message is null falls through to the product error message, and with
            // neither set the result is null. Both are rendered in the JVM's default locale.
            if (reason != null && reason.message() != null) {
                return reason.message().toString(Locale.getDefault());
            }
            return message == null ? null : message.message().toString(Locale.getDefault());
        }
    }
}
