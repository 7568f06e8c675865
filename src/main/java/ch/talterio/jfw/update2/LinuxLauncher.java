/*
 * Builds the Linux command lines that the base launcher runs to apply an update, restart the
 * application, and hand off to the updater jar. The update command runs the updater jar through a
 * graphical sudo tool chosen from desktop session variables, followed by each line from the loaded
 * update info. The redirect command runs the same jar directly and adds a redirect marker and the
 * config file argument. Write access is not probed, so the update flow is always allowed to go on.
 */
package ch.talterio.jfw.update2;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.tools.AppPaths;

public class LinuxLauncher extends UpdateLauncher
{
	String[] buildUpdateCommand() throws UpdateException
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		String[] command = new String[2 + infoLoader.info.getLines().length];
		// Index 0 is the sudo tool and index 1 is the whole java invocation as a single string,
		// because the tool receives the command to run as one argument. Spaces in the base
		// directory are backslash-escaped for that reason, so "/opt/my app/" becomes "/opt/my\
		// app/jre/bin/java -jar /opt/my\ app/" followed by the updater jar name.
		command[0] = detectSudoTool();
		command[1] = appPaths.getBaseDir().replaceAll(" ", "\\\\ ") + "jre/bin/java"
			+ " -jar " + appPaths.getBaseDir().replaceAll(" ", "\\\\ ") + properties.getProperty("lib.updater");
		
		// The info lines fill the slots after the two fixed entries, so the array size is 2 plus
		// the line count.
		for (int i = 0; i < infoLoader.info.getLines().length; i++)
		{
			command[i + 2] = infoLoader.info.getLines()[i]; 
		}
		return command;
	}
	
	String[] buildRestartCommand() throws UpdateException
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		String[] command = new String[2];
		command[0] = appPaths.getBaseDir() + Application.instance.getProperty("linux.executable.name"); 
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
	
	private String detectSudoTool() throws UpdateException
	{
		String kdesu = "kdesu"; //$NON-NLS-1$
		String gksu = "gksu"; //$NON-NLS-1$
		
		// get system environment variable
		String kdeSession = System.getenv("KDE_FULL_SESSION"); //$NON-NLS-1$
		String gnomeSession = System.getenv("GNOME_DESKTOP_SESSION_ID"); //$NON-NLS-1$
		

		// A KDE session flagged "true" wins first. Otherwise any GNOME session id selects gksu,
		// and a KDE variable with any other value still selects kdesu. With neither variable set,
		// the exception reaches ProcessRunner, which records an unknown-error exit code.
		if (kdeSession != null && kdeSession.equalsIgnoreCase("true")) //$NON-NLS-1$
			return kdesu;
		else if (gnomeSession != null)
			return gksu;
		else if (kdeSession != null)
			return kdesu;
		else
			throw new UpdateException("Das Update kann mit der gegebenen Konfiguration nicht ausgeführt werden.");
		}
}
