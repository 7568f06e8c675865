/*
 * Shows a modal dialog over the main window while an optional task runs on a worker thread, then
 * closes itself when the task is done. showDialog starts the worker before handing over to the
 * base dialog. The worker runs the task, keeps the dialog up for at least two seconds, clears the
 * busy cursor if requested, and closes the dialog through the event thread. Closing the dialog
 * interrupts the worker. Subclasses add their content in instance initializers.
 */
package ch.talterio.jfw.update2;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.thread.ManagedThread;
import ch.talterio.jfw.tools.UiUtil;
import ch.talterio.jfw.ui.BaseDialog;

import java.awt.Frame;

import javax.swing.SwingUtilities;

public abstract class UpdateDialog extends BaseDialog
{
	private Runnable task;
	private DialogWorker worker;
    private boolean showBusy;
	
	public UpdateDialog()
	{
		super((Frame)Application.instance.getMainWindow());
		setModal(true);
	}
	
	public UpdateDialog(Runnable task)
    {
        this();
        this.task = task;
    }

    /**
     * When showBusy is true, the worker marks the main window busy for the duration of the task
     * and resets it afterwards.
     */
    public UpdateDialog(Runnable task, boolean showBusy)
    {
        this();
        this.task = task;
        this.showBusy = showBusy;
    }
	
	public int showDialog()
	{
		pack();
		// Without a task, the dialog is shown plainly and the worker stays null.
		if (task != null)
		{
			// The worker is started before the base showDialog, so the task is already running
			// while the dialog is displayed.
			worker = new DialogWorker(task);
			worker.start();
		}		
	
		return super.showDialog();
	}
	
	public void close()
	{
		super.close();
		// An interrupt that arrives during the worker's minimum-display sleep ends the wait early.
		if (worker != null)
			worker.interrupt();
	}
	
	/**
	 * Closes the dialog on the AWT event thread
	 */ 
	void closeOnEventThread()
	{
		Runnable closeRunnable = new Runnable() 
		{
			public void run() 
			{
				close();
			}
		};

		// Swing components are to be touched on the event thread, so calls from the worker are
		// queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) 
		{
			closeRunnable.run(); 
		}
		else
		{
			SwingUtilities.invokeLater(closeRunnable);
		}
	}
	
	/**
	 * @return the worker thread running the task, or null if none was started
	 */
	ManagedThread getWorker()
	{
		return worker;
	}

	private class DialogWorker extends ManagedThread 
	{
	    /**
	     * Minimum time in milliseconds that the dialog stays visible.
	     */
	    private long minDisplayTime = 2000;
	    Runnable task;
		
		DialogWorker(Runnable task)
		{
			super("UpdateDialog-Thread");
			this.task = task;
		}
		
		public void run()
		{
		    if(showBusy)
                UiUtil.setBusy(Application.instance.getMainWindow(), true, true); 
		    
		    long startTime = System.currentTimeMillis();
			try
			{
				task.run();
			}
			catch (RuntimeException e)
			{
				// a failed task still resets the busy state and closes the dialog below
				UpdateLauncher.LOG.warn("Fehler beim Update", e);
			}
			long endTime = System.currentTimeMillis();
            long actualDuration = endTime - startTime; 
            if(actualDuration < minDisplayTime)
            {
                // For example, a task of 500 ms leads to a 1500 ms sleep, while a task of 3000 ms
                // leads to no sleep at all.
                long waitTime = minDisplayTime - actualDuration; 
                try
                {
                    Thread.sleep(waitTime);
                }
                catch (InterruptedException e)
                {               }
            }
			    
            if(showBusy)
                UiUtil.setBusy(Application.instance.getMainWindow(), false); 

            // close dialog on event thread
            closeOnEventThread(); 
		}
	}

}
