package ch.talterio.jfw.test;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.callback.UpdateCallbacks;
import ch.talterio.jfw.update2.UpdateLauncher;

import java.io.File;

import javax.swing.JFrame;

/**
 * The host application of the child JVM tests, built like example/ExampleApp. "launch" / "launch-silent"
 * calls UpdateLauncher.launch as the Update button does and exits with 1 when it returns; "check" creates
 * the application with update checks on and exits with 0 once the background check has ended.
 */
public class HostApp
{
    public static void main(String[] args) throws Exception
    {
        JFrame frame = new JFrame("Host");
        frame.setSize(200, 100);
        String userDir = System.getProperty("user.home") + File.separator + ".host" + File.separator;
        // Needs a first argument; only "check" turns the update check on.
        boolean check = args[0].equals("check");
        new Application(args, HostApp.class, "Host", userDir, new UpdateCallbacks(), null, frame, true, check);
        frame.setVisible(true);
        if (check)
        {
            // Waits for the thread named UpdateInfo-Thread if it exists at this moment.
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                if (t.getName().equals("UpdateInfo-Thread"))
                {
                    t.join();
                }
            }
            System.exit(0);
        }
        // "launch" passes true, as the example's button does; "launch-silent" passes false.
        UpdateLauncher.launch("configuration.properties", args[0].equals("launch"));
        // Reaching here means launch returned.
        System.exit(1);
    }
}
