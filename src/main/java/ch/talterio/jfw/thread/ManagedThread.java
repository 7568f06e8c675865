package ch.talterio.jfw.thread;

/**
 * A named thread of the framework.
 */
public class ManagedThread extends Thread
{
    public ManagedThread(String name)
    {
        // Daemon status and priority come from the creating thread, as for any Thread.
        super(name);
    }
}
