/*
 * Runs one update of local library files and their configuration, as a process of its own.
 * Arguments of the form KEY=value fill a static settings table, and a status dialog is shown. The
 * update info is then fetched from the configured server; when it offers a newer version, the
 * archive is downloaded, unpacked to a temporary directory, its libraries are copied into place
 * and the local configuration file is rewritten. Each step writes a numeric state before it works
 * and a failure code when it throws, and run turns the final state into a message and into the
 * process exit status. The dialog's cancel button calls cancel, which can end the process while
 * run is still working.
 */
package ch.talterio.jfw.update;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.MessageBox;
import ch.talterio.jfw.ResourceManager;
import ch.talterio.jfw.callback.UpdateCallbacks;
import ch.talterio.jfw.tools.UiUtil;
import ch.talterio.jfw.tools.Unzipper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

@SuppressWarnings({"unchecked", "unused"})
public class JfwUpdater
{
    static final Logger LOG = Logger.getLogger("jfw.update.JfwUpdater");

    // status codes
    public static final int STATE_STARTED = 10;

    // Codes 10 to 15 mark progress in step order; cancel compares the state with STATE_UNPACKING
    // (14) to decide whether the work is abandoned at once.
    public static final int STATE_SHOWING_DIALOG = 11;

    public static final int STATE_LOADING_INFO = 12;

    public static final int STATE_DOWNLOADING = 13;

    public static final int STATE_UNPACKING = 14;

    public static final int STATE_COPYING = 15;

    // Codes from 20 upward, including 97, 99 and 100, are final outcomes. run only replaces a
    // state below 20, so a failure code written by a step survives the exception it rethrows.
    public static final int STATE_FAILED = 20;

    public static final int STATE_CONNECTION_REFUSED = 22;

    public static final int STATE_DOWNLOAD_FAILED = 23;

    public static final int STATE_UNPACKING_FAILED = 24;

    public static final int STATE_INSTALL_FAILED = 25;

    public static final int STATE_UNKNOWN_ERROR = 29;

    public static final int STATE_SUCCESS = 100;

    public static final int STATE_NO_UPDATE = 97;

    // run has no message case for this code, so an update stopped between steps ends silently with
    // status 99.
    public static final int STATE_CANCELLED = 99;


    // properties
    private static final String VERSION_KEY = "version";

    private static final String UPDATE_KEY = "update";

    private static final String UPDATE_PROPERTIES_FILE = "update.properties";

    private static final String UPDATE_XML_FILE = "update.xml";

    // Default path of the local configuration, read by configReader and overwritten by saveConfig;
    // a relative path resolves against the working directory.
    private static final String CONFIG_FILE_NAME = "configuration.properties";

    public static final String URL_KEY = "URL";

    public static final String UPDATE_FILE_KEY = "UPDATE_FILE";

    public static final String PROXY_MODE_KEY = "PROXY_MODE";

    public static final String PROXY_SERVER_KEY = "PROXY_SERVER";

    public static final String PROXY_PORT_KEY = "PROXY_PORT";

    public static final String PATH_KEY = "PATH";

    public static final String CONFIG_FILE_KEY = "CONFIG_FILE";

    public static final String CURRENT_VERSION_KEY = "CURRENT_VERSION";

    public static final String LAF_KEY = "LAF";

    // Names recognised in arguments; "Locale" has no constant and is read directly by main.
    private static final String[] KEYS = new String[]{URL_KEY, UPDATE_FILE_KEY, PROXY_MODE_KEY,
            PROXY_SERVER_KEY, PROXY_PORT_KEY, PATH_KEY, CONFIG_FILE_KEY, CURRENT_VERSION_KEY, LAF_KEY, "Locale"};

    // Shared by main, getUpdateInfo and every instance. It is never cleared, so values from
    // earlier calls stay until an argument replaces them.
    private static Properties settings = new Properties();

