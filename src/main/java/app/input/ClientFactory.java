/*
 * Connector callback that builds a ClientConnection for each accepted client and, when that client
 * is destroyed, releases everything it registered with the server.
 */
package app.input;

import app.connector.ClientListener;

import com.caltania.xconnector.a_2;

public class ClientFactory implements ClientListener {
    private final ContainerEngine xServer;

    public ClientFactory(ContainerEngine xServer) {
        this.xServer = xServer;
    }

    @Override
    public a_2 createClient(long fd, int id) {
        return new ClientConnection(fd, id, xServer);
    }

    @Override
    public void onClientCreated(a_2 client) {
    }

    @Override
    public void onClientDestroyed(a_2 client) {
        // The cast relies on every client having come from createClient.
        ClientConnection clientConnection = (ClientConnection) client;
        clientConnection.releaseResources();
    }
}
