package app.input;

/**
 * A server resource known to clients by its 32-bit id.
 */
public class XResource {
    public final int id;

    public XResource(int id) {
        this.id = id;
    }
}
