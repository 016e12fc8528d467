/*
 * Callback interface with a receive method for a response's headers, text, length and body stream,
 * plus start and end notifications.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface StreamListener
{
    void receive(final Hashtable headers, final String text, final long length, final InputStream body) throws IOException;
    
    void onStart();
    
    void onEnd();
}
