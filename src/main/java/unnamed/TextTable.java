/*
 * Loads one block of strings from a resource and looks up entries by key. The resource starts with
 * a short pair count, then that many int pairs giving [from, to) string positions, then UTF
 * strings. loadTable keeps the strings in the requested pair and stores all pairs in offsets.
 * lookupEntry subtracts a block's start from the key, so it needs the table loaded for that same
 * block.
 */
package unnamed;

import java.io.DataInputStream;

public abstract class TextTable extends SizedScreen
{
    private int[] offsets;

    public final char[] lookupEntry(int key, char[][] table, int property)
    {
        char[] entry = null;

        int index;
        // A property with no pair, a key before the block start or past the table, and a null or
        // empty entry all give the placeholder "!MTF!".
        if (property * 2 < this.offsets.length && (index = key - this.offsets[property * 2]) >= 0 && index < table.length)
        {
            entry = table[index];

            if (entry != null && entry.length == 0)
            {
                entry = null;
            }
        }

        if (entry == null)
        {
            entry = "!MTF!".toCharArray();
        }

        return entry;
    }

    public final char[][] loadTable(String resourcePath, int index)
    {
        char[][] table = null;

        try
        {
            DataInputStream in = ResourceLoader.openStream(resourcePath);

            try
            {
                // read offset count and pairs
                this.offsets = new int[in.readShort() << 1];

                int i = 0;

                while (i < this.offsets.length)
                {
                    this.offsets[i] = in.readInt();
                    i++;
                }

                // prepare table according to requested index
                int from = this.offsets[index * 2];
                int to = this.offsets[index * 2 + 1];

                table = new char[to - from][];

                int filled = 0;
                int readIndex = 0;

                String s;

                // readUTF throws at the end of the stream instead of returning null, so the loop
                // ends through the catch with table already filled.
                while ((s = in.readUTF()) != null)
                {
                    if (readIndex >= from && readIndex < to)
                    {
                        table[filled++] = s.toCharArray();
                    }

                    readIndex++;
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // reading stops at the end of the stream
        }

        return table;
    }
}
