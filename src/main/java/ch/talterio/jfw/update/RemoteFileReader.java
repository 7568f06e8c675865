/*
 * Downloads the content behind a URL into a local file, with every overload leading to the
 * four-argument form. The timeout is given in seconds and applied as the connect timeout through
 * reflection, so a runtime without that method still downloads after a warning. The method is
 * synchronized on the class, so downloads run one at a time.
 */
package ch.talterio.jfw.update;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

class RemoteFileReader
{
    static final Logger LOG = Logger.getLogger("jfw.update.JfwUpdateRemoteFileReader");

    /**
     * Seconds used by the overloads that take no timeout.
     */
    private static final int DEFAULT_TIMEOUT = 10;


    private RemoteFileReader()
    {
        // utility class
    }


    static void download(String url, String fileName) throws IOException
    {
        download(url, new File(fileName));
    }


    static void download(String url, String fileName, int timeout) throws IOException
    {
        download(url, new File(fileName), timeout);
    }


    static void download(String url, File outputFile) throws IOException
    {
        download(url, outputFile, DEFAULT_TIMEOUT);
    }


    /**
     * An existing output file is overwritten. Opening and reading errors reach the caller; closing
     * errors are only logged.
     */
    static synchronized void download(String url, File outputFile, int timeout) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            URL u = new URL(url);
            URLConnection con = u.openConnection();
            try
            {
                // Only the connect timeout is set, e.g. 300 seconds become 300000 ms; reading the
                // stream has no limit set here.
                URLConnection.class.getMethod("setConnectTimeout", new Class[]{int.class}).
                        invoke(con, new Object[]{new Integer(timeout * 1000)});
            }
            catch (Exception x)
            {
                LOG.warn("Connection-Timeout wird nicht unterstützt.", x);
            }

            in = con.getInputStream();
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            IoUtil.copyStream(in, out);
        }
        catch (MalformedURLException x)
        {
            throw x;
        }
        catch (IOException x)
        {
            throw x;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException x)
                {
                    LOG.warn("InputStream von " + url + " kann nicht geschlossen werden", x);
                }
            }

            // The output is still flushed and closed when closing the input has failed.
            if (out != null)
            {
                try
                {
                    out.flush();
                    out.close();
                }
                catch (IOException x)
                {
                    LOG.warn("OutputStream von " + outputFile.getPath() + " kann nicht geschlossen werden", x);
                }
            }
        }
    }
}
