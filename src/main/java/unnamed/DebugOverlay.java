package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Frame loop with a key-sequence trigger. The position of a matched line selects the action: index
 * 0 toggles the frame-rate row, and index 1 toggles the memory rows.
 */
public abstract class DebugOverlay extends KeyState
{
    private Vector lines;
    private long lastTickTime;
    private int frameCounter;
    private int pendingAction;
    private char[][] statusLines;
    private int maxLineLength;
    private StringBuffer keyBuffer;
    public BitmapFont font;
    private final Object lock5;

    public abstract void drawContent(Graphics g);
    public abstract int getFrameInterval();
    public abstract void updateFrame(int elapsedMs);

    public DebugOverlay()
    {
        super();

        this.pendingAction = -1;
        this.statusLines = new char[3][];
        this.maxLineLength = 0;
        this.lock5 = new Object();

        allocate();

        this.lines = new Vector();

        addLine("#2005");
        addLine("#2006");

        running = true;
    }

    public final void addLine(String s)
    {
        this.lines.addElement(s);
        this.maxLineLength = Math.max(s.length(), this.maxLineLength);
    }

    /**
     * '#' (35) starts a fresh buffer and is then appended. Digits are appended only while the
     * buffer is shorter than the longest line. '*' and '#' are always appended. Any other key
     * abandons the sequence. A full match is handed to the run loop through pendingAction.
     */
    public final void onKeyPressed(int keyCode)
    {
        if (keyCode == 35)
        {
            this.keyBuffer = new StringBuffer();
        }

        if (this.keyBuffer != null)
        {
            // continue appending digits/'*'/'#' (max length check)
            if ((this.keyBuffer.length() < this.maxLineLength && keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
            {
                this.keyBuffer.append((char) keyCode);

                int via_matchIndex;
                if ((via_matchIndex = this.lines.indexOf(this.keyBuffer.toString())) != -1)
                {
                    this.keyBuffer = null;
                    this.pendingAction = via_matchIndex;
                }
            }
            else
            {
                this.keyBuffer = null;
            }
        }
    }

    /**
     * lock5 keeps drawing and updateFrame from overlapping. A null row still advances y, so each
     * status row keeps a fixed position.
     */
    public final void paint(Graphics g)
    {
        synchronized (this.lock5)
        {
            drawContent(g);

            // draw statusLines at top-left if any
            if ((this.statusLines[0] != null || this.statusLines[2] != null) && this.font != null)
            {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                int via_lineHeight = font.getLineHeight() + 1;
                int via_y = 0;

                for (int via_i = 0; via_i < 3; via_i++)
                {
                    char[] via_chars;
                    if ((via_chars = this.statusLines[via_i]) != null)
                    {
                        int via_width = this.font.measure(via_chars, 0, via_chars.length);
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, via_y, via_width, via_lineHeight);
                        g.setColor(0x000000);
                        this.font.drawText(g, via_chars, 0, via_chars.length, 0, via_y, 20 /* TOP|LEFT */);
                    }

                    via_y += via_lineHeight;
                }
            }
        }
    }

    public final void run()
    {
        allocate();

        this.lastTickTime = System.currentTimeMillis();
        long via_lastSecond = System.currentTimeMillis();
        int via_frameCount = 0;
        System.currentTimeMillis();

        while (running)
        {
            if (this.pendingAction != -1)
            {
                if (this.pendingAction == 0)
                {
                    // "N/A" is shown until the first refresh fills the row.
                    this.statusLines[0] = this.statusLines[0] == null ? "N/A".toCharArray() : null;
                }
                else if (this.pendingAction == 1)
                {
                    // Rows 1 and 2 are toggled together as the memory display.
                    this.statusLines[2] = this.statusLines[1] = this.statusLines[2] == null ? "N/A".toCharArray() : null;
                }
                else
                {
                    // other actions do nothing
                    this.lines.elementAt(this.pendingAction);
                }

                this.pendingAction = -1;
            }

            updateKeys();

            synchronized (this.lock5)
            {
                updateFrame(getFrameInterval());
            }

            refreshScreen();
            via_frameCount++;
            this.frameCounter++;
            waitWhilePaused();

            // adaptive sleep to keep interval between frames
            for (boolean via_firstLoop = true; /* break inside */; )
            {
                long via_now = System.currentTimeMillis();
                long via_elapsed = via_now - this.lastTickTime;

                int via_toSleep = (int) (getFrameInterval() - via_elapsed);

                if (via_firstLoop)
                {
                    via_toSleep = Math.max(1, via_toSleep);
                    via_firstLoop = false;
                }

                if (via_toSleep <= 0)
                {
                    this.lastTickTime = via_now;

                    char[][] via_localRef = this.statusLines;

                    // Roughly once per second the frame count is shown, if row 0 is enabled. The
                    // count is reset either way.
                    if (via_now - via_lastSecond > 1000L)
                    {
                        via_lastSecond = via_now;

                        if (via_localRef[0] != null)
                        {
                            via_localRef[0] = Integer.toString(via_frameCount).toCharArray();
                        }

                        via_frameCount = 0;
                    }

                    if (via_localRef[2] != null)
                    {
                        via_localRef[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        via_localRef[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }

                    break;
                }

                try
                {
                    Thread.sleep(via_toSleep);
                }
                catch (Exception via_e)
                {
                }
            }
        }

        // When the loop ends, the application is destroyed.
        if (AppHolder.getApp() != null)
        {
            AppHolder.getApp().notifyDestroyed();
        }
    }
}
