/*
 * Unit tests of the lines the update info reader builds for the updater and of its timeout
 * fallback. Each test first constructs an Application from a small config file in the temporary
 * folder; the reader then reads the shared settings and Application.config that this leaves
 * behind.
 */
package ch.talterio.jfw.update.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.Config;
import ch.talterio.jfw.UserContext;
import ch.talterio.jfw.callback.UpdateCallbacks;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The request lines and timeout of the update info reader.
 */
public class UpdateInfoReaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    /**
     * Every reader needs version and updaterurl, so they are always written, followed by the
     * test's own lines; the file path is returned.
     */
    private String config(String lines) throws Exception
    {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("version=1.0.0\nupdaterurl=http://localhost:1/update.xml\n" + lines).getBytes());
        return file.getPath();
    }


    @Test
    public void proxyPortIsSentOnlyWithProxyServer() throws Exception
    {
        // The Application is not kept: the test relies on the shared state it sets up, which
        // UserContext.getInstance() reads back below.
        new Application(null, getClass(), "Test", tmp.newFolder().getPath(), new UpdateCallbacks(), config(""), null,
                true, false);
        Properties settings = UserContext.getInstance().getSettings();
        // Settings changed after construction take effect, since each getLines call reads them
        // again.
        settings.setProperty("updaterproxymode", "man");
        settings.setProperty("updaterproxyserver", "proxy.example");
        settings.setProperty("updaterproxyport", "3128");

        List<String> lines = Arrays.asList(new UpdateInfoReader().getLines());
        // With a proxy server set, the order is URL, mode, server, port, then current version,
        // each value in quotes.
        assertEquals(Arrays.asList("URL=\"http://localhost:1/update.xml\"", "PROXY_MODE=\"man\"",
                "PROXY_SERVER=\"proxy.example\"", "PROXY_PORT=\"3128\"", "CURRENT_VERSION=\"1.0.0\""),
                lines.subList(0, 5));

        // Without a server both server and port lines disappear although the port is still set, so
        // CURRENT_VERSION moves to index 2 and Locale sits at index 4.
        settings.remove("updaterproxyserver");
        lines = Arrays.asList(new UpdateInfoReader().getLines());
        assertEquals("PROXY_MODE=\"man\"", lines.get(1));
        assertEquals("CURRENT_VERSION=\"1.0.0\"", lines.get(2));
        assertTrue(lines.get(4).startsWith("Locale="));
    }


    @Test
    public void missingOrZeroTimeoutFallsBackToTwentySeconds() throws Exception
    {
        // The method is private, so it is reached by reflection.
        Method timeout = UpdateInfoReader.class.getDeclaredMethod("getTimeoutSeconds");
        timeout.setAccessible(true);
        new Application(null, getClass(), "Test", tmp.newFolder().getPath(), new UpdateCallbacks(), config(""), null,
                true, false);
        UpdateInfoReader reader = new UpdateInfoReader();

        assertEquals(20L, timeout.invoke(reader));
        // Replacing Application.config changes the result of the same reader, so the timeout is
        // read at each call: 0 falls back to 20, while 5 is kept.
        Application.config = new Config(config("update.info.timeout=0"));
        assertEquals(20L, timeout.invoke(reader));
        Application.config = new Config(config("update.info.timeout=5"));
        assertEquals(5L, timeout.invoke(reader));
    }
}
