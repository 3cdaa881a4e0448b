/*
 * Opens a URL through the MIDlet's platformRequest, from a static helper that needs no instance.
 */
package orig;

public abstract class UrlLauncher extends FrameLoopScreen {
   public static void openUrl(String url) {
      try {
         App.getMidlet().platformRequest(url);
      } catch (Exception e) {
         // Request failures are ignored
      }

   }
}
