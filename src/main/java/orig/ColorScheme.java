/*
 * Holds one static table of five int values shared through the class.
 */
package orig;

public class ColorScheme extends ScriptBase {
   public static final int[] colorPalette = new int[]{16711680, 255, 16304752, 0, 65280};
}
