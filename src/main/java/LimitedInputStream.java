/*
 * Wraps a source stream and lets at most length bytes be read or skipped through it, then reports
 * end of stream with -1 even if the source has more. position counts the bytes consumed so far,
 * and every read and skip is clamped against it.
 */
import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends InputStream {
    private final InputStream source;
    private int position;
    private final int length;

    public LimitedInputStream(InputStream source, long length) {
        this.source = source;

        this.length = (int) length;
    }

    public final int read() throws IOException {
        if(position >= length) {
            return -1;
        }

        int i = source.read();
        // Only bytes actually returned advance position, so a -1 from the source leaves the count
        // unchanged.
        if (i != -1) {
            position++;
        }
        return i;
    }

    public final int read(byte[] buffer, int offset, int count) throws IOException {
        if(position >= length) {
            return -1;
        }
        // Shrinks the request so it cannot pass the limit. For example, with position 90, length
        // 100 and count 20, only 10 bytes are requested.
        if(position + count >= length) {
            count = length - position;
        }
        int i = source.read(buffer, offset, count);
        if (i > 0) {
            position += i;
        }
        return i;
    }

    public final long skip(long count) throws IOException {
        // Caps the skip at the remaining allowance, for example a skip of 50 at position 80 with
        // length 100 becomes 20, and position grows by what the source actually skipped.
        if(count + position > length) {
            count = length - position;
        }
        long i = source.skip(count);
        position += i;
        return i;
    }

    public final int getPosition() {
        return position;
    }
}
