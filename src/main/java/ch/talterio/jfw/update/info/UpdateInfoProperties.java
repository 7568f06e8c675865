/*
 * Copies the update settings into public static fields that UpdateInfo and UpdateInfoReader read.
 * The URL, product, verification, timeout, period and listener values come from the application
 * configuration, while the proxy settings come from the current user's settings. The values are
 * loaded when the class initialises, and each call to load reads them again, so callers call it
 * right before use to get current values.
 */
package ch.talterio.jfw.update.info;

import org.apache.log4j.Logger;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.UserContext;

public class UpdateInfoProperties {
  static final Logger LOG = Logger.getLogger("jfw.update.info.JfwUpdateInfoProperties");
  
  public static String updaterUrl;
  public static String proxyMode;
  public static String proxyServer;
  public static String proxyPort;
  public static String productName;
  public static String productYear;
  public static String verifyEnabled;
  public static String timeout;
  public static String period;
  public static String listenerClass;
  
  static {
    load();
  }
  
  public static void load(){
    updaterUrl = Application.config.getProperty("updaterurl");
    proxyMode = UserContext.getInstance().getSettings().getProperty("updaterproxymode");
    proxyServer = UserContext.getInstance().getSettings().getProperty("updaterproxyserver");
    proxyPort = UserContext.getInstance().getSettings().getProperty("updaterproxyport");
    productName = Application.config.getProperty("product.name");
    productYear = Application.config.getProperty("product.year");
    verifyEnabled = Application.config.getProperty("update.verify.enabled");
    timeout = Application.config.getProperty("update.info.timeout");
    period = Application.config.getProperty("update.info.period");
    listenerClass = Application.config.getProperty("updateinfo.listener.class");
    
    // Only the URL and proxy values are logged; the other fields are read without logging.
    LOG.info("Update-URL:      " + updaterUrl);
    LOG.info("Proxy-Mode:      " + proxyMode);
    LOG.info("Proxy-Server:    " + proxyServer);
    LOG.info("Proxy-Port:      " + proxyPort);
  }
}
