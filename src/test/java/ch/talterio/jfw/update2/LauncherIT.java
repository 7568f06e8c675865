/*
 * Integration tests of the host application's interactive update ("launch") and of the redirect
 * update the updater jar runs with REDIRECT_LAUNCHER. setUp points the configuration at the test
 * server and makes restart.sh the Linux executable, a script that writes its arguments to
 * restarted.txt so that a restart shows up as a file. Each run answers dialogs by rules, and a
 * finished update is checked by the new library, the restart arguments and the rewritten .lax
 * class path.
 */
package ch.talterio.jfw.update2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talterio.jfw.test.InstallFolder;
import ch.talterio.jfw.test.InstallFolder.Result;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The interactive update from the application and the redirect update through the updater jar.
 */
public class LauncherIT
{
    /**
     * The lib.launcher line is what makes the .lax class path point at the new library after the
     * update.
     */
    private static final String LIBS = "lib.demo=demo-lib-1.1.jar\nlib.launcher=demo-lib-1.1.jar\n";

    @Rule
    public InstallFolder install = new InstallFolder();


    @Before
    public void setUp() throws Exception
    {
        install.write("configuration.properties", install.read("configuration.properties")
                .replace("http://localhost:8000/update.xml", install.url("update.xml"))
                .replace("linux.executable.name=demo-app", "linux.executable.name=restart.sh"));
        // The script must be executable for the launcher to start it as the application.
        install.write("restart.sh", "#!/bin/sh\necho \"$@\" > restarted.txt\n");
        new File(install.dir, "restart.sh").setExecutable(true);
    }


    /**
     * The restart happens in a separate process after the host or updater has ended, so the file
     * is awaited for up to 50 times 200 ms, 10 seconds.
     */
    private void assertInstalledAndRestarted() throws Exception
    {
        File restarted = new File(install.dir, "restarted.txt");
        for (int i = 0; i < 50 && !restarted.exists(); i++)
        {
            Thread.sleep(200);
        }
        assertEquals("noupdatecheck\n", install.read("restarted.txt"));
        assertEquals("library demo-lib-1.1.jar", install.read("demo-lib-1.1.jar"));
        assertTrue(install.read("demo-app.lax").contains("\nlax.class.path=demo-lib-1.1.jar;lax.jar\n"));
    }


    @Test
    public void interactiveUpdateInstallsAndRestartsApplication() throws Exception
    {
        install.serve("1.1.0", LIBS);
        // The run only ends if the updater's output is read while it runs.
        install.env.put("_JAVA_OPTIONS", "-verbose:class"); // more output of the updater than a pipe holds

        // The rules accept the firewall question, choose to install now and confirm the success
        // message.
        Result result = install.runHost("firewall=OK;Install_it_now=OK;successfully=OK", "launch");

        assertEquals(result.output, 0, result.exitCode);
        assertTrue(result.output.contains("An update is available: Demo 2026 1.0.0 -> Demo 2026 1.1.0."));
        assertInstalledAndRestarted();
    }


