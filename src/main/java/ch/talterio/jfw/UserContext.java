/*
 * Keeps the user's settings in a lazily created singleton tied to settings.properties in
 * Application.instance's user folder. The file is read once when the singleton is built. Callers
 * change the Properties returned by getSettings, and save rewrites the file from them.
 */
package ch.talterio.jfw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The user's settings, kept in settings.properties in the application's user folder.
 */
public class UserContext
{
    static final Logger LOG = Logger.getLogger("jfw.UserContext");

    private static UserContext instance;

    private File file;

    private Properties settings = new Properties();


    private UserContext(File file)
    {
        this.file = file;
        // A missing file means empty settings. The file is first created by save.
        if (!file.exists())
        {
            return;
        }

        try
        {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try
            {
                settings.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException x)
        {
            // A read error is only logged, keeping whatever entries were loaded before it, so the
            // application continues with partial or empty settings.
            LOG.warn("Kann Einstellungen '" + file + "' nicht lesen", x);
        }
    }


    public static synchronized UserContext getInstance()
    {
        if (instance == null)
        {
            // Requires a constructed Application, whose constructor created the folder used as
            // parent here.
            instance = new UserContext(new File(Application.instance.getUserDir(), "settings.properties"));
        }
        return instance;
    }


    public Properties getSettings()
    {
        return settings;
    }


    public Locale getLocale()
    {
        return Locale.getDefault();
    }


    public void save() throws IOException
    {
        // Rewrites the whole file from memory. The folder must exist, which Application's
        // constructor ensures.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try
        {
            settings.store(out, "User settings");
        }
        finally
        {
            out.close();
        }
    }
}
