package ch.talterio.jfw.tools;

import java.io.File;
import java.net.URISyntaxException;

/**
 * The folder a class was loaded from: the folder of its jar, or its class folder.
 */
public class AppPaths
{
    private String baseDir;


    private AppPaths(String baseDir)
    {
        this.baseDir = baseDir;
    }


    public static AppPaths getInstance(Class cls)
    {
        File location;
        try
        {
            location = new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (URISyntaxException x)
        {
            // An unparsable location surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(x);
        }

        // A jar gives its folder, a class folder itself: /opt/app/x.jar gives "/opt/app/".
        File dir = location.isFile() ? location.getAbsoluteFile().getParentFile() : location.getAbsoluteFile();
        return new AppPaths(dir.getPath() + File.separator);
    }


    /**
     * Returns the folder, ending in a separator.
     */
    public String getBaseDir()
    {
        return baseDir;
    }
}
