/*
 * Integration tests for the background update check a host application runs at start, in an
 * install folder whose configuration points at the local test server. The host runs as a separate
 * process with the argument "check", and the tests read its output and the requests the server
 * received.
 */
package ch.talterio.jfw.update.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talterio.jfw.test.InstallFolder;
import ch.talterio.jfw.test.InstallFolder.Result;
import ch.talterio.jfw.test.RecordingListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The background update check an application runs at start.
 */
public class UpdateInfoIT
{
    @Rule
    public InstallFolder install = new InstallFolder();


    @Before
    public void setUp() throws Exception
    {
        // The test server's port changes per run, so the default updater URL is replaced with this
        // run's URL.
        install.write("configuration.properties", install.read("configuration.properties")
                .replace("http://localhost:8000/update.xml", install.url("update.xml")));
    }


    @Test
    public void checkReportsNewerVersionToConfiguredListener() throws Exception
    {
        // The class named under updateinfo.listener.class receives the result and prints it as a
        // REPORT line with availability, current and latest version.
        install.write("configuration.properties", install.read("configuration.properties")
                + "updateinfo.listener.class=" + RecordingListener.class.getName() + "\n");
        install.serve("1.1.0", "lib.demo=demo-lib-1.1.jar\n");

        Result result = install.runHost("", "check");

        assertEquals(result.output, 0, result.exitCode);
        assertTrue(result.output, result.output.contains("REPORT true 1.0.0 1.1.0"));
    }


    @Test
    public void onlyNewerVersionOfSameProductAndYearIsReported() throws Exception
    {
        install.serve("1.1.0", "lib.demo=demo-lib-1.1.jar\n");
        Result result = install.runHost("", "check");
        // This German line is what the host prints for a newer version, with the installed one in
        // brackets.
        assertTrue(result.output, result.output.contains("Version: 1.1.0 (Aktuell: 1.0.0)"));

        install.serve("1.0.0", "lib.demo=demo-lib-1.0.jar\n");
        result = install.runHost("", "check");
        assertFalse(result.output.contains("Version: 1.0.0"));

        // The extra year line gives the same newer version another year, which is not reported.
        install.serve("1.1.0", "lib.demo=demo-lib-1.1.jar\n", "year=2025");
        result = install.runHost("", "check");
        assertFalse(result.output.contains("Version: 1.1.0"));

        // Clearing the recorded requests first lets the empty list prove that noupdatecheck sends
        // no request at all.
        install.requests.clear();
        install.runHost("", "check", "noupdatecheck");
        assertTrue(install.requests.isEmpty());
    }
}
