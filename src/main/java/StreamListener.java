import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface StreamListener
{
    /**
     * Gets a response's headers, a string, a length and the body stream. It may throw while
     * reading.
     */
    void receive(final Hashtable p0, final String p1, final long p2, final InputStream p3) throws IOException;
    
    void onStart();
    
    void onEnd();
}
