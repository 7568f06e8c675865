/*
 * Tests that unzipping writes every entry of an archive into the target folder, creating the
 * folders it needs, and refuses an entry whose path climbs out of the target. Both tests build a
 * small archive on the fly in a JUnit temporary folder, so nothing is left behind after the run.
 */
package ch.talterio.jfw.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnzipperTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    /**
     * Each name becomes one entry whose content is the name's own bytes, so a test can check both
     * path and content from one string. A name ending in "/" gets no bytes and stands for a
     * folder.
     */
    private File zip(String... entries) throws IOException
    {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            for (String entry : entries)
            {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
            }
        }
        return file;
    }


    @Test
    public void unpacksEveryEntryWithItsFoldersUnderTarget() throws Exception
    {
        File target = tmp.newFolder();
        // The target folder comes first and the archive path second.
        new Unzipper().unzip(target.getPath(), zip("update.properties", "empty/", "lib/sub/a.jar").getPath());

        assertEquals("update.properties", new String(Files.readAllBytes(new File(target, "update.properties").toPath())));
        assertTrue(new File(target, "empty").isDirectory());
        assertEquals("lib/sub/a.jar", new String(Files.readAllBytes(new File(target, "lib/sub/a.jar").toPath())));
    }


    @Test
    public void rejectsEntriesOutsideTarget() throws Exception
    {
        File target = tmp.newFolder();
        try
        {
            new Unzipper().unzip(target.getPath(), zip("../outside.jar").getPath());
            fail();
        }
        catch (IOException x)
        {
            // The exception alone is not enough: the check that no file appeared beside the target
            // shows the rejected entry was not written before the failure.
            assertTrue(!new File(target.getParentFile(), "outside.jar").exists());
        }
    }
}
