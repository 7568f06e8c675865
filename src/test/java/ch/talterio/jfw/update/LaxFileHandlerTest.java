/*
 * Tests that updating the launcher files rewrites the lax.class.path line of each .lax file in the
 * application base folder with the lib.launcher value read from a given configuration file.
 */
package ch.talterio.jfw.update;

import static org.junit.Assert.assertEquals;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.tools.AppPaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher files of the application folder.
 */
public class LaxFileHandlerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    @Test
    public void classPathOfEveryLaxFilePointsAtLauncherLibrary() throws Exception
    {
        File config = tmp.newFile("configuration.properties");
        Files.write(config.toPath(), "lib.launcher=lib/app-2.0.jar\n".getBytes());
        // The .lax file goes into the real base folder, not the temporary one, which is why the
        // finally block deletes it.
        File lax = new File(AppPaths.getInstance(Application.class).getBaseDir(), "test.lax");
        Files.write(lax.toPath(), "# lax.class.path=old\nlax.main.class=Main\nlax.class.path=app-1.0.jar;lax.jar\n  lax.class.path=kept\n"
                .getBytes());
        try
        {
            LaxFileHandler.update(config);

            // Only the first class path entry before ";" is replaced, so "app-1.0.jar;lax.jar"
            // becomes "lib/app-2.0.jar;lax.jar". The commented line and the indented line stay as
            // they were.
            assertEquals("# lax.class.path=old\nlax.main.class=Main\nlax.class.path=lib/app-2.0.jar;lax.jar\n  lax.class.path=kept\n",
                    new String(Files.readAllBytes(lax.toPath())));
        }
        finally
        {
            lax.delete();
        }
    }
}
