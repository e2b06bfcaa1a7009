package app.sharedmemory;

import com.caltania.xconnector.RequestListener;
import com.caltania.xconnector.XInputStream;
import com.caltania.xconnector.XOutputStream;
import com.caltania.xconnector.a_2;

/**
 * The shared-memory requests: 16 bytes, little-endian (operation, key or id, size, flags), each
 * answered with one int. Operation 0 is shmget (the id, or -1), 1 removes a segment (0 or -1),
 * 2 asks a segment's size (-1 for none); others answer -1.
 */
public class SharedMemoryPolicy implements RequestListener {
    public static final int GET = 0;
    public static final int REMOVE = 1;
    public static final int SIZE = 2;

    @Override
    public boolean handleRequest(a_2 connection) {
        XInputStream in = connection.d();
        if (in.a() < 16) {
            return false;
        }
        SharedMemoryHandler.Client client = (SharedMemoryHandler.Client) connection;
        int operation = in.readInt();
        int keyOrId = in.readInt();
        int size = in.readInt();
        in.readInt();
        int answer;
        switch (operation) {
            case GET:
                answer = client.memory.get(keyOrId, size);
                break;
            case REMOVE:
                answer = client.memory.remove(keyOrId) ? 0 : -1;
                break;
            case SIZE:
                answer = client.memory.size(keyOrId);
                break;
            default:
                answer = -1;
                break;
        }
        XOutputStream out = connection.e();
        out.writeInt(answer);
        return true;
    }
}
