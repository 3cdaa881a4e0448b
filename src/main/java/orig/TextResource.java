/*
 * Loads one group of text lines from a resource, looks lines up by global id, and wraps text to a
 * pixel width with a BitmapFont. loadChunks must run before pickChunk. It fills the table of first
 * and end line numbers per group, which pickChunk uses to turn an id into an index. wrapText is
 * static and works apart from that table: it first substitutes $0 to $9 placeholders, then splits
 * the text into lines.
 */
package orig;

import java.io.DataInputStream;
import java.util.Vector;

public abstract class TextResource extends ScreenBase
{
    /**
     * Pairs of line numbers per group: offsets[2g] is the first line of group g, and offsets[2g+1]
     * is the line after its last.
     */
    private int[] offsets;

    public final char[] pickChunk(final int id, final char[][] chunks, final int group) {
        char[] chunk = null;
        final int index;
        if (group * 2 < this.offsets.length && (index = id - this.offsets[group * 2]) >= 0 && index < chunks.length
                && (chunk = chunks[index]) != null && chunk.length == 0) {
            chunk = null;
        }
        if (chunk == null) {
            chunk = "!MTF!".toCharArray();
        }
        return chunk;
    }

    public final char[][] loadChunks(final String name, final int group) {
        char[][] lines = null;
        try {
            final DataInputStream resource = ImageLoader.openResource(name);
            try {
                this.offsets = new int[resource.readShort() * 2];
                for (int i = 0; i < this.offsets.length; ++i) {
                    this.offsets[i] = resource.readInt();
                }
                final int first = this.offsets[group * 2];
                final int end = this.offsets[group * 2 + 1];
                lines = new char[end - first][];
                int stored = 0;
                int lineIndex = 0;
                String line;
                // reads until the end of the stream ends the loop with an exception
                while ((line = resource.readUTF()) != null) {
                    if (lineIndex >= first && lineIndex < end) {
                        lines[stored] = line.toCharArray();
                        ++stored;
                    }
                    ++lineIndex;
                }
            }
            finally {
                resource.close();
            }
        }
        catch (Exception ex) {}
        return lines;
    }