    // Standardwerte
    static
    {
        settings.put(UPDATE_FILE_KEY, UPDATE_XML_FILE);
        settings.put(CONFIG_FILE_KEY, CONFIG_FILE_NAME);
        settings.put(LAF_KEY, UIManager.getSystemLookAndFeelClassName());
        settings.put("Locale", UiUtil.localeToString(Locale.getDefault()));
    }

    // non static stuff

    private RemotePropertyReader updateInfo;

    // Stays null until downloadUpdate runs, which lets cleanup skip it.
    private File updateFile;

    // Directory named tmpUpdate beside the temporary zip, and the base against which copyLib
    // checks library names.
    private File tempDir;

    private UpdatePropertyReader configReader;

    // Holds update.properties from the unpacked archive; each entry maps a key to a library file
    // name inside tempDir.
    private UpdatePropertyReader updateReader;

    // Written by the update thread and read by cancel on the UI thread; its value also becomes the
    // exit status.
    private volatile int state = STATE_STARTED;

    private volatile boolean cancelled = false;

    private UpdateStatusDialog dialog;

    // The look and feel is set before the dialog is built so that its components use it; a failing
    // class name is only logged.
    private JfwUpdater()
    {
        try
        {
            UIManager.setLookAndFeel(settings.getProperty(LAF_KEY));
        }
        catch (ClassNotFoundException x)
        {
            LOG.warn("Kann LookAndFeel nicht setzen", x);
        }
        catch (InstantiationException x)
        {
            LOG.warn("Kann LookAndFeel nicht setzen", x);
        }
        catch (IllegalAccessException x)
        {
            LOG.warn("Kann LookAndFeel nicht setzen", x);
        }
        catch (UnsupportedLookAndFeelException x)
        {
            LOG.warn("Kann LookAndFeel nicht setzen", x);
        }

        dialog = new UpdateStatusDialog(this);
    }


