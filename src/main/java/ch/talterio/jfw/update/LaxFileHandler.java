/*
 * Rewrites the class path line of every .lax launcher file found in the application base
 * directory, so that it points at the library folder named by the lib.launcher property. The
 * static update method stores the properties file and runs one handler instance, which reads the
 * property through getConfig, lists the .lax files and passes each one to rewriteClassPath. The
 * properties are loaded once and kept in a static field, so later update calls reuse the first
 * file's values. Any failure is wrapped in HandlerException and only logged, so callers never see
 * an exception.
 */
package ch.talterio.jfw.update;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.tools.AppPaths;

public class LaxFileHandler {
	final static Logger LOG = Logger.getLogger("jfw.update.JfwUpdaterInstallAnywhereFileHandler");
	
	private static File configFile;
	private static Properties config;
	private File[] laxFiles;
	
	/**
	 * configFile must be set before execute runs, because getConfig reads it on its first call.
	 */
	public static void update(File iPropertiesFile){
		configFile = iPropertiesFile;
		new LaxFileHandler().execute();
	}
	
	private LaxFileHandler(){}
	
	/**
	 * The inner try turns every failure into a HandlerException, and the outer catch logs it, so
	 * nothing reaches the caller of update.
	 */
	private void execute(){
		try{
			try{
				processLaxFiles();
			}catch (Exception e){
				throw new HandlerException(e);
			}
		}catch (HandlerException e){
			LOG.warn(e.getMessage(), e);
		}
	}
	
	private void processLaxFiles() throws Exception{
		String libFolder = getConfig().getProperty("lib.launcher");
		
		// A missing or empty lib.launcher property leaves every .lax file untouched; this is also
		// the result when the properties file could not be read.
		if (libFolder == null || libFolder.length() == 0)
			return;
		
		// Only the top level of the base directory is searched, and listFiles returns null when
		// the path is not a readable directory, which the null check below handles.
		laxFiles = new File(AppPaths.getInstance(Application.class).getBaseDir()).listFiles(
			new FileFilter(){
				public boolean accept(File file){
					if (file != null && file.getName().endsWith(".lax"))
						return true;
					else
						return false;
				}
			}
		);
		
		if (laxFiles != null){
			for (int i = 0; i < laxFiles.length; i++)
				rewriteClassPath(laxFiles[i], libFolder);
		}
	}
	
	/**
	 * On a missing or unreadable file the error is logged and an empty Properties is cached, so it
	 * is not read again.
	 */
	private Properties getConfig(){
		if (config == null) {
			config = new Properties();
			InputStream in = null;
			
			try{
				in = new BufferedInputStream(new FileInputStream(configFile));
				config.load(in);
			}catch (FileNotFoundException e){
				LOG.warn("", e);
			}catch (IOException e){
				LOG.warn("", e);
			}finally{
				if (in != null){
					try{
						in.close();
					}catch (IOException e){
						/* Ignore */
					}
				}
			}
		}

		return config;
	}
	
	/**
	 * The whole file is read into memory first, because the FileWriter below truncates the file
	 * before anything is written back.
	 */
	private void rewriteClassPath(File iFile, String iLibFolder) throws Exception{
		BufferedReader reader = null;
		List lines = new ArrayList();
		
		try{
			reader = new BufferedReader(new FileReader(iFile));
			String line = null;
			
			while((line = reader.readLine()) != null){
				lines.add(line); 
			}
		}catch (Exception e){
			throw new HandlerException(e.getMessage(), e);
		}finally{
			try{
				if (reader != null)
					reader.close();
			}catch (Exception e){ /* ignore */ }
		}
		
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).toString();
				
			if (line != null && line.trim().length() > 0 && !line.startsWith("#") && line.startsWith("lax.class.path=")){
				// With lib.launcher set to lib/app.jar, the line becomes
				// lax.class.path=lib/app.jar;lax.jar, and every matching line in the file is
				// replaced.
				line = "lax.class.path=" + iLibFolder + ";lax.jar";
				lines.set(i, line);
			}
		}

      	PrintWriter writer = null;
      	
      	try{
        	writer = new PrintWriter(new FileWriter(iFile));
        	
        	for (int i = 0; i < lines.size(); i++){
        		// println writes the platform line separator, so line endings may differ from the
        		// ones read.
        		writer.println(lines.get(i));
        	}
        	// PrintWriter does not throw on write errors, so checkError is the only way to notice
        	// a failed write here.
        	if (writer.checkError())
        		throw new HandlerException("Kann " + iFile + " nicht schreiben");
		}catch (Exception e){
      	    throw new HandlerException(e.getMessage(), e);
      	}finally{
      		if (writer != null) {
      			try{
      				writer.close();
      			}catch (Exception e){
      				/* ignore */
      			}
      		}
      	}
	}

	class HandlerException extends Exception{
		HandlerException(String message){
			super(message);
		}
		HandlerException(String message, Throwable cause){
			super(message, cause);
		}
		HandlerException(Throwable cause){
			super(cause);
		}
	}
}
