/*
 * Serves shared memory over a socket connector and gives the same SysV shared memory object to the
 * server as an attachment. start creates the memory, starts the connector and registers the
 * attachment, and it is ignored while a connector exists. stop closes the connector first and then
 * calls c() on the memory object.
 */
package app.xserver.components;

import com.caltania.sysvshm.SysVSharedMemory;
import com.caltania.xconnector.XConnectorEpoll;

import app.connector.PathUtils;
import app.input.ContainerEngine;
import app.input.SharedMemoryAttachment;
import app.runtime.XServerComponent;
import app.sharedmemory.SharedMemoryHandler;
import app.sharedmemory.SharedMemoryPolicy;

public class SharedMemoryComponent extends XServerComponent {
    public final PathUtils socketAddress;
    private final ContainerEngine xServer;
    private SysVSharedMemory sharedMemory;
    private XConnectorEpoll connector;

    public SharedMemoryComponent(ContainerEngine xServer, PathUtils socketAddress) {
        this.xServer = xServer;
        this.socketAddress = socketAddress;
    }

    @Override
    public void start() {
        if (connector != null) {
            return;
        }
        sharedMemory = new SysVSharedMemory();
        connector = new XConnectorEpoll(socketAddress, new SharedMemoryHandler(sharedMemory), new SharedMemoryPolicy());
        connector.g();
        // The attachment is registered only after the connector has been started.
        xServer.registerSharedMemory(new SharedMemoryAttachment(sharedMemory));
    }

    @Override
    public void stop() {
        if (connector != null) {
            connector.a();
            connector = null;
        }
        if (sharedMemory != null) {
            sharedMemory.c();
        }
    }
}
