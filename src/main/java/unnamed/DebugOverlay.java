/*
 * Runs the frame loop and paints a small block of status rows over the subclass's content,
 * switched on by typed key codes. A key press that completes a registered code only stores the
 * code's index in pendingCode, and the next run iteration applies it, toggling the frame-count row
 * or the two memory rows. Each iteration polls keys, updates the frame, repaints, then sleeps
 * until getFrameInterval milliseconds have passed since the last tick, refreshing the status text
 * as the tick ends. paint and updateFrame share frameLock, so drawing never overlaps an update.
 * When running goes false the loop exits and the application is destroyed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Frame loop with a key-sequence trigger. The position of a matched code selects the action: index
 * 0 toggles the frame-rate row, and index 1 toggles the memory rows.
 */
public abstract class DebugOverlay extends KeyState
{
    /**
     * A code's position in this vector is the index stored in pendingCode, so the order of addCode
     * calls decides each code's action.
     */
    private Vector codes;
    private long lastTickTime;
    private int frameCounter;
    /**
     * -1 while no matched code awaits handling; the key handler sets it and run clears it.
     */
    private int pendingCode;
    /**
     * Row 0 is the frames counted in the last second, row 1 is free memory and row 2 is total
     * memory; a null row is hidden.
     */
    private char[][] statusLines;
    private int maxCodeLength;
    /**
     * null while no code is being typed.
     */
    private StringBuffer keyBuffer;
    public BitmapFont font;
    private final Object frameLock;

    public abstract void drawContent(Graphics g);
    public abstract int getFrameInterval();
    public abstract void updateFrame(int elapsedMs);

    public DebugOverlay()
    {
        super();

        this.pendingCode = -1;
        this.statusLines = new char[3][];
        this.maxCodeLength = 0;
        this.frameLock = new Object();

        allocate();

        this.codes = new Vector();

        // "#2005" becomes index 0 (frame-count toggle) and "#2006" becomes index 1 (memory
        // toggle).
        addCode("#2005");
        addCode("#2006");

        running = true;
    }

    public final void addCode(String s)
    {
        this.codes.addElement(s);
        this.maxCodeLength = Math.max(s.length(), this.maxCodeLength);
    }

    /**
     * '#' (35) starts a fresh buffer and is then appended. Digits are appended only while the
     * buffer is shorter than the longest code. '*' and '#' are always appended. Any other key
     * abandons the code. A full match is handed to the run loop through pendingCode.
     */
    public final void onKeyPressed(int keyCode)
    {
        if (keyCode == KEY_POUND)
        {
            this.keyBuffer = new StringBuffer();
        }

        // Example: '#', '2', '0', '0', '7' gives "#2007", which matches nothing; another digit is
        // refused because the length has reached 5, and the buffer is dropped. '*' and '#' skip
        // the length cap.
        if (this.keyBuffer != null)
        {
            // continue appending digits/'*'/'#' (max length check)
            if ((this.keyBuffer.length() < this.maxCodeLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND)
            {
                this.keyBuffer.append((char) keyCode);

                int matchIndex;
                if ((matchIndex = this.codes.indexOf(this.keyBuffer.toString())) != -1)
                {
                    // Dropping the buffer makes further digits be ignored until the next '#'.
                    this.keyBuffer = null;
                    this.pendingCode = matchIndex;
                }
            }
            else
            {
                this.keyBuffer = null;
            }
        }
    }

    /**
     * frameLock keeps drawing and updateFrame from overlapping. A null row still advances y, so each
     * status row keeps a fixed position.
     */
    public final void paint(Graphics g)
    {
        synchronized (this.frameLock)
        {
            drawContent(g);

            // draw statusLines at top-left if any
            if ((this.statusLines[0] != null || this.statusLines[2] != null) && this.font != null)
            {
                // The rows are drawn only when row 0 or row 2 is on, because row 1 is only ever
                // set together with row 2. The clip is reset to the full screen so that no clip
                // left by drawContent cuts the rows.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                int lineHeight = font.getLineHeight() + 1;
                int y = 0;

                for (int i = 0; i < 3; i++)
                {
                    char[] chars;
                    if ((chars = this.statusLines[i]) != null)
                    {
                        int width = this.font.measure(chars, 0, chars.length);
                        g.setColor(0xFFFFFF);
                        // A white box the width of the measured text goes behind black text.
                        g.fillRect(0, y, width, lineHeight);
                        g.setColor(0x000000);
                        this.font.drawText(g, chars, 0, chars.length, 0, y, Graphics.TOP | Graphics.LEFT);
                    }

                    y += lineHeight;
                }
            }
        }
    }

    public final void run()
    {
        allocate();

        this.lastTickTime = System.currentTimeMillis();
        long lastSecond = System.currentTimeMillis();
        int frameCount = 0;

        while (running)
        {
            if (this.pendingCode != -1)
            {
                if (this.pendingCode == 0)
                {
                    // Turning a row on puts placeholder text in it, which the end of a later tick
                    // replaces with real numbers.
                    this.statusLines[0] = this.statusLines[0] == null ? "N/A".toCharArray() : null;
                }
                else if (this.pendingCode == 1)
                {
                    // Rows 1 and 2 switch together, keyed off row 2, and share one placeholder
                    // array until the next tick writes each of them separately.
                    this.statusLines[2] = this.statusLines[1] = this.statusLines[2] == null ? "N/A".toCharArray() : null;
                }
                else
                {
                    // other actions do nothing
                    this.codes.elementAt(this.pendingCode);
                }

                this.pendingCode = -1;
            }

            updateKeys();

            synchronized (this.frameLock)
            {
                // Each update gets the nominal interval, not the time that was actually measured.
                updateFrame(getFrameInterval());
            }

            refreshScreen();
            frameCount++;
            this.frameCounter++;
            waitWhilePaused();

            // adaptive sleep to keep interval between frames
            for (boolean firstLoop = true; /* break inside */; )
            {
                // The loop sleeps until the interval since lastTickTime is used up. On the first
                // pass at least 1 ms is slept even when the frame overran. Example: with an
                // interval of 50 and 30 ms elapsed, it sleeps 20 ms, and the next pass finds about
                // 0 left and ends the tick.
                long now = System.currentTimeMillis();
                long elapsed = now - this.lastTickTime;

                int toSleep = (int) (getFrameInterval() - elapsed);

                if (firstLoop)
                {
                    toSleep = Math.max(1, toSleep);
                    firstLoop = false;
                }

                if (toSleep <= 0)
                {
                    // lastTickTime moves to the moment the wait ends, so time lost to an overrun
                    // is not carried into the next frame.
                    this.lastTickTime = now;

                    char[][] status = this.statusLines;

                    // After more than a second, row 0 shows the frames counted since the last
                    // report, and the count restarts even while the row is hidden.
                    if (now - lastSecond > 1000L)
                    {
                        lastSecond = now;

                        if (status[0] != null)
                        {
                            status[0] = Integer.toString(frameCount).toCharArray();
                        }

                        frameCount = 0;
                    }

                    if (status[2] != null)
                    {
                        // The memory rows refresh on every tick; the long values are cast to int.
                        status[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        status[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }

                    break;
                }

                try
                {
                    Thread.sleep(toSleep);
                }
                catch (Exception e)
                {
                }
            }
        }

        // Reached only after running goes false.
        if (AppHolder.getApp() != null)
        {
            AppHolder.getApp().notifyDestroyed();
        }
    }
}
