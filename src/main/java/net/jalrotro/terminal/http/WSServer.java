/*
 * Runs a Jetty server on the WS_PORT setting with EventServlet mapped at /v1/events; the
 * constructor starts it, and shutdown stops it.
 */
package net.jalrotro.terminal.http;

import net.jalrotro.terminal.App;
import net.jalrotro.terminal.cfg.Config;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Serves the WebSocket stream (EventServlet) at ws://host:WS_PORT/v1/events. */
public class WSServer {

    private final Server server;

    public WSServer() throws Exception {
        server = new Server(Config.getInt("WS_PORT"));
        ServletContextHandler context = new ServletContextHandler();
        // Jetty creates the servlet from its class.
        context.addServlet(EventServlet.class, "/v1/events");
        server.setHandler(context);
        server.start();
        App.logger.info("WebSocket server listening on port {}", Config.getInt("WS_PORT"));
    }

    public void shutdown() {
        try {
            // A failure while stopping is logged at debug level, not thrown.
            server.stop();
        } catch (Exception e) {
            App.logger.debug("Error stopping the WebSocket server", e);
        }
    }
}