    // Only the two checked exception types from performUpdate are mapped to states. After a normal
    // end the process exits, so the method returns only when cancel has set the flag.
    private synchronized void run()
    {
        state = STATE_SHOWING_DIALOG;
        try
        {
            // Blocks until the dialog is shown on the UI thread, so later progress updates reach a
            // visible dialog; an interrupt is re-flagged and the update goes on.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    dialog.showDialog();
                }
            });
        }
        catch (InterruptedException x)
        {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException x)
        {
            LOG.warn("showDialog failed", x);
        }

        try
        {
            dialog.startConnecting();
            performUpdate();
            // A state below 20 means no step recorded an outcome, so the run counts as successful;
            // 97 or 99 from performUpdate are kept.
            if (state < STATE_FAILED)
            {
                state = STATE_SUCCESS;
            }
        }
        catch (NoSuchAlgorithmException x)
        {
            LOG.warn("Updated failed", x);
            // A step's own failure code, such as 22 from loadUpdateInfo, is kept; an exception
            // thrown while a progress code is set becomes 29.
            if (state < STATE_FAILED)
            {
                state = STATE_UNKNOWN_ERROR;
            }
        }
        catch (IOException x)
        {
            LOG.warn("Updated failed", x);
            if (state < STATE_FAILED)
            {
                state = STATE_UNKNOWN_ERROR;
            }
        }
        // Temporary files are removed and finishCopying fills all three bars before any message,
        // whatever the outcome.
        cleanup();
        dialog.finishCopying();

        if (cancelled)
        {
            return;
        }

        switch (state)
        {
            case STATE_FAILED:
                MessageBox.showError(dialog, "_Updater", "_UpdateMsgFailed");
                break;

            case STATE_CONNECTION_REFUSED:
                MessageBox.showError(dialog, "_Updater", "_UpdateMsgConnectionRefused");
                break;

            case STATE_DOWNLOAD_FAILED:
                MessageBox.showError(dialog, "_Updater", "_UpdateMsgDownloadFailed");
                break;

            case STATE_UNPACKING_FAILED:
                MessageBox.showError(dialog, "_Updater", "_UpdateMsgUnpackingFailed");
                break;

            case STATE_INSTALL_FAILED:
                MessageBox.showError(dialog, "_Updater", "_UpdateMsgInstallationFailed");
                break;

            case STATE_UNKNOWN_ERROR:
                MessageBox.showError(dialog, "_Updater", "_UpdateMsgUnknownError");
                break;

            case STATE_NO_UPDATE:
                MessageBox.showInfo(dialog, "_Updater", "_UpdateMsgNoUpdateAvailable");
                break;

            case STATE_SUCCESS:
                MessageBox.showInfo(dialog, "_Updater", "_UpdateMsgSuccessful");
                break;

            default:
                break;

        }

        UiUtil.runOnUiThread(new Runnable()
        {
            public void run()
            {
                dialog.close();
            }
        });

        // The exit status is the state, e.g. 100 after success, 97 when the installed version is
        // current and 22 when the info could not be loaded.
        System.exit(state);
    }


    // Each step needs the previous one's result: the info names the archive, the archive holds
    // update.properties, and the copied libraries decide what saveConfig writes. Cancellation is
    // only checked between steps.
    private void performUpdate() throws IOException, NoSuchAlgorithmException
    {
        loadUpdateInfo();

        // kein Update, wenn die installierte Version nicht älter ist
        String currentVersion = settings.getProperty(CURRENT_VERSION_KEY);
        String availableVersion = updateInfo.getProperty(VERSION_KEY);
        // If either version is missing, the comparison is skipped and the update proceeds. A
        // compareTo result of zero or more means the installed version is equal or newer.
        if (currentVersion != null && availableVersion != null
                && new Version("", "", currentVersion).compareTo(new Version("", "", availableVersion)) >= 0)
        {
            state = STATE_NO_UPDATE;
            return;
        }

        if (dialog.isCancelled())
        {
            state = STATE_CANCELLED;
            return;
        }

        downloadUpdate();

        if (dialog.isCancelled())
        {
            state = STATE_CANCELLED;
            return;
        }

        unpack();
        // A missing configuration file or update.properties throws here while the state is still
        // 14, so run reports 29.
        configReader = new UpdatePropertyReader(settings.getProperty(CONFIG_FILE_KEY));
        updateReader = new UpdatePropertyReader(tempDir.getPath() + File.separator + UPDATE_PROPERTIES_FILE);

        if (dialog.isCancelled())
        {
            state = STATE_CANCELLED;
            return;
        }

        copyLibs();
        saveConfig();
    }


    // Any IOException while fetching the info becomes 22 and is rethrown. On success, the dialog
    // moves from the connection bar to the download bar.
    private void loadUpdateInfo() throws IOException
    {
        try
        {
            updateInfo = new RemotePropertyReader(settings.getProperty(URL_KEY),
                    settings.getProperty(UPDATE_FILE_KEY),
                    settings.getProperty(PROXY_MODE_KEY),
                    settings.getProperty(PROXY_SERVER_KEY),
                    settings.getProperty(PROXY_PORT_KEY));
            state = STATE_LOADING_INFO;
            dialog.startDownloading();
        }
        catch (IOException x)
        {
            state = STATE_CONNECTION_REFUSED;
            throw x;
        }
    }


    // The archive URL is the base URL with the info's "update" value appended; applyArguments
    // leaves the base ending in "/". For example, "srv/app/" and "pkg.zip" give "srv/app/pkg.zip".
    // The 300 is seconds of connect timeout.
    private void downloadUpdate() throws IOException
    {
        try
        {
            state = STATE_DOWNLOADING;
            updateFile = File.createTempFile("update", "zip");
            RemoteFileReader.download(settings.getProperty(URL_KEY) + updateInfo.getProperty(UPDATE_KEY), updateFile, 300);
            dialog.startCopying();
        }
        catch (IOException x)
        {
            state = STATE_DOWNLOAD_FAILED;
            throw x;
        }
    }


    // mkdir's result is ignored, so an existing tmpUpdate directory is reused. Either exception
    // from Unzipper becomes 24.
    private void unpack() throws NoSuchAlgorithmException, IOException
    {
        try
        {
            state = STATE_UNPACKING;
            tempDir = new File(updateFile.getParent() + File.separator + "tmpUpdate");
            tempDir.mkdir();
            new Unzipper().unzip(tempDir.getPath(), updateFile.getPath());
        }
        catch (NoSuchAlgorithmException x)
        {
            state = STATE_UNPACKING_FAILED;
            throw x;
        }
        catch (IOException x)
        {
            state = STATE_UNPACKING_FAILED;
            throw x;
        }
    }


    // Example: update.properties core=core-2.jar against a configuration with core=core-1.jar sets
    // core=core-2.jar, adds upd.core-2.jar with an empty value and copies core-2.jar. An equal
    // entry is only logged. An IOException stops the loop with 25 before saveConfig, so the file
    // on disk keeps its old content.
    private void copyLibs() throws IOException
    {
        try
        {
            state = STATE_COPYING;

            if (updateReader.getProperties() == null)
            {
                return;
            }

            Object[] libs = updateReader.getProperties().entrySet().toArray();

            for (int i = 0; i < libs.length; i++)
            {
                Map.Entry lib = (Map.Entry)libs[i];
                String key = lib.getKey().toString();

                // lib nur umkopieren,
                // wenn diese im Update anders is
                String currentLibVersion = configReader.getProperty(key);
                if (currentLibVersion != null && currentLibVersion.equals(lib.getValue()))
                {
                    LOG.info("Lib '" + currentLibVersion + "' ist bereits auf dem System vorhanden.");
                }
                else
                {
                    // Configuration-Property verändern
                    configReader.getProperties().put(key, lib.getValue());
                    configReader.getProperties().put("upd." + lib.getValue(), "");

                    copyLib(lib.getValue().toString());
                }
            }
        }
        catch (IOException x)
        {
            state = STATE_INSTALL_FAILED;
            throw x;
        }
    }


    // The name is resolved against the canonical unpack directory and must lie strictly below it.
    // An absolute name, or one such as "../x.jar", throws, and copyLibs turns that into 25.
    private void copyLib(String lib) throws IOException
    {
        // Lib muss innerhalb des entpackten Updates liegen
        File base = tempDir.getCanonicalFile();
        File source = new File(base, lib).getCanonicalFile();
        if (new File(lib).isAbsolute() || !source.getPath().startsWith(base.getPath() + File.separator))
        {
            throw new IOException("Ungültiger Lib-Name '" + lib + "'");
        }
        // Property PATH existiert nicht,
        // also lib ins lokale Verzeichnis kopieren.
        String dest;
        // PATH is joined by plain concatenation, so it needs a trailing separator: "lib/" and
        // "core-2.jar" give "lib/core-2.jar".
        if (settings.getProperty(PATH_KEY) != null)
        {
            dest = settings.getProperty(PATH_KEY) + lib;
        }
        else
        {
            dest = lib;
        }

        File f = new File(dest);
        // An existing destination is never overwritten, though copyLibs has already recorded the
        // new version in the configuration.
        if (f.exists())
        {
            LOG.info("Lib '" + lib + "' ist bereits auf dem System vorhanden.");
        }
        else
        {
            IoUtil.copyFile(tempDir + File.separator + lib, dest);
            LOG.info("Lib '" + lib + "' wurde kopiert.");
        }
    }


    // Rewrites the whole file from configReader; Properties.store adds the comment and a timestamp
    // line. The stream is closed even when storing fails, and an IOException becomes 25.
    private void saveConfig() throws IOException
    {
        try
        {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(settings.getProperty(CONFIG_FILE_KEY)));
            try
            {
                configReader.getProperties().store(out, "Configuration-Properties");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException x)
        {
            state = STATE_INSTALL_FAILED;
            throw x;
        }

    }


    // Called from both run and cancel, so it skips what is null or absent. The zip goes first,
    // then each entry of tempDir depth-first, then tempDir; whatever cannot be deleted is
    // scheduled with deleteOnExit.
    private void cleanup()
    {
        if (updateFile != null && !updateFile.delete()) updateFile.deleteOnExit();
        if (tempDir != null && tempDir.exists())
        {
            File[] files = tempDir.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (!delete(files[i]))
                    {
                        files[i].deleteOnExit();
                        continue;
                    }
                }
            }
            if (!tempDir.delete()) tempDir.deleteOnExit();
        }
    }


    /**
     * Löscht die Datei, ein Verzeichnis samt Inhalt.
     */
    private static boolean delete(File file)
    {
        // listFiles gives null for a plain file, which ends the recursion. The result covers only
        // this file; a child that remains makes the parent's delete fail.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            delete(files[i]);
        }
        return file.delete();
    }


    /**
     * User kann wärend des Updates abbrechen. Da jedoch nicht alle Typen von
     * Unterbrechungen sofort abgefangen werden können, wird nach einer
     * bestimmten Zeit ein destruktives <code>System.exit()</code> ausgeführt.
     */
    void cancel()
    {
        // Up to unpacking the work is dropped and the status is 99. Later, the calling thread (the
        // UI thread when the button fires) sleeps ten seconds before the process ends with
        // whatever state then holds.
        if (state <= STATE_UNPACKING)
        {
            cancelled = true;
            state = STATE_CANCELLED;
        }
        else
        {
            try
            {
                Thread.sleep(10000);
            }
            catch (InterruptedException e)
            {
            }
        }

        UiUtil.runOnUiThread(new Runnable()
        {
            public void run()
            {
                dialog.close();
            }
        });
        cleanup();
        System.exit(state);
    }


    // STATICS -----------------------------------------------------

    public static void main(String[] args)
    {
        // REDIRECT_LAUNCHER hands the remaining arguments to another launcher and ends with status
        // 0, without running this updater.
        if (handleRedirect(args))
        {
            System.exit(0);
            return;
        }

        // Application instanzieren
        try
        {
            // The Application gets a per-user directory .jfwupdate under the home directory; a
            // failure is only logged and the update continues.
            StringBuffer path = new StringBuffer();
            path.append(UiUtil.getHomeDirectory());
            path.append(File.separator);
            path.append(".jfwupdate");
            path.append(File.separator);

            new Application(args, JfwUpdater.class
                    , "JfwUpdater", path.toString(), new UpdateCallbacks(), null, null, true, false);
        }
        catch (InstantiationException x)
        {
            LOG.warn("Kann Application nicht anlegen", x);
        }
        catch (IOException x)
        {
            LOG.warn("Kann Application nicht anlegen", x);
        }

        // erstes handling
        args = filterArguments(args);
        args = splitArguments(args);

        // parameter übernehmen
        applyArguments(args);

        ResourceManager.getInstance().initialize();

        // Locale setzen
        Locale l = UiUtil.parseLocale(settings.getProperty("Locale"));
        Locale.setDefault(l);
        ResourceManager.getInstance().setLocale(l);

        // Updater ausführen
        JfwUpdater updater = new JfwUpdater();
        updater.run();
    }


    // Removes every REDIRECT_LAUNCHER and passes the rest on in order; null or empty arguments
    // return false.
    private static boolean handleRedirect(String[] args)
    {
        boolean redirect = false;
        List tmp = new ArrayList();
        if (args != null && args.length > 0)
        {
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equals("REDIRECT_LAUNCHER"))
                {
                    redirect = true;
                }
                else
                {
                    tmp.add(args[i]);
                }
            }
        }

        if (redirect)
        {
            ch.talterio.jfw.update2.UpdateLauncher.startFromArguments((String[])tmp.toArray(new String[0]));
        }

        return redirect;
    }


    /**
     * Returns informations about the available update or <code>null</code>, if
     * no update is available. This method does not perform an actual update.
     */
    public static Properties getUpdateInfo(String[] args)
    {
        // parameter übernehmen
        applyArguments(args);

        // Building an updater also sets the look and feel and creates a dialog that is never shown
        // here. The result is not compared with CURRENT_VERSION; null comes only from a failed
        // load.
        JfwUpdater updater = new JfwUpdater();
        try
        {
            updater.loadUpdateInfo();
        }
        catch (IOException x)
        {
            LOG.warn("Kann keine Informationen für ein Update finden. Entweder konnte keine Verbindung zum Server " +
                    "hergestellt werden, oder es ist kein Update-File verfügbar.");
            return null;
        }

        return updater.updateInfo.getProperties();
    }


    // Null leaves settings unchanged. Within one call, a later "KEY=" argument overwrites an
    // earlier one. The URL is then made to end in "/": if its last dot follows its last slash, the
    // tail becomes UPDATE_FILE, so "srv/app/info.xml" gives "srv/app/" and "info.xml", while
    // "srv/app" becomes "srv/app/".
    private static void applyArguments(String[] args)
    {
        if (args == null) return;

        // properties setzen
        for (int keyIndex = 0; keyIndex < KEYS.length; keyIndex++)
        {
            for (int argsIndex = 0; argsIndex < args.length; argsIndex++)
            {
                if (args[argsIndex].startsWith(KEYS[keyIndex] + "="))
                {
                    settings.put(KEYS[keyIndex], stripQuotes(args[argsIndex].substring(KEYS[keyIndex].length() + 1)));
                }
            }
        }

        // update-file bestimmen
        // präfix mit "/" abschliessen
        // wird gesetzt, falls kompletter URL mitgegeben wurde
        if (settings.get(URL_KEY) != null)
        {
            String url = settings.get(URL_KEY).toString();

            if (!url.endsWith("/"))
            {
                int idxSlash = url.lastIndexOf("/");
                int idxDot = url.lastIndexOf(".");
                if (idxSlash > 0 && idxDot > 0 && idxDot > idxSlash)
                {
                    settings.put(URL_KEY, url.substring(0, idxSlash + 1));
                    settings.put(UPDATE_FILE_KEY, url.substring(idxSlash + 1));
                }
                else settings.put(URL_KEY, url + "/");
            }
        }
    }


    // Removes every quote anywhere in the value, not only at the ends: 'a "b"' becomes a b.
    private static String stripQuotes(String str)
    {
        if (str.indexOf('\'') >= 0 || str.indexOf('\"') >= 0)
        {
            return str.replaceAll("'", "").replaceAll("\"", "");
        }
        return str;
    }


    /**
     * Wurde der Updater mit nur einem Argument aufgerufen, werden die darin
     * verketteten Parameter (KEY=wert) wieder getrennt.
     */
    static String[] splitArguments(String[] args)
    {
        if (args == null || args.length != 1) return args;

        // A match is a name up to the first "=" followed by either a double-quoted value ending at
        // whitespace or the end, or text up to the next whitespace or the end. URL=srv/app/
        // PATH="a b/" yields URL=srv/app/ and PATH="a b/". Text without "=" gives an empty array.
        String regex = ".+?=((\".*?\"(\\s|$))|(.*?(\\s|$)))";
        List list = new ArrayList();
        Matcher m = Pattern.compile(regex).matcher(args[0]);
        while (m.find())
        {
            list.add(m.group().trim());
        }

        args = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            args[i] = list.get(i).toString();
        }

        return args;
    }


    // Keeps, in order, each argument that starts with a known name, whether or not "=" follows;
    // "-verbose" is dropped. Null is returned unchanged.
    static String[] filterArguments(String[] args)
    {
        if (args == null) return args;

        List list = new ArrayList();
        for (int argIndex = 0; argIndex < args.length; argIndex++)
        {
            String arg = args[argIndex];

            for (int keyIndex = 0; keyIndex < KEYS.length; keyIndex++)
            {
                if (arg.startsWith(KEYS[keyIndex]))
                {
                    list.add(arg);
                    break;
                }
            }
        }

        args = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            args[i] = list.get(i).toString();
        }

        return args;
    }
}
