package ch.talterio.jfw.tools;

import java.awt.Cursor;
import java.awt.Window;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * Helpers for the user interface and the environment.
 */
public class UiUtil
{
    private UiUtil()
    {
        // utility class
    }


    /**
     * Returns the locale as "de_CH".
     */
    public static String localeToString(Locale locale)
    {
        return locale.toString();
    }


    /**
     * Parses a locale written as "de_CH" (or "de").
     */
    public static Locale parseLocale(String str)
    {
        // The limit 3 keeps the rest in the variant: "de_CH_A_B" gives variant "A_B"; an empty
        // string gives a Locale with an empty language.
        String[] parts = str.split("_", 3);
        if (parts.length == 1)
        {
            return new Locale(parts[0]);
        }
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }


    /**
     * Runs the task on the event thread: at once when called there, else later.
     */
    public static void runOnUiThread(Runnable task)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            // On the event thread the task completes before this returns; elsewhere this returns
            // before it runs.
            task.run();
        }
        else
        {
            SwingUtilities.invokeLater(task);
        }
    }


    public static String getHomeDirectory()
    {
        return System.getProperty("user.home");
    }


    public static String getTempDir()
    {
        return System.getProperty("java.io.tmpdir");
    }


    public static boolean isValid(String str)
    {
        // A whitespace-only string counts as not valid.
        return str != null && str.trim().length() > 0;
    }


    /**
     * Returns the host of the system's HTTP proxy (environment variable http_proxy), or null when none is set.
     */
    public static String getProxyHost()
    {
        URI proxy = getProxy();
        return proxy == null ? null : proxy.getHost();
    }


    /**
     * Returns the port of the system's HTTP proxy (80 when it names none), or null when no proxy is set.
     */
    public static String getProxyPort()
    {
        URI proxy = getProxy();
        if (proxy == null)
        {
            return null;
        }
        // URI reports -1 for a missing port, hence the fallback.
        return proxy.getPort() < 0 ? "80" : String.valueOf(proxy.getPort());
    }


    private static URI getProxy()
    {
        String proxy = System.getenv("http_proxy");
        if (!isValid(proxy))
        {
            return null;
        }

        try
        {
            // Without a scheme, URI would read "proxy:3128" as scheme "proxy"; prefixed, it gives
            // host "proxy" and port 3128.
            return new URI(proxy.indexOf("://") < 0 ? "http://" + proxy.trim() : proxy.trim());
        }
        catch (URISyntaxException x)
        {
            // An unparsable value is treated as no proxy at all.
            return null;
        }
    }


    public static void setBusy(Window window, boolean busy)
    {
        setBusy(window, busy, false);
    }


    /**
     * Shows the wait cursor over the window while busy; a null window is left alone.
     *
     * @param immediately not used: the cursor is always set on the event thread
     */
    public static void setBusy(final Window window, final boolean busy, boolean immediately)
    {
        if (window == null)
        {
            return;
        }

        // Off the event thread the change is only queued, so it may not show yet on return.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                window.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
            }
        });
    }
}
