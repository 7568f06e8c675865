/*
 * Extracts a zip archive into a target folder. Before anything is written, each entry's resolved
 * path is checked against the folder's canonical path. File contents are copied with
 * IoUtil.copyStream.
 */
package ch.talterio.jfw.tools;

import ch.talterio.jfw.update.IoUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip file.
 */
public class Unzipper
{
    /**
     * Unpacks every entry of the zip file, folders included, under targetDir; a file that is no zip
     * throws a ZipException, an entry that would land outside targetDir an IOException.
     */
    public void unzip(String targetDir, String zipFile) throws IOException, NoSuchAlgorithmException
    {
        // The trailing separator stops a sibling such as /tmp/appX from passing the prefix test
        // for /tmp/app.
        String base = new File(targetDir).getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try
        {
            for (Enumeration entries = zip.entries(); entries.hasMoreElements();)
            {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                File file = new File(targetDir, entry.getName());
                // Canonical paths resolve ".." segments and links, so an entry like ../x.jar lands
                // outside base and aborts the extraction. Files written before that entry remain.
                if (!file.getCanonicalPath().startsWith(base))
                {
                    throw new IOException("Eintrag '" + entry.getName() + "' liegt ausserhalb von " + targetDir);
                }
                if (entry.isDirectory())
                {
                    // A folder that already exists is fine here.
                    file.mkdirs();
                    continue;
                }

                // Parent folders are created here because an archive may list a file without
                // separate entries for its folders.
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try
                {
                    IoUtil.copyStream(in, out);
                }
                finally
                {
                    out.close();
                    in.close();
                }
            }
        }
        finally
        {
            // Closing the ZipFile releases the archive even when an entry fails.
            zip.close();
        }
    }
}
