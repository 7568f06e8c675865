package ch.talterio.jfw.ui;

import ch.talterio.jfw.ResourceManager;

import javax.swing.JLabel;

/**
 * Label showing the localized text of a key.
 */
public class LocalizedLabel extends JLabel
{
    public LocalizedLabel(String key)
    {
        super(ResourceManager.getInstance().getString(key));
    }
}
