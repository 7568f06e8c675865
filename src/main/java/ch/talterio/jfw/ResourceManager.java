package ch.talterio.jfw;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the localized texts of the resource bundle ch/talterio/jfw/resources.
 */
public class ResourceManager
{
    private static final String BUNDLE_NAME = "ch.talterio.jfw.resources";

    private static final ResourceManager INSTANCE = new ResourceManager();

    private Locale locale = Locale.getDefault();

    private ResourceBundle bundle;


    public static ResourceManager getInstance()
    {
        return INSTANCE;
    }


    public synchronized void initialize()
    {
        // A missing bundle throws MissingResourceException here, and getString does not catch it.
        bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }


    public synchronized void setLocale(Locale locale)
    {
        this.locale = locale;
        initialize();
    }


    /**
     * Returns the text of the key, or the key itself when the bundle has no such text.
     */
    public synchronized String getString(String key)
    {
        if (bundle == null)
        {
            // Loaded on first use, with whatever locale is set by then.
            initialize();
        }

        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException x)
        {
            return key;
        }
    }


    /**
     * Returns the text of the key with {0}, {1}... replaced by the parameters.
     */
    public String getString(String key, String[] params)
    {
        String text = getString(key);
        // Without params the text is not formatted, so quotes and braces show literally; with
        // params an apostrophe must be doubled: "It''s {0}" with "x" gives "It's x".
        return params == null ? text : MessageFormat.format(text, (Object[])params);
    }
}