    public static char[][] wrapText(final BitmapFont bitmapFont, char[] text, final int maxWidth, final char[][] args) {
        // "$0".."$9" are replaced by the matching argument
        if (args != null && args.length > 0) {
            final int length = text.length;
            int afterDollar = 0;
            final StringBuffer sb = new StringBuffer();
            int copyStart = 0;
            for (int i = 0; i < length; ++i) {
                final char c = text[i];
                if (c == '$') {
                    afterDollar = 1;
                }
                else if (afterDollar != 0 && c >= '0' && c <= '9' && c - '0' < args.length) {
                    // The copy stops before the '$', so "Hi $0!" with args {"Bo"} becomes "Hi
                    // Bo!". A '$' followed by a digit not below args.length stays as written.
                    final int copyLength = i - 1 - copyStart;
                    if (text.length != 0) {
                        sb.append(text, copyStart, copyLength);
                    }
                    final char[] arg;
                    if ((arg = args[c - '0']).length != 0) {
                        sb.append(arg, 0, arg.length);
                    }
                    copyStart = i + 1;
                    afterDollar = 0;
                }
                else {
                    afterDollar = 0;
                }
            }
            final int restLength = length - copyStart;
            if (text.length != 0) {
                sb.append(text, copyStart, restLength);
            }
            final char[] expanded = new char[sb.length()];
            if (sb.length() != 0) {
                sb.getChars(0, sb.length(), expanded, 0);
            }
            text = expanded;
        }
        final int length = text.length;
        final Vector vector = new Vector(10);
        // Empty text yields one empty line.
        if (text.length == 0) {
            vector.addElement(text);
        }
        else {
            StringBuffer line = new StringBuffer();
            int lineStart = 0;
            int lastSpace = 0;
            int lastSpaceLength = 0;
            for (int j = 0; j < length; ++j) {
                final char c = text[j];
                int lineDone = 0;
                // Newlines and the soft break characters are never copied into the line; they only
                // mark where it may or must end.
                if (c != '\n' && c != '\u0082' && c != '\u200b' && c != '\u00ad' && c != '\u200c') {
                    line.append(c);
                }
                // The width is checked at each space, at a newline and at the last character,
                // measured without the trailing space.
                if (c == ' ' || j == length - 1 || c == '\n') {
                    int wordEnd = line.length();
                    if (c == ' ') {
                        --wordEnd;
                    }
                    final char[] chars = new char[wordEnd];
                    if (wordEnd != 0) {
                        line.getChars(0, wordEnd, chars, 0);
                    }
                    if (bitmapFont.measureText(chars, 0, wordEnd) > maxWidth) {
                        if (lastSpace == 0) {
                            // no space on this line: break at a soft break point or hyphen
                            int broken = 0;
                            int tailLength = 0;
                            for (int k = 0; k < j - lineStart - lastSpace; ++k) {
                                if (text[j - k] != '\u0082' && text[j - k] != '\u200b' && text[j - k] != '\u00ad'
                                        && text[j - k] != '\u200c') {
                                    ++tailLength;
                                }
                                else if (text[j - k] == '\u00ad') {
                                    final char[] hyphen = {'-'};
                                    final int hyphenWidth = bitmapFont.measureText(hyphen, 0, hyphen.length);
                                    // A soft hyphen is used only if the text before it plus a '-'
                                    // still fits. Subtracting k puts j on the break point, so
                                    // scanning resumes just after it.
                                    if (bitmapFont.measureText(chars, 0, line.length() - tailLength) <= maxWidth - hyphenWidth) {
                                        line.delete(line.length() - tailLength, line.length());
                                        line.append('-');
                                        j -= k;
                                        broken = 1;
                                        break;
                                    }
                                }
                                else if (bitmapFont.measureText(chars, 0, line.length() - tailLength) <= maxWidth) {
                                    line.delete(line.length() - tailLength, line.length());
                                    j -= k;
                                    broken = 1;
                                    break;
                                }
                            }
                            // With no break point, the line keeps its first end-1 characters,
                            // where end is the shortest prefix length found wider than maxWidth,
                            // and j moves back to that cut.
                            if (broken == 0) {
                                for (int end = lastSpace; end < line.length() - lastSpaceLength - 1; ++end) {
                                    if (bitmapFont.measureText(chars, 0, end) > maxWidth) {
                                        line.delete(end - 1, j - lineStart + 1);
                                        j = lineStart + end - 1;
                                    }
                                }
                            }
                        }
                        else {
                            // With a space seen, the line is cut back to the text before that
                            // space and scanning restarts after it. For example, if each char is 1
                            // wide and maxWidth is 10, "aaaa bbbb cccc" becomes "aaaa bbbb" and
                            // "cccc".
                            line.delete(lastSpaceLength, line.length());
                            j = lastSpace;
                        }
                        lineDone = 1;
                    }
                    else if (j != length - 1 && c != '\n') {
                        // lastSpaceLength excludes the space just appended, so a later cut drops
                        // it.
                        lastSpace = j;
                        lastSpaceLength = line.length() - 1;
                    }
                    else {
                        lineDone = 1;
                    }
                }
                if (lineDone != 0) {
                    final int lineLength = line.length();
                    final char[] lineChars = new char[lineLength];
                    if (lineLength != 0) {
                        line.getChars(0, lineLength, lineChars, 0);
                    }
                    line = new StringBuffer();
                    vector.addElement(lineChars);
                    lastSpace = 0;
                    lastSpaceLength = 0;
                    // lineStart marks where the next line begins in text, for the backward search
                    // above.
                    lineStart = j + 1;
                }
            }
        }
        final char[][] lines = new char[vector.size()][];
        for (int l = 0; l < vector.size(); ++l) {
            lines[l] = (char[])vector.elementAt(l);
        }
        return lines;
    }
}
