/*
 * Integration tests that run the updater program as a separate process in a throwaway install
 * folder, served by the local HTTP server of InstallFolder. Each run gets rules that answer its
 * dialogs by matching words of a message to a button, and each test checks the exit code, the
 * output and the files left behind. The exit codes seen are 100 for success, 99 for cancel, and 22
 * to 25 for an unreachable server, a failed unpack, a failed download and a failed install.
 */
package ch.talterio.jfw.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.talterio.jfw.test.InstallFolder;
import ch.talterio.jfw.test.InstallFolder.Result;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The updater program in an install folder, its Cancel button and the update info query.
 */
public class UpdaterIT
{
    /**
     * Rules are "words=button" pairs separated by ";"; these confirm every success or failure
     * message with OK so the process can end on its own.
     */
    private static final String RESULT_RULES = "successfully=OK;could_not=OK;cannot=OK";

    @Rule
    public InstallFolder install = new InstallFolder();


    @Before
    public void setUp() throws Exception
    {
        // The extra library is listed unchanged in the served update, so a test can check that it
        // is not copied again.
        install.write("configuration.properties", install.read("configuration.properties") + "lib.same=same-1.0.jar\n");
        install.serve("1.1.0", "lib.demo=demo-lib-1.1.jar\nlib.same=same-1.0.jar\n");
    }


    private Properties config() throws Exception
    {
        Properties config = new Properties();
        config.load(new StringReader(install.read("configuration.properties")));
        return config;
    }


    @Test
    public void updaterInstallsChangedLibrariesAndExitsWithSuccess() throws Exception
    {
        Result result = install.runUpdater(RESULT_RULES, "URL=" + install.url("update.xml"));

        assertEquals(result.output, 100, result.exitCode);
        assertTrue(result.output.contains("The update was installed successfully."));
        assertEquals("library demo-lib-1.1.jar", install.read("demo-lib-1.1.jar"));
        assertFalse("an unchanged library is not copied", new File(install.dir, "same-1.0.jar").exists());
        Properties config = config();
        assertEquals("demo-lib-1.1.jar", config.getProperty("lib.demo"));
        // Each library the update installed gets an empty upd. entry; the unchanged one gets none.
        assertEquals("", config.getProperty("upd.demo-lib-1.1.jar"));
        assertNull(config.getProperty("upd.same-1.0.jar"));
    }


    @Test
    public void argumentsJoinedInOneArgumentAreSplit() throws Exception
    {
        // PATH below points at this folder, so it has to exist before the run.
        new File(install.dir, "target").mkdir();
        // All three arguments arrive joined in one string and must be split at spaces outside the
        // quotes for the library to land under target.
        Result result = install.runUpdater(RESULT_RULES,
                "URL=\"" + install.url("update.xml") + "\" PATH=\"" + install.dir + "/target/\" CONFIG_FILE=configuration.properties");

        assertEquals(result.output, 100, result.exitCode);
        assertTrue(new File(install.dir, "target/demo-lib-1.1.jar").exists());
    }


    @Test
    public void cancelInStatusDialogEndsUpdaterBeforeCopying() throws Exception
    {
        // The handler sleeps without ever answering, which keeps the updater in its Connecting
        // dialog long enough for the Cancel rule to fire.
        install.server.createContext("/slow/", exchange -> {
            try
            {
                Thread.sleep(15000);
            }
            catch (InterruptedException x)
            {
                // server stopped
            }
        });

        Result result = install.runUpdater("Connecting=Cancel", "URL=" + install.url("slow/update.xml"));

        assertEquals(result.output, 99, result.exitCode);
        assertFalse(new File(install.dir, "demo-lib-1.1.jar").exists());
    }


    @Test
    public void eachFailureEndsWithItsStateAndMessage() throws Exception
    {
        // Opening and closing a socket on port 0 yields a port that was free a moment ago, so
        // nothing listens there when the updater connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        Result result = install.runUpdater(RESULT_RULES, "URL=http://localhost:" + closedPort + "/update.xml");
        assertEquals(22, result.exitCode);
        assertTrue(result.output.contains("The update server cannot be reached."));

        // Serving bytes that are not an archive under the update file name makes unpacking fail
        // with 24.
        install.served.put("/update.zip", "no zip".getBytes());
        result = install.runUpdater(RESULT_RULES, "URL=" + install.url("update.xml"));
        assertEquals(24, result.exitCode);
        assertTrue(result.output.contains("The update could not be unpacked."));

        // Once the entry is removed the archive cannot be downloaded, giving 23.
        install.served.remove("/update.zip");
        result = install.runUpdater(RESULT_RULES, "URL=" + install.url("update.xml"));
        assertEquals(23, result.exitCode);
        assertTrue(result.output.contains("The update could not be downloaded."));

        // A library line with an absolute path outside the install folder makes installing fail
        // with 25 and leaves the configuration without that key.
        install.serve("1.1.0", "lib.evil=/etc/hostname\n");
        result = install.runUpdater(RESULT_RULES, "URL=" + install.url("update.xml"));
        assertEquals(25, result.exitCode);
        assertTrue(result.output.contains("The update could not be installed."));
        assertNull(config().getProperty("lib.evil"));
    }


    @Test
    public void updateInfoQueryReturnsServedPropertiesOrNull() throws Exception
    {
        // The returned properties are the served update info, including the name of the archive
        // under "update".
        Properties info = JfwUpdater.getUpdateInfo(new String[]{"URL=\"" + install.url("update.xml") + "\""});
        assertEquals("1.1.0", info.getProperty("version"));
        assertEquals("update.zip", info.getProperty("update"));

        // With the server stopped the query returns null rather than throwing.
        install.server.stop(0);
        assertNull(JfwUpdater.getUpdateInfo(new String[]{"URL=\"" + install.url("update.xml") + "\""}));
    }


    @Test
    public void urlWithoutFileNameAsksForDefaultUpdateFile() throws Exception
    {
        // A URL with no file name gets UPDATE_FILE appended, while a URL ending in a file name is
        // used as it is; requests records the paths in arrival order.
        JfwUpdater.getUpdateInfo(new String[]{"URL=" + install.url("sub"), "UPDATE_FILE=update.xml"});
        JfwUpdater.getUpdateInfo(new String[]{"URL=" + install.url("sub/info.xml")});

        assertEquals("/sub/update.xml", install.requests.get(0));
        assertEquals("/sub/info.xml", install.requests.get(1));
    }
}
