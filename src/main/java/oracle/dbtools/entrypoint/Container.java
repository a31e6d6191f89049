package oracle.dbtools.entrypoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;

/**
 * The program's dependency injection container.
 * <p>
 * The provider classes are listed, one fully qualified class name a line, in
 * the class path resource {@value #INDEX} ({@code #} starts a comment; a
 * listed class that is not on the class path is skipped). A provider is
 * offered under itself and each of its superclasses and interfaces; the
 * providers of one type are ordered by {@link Priority}, highest first, then
 * by their place in the index.
 * <p>
 * An object is created through its {@link Inject} constructor (of any
 * visibility) or else its no-argument constructor. Each parameter gets, in
 * this order: a binding of its type (and {@link Named} name); for
 * {@code Iterable}, {@code Collection} or {@code List} of a type, every
 * provider of that type; the first provider of its type (with a {@code Named}
 * name: the provider annotated with that name); a {@code java.util.logging}
 * Logger named after the class being created; a new object of the parameter's
 * class when that class is concrete. An absent {@code Named} parameter is
 * null, or false when it is a Boolean; any other absent parameter is an error
 * unless it is marked {@link Optional}.
 * <p>
 * Providers and classes created for {@link #get}/{@link #all} are singletons.
 * {@link #create(Class, Bindings)} makes a new object with extra bindings;
 * what it needs is created anew for that call, except bound instances and
 * {@link ApplicationScoped} providers, which stay singletons.
 */
public final class Container {
    /**
     * The class path resource that lists the provider classes.
     */
    public static final String INDEX = "META-INF/oracle.dbtools.providers";

    private static final Logger LOG = Logger.getLogger(Container.class.getName());

    /**
     * Index order with duplicates removed. This is the tie-break order for providers of equal
     * priority.
     */
    private final List<Class<?>> providers;
    private final Bindings bindings = new Bindings();
    private final Scope singletons = new Scope(null);

    private Container(List<Class<?>> providers) {
        this.providers = providers;
        // The container binds itself, so a constructor can take a Container parameter.
        bind(Container.class, this);
    }

