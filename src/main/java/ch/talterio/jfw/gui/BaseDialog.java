package ch.talterio.jfw.gui;

import ch.talterio.jfw.ResourceManager;

import java.awt.Frame;

/**
 * Dialog of the framework with a localized title.
 */
public class BaseDialog extends ch.talterio.jfw.ui.BaseDialog
{
    public BaseDialog(Frame owner, String titleKey, boolean modal)
    {
        super(owner);
        setModal(modal);
        // The title key goes through ResourceManager; an unknown key shows as the title as it
        // stands.
        setTitle(titleKey, null);
    }


    /**
     * Sets the localized text of the key as title, with {0}, {1}... replaced by the parameters.
     */
    public void setTitle(String key, String[] params)
    {
        super.setTitle(ResourceManager.getInstance().getString(key, params));
    }
}
