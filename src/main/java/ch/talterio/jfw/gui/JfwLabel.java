package ch.talterio.jfw.gui;

import ch.talterio.jfw.ui.LocalizedLabel;

/**
 * Label showing the localized text of a key.
 */
public class JfwLabel extends LocalizedLabel
{
    public JfwLabel(String key)
    {
        // LocalizedLabel looks the key up once, at construction.
        super(key);
    }
}
