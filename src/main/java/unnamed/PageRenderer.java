/*
 * Lays out and paints paged screens on a 176x208 canvas from a PageModel, with the layout chosen
 * by the page's mode. layoutPage must run before drawPage because it sets contentY, the height
 * budget that drawPage and drawItems use for lists, and it prepares scrolling. drawPage paints a
 * background, either tiled and drifting one pixel per call or a flat color, then an image overlay
 * from drawOverlay, header text, the page lines or options, and the soft keys. The code casts this
 * to several screen types, so the runtime object must be an instance of each, or a
 * ClassCastException is thrown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class PageRenderer extends Screen
{
    /**
     * Bottom limit of the list area, set by layoutPage; modes that layoutPage does not handle keep
     * the last value.
     */
    public int contentY;
    /**
     * Drift of the tiled background, advanced one pixel per drawBackground call and wrapped at the
     * tile size.
     */
    public int bgOffsetX;
    public int bgOffsetY;

    public final void layoutPage(PageModel page, int action)
    {
        // Calculate content Y position based on page mode and text height
        switch (page.getMode())
        {
            case -3:
            case -10:
            {
                // Text height here is n lines of lineHeight plus 3 pixels each; lineHeight 12 with
                // 2 lines gives 30, so contentY = 208 - 12 - 30 = 166.
                int h = page.getText() == null ? 0 : ((TextScreen) this).getFont().lineHeight * page.getText().length + 3 * page.getText().length;
                this.contentY = 208 - ((TextScreen) this).getFont().lineHeight - h;
                break;
            }
            case -2:
            case -4:
            case -5:
            {
                int notice = 0;
                // A banner, when present, takes its height plus a 3-pixel gap from the space.
                if (((Screen) this).getBannerImage() != null)
                {
                    notice = ((Screen) this).getBannerImage().getHeight() + 3;
                }
                // This height counts n+1 gaps, one more than the -3 case.
                int h = page.getText() == null ? 0 : page.getText().length * ((TextScreen) this).getFont().lineHeight + (page.getText().length + 1) * 3;
                this.contentY = 208 - h - ((TextScreen) this).getFont().lineHeight - notice;
                break;
            }
        }

        // Actions -1, -2, -4 and -5 keep the current scroll position; any other action resets it.
        if (action != -1 && action != -2 && action != -4 && action != -5)
        {
            ((ScrollScreen) this).resetScroll();
        }

        // Scrolling starts two line heights above contentY and covers every line of every page,
        // stepping lineHeight+3 per line; modes -1, -2, -4, -5 and -14 skip it.
        if (page.getMode() != -1 && page.getMode() != -2 && page.getMode() != -4 && page.getMode() != -5 && page.getMode() != -14)
        {
            int startY = this.contentY - 2 * ((TextScreen) this).getFont().lineHeight;
            ((ScrollScreen) this).setupScroll(startY, page.getTotalLength(), ((TextScreen) this).getFont().lineHeight + 3, 0, false);
        }
    }

    public final void drawPage(Graphics g, PageModel page, int action)
    {
        // Each frame starts from a full-screen clip, since drawItems and drawOverlay narrow it.
        g.setClip(0, 0, 176, 208);
        switch (page.getMode())
        {
            case -14:
            {
                this.drawBackground(g, action, page.getMode());

                // Draw the header text block
                if (page.getText() != null)
                {
                    // The header block is a fill sized to the lines with a 3-pixel dark strip
                    // below it; anchor 17 is HCENTER|TOP, so the lines center on x=88.
                    int h = page.getText().length * ((TextScreen) this).getFont().lineHeight + (page.getText().length + 1) * 3;
                    g.setColor(13415083);
                    g.fillRect(0, 0, 176, h);
                    g.setColor(9857132);
                    g.fillRect(0, h, 176, 3);

                    int y = 3;
                    for (int i = 0; i < page.getText().length; ++i)
                    {
                        ((TextScreen) this).getFont().drawChars(g, page.getText()[i], 0, page.getText()[i].length, 88, y, 17);
                        y += ((TextScreen) this).getFont().lineHeight + 3;
                    }
                }

                // Draw progress bar
                g.setColor(9857132);
                // The frame is 170x19 at (3,104); the fill inside starts 3 pixels in and is at
                // most 164x13, which leaves a 3-pixel border.
                g.fillRect(3, 104, 170, 19);

                long duration;
                long elapsed;

                // Actions 34 and 35 read the media player, whose duration and media time share
                // units; 36 shows an empty bar; any other action derives elapsed time from the
                // wall-clock time left until endTime.
                if (action == 34 || action == 35)
                {
                    duration = ((MediaScreen) this).player.getDuration();
                    elapsed = ((MediaScreen) this).player.getMediaTime();
                } else if (action == 36)
                {
                    duration = ((ViewerScreen) this).getTrackDuration(((ViewerScreen) this).trackId);
                    elapsed = 0;
                } else
                {
                    duration = ((ViewerScreen) this).getTrackDuration(((ViewerScreen) this).trackId);
                    elapsed = duration - (((ViewerScreen) this).endTime - System.currentTimeMillis());
                }

                // Clamping keeps the bar inside its frame; 30 s elapsed out of 60 s gives
                // 164*30/60 = 82 pixels.
                if (elapsed > duration) elapsed = duration;
                int barWidth = (int) (164 * elapsed / duration);

                g.setColor(13415083);
                g.fillRect(6, 107, barWidth, 13);

                ((TextScreen) this).drawSoftKeys(g, (char[]) ((SoftKeyScreen) this).leftSoftKey, (char[]) ((SoftKeyScreen) this).rightSoftKey);
                break;
            }
            case -2:
            case -4:
            case -5:
            case -8:
            case -9:
            case -11:
            case -12:
            case -13:
            {
                this.drawBackground(g, action, page.getMode());

                int y = 0;
                // Modes -8 and -9 start the text 3 pixels from the top; the other modes first skip
                // the header height.
                if (page.getMode() == -8 || page.getMode() == -9)
                {
                    y += 3;
                }
                else
                {
                    y += 3 + this.getHeaderHeight();
                }

                // Draw body text
                if (page.getText() != null)
                {
                    // Actions 65, 66 and 67 draw the text straight over the background, with no
                    // block behind it.
                    if (action != 65 && action != 67 && action != 66)
                    {
                        int h = page.getText().length * ((TextScreen) this).getFont().lineHeight + (page.getText().length + 1) * 3;
                        g.setColor(13415083);
                        g.fillRect(0, 0, 176, h);
                        g.setColor(9857132);
                        g.fillRect(0, h, 176, 3);
                    }

                    g.setColor(16777215);
                    for (int i = 0; i < page.getText().length; ++i)
                    {
                        ((TextScreen) this).getFont().drawChars(g, page.getText()[i], 0, page.getText()[i].length, 88, y, 17);
                        y += ((TextScreen) this).getFont().lineHeight + 3;
                    }
                }

                // Draw list items
                if (page.getPages() != null)
                {
                    // contentY serves as the list's height budget from y downward.
                    this.drawItems(g, 0, y, this.contentY, page, 176);
                }

                ((TextScreen) this).drawSoftKeys(g, (char[]) ((SoftKeyScreen) this).leftSoftKey, (char[]) ((SoftKeyScreen) this).rightSoftKey);
                break;
            }
            case -3:
            case -10:
            {
                this.drawBackground(g, action, page.getMode());

                // Draw content text
                int h = 0;
                if (page.getText() != null)
                {
                    h = page.getText().length * ((TextScreen) this).getFont().lineHeight + (page.getText().length + 1) * 3;
                    g.setColor(13415083);
                    g.fillRect(0, 0, 176, h);
                    g.setColor(9857132);
                    g.fillRect(0, h, 176, 3);

                    int y = 3;
                    g.setColor(16777215);
                    for (int i = 0; i < page.getText().length; ++i)
                    {
                        ((TextScreen) this).getFont().drawChars(g, page.getText()[i], 0, page.getText()[i].length, 88, y, 17);
                        y += ((TextScreen) this).getFont().lineHeight + 3;
                    }
                    // This equals the height computed above, n*(lineHeight+3)+3, and marks the top
                    // of the options area.
                    h = page.getText().length * (((TextScreen) this).getFont().lineHeight + 3) + 3;
                }

                // Draw options list
                int numOptions = page.getPages()[0].length;
                int maxVisible = ((ScrollScreen) this).getVisibleLines();
                int itemHeight = ((TextScreen) this).getFont().lineHeight + 3;

                // At most getVisibleLines rows are counted, and the last row's 3-pixel gap is
                // dropped.
                int listH = (numOptions > maxVisible)
                            ? maxVisible * itemHeight - 3
                            : numOptions * itemHeight - 3;

                // Centers the list within contentY below the text: lineHeight 12, 4 options, 6
                // visible rows, contentY 166 and h 30 give listH 57 and listY = 30 + 54 = 84.
                int listY = h + (this.contentY - listH) / 2;

                drawLines(g, ((TextScreen) this).getFont(), page.getPages()[0], 0, listY, 176,
                              ((ScrollScreen) this).getFirstVisibleLine(), ((ScrollScreen) this).getVisibleLines(), true);

                // Draw scroll indicators
                int topIndicatorX = 176 - ((TextScreen) this).getFont().charsWidth(((SkinScreen) this).getUpArrow(), 0, ((SkinScreen) this).getUpArrow().length);
                // Both arrows are right-aligned by the up arrow's width; the down arrow sits one
                // line height above contentY, shifted down by the text height.
                int topIndicatorY = h;
                int bottomIndicatorY = this.contentY - ((TextScreen) this).getFont().lineHeight + h;

                if (!((ScrollScreen) this).isAtTop())
                {
                    ((TextScreen) this).getFont().drawChars(g, ((SkinScreen) this).getUpArrow(), 0, ((SkinScreen) this).getUpArrow().length, topIndicatorX, topIndicatorY, 20);
                }
                if (!((ScrollScreen) this).isAtBottom())
                {
                    ((TextScreen) this).getFont().drawChars(g, ((SkinScreen) this).getDownArrow(), 0, ((SkinScreen) this).getDownArrow().length, topIndicatorX, bottomIndicatorY, 20);
                }

                ((TextScreen) this).drawSoftKeys(g, (char[]) ((SoftKeyScreen) this).leftSoftKey, (char[]) ((SoftKeyScreen) this).rightSoftKey);
                break;
            }
            case -6:
            {
                // Anchor 20 is TOP|LEFT, so subtracting half the image size centers the image on
                // (88,104).
                g.drawImage(this.getBackgroundImage(),
                            88 - this.getBackgroundImage().getWidth() / 2,
                            104 - this.getBackgroundImage().getHeight() / 2, 20);

                int h = 0;
                h = 3 + this.getHeaderHeight();
                // The lines start halfway between the header's bottom and the screen bottom; a
                // header of 20 gives h = 23 + 92 = 115.
                h += (208 - h) / 2;

                drawLines(g, ((TextScreen) this).getFont(), page.getPages()[0], 0, h, 176,
                              ((ScrollScreen) this).getFirstVisibleLine(), ((ScrollScreen) this).getVisibleLines(), true);

                ((TextScreen) this).drawSoftKeys(g, (char[]) ((SoftKeyScreen) this).leftSoftKey, (char[]) ((SoftKeyScreen) this).rightSoftKey);
                break;
            }
            case -7:
            {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);

                // Draw splash image
                g.drawImage(super.splashImage, 88 - super.splashImage.getWidth() / 2, 104 - super.splashImage.getHeight() / 2, 20);

                // Draw splash text
                if (super.splashTextVisible)
                {
                    int numItems = page.getPages()[0].length;
                    // Places the lines so they end at the screen bottom, counting the 3-pixel gap
                    // drawLines leaves between lines.
                    int h = 208 - (((TextScreen) this).getFont().lineHeight + 3) * numItems + 3;
                    // With lineHeight 12 and 2 lines, h = 208 - 30 + 3 = 181, which places the
                    // lines at 181 and 196 so the second ends at 208.
                    drawLines(g, ((TextScreen) this).getFont(), page.getPages()[0], 0, h, 176,
                                  ((ScrollScreen) this).getFirstVisibleLine(), ((ScrollScreen) this).getVisibleLines(), true);
                }

                ((TextScreen) this).drawSoftKeys(g, (char[]) ((SoftKeyScreen) this).leftSoftKey, (char[]) ((SoftKeyScreen) this).rightSoftKey);
                break;
            }
        }
    }

    public final void drawBackground(Graphics g, int action, int mode)
    {
        // A skin tile, when present, is repeated over the screen; otherwise a flat color fills it.
        if (((SkinScreen) this).getBackgroundTile() != null)
        {
            Image bg = ((SkinScreen) this).getBackgroundTile();
            if (bg != null)
            {
                // Tile-based background with scrolling
                final int bgW = bg.getWidth();
                final int bgH = bg.getHeight();
                // The loops run from -1 to screen size divided by tile size, inclusive, so the
                // positive drift never exposes an uncovered strip; a 32-pixel tile draws columns
                // -1..5, which covers -32..192 before the drift is added.
                for (int x = -1; x <= 176 / bgW; x++)
                {
                    for (int y = -1; y <= 208 / bgH; y++)
                    {
                        g.drawImage(bg, x * bgW + this.bgOffsetX, y * bgH + this.bgOffsetY, 20);
                    }
                }
                // Each call moves the tiles one pixel right and down, wrapping so the offsets stay
                // in 0..size-1.
                if (++this.bgOffsetX >= bgW) this.bgOffsetX = 0;
                if (++this.bgOffsetY >= bgH) this.bgOffsetY = 0;
            }
        }
        else
        {
            g.setColor(12878977);
            g.fillRect(0, 0, 176, 208);
        }

        // The overlay is drawn over both the tiled and the flat background.
        this.drawOverlay(g, action, mode);
    }

    public final void drawOverlay(Graphics g, int action, int mode)
    {
        int x = 0, y = 0, dw, dh;
        Image image = null;

        // Action 20 centers the indexed image on the screen center; other actions place the view's
        // top-left half a view size left of and above center, shifted by the scroll position.
        if (action == 20)
        {
            image = ((ViewerScreen) this).images[((ViewerScreen) this).imageIndex];
            x = -image.getWidth() / 2;
            y = -image.getHeight() / 2;
        }
        else
        {
            // With imageWidth 300 and viewWidth 100 this gives -150 + 100 = -50, half the view
            // width.
            int left = -(((ViewerScreen) this).imageWidth / 2) + (((ViewerScreen) this).imageWidth - ((ViewerScreen) this).viewWidth) / 2;
            int top = -(((ViewerScreen) this).imageHeight / 2) + (((ViewerScreen) this).imageHeight - ((ViewerScreen) this).viewHeight) / 2;
            x = left - ((ViewerScreen) this).scrollX;
            y = top - ((ViewerScreen) this).scrollY;
        }

        char[] help = null;

        // Actions 26 and 27 show the overlay image with a help text, and 28 and 30 show the framed
        // image clipped to the frame; any action other than 20, 26, 27, 28 or 30 draws no image.
        if (action == 26)
        {
            image = ((OverlayScreen) this).overlayImage;
            help = Texts.get(71);
        }
        if (action == 27)
        {
            image = ((OverlayScreen) this).overlayImage;
            help = Texts.get(70);
        }
        if (action == 28 || action == 30)
        {
            image = ((OverlayScreen) this).framedImage;
        }

        boolean frame = action == 26 || action == 27 || action == 28 || action == 30;

        boolean clip = action == 28 || action == 30;
        // The frame size is read for every action, so frames[imageIndex] must exist even when no
        // frame is drawn; the size also centers the frame rectangle at bX, bY.
        dw = ((ViewerScreen) this).frames[((ViewerScreen) this).imageIndex].getWidth();
        dh = ((ViewerScreen) this).frames[((ViewerScreen) this).imageIndex].getHeight();
        int bX = (176 - dw) / 2;
        int bY = (208 - dh) / 2;

        if (clip)
        {
            g.setClip(bX, bY, dw, dh);
        }

        if (image != null)
        {
            // Anchor 0 is treated as TOP|LEFT, so (88+x, 104+y) is the image's top-left corner.
            g.drawImage(image, 88 + x, 104 + y, 0);

            if (clip)
            {
                g.setClip(0, 0, 176, 208);
            }

            if (((ViewerScreen) this).arrows != null)
            {
                int index, arX, arY;
                // Modes -11 and -13 add left and right arrows at the view's side edges, and -12
                // and -13 add arrows at its top and bottom edges, so -13 gets all four.
                if (mode == -11 || mode == -13)
                {
                    index = 0;
                    arX = 88 - ((ViewerScreen) this).viewWidth / 2;
                    arY = 104;
                    ((ViewerScreen) this).arrows.drawFrame(g, index, arX, arY, 136);
                    index = 1;
                    arX = 88 + ((ViewerScreen) this).viewWidth / 2;
                    arY = 104;
                    ((ViewerScreen) this).arrows.drawFrame(g, index, arX, arY, 160);
                }

                if (mode == -12 || mode == -13)
                {
                    index = 2;
                    arX = 88;
                    arY = 104 - ((ViewerScreen) this).viewHeight / 2;
                    ((ViewerScreen) this).arrows.drawFrame(g, index, arX, arY, 20);
                    index = 3;
                    arX = 88;
                    arY = 104 + ((ViewerScreen) this).viewHeight / 2;
                    ((ViewerScreen) this).arrows.drawFrame(g, index, arX, arY, 80);
                }
            }
        }

        if (help != null)
        {
            char[][] lines = TextWrapper.wrap(((TextScreen) this).getFont(), help, 176, (char[][]) null);
            // Help lines start one line height below the frame's bottom edge.
            int oY = bY + dh + ((TextScreen) this).getFont().lineHeight;
            drawLines(g, ((TextScreen) this).getFont(), lines, 0, oY, 176,
                          ((ScrollScreen) this).getFirstVisibleLine(), ((ScrollScreen) this).getVisibleLines(), true);
        }

        if (frame)
        {
            // The frame is painted last, over the image and the help text.
            g.drawImage(((ViewerScreen) this).frames[((ViewerScreen) this).imageIndex], bX, bY, 0);
        }
    }

    public final void drawItems(Graphics g, int x, int y, int displayH, PageModel page, int areaW)
    {
        int startY = y;
        // maxH leaves one line height for each scroll arrow; h starts one line height below y,
        // clear of the top arrow, and itemsPerPage counts rows of lineHeight+3 that fit in
        // displayH.
        int maxH = displayH - 2 * (((TextScreen) this).getFont().lineHeight);
        int h = startY + ((TextScreen) this).getFont().lineHeight;
        boolean topArrow = false, bottomArrow = false;
        int itemsPerPage = displayH / (((TextScreen) this).getFont().lineHeight + 3);
        int pad = 0;

        // Clip to the list area
        g.clipRect(x, y, areaW, displayH);

        // Scrollbar indicators and offset logic
        if (page.getMode() == -8 || page.getMode() == -9)
        {
            // The clip narrows to the whole rows that fit in maxH, minus the last row's gap, and
            // the rows move up by the scroll offset; maxH 126 with rows of 15 fits 8 rows, a
            // 117-pixel clip.
            int bottomH = maxH / (((TextScreen) this).getFont().lineHeight + 3);
            g.clipRect(x, h, areaW, bottomH * (((TextScreen) this).getFont().lineHeight + 3) - 3);
            h -= ((ScrollScreen) this).getScrollOffset();
            if (!((ScrollScreen) this).isAtTop())
            {
                topArrow = true;
            }
            if (!((ScrollScreen) this).isAtBottom())
            {
                bottomArrow = true;
            }
        }
        else if (page.getTotalLength() > itemsPerPage)
        {
            // In other modes, a list longer than one screen always shows both arrows.
            topArrow = true;
            bottomArrow = true;
            int itemH = ((TextScreen) this).getFont().lineHeight + 3;
            int curPosY = page.getTotal() * itemH;

            // Once the current page's line position passes half of maxH, the list shifts to keep
            // that page near the middle, capped at maxScroll. With rows of 15, displayH 150 (10
            // rows per page), 20 lines, position 8 and a 2-line current page, the shift is 3*15 +
            // 7 = 52, below the 150 cap, so the rows move up 52.
            if (curPosY > maxH / 2)
            {
                int screenPos = page.getTotal() - itemsPerPage / 2;
                int totalScreenOff = screenPos * itemH + (page.getPages()[page.getCurrent()].length - 1) * itemH / 2;

                int maxScroll = (page.getTotalLength() - itemsPerPage) * itemH;

                if (totalScreenOff < maxScroll)
                {
                    h -= totalScreenOff;
                } else
                {
                    h -= maxScroll;
                }
            }
        }

        // Draw pages (groups of items)
        for (int i = 0; i < page.getPages().length; ++i)
        {
            // Only mode -2 highlights the current page; modes -8 and -9 instead highlight the page
            // that matches the 1-based selectedLine.
            boolean focus = page.getCurrent() == i && page.getMode() == -2;
            if (page.getMode() == -8 || page.getMode() == -9)
            {
                focus = i == super.selectedLine - 1;
            }

            int maxW = 0;
            for (int j = 0; j < page.getPages()[i].length; ++j)
            {
                int w = ((TextScreen) this).getFont().charsWidth(page.getPages()[i][j], 0, page.getPages()[i][j].length);
                if (w > maxW) maxW = w;
            }

            if (focus)
            {
                // The highlight fills one lineHeight band per line, with a rule 2 pixels above the
                // first band and 1 pixel below the last.
                int fm = ((TextScreen) this).getFont().lineHeight;
                int fst = h;
                g.setColor(14857611);
                for (int j = 0; j < page.getPages()[i].length; ++j)
                {
                    g.fillRect(0, fst, 176, fm);
                    fst += ((TextScreen) this).getFont().lineHeight;
                }
                g.drawLine(0, h - 2, 176, h - 2);
                g.drawLine(0, fst + 1, 176, fst + 1);
            }

            // Focused text is black on the highlight; all other text is white.
            g.setColor(focus ? 0 : 16777215);
            int y2 = h;
            for (int j = 0; j < page.getPages()[i].length; ++j)
            {
                ((TextScreen) this).getFont().drawChars(g, page.getPages()[i][j], 0, page.getPages()[i][j].length, 88, y2, 17);
                y2 += ((TextScreen) this).getFont().lineHeight;
            }
            // Lines inside a page step by lineHeight, but the next page starts after lineHeight+3
            // per line, so the spare pixels separate the pages.
            h += page.getPages()[i].length * (((TextScreen) this).getFont().lineHeight + 3);
        }

        // Restore full clip
        g.setClip(0, 0, 176, 208);
        // Arrows are drawn in black after the full clip is restored, so the list clip cannot cut
        // them.
        g.setColor(0);

        // Draw scroll arrows
        if (topArrow)
        {
            int arrowWidth = ((TextScreen) this).getFont().charsWidth(((SkinScreen) this).getUpArrow(), 0, ((SkinScreen) this).getUpArrow().length);
            // The arrows are right-aligned in the area; the up arrow sits at y and the down arrow
            // one line height above the area's bottom.
            int arrowX = x + areaW - arrowWidth;
            ((TextScreen) this).getFont().drawChars(g, ((SkinScreen) this).getUpArrow(), 0, ((SkinScreen) this).getUpArrow().length, arrowX, y, 20);
        }

        if (bottomArrow)
        {
            int arrowWidth = ((TextScreen) this).getFont().charsWidth(((SkinScreen) this).getDownArrow(), 0, ((SkinScreen) this).getDownArrow().length);
            int arrowX = x + areaW - arrowWidth;
            int bottomY = y + displayH - ((TextScreen) this).getFont().lineHeight;
            ((TextScreen) this).getFont().drawChars(g, ((SkinScreen) this).getDownArrow(), 0, ((SkinScreen) this).getDownArrow().length, arrowX, bottomY, 20);
        }
    }

    // === Text ===

    public final char[][] wrapText(char[] text, char[][] lines)
    {
        // Wraps to the full 176-pixel width with the screen's font.
        return TextWrapper.wrap(((TextScreen) this).getFont(), text, 176, lines);
    }

    public static int drawLines(Graphics g, Font font, char[][] lines, int x, int y,
                                int clipW, int startLine, int maxLines, boolean centered)
    {
        final int lineSpacing = 3;
        final int anchor = 20;

        int totalLines = lines.length;
        int currentY = y;
        int drawnCount = 0;

        // Stops at the last line or after maxLines lines, whichever comes first; a startLine at or
        // past the end draws nothing.
        for (int i = startLine; i < totalLines && drawnCount < maxLines; i++)
        {
            int lineX = x;
            if (centered)
            {
                // Centering uses >> 1, so a line wider than clipW starts left of x, rounded toward
                // minus infinity.
                lineX = x + ((clipW - font.charsWidth(lines[i], 0, lines[i].length)) >> 1);
            }
            font.drawChars(g, lines[i], 0, lines[i].length, lineX, currentY, anchor);
            currentY += font.lineHeight + lineSpacing;
            drawnCount++;
        }
        // Returns the y after the last drawn line, including its trailing gap; y 100, lineHeight
        // 12 and three lines give 145.
        return currentY;
    }

    public abstract int getHeaderHeight();

    public abstract Image getBackgroundImage();
}
