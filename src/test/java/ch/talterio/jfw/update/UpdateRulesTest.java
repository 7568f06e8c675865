/*
 * Unit tests for the plain rules of the updater: filtering and splitting its arguments, reading
 * update info as XML or as plain properties, the proxy modes of the remote reader, and comparing
 * versions. The proxy test reads update info through a file URL in the temporary folder and checks
 * JVM-wide system properties.
 */
package ch.talterio.jfw.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the updater program rests on: its arguments, the update info formats, the proxy modes and versions.
 */
public class UpdateRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    @Test
    public void argumentsAreFilteredAndSplit()
    {
        // The noupdatecheck argument is dropped and the others keep their order.
        assertArrayEquals(new String[]{"URL=http://h/update.xml", "PATH=lib/"},
                JfwUpdater.filterArguments(new String[]{"URL=http://h/update.xml", "noupdatecheck", "PATH=lib/"}));

        // A single argument holding several pairs is split at spaces outside quotes, and the
        // quotes stay in the result.
        assertArrayEquals(new String[]{"URL=\"http://h/a b/update.xml\"", "PATH=lib/", "Locale=de_CH"},
                JfwUpdater.splitArguments(new String[]{"URL=\"http://h/a b/update.xml\" PATH=lib/ Locale=de_CH"}));
        // With two or more arguments nothing is split, even when one contains a space, as "URL=a
        // b" shows.
        String[] two = {"URL=a b", "PATH=c"};
        assertArrayEquals(two, JfwUpdater.splitArguments(two));
    }


    @Test
    public void updateInfoIsReadAsXmlOrAsPlainProperties() throws Exception
    {
        Properties xml = new Properties();
        PropertiesLoader.load(xml, new ByteArrayInputStream(("<?xml version=\"1.0\"?><!DOCTYPE properties SYSTEM "
                + "\"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"version\">1.1.0</entry></properties>")
                .getBytes()));
        assertEquals("1.1.0", xml.getProperty("version"));

        Properties plain = new Properties();
        PropertiesLoader.load(plain, new ByteArrayInputStream("# info\nversion=1.2.0\n".getBytes()));
        assertEquals("1.2.0", plain.getProperty("version"));
    }


    @Test
    public void proxyModesSetProxyOnlyWhenAsked() throws Exception
    {
        File info = tmp.newFile("update.xml");
        Files.write(info.toPath(), "version=1.1.0\n".getBytes());
        String base = tmp.getRoot().toURI().toString();
        // System properties live for the whole JVM, so a proxy host left by an earlier "man" run
        // would make the null checks below fail.
        System.clearProperty("http.proxyHost");

        RemotePropertyReader reader = new RemotePropertyReader(base, "update.xml", "no_proxy", "proxy.example", "3128");
        assertEquals("1.1.0", reader.getProperty("version"));
        assertNull(System.getProperty("http.proxyHost"));
        new RemotePropertyReader(base, "update.xml", null, "proxy.example", "3128");
        assertNull(System.getProperty("http.proxyHost"));
        // The auto-mode check only runs when http_proxy is unset, since in that mode the outcome
        // can depend on the environment.
        if (System.getenv("http_proxy") == null)
        {
            new RemotePropertyReader(base, "update.xml", "auto", "proxy.example", "3128");
            assertNull(System.getProperty("http.proxyHost"));
        }

        // Only "man" sets host, port and proxySet; null and "no_proxy" left the host unset above.
        new RemotePropertyReader(base, "update.xml", "man", "proxy.example", "3128");
        assertEquals("proxy.example", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("true", System.getProperty("http.proxySet"));
    }


    @Test
    public void versionsCompareWithinOneProductAndYear()
    {
        Version current = new Version("Demo", "2026", "1.9.0");
        assertTrue(current.isValid());
        // Product names match ignoring case and surrounding spaces, and version parts compare as
        // numbers, so 1.9.0 is below 1.10.0 although as text it would sort after it.
        assertTrue(current.compareTo(new Version(" demo ", "2026", "1.10.0")) < 0);
        assertTrue(current.compareTo(new Version("Demo", "2026", "1.9.0")) == 0);
        assertTrue(current.compareTo(new Version("Demo", "2026", "1.8.5")) > 0);

        // A part that is not a number makes the version invalid, and it then prints as 0.0.0.
        Version invalid = new Version("Demo", "2026", "1.x.3");
        assertFalse(invalid.isValid());
        assertEquals("Demo 2026 0.0.0", invalid.toString());
        // Two-part versions compare as numbers as well: 10 is above 9.
        assertTrue(new Version("Demo", "2026", "1.10").compareTo(new Version("Demo", "2026", "1.9")) < 0);

        Version otherYear = new Version("Demo", "2025", "2.0.0");
        assertFalse(current.sameProductAs(otherYear));
        // A version of another year is not the same product and compares as equal, so it never
        // counts as newer.
        assertEquals(0, current.compareTo(otherYear));
        assertFalse(current.sameProductAs(new Version("Other", "2026", "1.9.0")));
    }
}
