/*
 * Holds the geometry of every frame in a sprite sheet, read from a binary resource, and draws one
 * frame at a time by passing a source rectangle in sheet and a screen position to the
 * RegionDrawer. loadFrames fills six parallel arrays indexed by frame number. drawFrame places a
 * frame by adding its stored offsets to a base point through computeX and computeY, and mirrors
 * the X offset when flip is set. drawSprite ignores the offsets and positions the frame by
 * alignment bits. sheet is not loaded here and must be assigned before drawing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet
{
    public RegionDrawer renderer;
    public Image sheet;            // frame spritesheet image

    /**
     * Read from the resource header as unsigned bytes, so 0 to 255.
     */
    public int tileWidth;
    public int tileHeight;

    private int entryCount;
    public short[] offsetX;        // X draw offset per frame
    public short[] offsetY;        // Y draw offset per frame
    public short[] frameWidth;
    public short[] frameHeight;
    public short[] srcX;           // source X in the sheet
    public short[] srcY;           // source Y in the sheet
    /**
     * When false, computeX ignores both the stored X offset and flip, while computeY still applies
     * the Y offset.
     */
    public boolean transformEnabled;

    public FrameSet(RegionDrawer renderer)
    {
        super();

        this.tileWidth = 0;
        this.tileHeight = 0;
        this.sheet = null;
        this.entryCount = 0;
        this.offsetX = null;
        this.offsetY = null;
        this.frameWidth = null;
        this.frameHeight = null;
        this.srcX = null;
        this.srcY = null;
        this.transformEnabled = true;

        this.renderer = renderer;
    }

    public final int getFrameWidth(int index)
    {
        return this.frameWidth[index];
    }

    public final int getFrameHeight(int index)
    {
        return this.frameHeight[index];
    }

    public final boolean loadFrames(String resourcePath)
    {
        boolean loaded = false;

        try
        {
            // Big-endian layout: a short frame count, a short that is ignored, unsigned-byte tile
            // width and height, then 10 bytes per frame: short offsetX, short offsetY,
            // unsigned-byte width and height, short srcX, short srcY.
            DataInputStream in = ResourceLoader.openStream(resourcePath);

            try
            {
                // A negative count makes the array allocation throw, and the catch turns that into
                // a false result.
                this.entryCount = in.readShort();
                in.readShort(); // skipped
                this.tileWidth = in.readByte() & 0xff;
                this.tileHeight = in.readByte() & 0xff;

                // allocate arrays
                this.offsetX = new short[this.entryCount];
                this.offsetY = new short[this.entryCount];
                this.frameWidth = new short[this.entryCount];
                this.frameHeight = new short[this.entryCount];
                this.srcX = new short[this.entryCount];
                this.srcY = new short[this.entryCount];

                for (int i = 0; i < this.entryCount; i++)
                {
                    this.offsetX[i] = in.readShort();
                    this.offsetY[i] = in.readShort();
                    this.frameWidth[i] = (short)(in.readByte() & 0xff);
                    this.frameHeight[i] = (short)(in.readByte() & 0xff);
                    this.srcX[i] = in.readShort();
                    this.srcY[i] = in.readShort();
                }

                // Set only after every entry is read; a short stream leaves the arrays partly
                // filled and returns false.
                loaded = true;
            }
            finally
            {
                in.close();
            }
        }
        catch (Throwable ex)
        {
        }

        return loaded;
    }

    /**
     * Subtracts the delta from every stored offset, which moves the anchor of all frames at once;
     * the results wrap within the range of short.
     */
    public final void offsetAll(int deltaX, int deltaY)
    {
        for (int i = 0; i < this.offsetX.length; i++)
        {
            this.offsetX[i] = (short)(this.offsetX[i] - deltaX);
            this.offsetY[i] = (short)(this.offsetY[i] - deltaY);
        }
    }

    public final int computeX(int baseX, int index, boolean flip)
    {
        int drawX;

        if (this.transformEnabled)
        {
            if (flip)
            {
                // Mirrored placement: the offset is applied to the left and the width is
                // subtracted. Example: offsetX 4 and width 10 at baseX 100 draw from 86, where
                // unflipped they would draw from 104.
                drawX = baseX - this.offsetX[index] - this.frameWidth[index];
            }
            else
            {
                drawX = baseX + this.offsetX[index];
            }
        }
        else
        {
            drawX = baseX;
        }

        return drawX;
    }

    public final int computeY(int baseY, int index)
    {
        // The Y offset is applied whether or not transformEnabled is set.
        int drawY = baseY + this.offsetY[index];
        return drawY;
    }

    public final void drawFrame(Graphics g, int index, int x, int y, boolean flip)
    {
        // A negative index means no frame, and nothing is drawn.
        if (index < 0)
        {
            return;
        }

        short sourceX = this.srcX[index];
        short sourceY = this.srcY[index];
        short width = this.frameWidth[index];
        short height = this.frameHeight[index];

        int drawX = computeX(x, index, flip);
        int drawY = computeY(y, index);

        this.renderer.drawRegion(g, this.sheet, sourceX, sourceY, width, height, drawX, drawY);
    }

    public final void drawSprite(Graphics g, int index, int x, int y, int alignment)
    {
        if (index < 0)
        {
            return;
        }

        short sourceX = this.srcX[index];
        short sourceY = this.srcY[index];
        int width = this.frameWidth[index];
        int height = this.frameHeight[index];

        // The alignment bits stack: 2 centres on both axes, 4 subtracts the full height, 8 the
        // full width, 128 half the height and 16 half the width. Example: a 20 by 10 frame at (50,
        // 50) with bits 4 and 16 draws from (40, 40).
        int drawX = x;
        int drawY = y;

        // handle alignment bits
        if ((alignment & 2) != 0)
        {
            drawX -= width >> 1;
            drawY -= height >> 1;
        }

        if ((alignment & 4) != 0)
        {
            drawY -= height;
        }

        if ((alignment & 8) != 0)
        {
            drawX -= width;
        }

        if ((alignment & 128) != 0)
        {
            drawY -= height >> 1;
        }

        if ((alignment & 16) != 0)
        {
            drawX -= width >> 1;
        }

        this.renderer.drawRegion(
            g,
            this.sheet,
            sourceX,
            sourceY,
            (short) width,
            (short) height,
            drawX,
            drawY);
    }
}
