// Stand-in for the request callback of the maker's native socket library (com.caltania.xconnector): the
// connector calls it with a client whose input holds newly read bytes.
package com.caltania.xconnector;

import java.io.IOException;

public interface RequestListener {
    /**
     * Handles one request from the client's input. Returns false, having read nothing, when the
     * input does not yet hold a whole request.
     */
    boolean handleRequest(a_2 client) throws IOException;
}
