/*
 * Byte array output stream that exposes its internal buffer and count, so callers can read the
 * written bytes without the copy toByteArray makes.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends
    ByteArrayOutputStream {
    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * The returned array may be longer than the data, and only the first getCount bytes are valid.
     */
    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCount() {
        return count;
    }
}
