package ch.talterio.jfw.gui;

import ch.talterio.jfw.ResourceManager;

import javax.swing.JButton;

/**
 * Button showing the localized text of a key.
 */
public class JfwButton extends JButton
{
    public JfwButton(String key)
    {
        // Looked up once; an unknown key becomes the text as it stands.
        super(ResourceManager.getInstance().getString(key));
    }
}
