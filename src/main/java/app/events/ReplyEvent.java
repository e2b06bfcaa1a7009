package app.events;

import com.caltania.xconnector.XOutputStream;

/**
 * A reply to a request: the header (1, one data byte, sequence, length in 4-byte words beyond the
 * first 32 bytes) and the body fields, padded to at least 24 bytes and to whole words.
 */
public class ReplyEvent extends FieldList<ReplyEvent> {
    private final int data;

    public ReplyEvent(int data) {
        this.data = data;
    }

    @Override
    public void write(short sequence, XOutputStream out) {
        int body = Math.max(24, (size() + 3) & ~3);
        out.writeByte(1);
        out.writeByte(data);
        out.writeShort(sequence);
        out.writeInt((body - 24) / 4);
        writeFields(out);
        out.writePad(body - size());
    }
}
