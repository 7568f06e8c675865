/*
 * Loads one properties file in the constructor and serves lookups from the loaded table. A missing
 * or unreadable file throws from the constructor, so no half-loaded reader exists.
 */
package ch.talterio.jfw.update;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

class UpdatePropertyReader
{
    static final Logger LOG = Logger.getLogger("jfw.update.JfwUpdatePropertyReader");

    private String fileName;

    private Properties properties;


    UpdatePropertyReader(String _fileName) throws IOException
    {
        fileName = _fileName;
        load();
    }


    String getProperty(String key)
    {
        return properties.getProperty(key);
    }


    /**
     * Returns the live table, not a copy; JfwUpdater changes it and stores it back.
     */
    Properties getProperties()
    {
        return properties;
    }


    private void load() throws IOException
    {
        InputStream in = null;
        properties = new Properties();

        try
        {
            in = new BufferedInputStream(new FileInputStream(new File(fileName)));
            properties.load(in);
        }
        catch (FileNotFoundException x)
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
                    LOG.warn("Kann Datei '" + fileName + "' nicht schliessen", x);
                }
            }
        }
    }
}
