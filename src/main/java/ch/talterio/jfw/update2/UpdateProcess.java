package ch.talterio.jfw.update2;

import ch.talterio.jfw.update.JfwUpdater;

import org.apache.log4j.Logger;

class UpdateProcess
{
	static final Logger log = Logger.getLogger("jfw.update.launcher.JfwUpdatePerformer");

	private String[] command;
	private int exitCode;
	
	UpdateProcess(String[] command)
	{
		this.command = command;
	} 

	void execute()
	{
		// The lock is on the class, so at most one update process runs at a time across all
		// instances in this JVM.
		synchronized (UpdateProcess.class)
		{
			try
			{
				String cmd = "";
				for (int i = 0; i < command.length;i++)
					cmd += command[i] + " ";
				log.info("Aufruf des Updates: " + cmd);
				// The exit code is whatever the child returns; the launcher treats STATE_SUCCESS as
				// success and STATE_CANCELLED as a special early return. The child writes to this
				// process's output, so it never blocks on a pipe that nobody reads.
				exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
			}
			catch (Exception e)
			{
				log.warn("Fehler beim Update", e);

				// exit code of a failed update
				exitCode = JfwUpdater.STATE_UNKNOWN_ERROR;
			}
		}
	}
	
	int getExitCode()
	{
		return exitCode;
	}
}
