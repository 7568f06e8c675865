package ch.talterio.jfw.test;

import ch.talterio.jfw.update.info.UpdateListener;

/**
 * Listener named by updateinfo.listener.class in the tests: prints each report.
 */
public class RecordingListener implements UpdateListener
{
    public void reportUpdate(boolean updateAvailable, String currentVersion, String latestVersion)
    {
        // UpdateInfoIT looks for this exact line in the host output, so keep its order and single
        // spaces.
        System.out.println("REPORT " + updateAvailable + " " + currentVersion + " " + latestVersion);
    }
}
