package ch.talterio.jfw.update;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class PropertiesLoader
{
    private PropertiesLoader()
    {
        // utility class
    }


    /**
     * Loads Java's properties XML format, or a plain key=value file when the content does not start
     * with '&lt;'.
     */
    static void load(Properties properties, InputStream in) throws IOException
    {
        // The whole input is held in memory so it can be tested first and then parsed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        IoUtil.copyStream(in, buffer);
        byte[] content = buffer.toByteArray();

        // ISO-8859-1 maps every byte to a character, so decoding never fails; leading whitespace
        // is ignored.
        if (new String(content, "ISO-8859-1").trim().startsWith("<"))
        {
            properties.loadFromXML(new ByteArrayInputStream(content));
        }
        else
        {
            properties.load(new ByteArrayInputStream(content));
        }
    }
}
