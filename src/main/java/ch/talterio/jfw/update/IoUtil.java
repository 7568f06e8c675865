/*
 * Copying helpers: copyFile opens both files and delegates to copyStream, which moves data in 8 KB
 * chunks and leaves closing the streams to the caller.
 */
package ch.talterio.jfw.update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil
{
    private IoUtil()
    {
        // utility class
    }


    public static void copyFile(String source, String dest) throws IOException
    {
        InputStream in = new BufferedInputStream(new FileInputStream(source));
        try
        {
            // The destination is opened only after the source has opened, so a missing source
            // leaves dest untouched. An existing dest is truncated.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
            try
            {
                copyStream(in, out);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }


    /**
     * Copies the rest of the input to the output; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream; a read of zero bytes just loops again.
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        // Flushing pushes out buffered bytes even though the caller keeps the stream open.
        out.flush();
    }
}
