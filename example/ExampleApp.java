/*
 * Starts a minimal host application: a window whose Update button passes configuration.properties
 * to UpdateLauncher.launch, then an Application with a per-user folder under the home directory
 * and update checks on. The Application is created before the window is shown, so
 * Application.instance and the configuration are set before the button can be clicked.
 */
import ch.talterio.jfw.Application;
import ch.talterio.jfw.callback.UpdateCallbacks;
import ch.talterio.jfw.update2.UpdateLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The shortest host application: a main window with an Update button, update checks on.
 */
public class ExampleApp
{
    public static void main(String[] args) throws Exception
    {
        JFrame frame = new JFrame("Example");
        JButton updateButton = new JButton("Update");
        updateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                UpdateLauncher.launch("configuration.properties", true);
            }
        });
        frame.add(updateButton);
        frame.setSize(300, 120);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        String userDir = System.getProperty("user.home") + File.separator + ".jfw-example" + File.separator;
        // A null config file means configuration.properties in the working folder. The last true
        // starts the background check unless the arguments hold noupdatecheck.
        new Application(args, ExampleApp.class, "Example", userDir, new UpdateCallbacks(), null, frame, true, true);
        frame.setVisible(true);
    }
}
