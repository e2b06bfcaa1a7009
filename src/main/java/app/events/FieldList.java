package app.events;

import com.caltania.xconnector.XOutputStream;

import java.util.ArrayList;

/**
 * Fields of a reply or event body, kept until it is written so that each goes out in the client's
 * byte order.
 */
abstract class FieldList<T extends FieldList<T>> extends InputEvent {
    private final ArrayList<Object> fields = new ArrayList<>();
    private int size;

    @SuppressWarnings("unchecked")
    private T add(Object field, int bytes) {
        fields.add(field);
        size += bytes;
        return (T) this;
    }

    public T card8(int value) {
        return add(new byte[] {(byte) value}, 1);
    }

    public T card16(int value) {
        return add((short) value, 2);
    }

    public T card32(int value) {
        return add(value, 4);
    }

    public T bytes(byte[] value) {
        return add(value, value.length);
    }

    public T pad(int count) {
        return add(new byte[count], count);
    }

    int size() {
        return size;
    }

    void writeFields(XOutputStream out) {
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else if (field instanceof Short) {
                out.writeShort((Short) field);
            } else {
                byte[] bytes = (byte[]) field;
                out.write(bytes, 0, bytes.length);
            }
        }
    }
}
