package app.connector;

import com.caltania.xconnector.a_2;

/**
 * Makes the client object for each accepted connection and hears when it comes and goes.
 */
public interface ClientListener {
    a_2 createClient(long fd, int id);

    void onClientCreated(a_2 client);

    void onClientDestroyed(a_2 client);
}
