// Stand-in for the maker's native socket library (com.caltania.xconnector, an epoll loop with minified
// names): serves one Unix domain socket with java.nio (UnixDomainSocketAddress and a Selector), hands each
// accepted client to the ClientListener and feeds the bytes it sends to the RequestListener.
// d(n)/e(n) set the clients' input/output buffer sizes, c(true) sends the output after every request
// instead of after each read, f(true) runs the loop at the highest thread priority, g() starts, a() stops.
package com.caltania.xconnector;

import app.connector.ClientListener;
import app.connector.PathUtils;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class XConnectorEpoll {
    private static final AtomicInteger interruptions = new AtomicInteger();
    private static final AtomicLong nextFd = new AtomicLong(3);

    private final PathUtils address;
    private final ClientListener listener;
    private final RequestListener handler;
    private int inputSize = 4096;
    private int outputSize = 4096;
    private boolean flushEachRequest;
    private boolean highPriority;
    private volatile boolean running;
    private ServerSocketChannel server;
    private Selector selector;
    private Thread thread;
    private int nextId;

    public XConnectorEpoll(PathUtils address, ClientListener listener, RequestListener handler) {
        this.address = address;
        this.listener = listener;
        this.handler = handler;
    }

    /** How often a wait of any connector woke with nothing to do. */
    public static int interruptionCount() {
        return interruptions.get();
    }

    public void d(int size) {
        inputSize = size;
    }

    public void e(int size) {
        outputSize = size;
    }

    public void c(boolean flushEachRequest) {
        this.flushEachRequest = flushEachRequest;
    }

    public void f(boolean highPriority) {
        this.highPriority = highPriority;
    }

    /** Binds the socket (replacing a stale file) and starts the loop. */
    public synchronized void g() {
        if (running) {
            return;
        }
        File file = new File(address.getPath());
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.delete();
        try {
            selector = Selector.open();
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(file.getPath()));
            server.configureBlocking(false);
            server.register(selector, SelectionKey.OP_ACCEPT);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serve " + file, e);
        }
        running = true;
        thread = new Thread(this::loop, "xconnector " + file.getName());
        thread.setDaemon(true);
        if (highPriority) {
            thread.setPriority(Thread.MAX_PRIORITY);
        }
        thread.start();
    }

    /** Stops the loop, drops every client and removes the socket file. */
    public void a() {
        Thread loop;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            loop = thread;
            selector.wakeup();
        }
        if (loop != Thread.currentThread()) {
            try {
                loop.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        new File(address.getPath()).delete();
    }

    private void loop() {
        try {
            while (running) {
                int ready = selector.select();
                if (ready == 0) {
                    if (running) {
                        interruptions.incrementAndGet();
                    }
                    continue;
                }
                for (SelectionKey key : new ArrayList<>(selector.selectedKeys())) {
                    selector.selectedKeys().remove(key);
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        accept();
                    } else if (key.isReadable()) {
                        read(key);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (SelectionKey key : selector.keys()) {
                if (key.isValid() && key.attachment() instanceof a_2) {
                    drop(key);
                }
            }
            try {
                server.close();
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void accept() throws IOException {
        SocketChannel channel = server.accept();
        if (channel == null) {
            return;
        }
        channel.configureBlocking(false);
        a_2 client;
        try {
            client = listener.createClient(nextFd.getAndIncrement(), nextId++);
        } catch (RuntimeException e) {
            // The listener refused the client (e.g. no client id left): close it, keep serving.
            e.printStackTrace();
            channel.close();
            return;
        }
        client.c.setInitialSize(inputSize);
        client.d.attach(channel, outputSize);
        channel.register(selector, SelectionKey.OP_READ, client);
        client.c();
        listener.onClientCreated(client);
    }

    private void read(SelectionKey key) {
        a_2 client = (a_2) key.attachment();
        SocketChannel channel = (SocketChannel) key.channel();
        try {
            if (client.c.fill(channel) < 0) {
                drop(key);
                return;
            }
            while (client.c.a() > 0 && handler.handleRequest(client)) {
                if (flushEachRequest) {
                    client.d.flush(2000);
                }
            }
            client.d.flush(2000);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            drop(key);
        }
    }

    private void drop(SelectionKey key) {
        a_2 client = (a_2) key.attachment();
        key.cancel();
        try {
            key.channel().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        client.disconnected();
        listener.onClientDestroyed(client);
    }
}
