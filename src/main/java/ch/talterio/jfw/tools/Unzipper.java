package ch.talterio.jfw.tools;

import ch.talterio.jfw.update.IoUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file.
 */
public class Unzipper
{
    /**
     * Unpacks every entry of the zip file, folders included, under targetDir.
     */
    public void unzip(String targetDir, String zipFile) throws IOException, NoSuchAlgorithmException
    {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try
        {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null)
            {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }

                file.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try
                {
                    IoUtil.copyStream(in, out);
                }
                finally
                {
                    out.close();
                }
            }
        }
        finally
        {
            in.close();
        }
    }
}
