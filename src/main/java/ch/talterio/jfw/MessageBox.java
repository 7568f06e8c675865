/*
 * Shows localized JOptionPane dialogs. Every shorter form ends in the twelve-argument showDialog.
 * That method looks texts up through ResourceManager and uses the application's name when no title
 * key is given. It can also remember an answer in UserContext's settings, which are written to
 * disk as soon as the user ticks the checkbox.
 */
package ch.talterio.jfw;

import java.awt.Component;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Localized message dialogs. The int arguments are those of JOptionPane.
 */
public class MessageBox
{
    static final Logger LOG = Logger.getLogger("jfw.MessageBox");


    public static void showError(Component parent, String titleKey, String messageKey)
    {
        showDialog(parent, titleKey, messageKey, null, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
    }


    public static void showInfo(Component parent, String titleKey, String messageKey)
    {
        showDialog(parent, titleKey, messageKey);
    }


    public static void showMessage(Component parent, String key)
    {
        showDialog(parent, null, key);
    }


    public static void showMessage(Component parent, String titleKey, String key)
    {
        showDialog(parent, titleKey, key);
    }


    public static void showMessage(Component parent, String titleKey, String key, String[] params)
    {
        showDialog(parent, titleKey, key, params, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
    }


    public static int showDialog(Component parent, String titleKey, String key)
    {
        return showDialog(parent, titleKey, key, null, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
    }


    public static int showDialog(Component parent, String titleKey, String key, String[] params, int messageType,
            int optionType)
    {
        return showDialog(parent, titleKey, key, params, messageType, optionType, null, null, null, null, null, null);
    }


    /**
     * Shows the dialog and returns the chosen option. With a checkboxKey the dialog offers a "never show again"
     * checkbox: when ticked, the answer is stored under answerKey in the user's settings and the tip is shown;
     * while an answer is stored, the dialog is not shown and the stored answer is returned.
     */
    public static int showDialog(Component parent, String titleKey, String key, String[] params, int messageType,
            int optionType, Icon icon, Object[] options, String answerKey, String checkboxKey, String tipTitleKey,
            String tipKey)
    {
        // Without an answerKey the settings are never read or written, so a checkbox can still be
        // shown but its choice is not kept.
        Properties settings = answerKey == null ? null : UserContext.getInstance().getSettings();
        if (settings != null && settings.getProperty(answerKey) != null)
        {
            // A stored answer skips the dialog entirely. A non-numeric stored value makes parseInt
            // throw NumberFormatException.
            return Integer.parseInt(settings.getProperty(answerKey));
        }

        ResourceManager rm = ResourceManager.getInstance();
        Object message = rm.getString(key, params);
        JCheckBox checkBox = null;
        if (checkboxKey != null)
        {
            checkBox = new JCheckBox(rm.getString(checkboxKey));
            // Passing an Object array as the message makes JOptionPane stack the text above the
            // checkbox.
            message = new Object[]{message, checkBox};
        }
        // A null titleKey uses Application.instance's name, so an Application must exist first.
        String title = titleKey == null ? Application.instance.getName() : rm.getString(titleKey);

        // Returns the index of the chosen option when options are given, otherwise the YES/NO/OK
        // constant. Closing the window gives CLOSED_OPTION (-1), which is stored like any other
        // answer.
        int answer = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, null);

        if (settings != null && checkBox != null && checkBox.isSelected())
        {
            // For example, choosing the second of two options stores "1" under answerKey.
            settings.setProperty(answerKey, String.valueOf(answer));
            try
            {
                // A failed save is only logged. The answer stays in memory for this run but is
                // gone after a restart.
                UserContext.getInstance().save();
            }
            catch (IOException x)
            {
                LOG.warn("Kann Antwort nicht speichern", x);
            }
            if (tipKey != null)
            {
                // The tip goes through the three-argument form, so it is a plain information
                // dialog that cannot itself be suppressed.
                showDialog(parent, tipTitleKey, tipKey);
            }
        }
        return answer;
    }
}
