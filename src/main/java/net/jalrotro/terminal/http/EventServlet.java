/*
 * Jetty WebSocket servlet whose factory creates a WSEvents endpoint for each incoming connection.
 */
package net.jalrotro.terminal.http;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class EventServlet extends WebSocketServlet {

	@Override
	public void configure(WebSocketServletFactory factory) {
		factory.register(WSEvents.class);
	}
	
}