    @Test
    public void launchEndsAtEachRefusalWithItsMessage() throws Exception
    {
        // The served version equals the installed one, so there is no update.
        install.serve("1.0.0", LIBS);
        // Cancel at the firewall question ends with 1 before any request reaches the server.
        Result result = install.runHost("firewall=Cancel", "launch");
        assertEquals(1, result.exitCode);
        assertTrue(install.requests.isEmpty());

        // Cancel while loading also ends with 1, and no no-update notice follows.
        result = install.runHost("firewall=OK;Loading=Cancel", "launch");
        assertEquals(1, result.exitCode);
        assertFalse(result.output.contains("No update"));

        // After this run with "+OK", the next run no longer asks the firewall question.
        result = install.runHost("firewall=+OK;will_not=OK;No_update=OK", "launch");
        assertTrue(result.output, result.output.contains("No update is available: the installed version is up to date. | OK"));
        assertTrue(result.output.contains("The notice will not be shown again."));

        result = install.runHost("No_update=+OK;will_not=OK", "launch-silent");
        assertFalse("stored answer skips the notice", result.output.contains("firewall"));
        // The notice of the silent launch lists its buttons, including the option to hide it.
        assertTrue(result.output.contains("up to date. | Do not show this notice again | OK"));

        // Another product name makes the notice name the offered version and the server URL to
        // check.
        install.serve("1.1.0", LIBS, "product=Other");
        result = install.runHost("not_an_update=OK", "launch");
        assertTrue(result.output.contains("offers Other 2026 1.1.0, which is not an update of this application. "
                + "Check the update server " + install.url("update.xml")));

        // Without update info on the server, loading it fails with its own message.
        install.served.remove("/update.xml");
        result = install.runHost("could_not=OK", "launch");
        assertTrue(result.output.contains("The update information could not be loaded."));

        install.serve("1.1.0", LIBS);
        install.served.remove("/update.zip");
        // With the archive missing the update fails, the host exits with 1 and the application is
        // not restarted.
        result = install.runHost("Install_it_now=OK;could_not=OK;update_failed=OK", "launch");
        assertEquals(1, result.exitCode);
        assertTrue(result.output.contains("The update failed."));
        assertFalse(new File(install.dir, "restarted.txt").exists());

        install.served.remove("/update.xml");
        // With the timeout set to -1 and no update info served, the launch still ends with 1.
        install.write("configuration.properties", install.read("configuration.properties").replace("timeout=20", "timeout=-1"));
        assertEquals(1, install.runHost("could_not=OK", "launch").exitCode);
    }


    @Test
    public void linuxChoosesSudoToolOfDesktopSession() throws Exception
    {
        install.serve("1.1.0", LIBS);
        String rules = "firewall=OK;Install_it_now=OK;successfully=OK;update_failed=OK";
        // With GNOME_DESKTOP_SESSION_ID set gksu is called; without it, kdesu is called as long as
        // KDE_FULL_SESSION is present, even as "false"; with neither, the update fails with a
        // German message about the configuration.
        install.env.put("KDE_FULL_SESSION", "false");
        install.env.put("GNOME_DESKTOP_SESSION_ID", "1");
        assertTrue(install.runHost(rules, "launch").output.contains("Aufruf des Updates: gksu "));
        install.env.remove("GNOME_DESKTOP_SESSION_ID");
        assertTrue(install.runHost(rules, "launch").output.contains("Aufruf des Updates: kdesu "));
        install.env.remove("KDE_FULL_SESSION");
        Result result = install.runHost(rules, "launch");
        assertTrue(result.output.contains("Das Update kann mit der gegebenen Konfiguration nicht"));
        assertTrue(result.output.contains("The update failed."));
    }


    @Test
    public void redirectUpdateRunsUpdateAndRestartsApplication() throws Exception
    {
        // The served info carries an extra additional.Files line here.
        install.serve("1.1.0", LIBS, "additional.Files=true");

        // CONFIG_FILE is quoted here and unquoted in the second run, and both forms work.
        Result result = install.runUpdater("successfully=OK", "REDIRECT_LAUNCHER", "CONFIG_FILE=\"configuration.properties\"");

        assertEquals(result.output, 0, result.exitCode);
        assertInstalledAndRestarted();

        // Removing the archive and the marker file lets the failing run show that no restart
        // happens.
        install.served.remove("/update.zip");
        new File(install.dir, "restarted.txt").delete();
        result = install.runUpdater("could_not=OK;update_failed=OK", "REDIRECT_LAUNCHER", "CONFIG_FILE=configuration.properties");
        assertTrue(result.output.contains("The update failed."));
        assertFalse(new File(install.dir, "restarted.txt").exists());

        // the application starts the updater jar and exits
        result = install.runHost("firewall=OK;Install_it_now=OK;could_not=OK;reached=OK;update_failed=OK", "launch");
        assertEquals(result.output, 0, result.exitCode);
    }
}
