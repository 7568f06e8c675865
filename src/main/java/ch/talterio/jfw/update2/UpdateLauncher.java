/*
 * Drives the update of the running application, with an OS-specific subclass that is picked once
 * and builds the command lines. Called from the application, launch runs runUpdate on the event
 * thread. runUpdate checks write access, shows a firewall hint, loads the update info under a
 * dialog and compares versions. It then either hands off to the updater jar and exits, or runs the
 * update command under a progress dialog and restarts. startFromArguments serves a start by the
 * updater: it runs the info load and the update synchronously and restarts on success. infoLoader
 * must be loaded before any build*Command call, since those read its lines.
 */
package ch.talterio.jfw.update2;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.Config;
import ch.talterio.jfw.MessageBox;
import ch.talterio.jfw.callback.UpdateCallbacks;
import ch.talterio.jfw.tools.UiUtil;
import ch.talterio.jfw.ui.LocalizedLabel;
import ch.talterio.jfw.update.JfwUpdater;
import ch.talterio.jfw.update.LaxFileHandler;
import ch.talterio.jfw.update.Version;
import ch.talterio.jfw.update.info.UpdateInfoProperties;
import ch.talterio.jfw.update.info.UpdateInfoReader;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class UpdateLauncher
{
    /**
     * Also used by the UpdateDialog worker to log task failures.
     */
    static final Logger LOG = Logger.getLogger("jfw.update.launcher.JfwUpdatelauncher");

    /**
     * Instance of UpdateLauncher
     */
    private static UpdateLauncher instance; 
    
    /**
     * JFW configuration file (e.g. configuration.properties)
     */
    static String configFile;
    
    // don't allow multiple update creating at a time
    private volatile boolean updating;
    
    /**
     * Replaced on every run; the subclasses read infoLoader.info directly when they build
     * commands.
     */
    protected UpdateInfoLoader infoLoader;
    
    protected File propertiesFile;
    /**
     * Filled by the constructor; the subclasses read "lib.updater" from it as the updater jar path
     * relative to the base directory.
     */
    protected Properties properties = new Properties();
    
    private UpdateProcess updateProcess;

    /**
     * Shared between runUpdateWithDialog and the progress dialog, which runs it as its task.
     */
    private ProcessRunner runner;


    /**
     * Returns the launcher for the current operating system
     * @return the launcher, or null if the operating system is not supported
     */
    private static UpdateLauncher getInstance()
    {
        // Lazily chosen on the first call and reused afterwards. An operating system other than
        // these three leaves the instance null.
        if (instance == null)
        {
            if(Application.isWindows())
                instance = new WindowsLauncher();
            else if(Application.isLinux())
                instance = new LinuxLauncher(); 
            else if (Application.isMac())
                instance = new MacLauncher();
        }
        return instance;
    }
    
    /**
     * Performs the update on the event dispatch thread.
     * This method may be called from an event thread or another thread. 
     * @param confFile the JFW configuration file
     * @param explicitlyStarted true if the update was started explicitly
     */    
    public static void launch(final String confFile, final boolean explicitlyStarted)
    {
		// Stored statically before the update runs, because buildRedirectCommand passes it on as
		// CONFIG_FILE.
		configFile = confFile;
    	Runnable launcher = new Runnable() 
    	{
			public void run() 
			{
				getInstance().runUpdate(explicitlyStarted);
			}
		};
		
		// invokeAndWait blocks the calling thread until runUpdate, including all its dialogs, has
		// returned. Failures to dispatch are only logged.
		if (SwingUtilities.isEventDispatchThread())
		{
			launcher.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(launcher);
			}
			catch (InterruptedException e)
			{
				LOG.error("Update kann nicht gestartet werden", e);
			} 
			catch (InvocationTargetException e) 
			{
				LOG.error("Update kann nicht gestartet werden", e);
			}
		}
    }
    
    /**
     * Starts the update process triggered by arguments
     * @param args
     */
	public static void startFromArguments(String[] args) 
	{
		// Stays empty if no CONFIG_FILE argument is present; the last matching argument wins.
		String cfgFilePath = "";
        if (args != null)
		{
			for (int i = 0; i < args.length; i++) 
			{ 
				if (args[i].startsWith("CONFIG_FILE")) 
				{ //$NON-NLS-1$
					int length = "CONFIG_FILE".length(); //$NON-NLS-1$
					// For example, CONFIG_FILE="/etc/app.properties" leaves
					// ="/etc/app.properties", and removing the equals signs and quotes then yields
					// /etc/app.properties.
					cfgFilePath = args[i].substring(length, args[i].length());
					cfgFilePath = cfgFilePath.replaceAll("=",""); 
					cfgFilePath = cfgFilePath.replaceAll("\"",""); 
					cfgFilePath = cfgFilePath.trim();
				}
			}
		}

		try
		{
			String tempDir = UiUtil.getTempDir();
		    StringBuffer sb = new StringBuffer(tempDir);
		    // Builds the temp directory plus ".jfwupdate" plus a separator as the path handed to
		    // the Application constructor.
		    sb.append(File.separator).append(".jfwupdate").append(File.separator); 
			// Sets up Application.instance, which the update cycle relies on; construction
			// failures are logged and the cycle runs anyway.
			new Application(null, UpdateLauncher.class, "UpdateLauncher", sb.toString(), new UpdateCallbacks(), cfgFilePath, null, true, false); 
		}
		catch (InstantiationException e) 
		{
			LOG.warn("Application kann nicht angelegt werden", e);
		} 
		catch (IOException e) 
		{
			LOG.warn("Application kann nicht angelegt werden", e);
		}
		// Runs whether or not the Application could be created.
		getInstance().runUpdateCycle();
	}
    
    /**
     * Default constructor
     */
    UpdateLauncher()
    {
        InputStream is = null;
        try
        {
            // This relative path resolves against the working directory. When the file is missing,
            // the properties stay empty and property lookups return null.
            propertiesFile = new File("configuration.properties");
            is = new BufferedInputStream(new FileInputStream(propertiesFile));
            properties.load(is);
        }
        catch (FileNotFoundException e) 
		{
			LOG.warn("", e);
        }
        catch (IOException e)
		{
			LOG.warn("", e);
		}
		finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {               }
            }
        }
    }
    
    /**
     * Builds the update command depending on current operation system
     * @return
     */
    abstract String[] buildUpdateCommand() throws UpdateException;
    /**
     * Both the restart and the redirect command depend on the subclass; the redirect command also
     * needs infoLoader to be loaded.
     */
    abstract String[] buildRestartCommand() throws UpdateException;
    abstract String[] buildRedirectCommand();
    
    /**
     * Determines if there is write access to the application directory 
     * @return true if the application can be updated, otherwise false
     */
    abstract boolean canUpdate();
   
    /**
     * Runs the update when called from the application itself (e.g. update menu button)
     */
    private synchronized void runUpdate(boolean explicitlyStarted)
    {
        // Because synchronized is reentrant, a second launch on the event thread while a modal
        // dialog from this run is open would enter again; the flag turns that into an immediate
        // return.
        if (updating)
        	return;

        try
        {
	        // The flag is set inside the try, so the finally clears it on every return path.
	        updating = true;

	        if(!canUpdate())
	        {
	            MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.nowriteaccess"); 
	            return;
	        }

	        // Any answer other than OK, including closing the box, ends the update here.
	        if(MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.firewallconfig.info",
	        		null, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, "update.firewallconfig.nevershowagainanswer", "update.firewallconfig.nevershowagain", "tip", "update.firewallconfig.nevershowagain.tip") != JOptionPane.OK_OPTION)
	        	return;

	        // The loader runs as the info dialog's task, on the dialog's worker thread.
	        infoLoader = new UpdateInfoLoader();
	        UpdateDialog infoDialog = createInfoDialog();
	        infoDialog.showDialog();
	        // dialog was cancelled
	        if(infoDialog.getReturnValue() == UpdateDialog.CANCEL)
	            return;

	        // A null result means the reader was never created, or it gave no properties.
	        if(infoLoader.getProperties() == null)
	        {
	            MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.getupdateinfofailed");
	            return;
	        }

	        Version targetVersion = getAvailableVersion();
	        if (targetVersion == null) 
	        {
	        	MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.getupdateinfofailed");
	        	return;
	        }
	        Version currentVersion = getInstalledVersion();

	        // A different product stops the update, and the message names the target version and
	        // the configured updater URL.
	        if (!currentVersion.sameProductAs(targetVersion))
	        {
	        	String server = Config.getInstance().getProperty("updaterurl"); 
	        	MessageBox.showMessage(Application.instance.getMainWindow(), null, "update.versioncheckfailed", new String[] {targetVersion.toString(), server}); 
	            return;        
	        }

	        // An update is offered only when the installed version is strictly older; an equal or
	        // newer version counts as up to date.
	        boolean updateAvailable = currentVersion.compareTo(targetVersion) < 0;
	        if (!updateAvailable) 
	        {
	            // An explicit check gets a plain message, while an automatic check gets a dialog
	            // with a never-show-again choice.
	            if (explicitlyStarted)
	            {
	                MessageBox.showMessage(Application.instance.getMainWindow(), null, "update.noupdateavailable"); 
	            } 
	            else 
	            {
	                MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.noupdateavailable", null, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null, "update.uptodate.nevershowagainanswer", "update.uptodate.nevershowagain", "tip", "update.uptodate.nevershowagain.tip");  

	            } 
	            return;
	        }

	        // ask for confirmation "update now"
	        if (MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.updateavailable", new String[] {currentVersion.toString(), targetVersion.toString()}, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
	        	return;
	            
	        // check for parameter "additional.Files"
	        String addFiles = infoLoader.getProperties().getProperty("additional.Files"); 
	        // Only the value "true", ignoring case, enables the redirect path.
	        boolean additionalFiles = addFiles != null && addFiles.equalsIgnoreCase("true"); //$NON-NLS-2$ //$NON-NLS-1$

	        if (additionalFiles)
	        {
	            try
	            {
	                // exec does not wait, so the updater jar keeps running after this application
	                // exits. A failure to spawn it shows an error, and the application keeps
	                // running.
	                Runtime.getRuntime().exec(buildRedirectCommand());
	                Application.instance.exit(0);
	            }
	            catch (Exception e)
				{
					LOG.warn("Fehler beim Update", e);
					MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.updatefailed");
				}
	        }
	        else
	        {
	            runUpdateWithDialog();
	        }
        }
        finally
        {
            updating = false;
        }
    }
    
    /**
     * Runs the update when called by the updater (i.e. restart after update)
     */
    private void runUpdateCycle()
    {
        // Runs the loader synchronously on the current thread, without an info dialog.
        infoLoader = new UpdateInfoLoader();
        infoLoader.run();

        runner = new ProcessRunner();
        runner.run();
        
        // A restart is spawned only on STATE_SUCCESS, and this path does not call exit itself.
        if(runner.getExitCode() == JfwUpdater.STATE_SUCCESS)
        {
            try
            {
                restartApplication(buildRestartCommand());
            }
            catch(UpdateException f)
			{
				LOG.warn("", f);
			}
        }
        else
        {
            // Shown without an owner window.
            MessageBox.showMessage(null, "update.updatefailed"); 
        }
    }
    
    /**
     * Runs the update in process-dialog
     */
    private void runUpdateWithDialog()
    {
        // The runner must exist before createProgressDialog, because the dialog captures it as its
        // task in the constructor.
        runner = new ProcessRunner();
        UpdateDialog waitingDialog = createProgressDialog();
        waitingDialog.showDialog();
        // The exit code is read after showDialog returns, and the worker closes the dialog only
        // after the runner's run has returned.
        if (runner.getExitCode() == JfwUpdater.STATE_SUCCESS)
        { 
            try
            {
                restartApplication(buildRestartCommand());
                // restartApplication catches its own failures, so exit still happens when exec
                // fails. Only an UpdateException from buildRestartCommand skips the exit.
                Application.instance.exit(0);
            }
            catch (UpdateException f)
			{
				LOG.warn("Restart-Error", f);
			}
        }
        else
        {
            MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.updatefailed"); 
        }
    }
    
    /**
     * Executes the update command
     * @param command
     */
    private int executeUpdate(String[] command)
    {
		// execute waits for the child process, and it serializes on the UpdateProcess class, so
		// concurrent updates run one after another.
		updateProcess = new UpdateProcess(command);
		updateProcess.execute();
		// A cancelled update is returned without running the lax file handler.
		if(updateProcess.getExitCode() == JfwUpdater.STATE_CANCELLED)
		{
			return updateProcess.getExitCode();
		}

		// The lax file handler updates the local configuration.properties only after a successful
		// update.
		if (updateProcess.getExitCode() == JfwUpdater.STATE_SUCCESS)
		{
			// start lax file handler
            File configFile = new File("configuration.properties");
            LaxFileHandler.update(configFile);
        }
        return updateProcess.getExitCode();
    }
    
    /**
     * Restarts the application.
     */
    private void restartApplication(String[] command)
    {
        try
        {
            // The restart process is spawned without waiting for it.
            Runtime.getRuntime().exec(command);
        }
        catch (Exception e)
        {
            LOG.error("Prozess kann nicht gestartet werden", e); 
            MessageBox.showDialog(Application.instance.getMainWindow(), null, "update.restartfailed");
        }
    }
    
    /**
     * Returns the currently installed version
     * @return
     */
    private Version getInstalledVersion()
    {
        // load fills the static product fields, so it must run before they are read.
        UpdateInfoProperties.load();
        String product = UpdateInfoProperties.productName;  
        String year = UpdateInfoProperties.productYear;
        String version = Application.instance.getVersion(); 
        
        return new Version(product, year, version);
    }
    
    /**
     * Returns the available version or null if it couldn't be detected
     * @return
     */
    private Version getAvailableVersion()
    {
		Properties prop = infoLoader.getProperties(); 
		String product = prop.getProperty("product");  
		String year = prop.getProperty("year");
		String version = prop.getProperty("version"); 
		// A missing product, year or version yields null, which runUpdate reports like a failed
		// info fetch.
		if (product != null && year != null && version != null)
			return new Version(product, year, version);
		else
			return null;
    }
    
    /**
     * Creates a dialog containing the UpdateInfoLoader and waits for it to finish
     * @return
     */
    private UpdateDialog createInfoDialog()
    {
        // The task is infoLoader with the busy cursor shown. The CANCEL button lets the user
        // abort, which runUpdate detects through the dialog's return value.
        UpdateDialog infoWaitingDialog = new UpdateDialog(infoLoader, true) {
            {
                setLayout(new BorderLayout());
                add(new LocalizedLabel("update.gettingupdateinfo"), BorderLayout.NORTH);
                JProgressBar progressBar = new JProgressBar();
                progressBar.setIndeterminate(true);
                add(progressBar, BorderLayout.CENTER);
                setButtons(CANCEL);
            }
        };
        return infoWaitingDialog;
    }
    
    /**
     * Creates the progress dialog containing the ProcessRunner
     */
    private UpdateDialog createProgressDialog()
    {
        // No buttons are set, so the dialog closes only when the worker finishes.
        UpdateDialog progressDialog = new UpdateDialog(runner, true) {
            
            {
                setLayout(new BorderLayout());
                add(new LocalizedLabel("update.running"), BorderLayout.NORTH);
                JProgressBar progressBar = new JProgressBar();
                progressBar.setIndeterminate(true);
                add(progressBar, BorderLayout.CENTER);   
            } 
        };
        return progressDialog;
    }
    
    /**
     * ProcessRunner class
     */
    class ProcessRunner implements Runnable
    {
        /**
         * Holds 0 until run assigns the result.
         */
        int exitCode;
        public void run()
        {
			try
			{
				// Build failures are turned into an exit code instead of propagating out of the
				// worker.
				exitCode = executeUpdate(buildUpdateCommand());
			}
			catch (UpdateException f) 
			{
				LOG.warn("Update-Error", f);
				// exit code of a failed update
				exitCode = JfwUpdater.STATE_UNKNOWN_ERROR;
			}
        }
        int getExitCode()
        {
            return exitCode; 
        }
    }
    
    /**
     * Load update info runnable
     */
    class UpdateInfoLoader implements Runnable
    {
        UpdateInfoReader info;
        
        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // info stays null until this assignment, so getProperties returns null before the
            // loader has run.
            info = new UpdateInfoReader();
        }
        
        UpdateInfoReader getInfo()
        {
            return info;
        }
        
        Properties getProperties()
        {
            return (info != null ? info.getInfo() : null); 
        }
    }
}
