/*
 * Runs an epoll connector on the given socket address and hands its requests to a RequestHandler
 * built from the audio options. start does nothing while a connector exists. stop closes the
 * connector and clears the field, so a later start builds a new one.
 */
package app.xserver.components;

import com.caltania.xconnector.XConnectorEpoll;

import app.audio.AudioSettings;
import app.audio.PacketHandler;
import app.audio.RequestHandler;
import app.connector.PathUtils;
import app.runtime.XServerComponent;

public class ClientConnectorComponent extends XServerComponent {
    private final PathUtils socketAddress;
    private final AudioSettings.DefaultAudioOptions listener;
    private XConnectorEpoll connector;

    public ClientConnectorComponent(PathUtils socketAddress, AudioSettings.DefaultAudioOptions listener) {
        this.socketAddress = socketAddress;
        this.listener = listener;
    }

    @Override
    public void start() {
        if (connector != null) {
            return;
        }
        // Uses manager, so the component must have been added to a ComponentManager before start.
        AudioSettings.a(manager.getContext());
        connector = new XConnectorEpoll(socketAddress, new RequestHandler(listener), new PacketHandler());
        connector.f(true);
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
