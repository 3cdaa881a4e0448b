package unnamed;

import java.io.DataInputStream;

public abstract class TextTable extends SizedScreen
{
    private int[] offsets;

    /**
     * offsets holds [from, to) pairs per property, and key is an absolute string index. With from
     * 100, key 105 reads table[5]. Anything out of range, null or empty yields "!MTF!", so the
     * result is never null.
     */
    public final char[] lookupEntry(int key, char[][] table, int property)
    {
        char[] _result = null;

        int via_adjusted;
        if (property * 2 < this.offsets.length && (via_adjusted = key - this.offsets[property * 2]) >= 0 && via_adjusted < table.length)
        {
            _result = table[via_adjusted];

            if (_result != null && _result.length == 0)
            {
                _result = null;
            }
        }

        if (_result == null)
        {
            _result = "!MTF!".toCharArray();
        }

        return (char[]) _result;
    }

    /**
     * Layout: short pair count, then two ints per pair, then UTF strings. Reading ends only when
     * readUTF throws at end of stream, which keeps the strings in [from, to). An index out of
     * range returns null.
     */
    public final char[][] loadTable(String resourcePath, int index)
    {
        char[][] table = (char[][]) null;

        try
        {
            DataInputStream via_in = ResourceLoader.openStream(resourcePath);

            try
            {
                // read offset count and pairs
                this.offsets = new int[via_in.readShort() << 1];

                int via_i = 0;

                while (via_i < this.offsets.length)
                {
                    this.offsets[via_i] = via_in.readInt();
                    via_i++;
                }

                // prepare table according to requested index
                int via_from = this.offsets[index * 2];
                int via_to = this.offsets[index * 2 + 1];

                table = new char[via_to - via_from][];

                int via_filled = 0;
                int via_readIndex = 0;

                String via_s;

                while ((via_s = via_in.readUTF()) != null)
                {
                    if (via_readIndex >= via_from && via_readIndex < via_to)
                    {
                        // table is sized to - from, so only in-range strings are stored.
                        table[via_filled++] = via_s.toCharArray();
                    }

                    via_readIndex++;
                }
            }
            finally
            {
                via_in.close();
            }
        }
        catch (Exception via_e)
        {
            // reading stops at the end of the stream
        }

        return table;
    }
}
