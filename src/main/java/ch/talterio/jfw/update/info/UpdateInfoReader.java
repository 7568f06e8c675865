/*
 * Fetches the update information on a worker thread and waits a bounded time for it. The
 * constructor calls fetch, which builds the request lines of KEY="value" pairs from the update
 * settings, passes them to JfwUpdater.getUpdateInfo on the worker thread and joins it with the
 * configured timeout while holding the UpdateInfoReader class lock. getInfo returns null when
 * nothing arrived in time or the worker was interrupted.
 */
package ch.talterio.jfw.update.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

import ch.talterio.jfw.thread.ManagedThread;
import ch.talterio.jfw.Application;
import ch.talterio.jfw.UserContext;
import ch.talterio.jfw.tools.UiUtil;
import ch.talterio.jfw.update.JfwUpdater;

public class UpdateInfoReader {
  static final Logger LOG = Logger.getLogger("jfw.update.info.JfwUpdateInfoReader");
  
  static volatile boolean running = false;
  private volatile boolean finished = false;
  
  private Properties info;
  private String[] lines;
  
  public UpdateInfoReader(){
    fetch();
  }
  
  public Properties getInfo(){
    return info;
  }
  
  public String[] getLines(){
    return lines;
  }
  
  private void fetch(){
    // Holding the class lock while joining also blocks UpdateInfo.readInfo, which takes
    // the same lock, until this fetch ends.
    synchronized (UpdateInfoReader.class){
      try{
        // When running is already set, the method returns at once and info stays null.
        if (running)
          return;
        
        running = true;
        ManagedThread t = new ManagedThread("UpdateInfo-Reader"){
          public void run(){
            info = JfwUpdater.getUpdateInfo(buildRequestLines());

            // A result arriving after an interrupt is dropped, so getInfo reports no information.
            if (isInterrupted()) {
              info = null;
              return;
            }
            
            finished = true;
          }
        };
        
        finished = false;
        t.start();
        
        try{
          // With timeout "5" the wait is 5000 ms; afterwards fetch returns even if the worker is
          // still running, and info may be set later by it.
          t.join(getTimeoutSeconds()*1000);
        } catch (InterruptedException e){
          // The interrupt flag is restored so code further up can still see it.
          Thread.currentThread().interrupt();
          LOG.info("", e);
        }
      } finally {
        running = false;
        // notify wakes one thread waiting on the class monitor.
        UpdateInfoReader.class.notify();
      }
    }
  }
    
  private String[] buildRequestLines() {
    UpdateInfoProperties.load();
    
    List lines = new ArrayList();
    
    lines.add("URL=\"" + UpdateInfoProperties.updaterUrl + "\"");
    lines.add("PROXY_MODE=\"" + UpdateInfoProperties.proxyMode + "\"");

    // PROXY_PORT is sent only together with a non-empty PROXY_SERVER; a null URL or proxy mode is
    // sent as the text null.
    if (UpdateInfoProperties.proxyServer != null && UpdateInfoProperties.proxyServer.length() > 0) {
      lines.add("PROXY_SERVER=\"" + UpdateInfoProperties.proxyServer + "\"");

      if (UpdateInfoProperties.proxyPort != null && UpdateInfoProperties.proxyPort.length() > 0)
        lines.add("PROXY_PORT=\"" + UpdateInfoProperties.proxyPort + "\"");
    }

      lines.add("CURRENT_VERSION=\"" + Application.config.getVersion() + "\"");
      lines.add("LAF=\"" + UIManager.getLookAndFeel().getClass().getName() + "\"");
      lines.add("Locale=\"" + UiUtil.localeToString(UserContext.getInstance().getLocale()) + "\"");
    this.lines = (String[])lines.toArray(new String[0]);
    return this.lines;
  }

  private long getTimeoutSeconds(){
    long timeout = 20L;
    
    try {
      UpdateInfoProperties.load();
      timeout = Long.parseLong(UpdateInfoProperties.timeout);
    } catch(NumberFormatException e) {
      LOG.info("", e);
    }

    // A missing or non-numeric value falls back to 20 seconds, and so does 0, so the join never
    // becomes an unbounded wait of 0.
    return timeout == 0L ? 20L : timeout;
  }
}
