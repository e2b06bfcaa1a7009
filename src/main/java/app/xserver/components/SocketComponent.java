/*
 * Listens for X clients on the given socket, with ClientFactory turning each connection into a
 * ClientConnection bound to the server. start applies two settings of 4096 and a flag before g()
 * starts the connector. Repeated starts are ignored while it runs, and stop clears the field so
 * start can run again.
 */
package app.xserver.components;

import com.caltania.xconnector.XConnectorEpoll;

import app.connector.PathUtils;
import app.input.ClientFactory;
import app.input.ContainerEngine;
import app.input.RequestHandlerFactory;
import app.runtime.XServerComponent;

public class SocketComponent extends XServerComponent {
    private final PathUtils socketAddress;
    private final ContainerEngine xServer;
    private XConnectorEpoll connector;

    public SocketComponent(ContainerEngine xServer, PathUtils socketAddress) {
        this.xServer = xServer;
        this.socketAddress = socketAddress;
    }

    @Override
    public void start() {
        if (connector != null) {
            return;
        }
        connector = new XConnectorEpoll(socketAddress, new ClientFactory(xServer), new RequestHandlerFactory());
        connector.d(4096);
        connector.e(4096);
        connector.c(true);
        connector.g();
    }

    @Override
    public void stop() {
        if (connector != null) {
            connector.a();
            connector = null;
        }
    }
}
