/*
 * Holds the process-wide application state. The constructor publishes itself in the static
 * instance, makes sure the user folder exists, loads the configuration into the static config and
 * may start the update check. The getters expose the name, user folder, main window and
 * configuration values. The static OS tests compare a prefix of the lower-cased os.name.
 */
package ch.talterio.jfw;

import ch.talterio.jfw.callback.UpdateCallbacks;
import ch.talterio.jfw.tools.UiUtil;
import ch.talterio.jfw.update.info.UpdateInfo;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The running application: its configuration, user folder and main window.
 */
public class Application
{
    /**
     * Set by the most recent constructor call. UserContext and MessageBox read it, so an
     * Application must be created before they are used.
     */
    public static Application instance;

    public static Config config;

    private String name;

    private String userDir;

    private Window mainWindow;


    /**
     * @param configFile the configuration file; null for configuration.properties in the working folder
     * @param reserved not used by the update module
     * @param checkForUpdates runs the background update check unless the arguments hold "noupdatecheck"
     */
    public Application(String[] args, Class mainClass, String name, String userDir, UpdateCallbacks callbacks,
            String configFile, Window mainWindow, boolean reserved, boolean checkForUpdates)
            throws InstantiationException, IOException
    {
        // Assigned before any step that can throw, so a failed constructor still leaves instance
        // pointing at this partly set up object.
        instance = this;
        this.name = name;
        this.userDir = userDir;
        this.mainWindow = mainWindow;

        File dir = new File(userDir);
        // An existing folder is kept. mkdirs creates missing parents too, and only a failed
        // creation aborts construction.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new InstantiationException("Kann Benutzerverzeichnis '" + userDir + "' nicht anlegen");
        }

        // A null, empty or blank name falls back to configuration.properties, resolved against the
        // working folder. A missing file makes Config throw an IOException.
        config = new Config(UiUtil.isValid(configFile) ? configFile : "configuration.properties");

        // A null argument array counts as no arguments, so the check runs. The test needs a whole
        // argument equal to noupdatecheck.
        if (checkForUpdates && (args == null || !Arrays.asList(args).contains("noupdatecheck")))
        {
            UpdateInfo.check();
        }
    }


    public Window getMainWindow()
    {
        return mainWindow;
    }


    public String getName()
    {
        return name;
    }


    public String getUserDir()
    {
        return userDir;
    }


    public String getVersion()
    {
        return config.getVersion();
    }


    public String getProperty(String key)
    {
        return config.getProperty(key);
    }


    public void exit(int code)
    {
        System.exit(code);
    }


    public static boolean isWindows()
    {
        return osName().startsWith("windows");
    }


    public static boolean isLinux()
    {
        return osName().startsWith("linux");
    }


    public static boolean isMac()
    {
        return osName().startsWith("mac");
    }


    /**
     * Without os.name the result is an empty string, so all three OS tests return false.
     */
    private static String osName()
    {
        return System.getProperty("os.name", "").toLowerCase();
    }
}
