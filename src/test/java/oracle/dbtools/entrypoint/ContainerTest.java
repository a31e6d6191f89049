package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The container's rules: providers from the index, priority order, supertypes,
 * named qualifiers, multi-bindings and per-call bindings.
 */
class ContainerTest {
    interface Greeter {
    }

    abstract static class Base implements Greeter {
    }

    @Provides
    @Priority(1)
    static class Plain extends Base {
    }

    @Provides
    @Priority(9)
    @Named("loud")
    static class Loud extends Base {
    }

    @Provides
    @ApplicationScoped
    static class Shared {
    }

    static class Helper {
    }

    static class Client {
        final List<Greeter> all = new ArrayList<>();
        final Greeter loud;
        final Base first;
        final Boolean flag;
        final String path;
        final Helper helper;
        final Shared shared;

        @Inject
        Client(Iterable<Greeter> all, @Named("loud") Greeter loud, Base first, @Named("flag") Boolean flag,
                @Named("path") String path, Helper helper, Shared shared) {
            all.forEach(this.all::add);
            this.loud = loud;
            this.first = first;
            this.flag = flag;
            this.path = path;
            this.helper = helper;
            this.shared = shared;
        }
    }

    static class Needy {
        @Inject
        Needy(Runnable nothingProvidesThis) {
        }
    }

    @TempDir
    Path dir;

    private Container container;

    @BeforeEach
    void index() throws IOException {
        Path index = Files.createDirectories(dir.resolve("META-INF")).resolve("oracle.dbtools.providers");
        Files.writeString(index, "# test providers\n" + Plain.class.getName() + "\nno.such.Provider\n" + Loud.class.getName()
                + "  # loudest\n" + Shared.class.getName() + "\n");
        container = Container.create(new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader()));
    }

    @Test
    void ordersProvidersByPriorityUnderEverySupertype() {
        assertEquals(List.of(Loud.class, Plain.class), container.providers(Greeter.class));
        assertEquals(List.of(Loud.class, Plain.class), container.providers(Base.class));
        assertEquals(container.all(Greeter.class), container.all(Base.class));
        assertSame(container.get(Loud.class), container.all(Greeter.class).get(0));
        assertSame(container, container.get(Container.class));
    }

    @Test
    void createsWithPerCallBindings() {
        Client client = container.create(Client.class, new Container.Bindings().bind(String.class, "path", "/a"));
        assertEquals(2, client.all.size());
        assertTrue(client.all.get(0) instanceof Loud && client.all.get(1) instanceof Plain);
        assertTrue(client.loud instanceof Loud);
        assertSame(client.loud, client.first);
        assertFalse(client.flag);
        assertEquals("/a", client.path);

        Client other = container.create(Client.class, new Container.Bindings().bind(Boolean.class, "flag", true));
        assertTrue(other.flag);
        assertEquals(null, other.path);
        assertNotSame(client.loud, other.loud);
        assertNotSame(client.helper, other.helper);
        assertSame(client.shared, other.shared);
        assertSame(container.get(Shared.class), other.shared);
    }

    @Test
    void bindingsWinAndMissingDependenciesFail() {
        Loud bound = new Loud();
        container.bind(Greeter.class, "loud", bound);
        assertSame(bound, container.create(Client.class, null).loud);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> container.create(Needy.class, null));
        assertTrue(e.getMessage().contains("java.lang.Runnable"), e.getMessage());
    }
}