    /**
     * @return a container of the providers listed in the index resources the
     *         class loader finds
     */
    public static Container create(ClassLoader loader) {
        // Keeps first-seen order across all index files and drops a class listed twice.
        Set<Class<?>> classes = new LinkedHashSet<>();
        try {
            Enumeration<URL> indexes = loader.getResources(INDEX);
            while (indexes.hasMoreElements()) {
                URL index = indexes.nextElement();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(index.openStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        // Everything from '#' on is a comment: "a.B # note" becomes "a.B".
                        String name = line.replaceFirst("#.*", "").trim();
                        if (!name.isEmpty()) {
                            try {
                                // initialize=false: listing a class does not run its static
                                // initialiser; that waits until it is first used.
                                classes.add(Class.forName(name, false, loader));
                            } catch (ClassNotFoundException | LinkageError e) {
                                LOG.fine("provider not on the class path: " + name + " " + e);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // One unreadable index fails the whole container.
            throw new UncheckedIOException(e);
        }
        return new Container(new ArrayList<>(classes));
    }

    /**
     * Binds an instance to its type: it is given to everything that needs the
     * type, before any provider.
     */
    public <T> Container bind(Class<T> type, T instance) {
        // A later bind of the same type and name replaces the earlier one.
        bindings.bind(type, instance);
        return this;
    }

    /**
     * Binds an instance to its type and a {@link Named} name.
     */
    public <T> Container bind(Class<T> type, String name, T instance) {
        bindings.bind(type, name, instance);
        return this;
    }

    /**
     * @return the provider classes of the type, highest {@link Priority}
     *         first
     */
    @SuppressWarnings("unchecked")
    public <T> List<Class<? extends T>> providers(Class<T> type) {
        List<Class<? extends T>> found = new ArrayList<>();
        for (Class<?> provider : providers) {
            // A provider counts for every supertype it is assignable to. Each call scans the whole
            // list.
            if (type.isAssignableFrom(provider)) {
                found.add((Class<? extends T>) provider);
            }
        }
        // List.sort is stable, so providers of equal priority keep their index order.
        found.sort(Comparator.comparingInt(Container::priority).reversed());
        return found;
    }

    /**
     * @return the instance of the type: its binding, its first provider, or a
     *         new object of the class
     */
    public <T> T get(Class<T> type) {
        // Container is the requester here, so a Logger fetched directly is named after Container.
        return type.cast(resolve(singletons, type, null, false, Container.class));
    }

    /**
     * @return one instance of each provider of the type, highest
     *         {@link Priority} first
     */
    public <T> List<T> all(Class<T> type) {
        return all(singletons, type);
    }

    /**
     * Creates a new object of the class, whether it is a provider or not.
     *
     * @param type the class to create
     * @param extra bindings for this call only, before the container's own
     */
    public <T> T create(Class<T> type, Bindings extra) {
        // A new scope per call. extra may be null, and Scope then uses empty bindings.
        return type.cast(construct(new Scope(extra), type));
    }

    private <T> List<T> all(Scope scope, Class<T> type) {
        List<T> all = new ArrayList<>();
        for (Class<? extends T> provider : providers(type)) {
            all.add(type.cast(instance(scope, provider)));
        }
        return all;
    }

    private Object resolve(Scope scope, Type type, String name, boolean optional, Class<?> requester) {
        if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            // A collection parameter gets every provider of its element type. This does not happen
            // when it has a Named name or a binding of the raw collection class (for example
            // bind(List.class, x)). A parameterized element type uses its raw class.
            if ((raw == Iterable.class || raw == Collection.class || raw == List.class) && name == null
                    && !scope.bindings.has(raw, null) && !bindings.has(raw, null)) {
                return all(scope, rawClass(element));
            }
        }
        Class<?> raw = rawClass(type);
        // The call's bindings are checked before the container's.
        for (Bindings bound : new Bindings[] { scope.bindings, bindings }) {
            if (bound.has(raw, name)) {
                return bound.get(raw, name);
            }
        }
        for (Class<?> provider : providers(raw)) {
            // With a name, only a provider whose @Named value equals it qualifies; unnamed
            // providers are skipped.
            if (name == null || name.equals(named(provider))) {
                return instance(scope, provider);
            }
        }
        // An unresolved named parameter never reaches the Logger or new-object fallbacks, and is
        // null or false even without Optional.
        if (name != null) {
            return raw == Boolean.class || raw == boolean.class ? Boolean.FALSE : null;
        }
        if (raw == Logger.class) {
            return Logger.getLogger(requester.getName());
        }
        // Only concrete, non-JDK classes are built on demand, so types such as String or ArrayList
        // are never constructed here.
        if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers()) && !raw.isPrimitive() && !raw.isArray()
                && !raw.getName().startsWith("java.")) {
            return instance(scope, raw);
        }
        if (optional) {
            return null;
        }
        throw new IllegalStateException("Nothing provides " + type.getTypeName() + " for " + requester.getName());
    }

    private Object instance(Scope scope, Class<?> type) {
        // In a per-call scope, objects are built anew unless ApplicationScoped. An
        // ApplicationScoped object is built in the singleton scope, so its dependencies ignore the
        // call's extra bindings.
        if (scope != singletons && !type.isAnnotationPresent(ApplicationScoped.class)) {
            return scope.instance(this, type);
        }
        // Locked so that concurrent calls do not build the same singleton twice.
        synchronized (singletons) {
            return singletons.instance(this, type);
        }
    }

    private Object construct(Scope scope, Class<?> type) {
        // A type already being built in this scope means a cycle.
        if (!scope.building.add(type)) {
            throw new IllegalStateException("Circular dependency on " + type.getName());
        }
        try {
            Constructor<?> constructor = constructor(type);
            // Lets private and package-private constructors be used.
            constructor.setAccessible(true);
            Type[] types = constructor.getGenericParameterTypes();
            Annotation[][] annotations = constructor.getParameterAnnotations();
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
                String name = null;
                boolean optional = false;
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Named) {
                        name = ((Named) annotation).value();
                    } else if (annotation instanceof Optional) {
                        optional = true;
                    }
                }
                // The created class is the requester; it names an injected Logger and appears in
                // the error.
                args[i] = resolve(scope, types[i], name, optional, type);
            }
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions from the constructor are rethrown as they are, not wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Cannot create " + type.getName() + ": " + cause, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName() + ": " + e, e);
        } finally {
            // Removed even on failure, so a later attempt is not taken for a cycle.
            scope.building.remove(type);
        }
    }

    private static Constructor<?> constructor(Class<?> type) throws NoSuchMethodException {
        // If several constructors carry @Inject, the first returned by getDeclaredConstructors is
        // used.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                return constructor;
            }
        }
        // With no @Inject constructor and no no-argument one, this throws, and construct reports
        // it as IllegalStateException.
        return type.getDeclaredConstructor();
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        // Type variables and wildcards resolve to Object.
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static String named(Class<?> provider) {
        Named named = provider.getAnnotation(Named.class);
        return named == null ? null : named.value();
    }

    private static int priority(Class<?> provider) {
        Priority priority = provider.getAnnotation(Priority.class);
        // Unannotated providers have priority 0, so a negative priority sorts after them.
        return priority == null ? 0 : priority.value();
    }

    /**
     * Instances bound to a type, or to a type and a {@link Named} name. A
     * bound value may be null.
     */
    public static final class Bindings {
        /**
         * The key is the list [type, name], with a null name for an unnamed binding. List equality
         * makes the same type and name one entry.
         */
        private final Map<List<Object>, Object> values = new HashMap<>();

        public <T> Bindings bind(Class<T> type, T instance) {
            return bind(type, null, instance);
        }

        public <T> Bindings bind(Class<T> type, String name, T instance) {
            values.put(key(type, name), instance);
            return this;
        }

        boolean has(Type type, String name) {
            return values.containsKey(key(type, name));
        }

        Object get(Type type, String name) {
            return values.get(key(type, name));
        }

        private static List<Object> key(Type type, String name) {
            List<Object> key = new ArrayList<>(2);
            key.add(type);
            key.add(name);
            return key;
        }
    }

    /**
     * The objects made for one call, or the container's singletons.
     */
    private static final class Scope {
        private final Bindings bindings;
        private final Map<Class<?>, Object> instances = new HashMap<>();
        private final Set<Class<?>> building = new HashSet<>();

        Scope(Bindings bindings) {
            this.bindings = bindings == null ? new Bindings() : bindings;
        }

        Object instance(Container container, Class<?> type) {
            Object instance = instances.get(type);
            // A null entry means not built yet; construct never returns null.
            if (instance == null) {
                instance = container.construct(this, type);
                instances.put(type, instance);
            }
            return instance;
        }
    }
}
