/*
 * Loads a properties file once at construction and serves its values. Each successfully
 * constructed Config replaces the one getInstance returns, so the newest load wins.
 */
package ch.talterio.jfw;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application's configuration file (e.g. configuration.properties).
 */
public class Config
{
    private static Config instance;

    private Properties properties = new Properties();


    public Config(String fileName) throws IOException
    {
        // A missing or unreadable file throws before instance is replaced, so the previously
        // loaded configuration stays current.
        InputStream in = new BufferedInputStream(new FileInputStream(fileName));
        try
        {
            properties.load(in);
        }
        finally
        {
            in.close();
        }
        instance = this;
    }


    /**
     * Returns the configuration loaded last.
     */
    public static Config getInstance()
    {
        return instance;
    }


    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }


    public String getVersion()
    {
        // Null when the file has no version key.
        return getProperty("version");
    }
}
