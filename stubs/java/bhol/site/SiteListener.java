// Stand-in for the forum site: a JUnit run listener (registered by surefire) that starts the stand-in
// site once per test JVM, outside Robolectric's sandbox. Used by tests; not part of the app.
package bhol.site;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class SiteListener extends RunListener {
  @Override
  public void testRunStarted(Description d) { Site.start(); }

  @Override
  public void testStarted(Description d) { Site.start(); }
}
