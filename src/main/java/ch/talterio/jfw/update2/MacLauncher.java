/*
 * Builds the macOS command lines for the base launcher and probes whether the application
 * directory is writable. The update and redirect commands both run the updater jar with the `java`
 * found on the PATH, followed by the loaded update info lines. The redirect command also appends a
 * redirect marker and the config file argument. The restart command launches the binary inside the
 * application bundle.
 */
package ch.talterio.jfw.update2;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.tools.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

public class MacLauncher extends UpdateLauncher
{
	String[] buildUpdateCommand() throws UpdateException
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		String[] command = new String[3 + infoLoader.info.getLines().length];
		command[0] = "java"; 
		command[1] = "-jar"; 
		command[2] = appPaths.getBaseDir() + properties.getProperty("lib.updater"); 
		for (int i = 0; i < infoLoader.info.getLines().length; i++)
		{
			command[i + 3] = infoLoader.info.getLines()[i]; 
		}
	
		return command;
	}
	
	String[] buildRestartCommand() throws UpdateException
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		String[] command = new String[2];
		// For a configured name "Foo", this yields the base dir plus "Foo.app/Contents/MacOS/Foo".
		command[0] = 
			appPaths.getBaseDir() + Application.instance.getProperty("mac.executable.name") + ".app" + 
			File.separator+"Contents"+File.separator+"MacOS"+File.separator+Application.instance.getProperty("mac.executable.name");
		command[1] = "noupdatecheck"; 
		return command;
	}
	
	String[] buildRedirectCommand()
	{
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		// Three fixed slots, the info lines, then two trailing slots that are filled after the
		// loop through the last two indexes.
		String[] command = new String[3 + 2 + infoLoader.info.getLines().length];
		command[0] = "java"; 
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
		boolean canUpdate = false;
		AppPaths appPaths = AppPaths.getInstance(Application.class);
		Random r = new Random();
		// A random suffix from 0 to 9999 keeps the probe file name distinct. If a file with that
		// name already exists, createNewFile returns false and the result stays false.
		String fileName = appPaths.getBaseDir() + "_tmp" + r.nextInt(10000); 
		File file = new File(fileName);
		try
		{
			if (file.createNewFile())
			{
			    PrintWriter writer = new PrintWriter(new FileOutputStream(file));
			    writer.println(" "); 
			    writer.close();

			    // The result becomes true only when the probe file could be created, written and
			    // deleted again.
			    if (file.delete())
			    {			
					canUpdate = true;			
				}
			}				
		}
		catch (IOException e)
		{
			canUpdate = false;			
		}
		
		return canUpdate;
	}
}
