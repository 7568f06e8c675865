/*
 * Checks in the background whether a newer version of the running product is published, and
 * reports it to a listener. The singleton is built when the class loads: it creates the listener
 * named in the configuration, or a logging one, and the current version from the configured
 * product, year and application version. The first call to check may start a thread that fetches
 * the update information through UpdateInfoReader and hands it to evaluateInfo, which keeps the
 * newest version seen and calls the listener only when that version is newer than the running one.
 */
package ch.talterio.jfw.update.info;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.apache.log4j.Logger;

import ch.talterio.jfw.thread.ManagedThread;
import ch.talterio.jfw.Application;
import ch.talterio.jfw.update.Version;

public class UpdateInfo {
  
  static final Logger LOG = Logger.getLogger("jfw.update.info.JfwUpdateInfo");
  
  private final static UpdateInfo INSTANCE = new UpdateInfo();
  
  private boolean checked;
  private UpdateListener listener;
  private UpdateInfoReader reader;
  private Properties latestInfo;
  private Version currentVersion;
  private Version latestVersion;
  private boolean updateAvailable;
  
  private UpdateInfo(){
    loadListener();
    loadCurrentVersion();
  }
  
  // leer; ein Aufruf initialisiert die Klasse
  public static void getInfo(){}
  
  public static void check(){
    // Only the first call does anything, because checked is set before any work and never reset.
    if (INSTANCE.checked)
      return;
      
    INSTANCE.checked = true;

    // Prüfung im Hintergrund nur bei einer Periode <= 0
    if (INSTANCE.getPeriod() <= 0L) {
      new ManagedThread("UpdateInfo-Thread"){
        public void run(){
          INSTANCE.reader = new UpdateInfoReader();
          INSTANCE.readInfo();
        }
      }.start();
    }
  }
  
  private void readInfo(){
    // The reader is created while holding the UpdateInfoReader class lock, the same lock its fetch
    // takes.
    synchronized (UpdateInfoReader.class){
      INSTANCE.reader = new UpdateInfoReader();
      INSTANCE.evaluateInfo();
    } 
  }
  
  private void evaluateInfo(){
    if (reader.getInfo() == null)
      return;

    String p = reader.getInfo().getProperty("product");
    String y = reader.getInfo().getProperty("year");
    String v = reader.getInfo().getProperty("version");
      
    // Information without product, year or version is ignored and leaves the earlier result
    // unchanged.
    if (p == null || y == null || v == null)
      return;
    
    Version vers = new Version(p, y, v);
    updateAvailable = false;
    
    // Information for another product or year clears updateAvailable and is not stored.
    if (!currentVersion.sameProductAs(vers))
      return;
    
    if (latestInfo==null){
      latestInfo = reader.getInfo();
      latestVersion = vers;
      // With current 2.1.0 and fetched 2.2.0, compareTo gives -1, so an update is reported.
      updateAvailable = currentVersion.compareTo(latestVersion) < 0;
    }else{
      // Once a latest version is stored, it is only replaced by a strictly newer one, and only
      // then compared with the running version.
      updateAvailable = latestVersion.compareTo(vers) < 0;
      if (updateAvailable){
        latestInfo = reader.getInfo();
        latestVersion = vers;
        updateAvailable = currentVersion.compareTo(latestVersion) < 0;
      }
    }
        
    if (updateAvailable)
      listener.reportUpdate(updateAvailable, currentVersion.getVersion(), v);
  }
  
  private void loadListener(){
    String cl = UpdateInfoProperties.listenerClass;
      
    if (cl != null && cl.trim().length() > 0){
      try {
        // The listener class needs a public no-argument constructor; on any failure the warning is
        // logged and the logging fallback below is used.
        Class listenerClass = Class.forName(cl);
        Constructor con = listenerClass.getConstructor(new Class[0]);
        listener = (UpdateListener)con.newInstance(new Object[0]);
      } catch(Exception e) {
        LOG.warn(cl + "kann nicht geladen werden", e);
      } 
    }

    if (listener == null)
      listener = new UpdateListener(){
        public void reportUpdate(boolean iUpdateAvailable, String iCurrentVersion, String iLatestVersion){
          if (iUpdateAvailable)
            LOG.info("Update verfügbar - Version: " + iLatestVersion + " (Aktuell: " + iCurrentVersion + ")");
          else
            LOG.info("Kein Update verfügbar (Aktuell: " + iCurrentVersion + ")");
        }
      };
  }
  
  private void loadCurrentVersion(){
    UpdateInfoProperties.load();
    String product = UpdateInfoProperties.productName;
    String year = UpdateInfoProperties.productYear;
    String v = Application.config.getVersion();
    currentVersion = new Version(product, year, v);
  }
  
  private long getPeriod(){
    long period = 0L;

    try{
      UpdateInfoProperties.load();
      // A missing property reaches parseLong as null and throws NumberFormatException, so the
      // period stays 0 and the background check in check is started.
      period = Long.parseLong(UpdateInfoProperties.period);
    }catch (NumberFormatException e){
      LOG.info("", e);
    }

    return period;
  }
}
