/*
 * Holds the language list and picks which text file to load. loadLanguageList must run first: it
 * reads /langs.utf8 into a comma-terminated name string and a string of fixed-width paths, which
 * loadTexts, setLanguage and getLanguageName slice by index. With one language or fewer, loadTexts
 * reads /text_.utf8 instead.
 */
package orig;

import java.io.DataInputStream;

public abstract class LocalizedTextField extends TextField {

   /**
    * Each path is 13 characters, in the form /text_xx.utf8, so the index slicing only lines up
    * when every language code is exactly two characters.
    */
   public static final int pathLength = "/text_".length() + 2 + ".utf8".length();
   private static int langCount = 0;
   public int langIndex;
   private String langNames = "";
   private String langPaths = "";

   public final char[][] loadTexts(int group) {
      char[][] chunks = null;
      if (isMultiLanguage()) {
         int lang = langIndex;
         if (lang == -1) {
            lang = 0;
         }
         chunks = loadChunks(langPaths.substring(lang * pathLength, lang * pathLength + pathLength), group);
         offersLanguageChoice();
      } else {
         chunks = loadChunks("/text_.utf8", group);
      }
      return chunks;
   }

   public final void setLanguage(int lang) {
      langIndex = lang;
      if (lang != -1) {
         // Cuts the two-character code out of its path; for lang 1 that is characters 19 and 20 of
         // langPaths.
         String name = langPaths.substring(lang * pathLength + "/text_".length(), lang * pathLength + "/text_".length() + 2);
         Network.configure(App.getApp(), name);
      }
   }

   public final void loadLanguageList() {
      DataInputStream in = null;
      try {
         in = ImageLoader.openResource("/langs.utf8");
         try {
            short n = in.readShort();
            // entries alternate: a display name, then the code of its text file
            boolean codeNext = false;
            for (int i = 0; i < n; i++) {
               String name = in.readUTF();
               if (!codeNext) {
                  langNames += name + ",";
                  codeNext = true;
                  ++langCount;
               } else {
                  langPaths += "/text_" + name + ".utf8";
                  codeNext = false;
               }
            }
         } finally {
            in.close();
         }
      } catch (Exception e) {
         // A missing or unreadable list counts as a single language, so isMultiLanguage reports
         // false.
         langCount = 1;
      }
   }

   public static boolean isMultiLanguage() {
      if (langCount > 1) {
         return true;
      }
      return false;
   }

   public final boolean offersLanguageChoice() {
      String c = TextField.getCommunityCode();
      if (c == null || c.equals("IPC")) {
         return isMultiLanguage();
      }
      return false;
   }

   public final char[] getLanguageName(int lang) {
      int idx = 0;
      int prev = 0;
      for (int i = 0; i < langNames.length(); i++) {
         // langNames always ends with a comma, so each name ends at a comma; for "Aa,Bb," and lang
         // 1 this returns "Bb", and an index past the end returns null.
         if (langNames.charAt(i) == ',' || i == langNames.length() - 1) {
            if (idx == lang) {
               return langNames.substring(prev, i).toCharArray();
            }
            ++idx;
            prev = i + 1;
         }
      }
      return null;
   }

   public static int getLanguageCount() {
      return langCount;
   }
}
