/*
 * Builds the Windows command lines for the base launcher. The update command runs update.exe from
 * the base directory with all update info lines joined into one argument. The restart command
 * launches the configured Windows executable with noupdatecheck. The redirect command runs the
 * bundled JRE's updater jar with the info lines, a redirect marker and the config file. Write
 * access is never probed.
 */
package ch.talterio.jfw.update2;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.tools.AppPaths;

public class WindowsLauncher extends UpdateLauncher
{
	String[] buildUpdateCommand() 
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		String[] command = new String[2];
		command[0] = appPaths.getBaseDir() + "update.exe"; 
		String configuration = "";
		// For example, lines "a", "b" and "c" become "a b c" with no trailing space, because the
		// check below skips the separator after the last line. No lines yield an empty argument.
		for (int i = 0; i < infoLoader.info.getLines().length; i++)
		{
			configuration += infoLoader.info.getLines()[i]; 
			if (i < infoLoader.info.getLines().length - 1)
			{
				configuration += " "; 
			}
		}
		command[1] = configuration;
		return command;
	}
	
	String[] buildRestartCommand() 
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		String[] command = new String[2];
		command[0] = appPaths.getBaseDir() + Application.instance.getProperty("win.executable.name"); 
		command[1] = "noupdatecheck"; 
		return command;
	}
	
	String[] buildRedirectCommand()
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		String[] command = new String[3 + 2 + infoLoader.info.getLines().length];
		command[0] = appPaths.getBaseDir() + "jre/bin/java"; 
		command[1] = "-jar"; 
		command[2] = appPaths.getBaseDir() + properties.getProperty("lib.updater");
		for (int i = 0; i < infoLoader.info.getLines().length; i++)
		{
			command[i + 3] = infoLoader.info.getLines()[i]; 
		}
		command[command.length - 2] = "REDIRECT_LAUNCHER"; 
		command[command.length - 1] = "CONFIG_FILE=\"" + configFile + "\""; 
		return command;
	}
	
	boolean canUpdate()
	{
		return true;
	}
}
