package ch.talterio.jfw.ui;

import ch.talterio.jfw.gui.JfwButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog of the framework with a return value.
 */
public class BaseDialog extends JDialog
{
    /**
     * Buttons of setButtons: a Cancel button.
     */
    public static final int CANCEL = 2;

    /**
     * Stays 0 until Cancel sets it; closing by the window frame leaves it unchanged.
     */
    private int returnValue;


    public BaseDialog(Frame owner)
    {
        super(owner);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }


    /**
     * Shows the dialog; a modal dialog returns the return value once it is closed.
     */
    public int showDialog()
    {
        setLocationRelativeTo(getOwner());
        // Blocks only for a modal dialog; a non-modal one returns the current value at once.
        setVisible(true);
        return returnValue;
    }


    public void close()
    {
        setVisible(false);
        dispose();
    }


    /**
     * Adds the buttons below the content; CANCEL adds a Cancel button, which sets the return value to CANCEL
     * and closes the dialog.
     */
    public void setButtons(int buttons)
    {
        // Any value other than CANCEL adds nothing.
        if (buttons != CANCEL)
        {
            return;
        }

        JfwButton cancelButton = new JfwButton("_buttonCancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // Set before close, so showDialog, which resumes once the dialog hides, returns
                // CANCEL.
                returnValue = CANCEL;
                close();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }


    public int getReturnValue()
    {
        return returnValue;
    }
}
