package ch.talterio.jfw.update.info;

/**
 * Gets the result of the background update check.
 */
public interface UpdateListener {
  /**
   * Both version strings arrive as given; the flag carries the verdict.
   */
  void reportUpdate(boolean iUpdateAvailable, String iCurrentVersion, String iLatestVersion);
}
