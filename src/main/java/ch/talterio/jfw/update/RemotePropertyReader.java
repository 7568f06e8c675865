/*
 * Downloads a remote properties file and keeps its values for lookups. The constructor stores the
 * URL parts and the proxy settings and then loads at once: configureProxy sets or clears the
 * JVM-wide http proxy system properties, RemoteFileReader copies the file to a temporary file, and
 * PropertiesLoader parses it. The temporary file is removed afterwards, or marked for deletion at
 * exit if that fails. The proxy flag is static, so each reader resets the proxy left by the one
 * before it.
 */
package ch.talterio.jfw.update;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import ch.talterio.jfw.tools.UiUtil;

class RemotePropertyReader {
    static final Logger LOG = Logger.getLogger("jfw.update.JfwRemotePropertiyReader");
    
    private String baseUrl, path;
    private String proxyMode, proxyHost, proxyPort;
    private Properties properties;
    // true while the proxy set by a reader is in effect
    private static boolean proxyConfigured;


    /**
     * Construction performs the download, so a failed download or parse throws IOException and no
     * reader object is returned.
     */
    RemotePropertyReader(String baseUrl, String path, String proxyMode, String proxyHost, String proxyPort) throws IOException {
        this.baseUrl = baseUrl;
		this.path = path;
        this.proxyMode = proxyMode;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;

        load();
    }

	/**
	 * properties is filled by load in the constructor, so it is set once construction has
	 * finished.
	 */
	String getProperty(String key){
		return properties.getProperty(key);
	}
	
	Properties getProperties(){
		return properties;
	}

    private void load() throws IOException {
        properties = new Properties();
		configureProxy();
		
		// Remote-Datei in ein temporäres File laden und von dort lesen
		File file = File.createTempFile("tmpProperty", "xml");
		// baseUrl and path are joined without a separator, so any slash must be part of one of
		// them.
		String url = baseUrl + path;
		try {
			RemoteFileReader.download(url, file);
		} catch (IOException e) {
			// On a failed download the temporary file is removed before the exception is rethrown,
			// so no empty file is left behind.
			file.delete();
			throw e;
		}
		
		InputStream in = null;

        try {
            in = new BufferedInputStream(new FileInputStream(file));
            properties = new Properties();
            PropertiesLoader.load(properties, in);
        } catch (FileNotFoundException e) {
            LOG.warn("Kann Properties nicht lesen", e);
            throw e;
        } catch (IOException e) {
            LOG.warn("Kann Properties nicht lesen", e);
            throw e;
        } finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.warn("InputStream von temporärem File kann nicht geschlossen werden", e);
				}
			}

			// The temporary file is removed on success and on a parse failure alike.
			if (!file.delete()) {
				// File kann nicht gelöscht werden - trotzdem weitermachen
				file.deleteOnExit();
			}
        }
    }

	
    private void configureProxy() {
		// The proxy set by an earlier call is reset here, so a direct connection goes direct.
		if (proxyConfigured) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxyConfigured = false;
		}
		// Proxy use is switched off first, so every branch that returns early ends with a direct
		// connection.
		System.setProperty("http.proxySet","false");
        LOG.info("Proxy-Mode: " + this.proxyMode);            
        
        // Recognised modes are no_proxy, auto and man; any other value, null included, falls
        // through to the direct connection at the end.
        if ("no_proxy".equals(this.proxyMode)) {
            LOG.info("Using direct Connection");            
            return;
        } else if ("auto".equals(this.proxyMode)) {
            // Proxy automatisch ermitteln
            String proxyServer = UiUtil.getProxyHost();
            if (!UiUtil.isValid(proxyServer)) {
                LOG.info("Using direct Connection");            
                return;
            }

			// In auto mode the detected host and port overwrite the values passed to the
			// constructor.
			this.proxyHost = proxyServer;
			this.proxyPort = UiUtil.getProxyPort();

        }

        if ("auto".equals(this.proxyMode) || "man".equals(this.proxyMode) ) {
            LOG.info("Setting connection to proxy mode: " + this.proxyHost + ":" + this.proxyPort);            
            // These are JVM-wide system properties, so they affect every HTTP connection in the
            // process until the next reader resets them; for mode man with host proxy and port
            // 8080, http.proxyHost becomes proxy and http.proxyPort becomes 8080.
            System.setProperty("http.proxySet","true");
            System.setProperty("http.proxyHost",this.proxyHost);
            System.setProperty("http.proxyPort",this.proxyPort);
            proxyConfigured = true;
        } else if ("no_proxy".equals(this.proxyMode) ) {
            LOG.info("Using direct Connection");            
        } else {
            LOG.info("Undefined Proxy-Mode mode. Using direct Connection");            
        }
    }
}
