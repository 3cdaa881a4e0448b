/*
 * Loads the language list and picks the text file for the selected language. loadLanguages reads a
 * count of strings, then alternating display names and file names, keeping names comma-separated
 * and file paths back to back at one fixed length; loadTextBlock slices the chosen path out by
 * index. With one language, or when the list cannot be read, the single default text file is used.
 */
package unnamed;

import java.io.DataInputStream;

public abstract class TextBank extends GameScreen2 {
	private static final String suffix = ".utf8";
	private static String prefix = "/text_custapp_";
	public int langIndex = -1;
	/**
	 * Every path takes this many characters, so slicing by index lines up only when each file name
	 * is two characters long.
	 */
	public static final int pathLength = prefix.length() + 2 + suffix.length();
	private String langNames = "";
	private String langPaths = "";
	private static int langCount = 0;

	public final char[][] loadTextBlock(int index) {
		char[][] table = null;
		int lang;
		if (hasMultipleLangs()) {
			lang = langIndex;
			// With no language chosen yet, the first one is used.
			if (lang == -1) {
				lang = 0;
			}
			table = loadTable(langPaths.substring(lang * pathLength, lang * pathLength + pathLength), index);
		}
		else {
			table = loadTable("/text_custapp_.utf8", index);
		}
		return table;
	}

	public final void loadLanguages() {
		DataInputStream dis = null;
		boolean writeName = false;
		try {
			dis = ResourceLoader.openStream("/langs.utf8");	
			try {
				int count = dis.readShort();
				for (int i = 0; i < count; i++) {
					String name = dis.readUTF();
					if (writeName) {
						langPaths = langPaths + prefix + name + suffix;
						writeName = false;
					}
					else {
						langNames = langNames + name + ',';
						writeName = true;
						langCount++;
					}
				}
			} finally {
				dis.close();
			}
		} catch (Exception e) {
			langCount = 1;
		}
	}

	public static boolean hasMultipleLangs() {
		return langCount > 1;
	}
	
	public final boolean isMultiLanguage() {
		return hasMultipleLangs();
	}
	
	public final char[] getLangName(int index) {
		int count = 0;
		char c;
		int start = 0;
		for (int i = 0; i < langNames.length(); i++) {
			c = langNames.charAt(i);
			// Example: names "en,fr," with index 1 skip past the first comma and return "fr".
			if (c == ',' || i == langNames.length() - 1) {
				if (count == index) {
					return langNames.substring(start, i).toCharArray();
				}
				count++;
				start = i + 1;
			}
		}
		return null;
	}
	
	public static int getLangCount() {
		return langCount;
	}

	public TextBank() {
	}
}
