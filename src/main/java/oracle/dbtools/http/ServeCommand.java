package oracle.dbtools.http;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.entrypoint.Container;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.servlet.FrontServlet;
import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoListener;

/**
 * {@code serve --config DIR}: opens the database pool that {@code DIR/pool.properties} describes and serves the
 * program's servlets over HTTP on 127.0.0.1, on the port of the setting {@value #PORT} (8080 by default), and the
 * MongoDB wire protocol on 127.0.0.1, on the port of the setting mongo.port (27017 by default), until it is stopped.
 * The same file holds the boolean settings that switch servlets on ({@code @EnabledBy}, off unless true).
 */
@Provides
@Command(name = "serve", description = @TranslatableText(type = ServeCommand.class, id = "SERVE_DESCRIPTION"),
        processArgs = true)
public class ServeCommand implements CommandProvider {
    /**
     * This file name is resolved against the folder given by --config.
     */
    static final String POOL = "pool.properties";
    /**
     * The port value is read with Integer.parseInt, so a non-numeric value fails startup and
     * surfaces through serve's catch as a request error.
     */
    static final String PORT = "standalone.http.port";
    private static final String SERVE = "serve";
    private static final String CONFIG = "config";

    private final Container container;
    private final Log log;
    private final SystemState system;

    @Inject
    ServeCommand(Container container, @Named("commandlinelog") Log log, SystemState system) {
        this.container = container;
        this.log = log;
        this.system = system;
    }

    @Override
    public int execute(Iterable<String> args) throws Exception {
        // The builder declares one command, serve, with a folder option called config, and routes
        // that command to serve(Request).
        return CommandLine.cli().modify()
                .startCommand(SERVE, new TranslatableMessage(ServeCommand.class, "SERVE_DESCRIPTION", ""))
                .option(Option.builder(CONFIG, new TranslatableMessage(ServeCommand.class, "DESCRIP_CONFIG_OPTION", ""),
                        OptionArguments.FOLDER))
                .endCommand().build()
                .shell(ShellCommand.from(system))
                .onInvoke(SERVE)
                .call(this::serve)
                .command(SERVE)
                .execute(log, system, args).orThrow();
    }

    private CommandLineInterface.ExitStatus serve(CommandLineInterface.Request request) {
        // Help is checked first, so --help works even without --config.
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        Path config = request.option(CONFIG).as(Path.class);
        if (config == null) {
            // Without --config there is nothing to read, so the request is answered as a missing
            // argument.
            return request.missingArgument("--" + CONFIG);
        }
        // Any startup failure, such as a missing pool.properties, becomes request.error(e) instead
        // of propagating.
        try {
            serve(config);
            return request.ok();
        } catch (Exception e) {
            return request.error(e);
        }
    }

    /** Serves until the thread is interrupted. */
    private void serve(Path config) throws Exception {
        Map<String, String> settings = settings(config.resolve(POOL));
        DataSource pool = OracleDataSources.dataSource(settings);
        Server server = start(settings, pool);
        // The one connector added by start is at index 0. getLocalPort reports the port actually
        // bound, which matters when port 0 asks Jetty for a free one.
        log.info("serving http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
        MongoListener mongo = null;
        try {
            // HTTP is already running at this point, so an IOException from the Mongo listener
            // only logs a warning and HTTP keeps serving.
            mongo = MongoListener.start(settings, pool);
            log.info("serving mongodb://127.0.0.1:" + mongo.getPort() + "/");
        } catch (IOException e) {
            log.warning("serve: no Mongo listener (" + MongoConfiguration.PORT + "): " + e.getMessage());
        }
        try {
            // join blocks until the server stops. An interrupt ends it, and that is the normal way
            // to stop serving.
            server.join();
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // The finally block stops both listeners whether join returns, is interrupted or
            // throws something else.
            server.stop();
            if (mongo != null) {
                mongo.close();
            }
        }
    }

    /**
     * Starts the HTTP server with the front servlet over the servlets the container provides.
     */
    Server start(Map<String, String> settings, DataSource pool) throws Exception {
        // The Configuration is a view over the same settings map, returning the caller's default
        // for any absent key.
        container.bind(Configuration.class, settings::getOrDefault);
        // The FrontServlet receives the provided servlet classes, a check that reads a setting as
        // a boolean, the pool, all HasPrivileges, and a factory that creates a servlet inside each
        // request's scope. An absent setting reads as false, because Boolean.parseBoolean(null) is
        // false.
        FrontServlet front = new FrontServlet(container.providers(HttpServlet.class),
                key -> Boolean.parseBoolean(settings.get(key)), pool, container.all(HasPrivileges.class),
                (type, connection, templates) -> container.create(type, scope(settings, connection, templates)));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Only the loopback interface is listened on.
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(settings.getOrDefault(PORT, "8080")));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // Each setting is copied under the SETTING prefix, where DispatchMetaData.isDisabled reads
        // it. For example, "x.enabled" becomes "oracle.dbtools.setting.x.enabled".
        settings.forEach((key, value) -> context.setInitParameter(DispatchMetaData.SETTING + key, value));
        context.addServlet(new ServletHolder(front), "/*");
        server.setHandler(context.get());
        server.start();
        return server;
    }

    /** The request's bindings: its connection (also as "ords"), its matched template, the boolean settings. */
    private static Container.Bindings scope(Map<String, String> settings, Connection connection,
            PathTemplates templates) {
        // The connection is bound twice, once unnamed and once under the name "ords".
        Container.Bindings bindings = new Container.Bindings().bind(Connection.class, connection)
                .bind(Connection.class, "ords", connection).bind(PathTemplates.class, templates);
        settings.forEach((key, value) -> {
            // Only values that are literally true or false, in any case, are bound. "TRUE" becomes
            // Boolean.TRUE, while "yes" or "1" is not bound at all.
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                bindings.bind(Boolean.class, key, Boolean.valueOf(value));
            }
        });
        return bindings;
    }

    private static Map<String, String> settings(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        Map<String, String> settings = new LinkedHashMap<>();
        // Values are trimmed because Properties.load keeps trailing spaces, and "true " would
        // otherwise not parse as true.
        properties.stringPropertyNames().forEach(key -> settings.put(key, properties.getProperty(key).trim()));
        return settings;
    }
}
