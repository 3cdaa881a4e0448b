package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out and draws menu screens; the branch taken depends on the state code from
 * pageNavigator.getCursor().
 */
public abstract class MenuScreen3 extends MenuScreen2 {

    /**
     * Y limit of the menu area, set by layoutMenu; drawScene and paintOptions use it as the bottom
     * of the list. States other than -10, -3, -5, -4 and -2 leave the previous value.
     */
    public int menuTop;
    public abstract Image getLogo();
    public abstract int getHeaderHeight();
    public abstract Image getBackground();
    public abstract Image getHeaderImage();
    /**
     * cursor is compared against the same state codes; popScroll() runs unless it is -1, -2, -4 or -5.
     */
    public final void layoutMenu(PageNavigator pageNavigator, int cursor) {
        // Calcule la position Y du début du menu selon le type d'état
        switch (pageNavigator.getCursor()) {
            case -10:
            // With lineHeight 12, two labels and screenHeight 320, labels take 24 + 6 = 30, so
            // menuTop = 320 - 12 - 30 = 278.
            case -3: {
                // Hauteur des labels
                int labelsHeight = 0;
                if (pageNavigator.getLabels() != null) {
                    labelsHeight = getFont().lineHeight * pageNavigator.getLabels().length + 3 * pageNavigator.getLabels().length;
                }
                // Hauteur de la barre de soft keys
                int softKeyHeight = getFont().lineHeight;
                // Calcul position Y du menu
                menuTop = screenHeight - softKeyHeight - labelsHeight;
                break;
            }
            case -5:
            case -4:
            // These states add one extra 3-pixel gap to the labels (3 * (n + 1)) and the header
            // image height plus 3.
            case -2: {
                // Hauteur de l'image d'en-tête
                int bannerHeight = 0;
                if (getHeaderImage() != null) {
                    bannerHeight = getHeaderImage().getHeight() + 3;
                }
                // Hauteur des labels avec padding
                int labelsHeight = 0;
                if (pageNavigator.getLabels() != null) {
                    labelsHeight = (pageNavigator.getLabels().length * getFont().lineHeight)
                            + (3 * (pageNavigator.getLabels().length + 1));
                }
                // Hauteur de la barre de soft keys
                int softKeyHeight = getFont().lineHeight;
                // Calcul position Y du menu
                menuTop = screenHeight - labelsHeight - softKeyHeight - bannerHeight;
                break;
            }
        }
        if (cursor != -1 && cursor != -2 && cursor != -4 && cursor != -5) {
            popScroll();
        }
        // pushScroll() runs for every state except -1, -2, -4, -5 and -14, so -2, -4 and -5 set menuTop
        // but push nothing.
        if (pageNavigator.getCursor() != -1 && pageNavigator.getCursor() != -2
                && pageNavigator.getCursor() != -4 && pageNavigator.getCursor() != -5
                && pageNavigator.getCursor() != -14) {
            // Détermine tailles de page, d'éléments et d'étape
            int pageSize;
            int itemSize;
            boolean stepWrap;
            // Two lines are kept above menuTop. The item step of lineHeight + 3 matches the
            // 3-pixel gap used when drawing. With lineHeight 12 and menuTop 278 this pushes 254
            // with a step of 15.
            pageSize = getFont().lineHeight * 2;
            itemSize = getFont().lineHeight;
            stepWrap = false;
            pushScroll(menuTop - pageSize, pageNavigator.countAll(), itemSize + 3, 0,
                    stepWrap);
        }
    }
    /**
     * id is passed through to the background and overlay, and in state -14 it also chooses
     * where progress comes from.
     */
    public final void drawScene(Graphics g, PageNavigator pageNavigator, int id) {
        int panelHeight;
        // Réinitialise la zone de découpage
        g.setClip(0, 0, screenWidth, screenHeight);

        switch (pageNavigator.getCursor()) {
            case -14: {
                paintBackground(g, id, pageNavigator.getCursor());
                if (pageNavigator.getLabels() != null) {
                    int labelCount = pageNavigator.getLabels().length;
                    // Same height formula as layoutMenu uses for states -5, -4 and -2, so the
                    // separator lands at the same Y.
                    int labelsHeight = labelCount * getFont().lineHeight + (labelCount + 1) * 3;
                    // Couleur de fond du panel de labels
                    g.setColor(13415083);
                    g.fillRect(0, 0, screenWidth, labelsHeight);
                    // Trait de séparation du panel de labels
                    g.setColor(9857132);
                    g.fillRect(0, labelsHeight, screenWidth, 3);
                    int labelYOffset = 3;
                    for (int i = 0; i < pageNavigator.getLabels().length; i++) {
                        getFont().drawText(
                                g,
                                pageNavigator.getLabels()[i],
                                0,
                                pageNavigator.getLabels()[i].length,
                                screenWidth / 2,
                                labelYOffset,
                                Graphics.TOP | Graphics.HCENTER);
                        labelYOffset += getFont().lineHeight + 3;
                    }
                }
                // Barre de progression
                int barHeight = screenHeight >> 4;
                int barWidth = screenWidth - 12;
                g.setColor(9857132);
                g.fillRect(3, screenHeight >> 1, screenWidth - 6, barHeight + 6);
                long total;
                long elapsed;
                // Scenes 34 and 35 read the player, 36 shows an empty bar, and any other id
                // works elapsed out from the time left before playbackEnd.
                if (id != 34 && id != 35) {
                    if (id == 36) {
                        total = getDuration(soundIndex);
                        elapsed = 0L;
                    } else {
                        total = getDuration(soundIndex);
                        elapsed = total - (playbackEnd - System.currentTimeMillis());
                    }
                } else {
                    total = player.getDuration();
                    elapsed = player.getMediaTime();
                }
                // Clamped so the fill never passes the bar. A negative elapsed gives a negative
                // width, and fillRect then draws nothing.
                if (elapsed > total) {
                    elapsed = total;
                }
                // Multiplied before dividing, in long. total must not be zero. Example: barWidth
                // 228, elapsed 30000, total 120000 gives 57.
                int progressWidth = (int) (barWidth * elapsed / total);
                g.setColor(13415083);
                g.fillRect(6, (screenHeight >> 1) + 3, progressWidth, barHeight);
                drawSoftKeys(g, (char[]) leftCommand, (char[]) rightCommand);
                break;
            }
            case -13:
            case -12:
            case -11:
            case -9:
            case -8:
            case -5:
            case -4:
            case -2: {
                paintBackground(g, id, pageNavigator.getCursor());
                // Dessine labels du menu haut
                panelHeight = 0;
                // States -8 and -9 reserve no header height, only the 3-pixel top gap.
                if (pageNavigator.getCursor() != -8 && pageNavigator.getCursor() != -9) {
                    panelHeight += 3 + getHeaderHeight();
                } else {
                    panelHeight += 3;
                }
                if (pageNavigator.getLabels() != null) {
                    // Scenes 65, 66 and 67 skip the panel fill and separator, but the labels are
                    // still drawn.
                    if (id != 65 && id != 67 && id != 66) {
                        // Hauteur du panel de labels
                        int labelsHeight = (pageNavigator.getLabels().length * getFont().lineHeight)
                                + (3 * (pageNavigator.getLabels().length + 1));
                        // Couleur de fond du panel de labels
                        g.setColor(13415083);
                        g.fillRect(0, 0, screenWidth, labelsHeight);
                        // Trait de séparation du panel de labels
                        g.setColor(9857132);
                        g.fillRect(0, labelsHeight, screenWidth, 3);
                    }

                    g.setColor(16777215);
                    for (int i = 0; i < pageNavigator.getLabels().length; i++) {
                        getFont().drawText(
                                g,
                                pageNavigator.getLabels()[i],
                                0,
                                pageNavigator.getLabels()[i].length,
                                screenWidth / 2,
                                panelHeight,
                                Graphics.TOP | Graphics.HCENTER);
                        panelHeight += 3 + getFont().lineHeight;
                    }
                }
                // Options fill from below the labels down to menuTop, which paintOptions receives
                // as its height.
                if (pageNavigator.getPages() != null) {
                    paintOptions(g, 0, panelHeight, menuTop, pageNavigator, screenWidth);
                }
                drawSoftKeys(g, (char[]) leftCommand, (char[]) rightCommand);
                break;
            }
            case -10:
            case -3: {
                paintBackground(g, id, pageNavigator.getCursor());
                panelHeight = 0;
                if (pageNavigator.getLabels() != null) {
                    int labelsHeight = (pageNavigator.getLabels().length * getFont().lineHeight)
                            + (3 * (pageNavigator.getLabels().length + 1));
                    // Couleur de fond du panel de labels
                    g.setColor(13415083);
                    g.fillRect(0, 0, screenWidth, labelsHeight);
                    // Trait de séparation du panel de labels
                    g.setColor(9857132);
                    g.fillRect(0, labelsHeight, screenWidth, 3);
                    // Dessine labels en haut (centré)
                    panelHeight += pageNavigator.getLabels().length * (getFont().lineHeight + 3) + 3;
                    g.setColor(16777215);
                    int labelYOffset = 3;
                    for (int i = 0; i < pageNavigator.getLabels().length; i++) {
                        getFont().drawText(
                                g,
                                pageNavigator.getLabels()[i],
                                0,
                                pageNavigator.getLabels()[i].length,
                                screenWidth / 2,
                                labelYOffset,
                                Graphics.TOP | Graphics.HCENTER);
                        labelYOffset += 3 + getFont().lineHeight;
                    }
                }
                int menuHeight;
                // Unlike the other branches, this one reads getPages()[0] without a null check. At
                // most getVisibleRows() lines are shown, and the last 3-pixel gap is dropped: 4 lines
                // of height 12 give 57.
                if (pageNavigator.getPages()[0].length > getVisibleRows()) {
                    menuHeight = getVisibleRows() * (getFont().lineHeight + 3) - 3;
                } else {
                    menuHeight = pageNavigator.getPages()[0].length * (getFont().lineHeight + 3) - 3;
                }
                // Centres the visible lines within menuTop. With menuTop 278 and 57 pixels of
                // lines, they start 110 pixels below the panel.
                int menuOffset = (menuTop - menuHeight) / 2;
                drawLines(g, getFont(), pageNavigator.getPages()[0], 0, panelHeight + menuOffset, screenWidth, getFirstRow(), getVisibleRows(), true);
                // Indications de défilement
                int arrowWidth = getFont().measure(getUpMarker(), 0, getUpMarker().length);
                int arrowX = screenWidth - arrowWidth;
                int arrowYTop = panelHeight;
                int arrowYBottom = panelHeight + menuTop - getFont().lineHeight;
                if (!isAtStart()) {
                    getFont().drawText(g, getUpMarker(), 0, getUpMarker().length, arrowX, arrowYTop, Graphics.TOP | Graphics.LEFT);
                }
                if (!isAtEnd()) {
                    getFont().drawText(g, getDownMarker(), 0, getDownMarker().length, arrowX, arrowYBottom, Graphics.TOP | Graphics.LEFT);
                }
                drawSoftKeys(g, (char[]) leftCommand, (char[]) rightCommand);
                break;
            }
            // White screen with the banner centred. When optionEnabled is set, the lines start
            // lineHeight per line above the bottom edge.
            case -7:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(banner, screenWidth / 2 - banner.getWidth() / 2, screenHeight / 2 - banner.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
                if (optionEnabled) {
                    int menuPos = screenHeight - (getFont().lineHeight * pageNavigator.getPages()[0].length);
                    drawLines(g, this.getFont(), pageNavigator.getPages()[0], 0, menuPos, screenWidth, getFirstRow(), getVisibleRows(), true);
                }
                drawSoftKeys(g, (char[]) leftCommand, (char[]) rightCommand);
                break;
            // This state paints no background. The text starts halfway into the space under the
            // header: header 40 and screen 320 give 43 + 277 / 2 = 181.
            case -6:
                g.drawImage(this.getLogo(), screenWidth / 2 - this.getLogo().getWidth() / 2, screenHeight / 2 - this.getLogo().getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
                panelHeight = 0;
                panelHeight += 3 + getHeaderHeight();
                int spareSpace = screenHeight - panelHeight;
                panelHeight += spareSpace / 2;
                // Dessine les lignes de texte centrées dans l'espace restant
                drawLines(g, getFont(), pageNavigator.getPages()[0], 0, panelHeight, screenWidth, getFirstRow(), getVisibleRows(), true);
                drawSoftKeys(g, (char[]) leftCommand, (char[]) rightCommand);

                break;
        }
    }
    public int bgOffsetX;
    public int bgOffsetY;

    /**
     * Tiles start one tile before the edge, so shifting by the offset leaves no gap. Screen 240
     * with 32-pixel tiles draws columns -1 to 7. Each call moves the pattern 1 pixel diagonally
     * and wraps at the tile size.
     */
    public final void paintBackground(Graphics g, int id, int cursor) {
        if (getBackground() != null) {
            Image bkgImage;
            if ((bkgImage = getBackground()) != null) {
                // Affiche l'arrière-plan en mosaïque
                int tileWidth = bkgImage.getWidth();
                int tileHeight = bkgImage.getHeight();
                for (int i = -1; i <= (screenWidth / tileWidth); i++) {
                    for (int j = -1; j <= (screenHeight / tileHeight); j++) {
                        g.drawImage(bkgImage, i * tileWidth + bgOffsetX, j * tileHeight + bgOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Applique le défilement
                bgOffsetX++;
                if (bgOffsetX >= tileWidth) {
                    bgOffsetX = 0;
                }
                bgOffsetY++;
                if (bgOffsetY >= tileHeight) {
                    bgOffsetY = 0;
                }
            }
        } else {
            g.setColor(12878977);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The overlay is drawn over either the tiles or the plain fill.
        paintOverlay(g, id, cursor);
    }
    /**
     * An image is drawn only for scenes 20, 26, 27, 28 and 30. For scenes other than 20, X works
     * out to -imageWidth / 2 - offsetX, ignoring rounding: canvas 200 and image 120 give -100 + 40
     * = -60.
     */
    public final void paintOverlay(Graphics g, int id, int cursor) {
        char[] hint = null;
        int pictureX = 0;
        int pictureY = 0;

        Image picture = null;
        if (id == 20) {
            picture = images[imageIndex];
            pictureX = -picture.getWidth() / 2;
            pictureY = -picture.getHeight() / 2;
        } else {
            pictureX = -(canvasWidth / 2);
            pictureY = -(canvasHeight / 2);
            pictureX += (canvasWidth - imageWidth) / 2;
            pictureY += (canvasHeight - imageHeight) / 2;
            pictureX -= offsetX;
            pictureY -= offsetY;
        }

        if (id == 26) {
            picture = snapshotCopy;
            hint = AppMain.getText(71);
        }
        if (id == 27) {
            picture = snapshotCopy;
            hint = AppMain.getText(70);
        }
        if (id == 28 || id == 30) {
            picture = lastImage;
        }

        boolean drawMask = id == 26 || id == 27 || id == 28 || id == 30;
        boolean clipToMask = id == 28 || id == 30;

        // Read on every call, so maskImages[imageIndex] must exist even when no mask is drawn. The
        // mask is centred on the screen.
        int maskWidth = maskImages[imageIndex].getWidth();
        int maskHeight = maskImages[imageIndex].getHeight();
        int maskX = (screenWidth - maskWidth) / 2;
        int maskY = (screenHeight - maskHeight) / 2;

        // Scenes 28 and 30 cut the image to the mask rectangle. The clip is restored right after
        // so the sprites are not cut.
        if (clipToMask) {
            g.setClip(maskX, maskY, maskWidth, maskHeight);
        }

        if (picture != null) {
            g.drawImage(picture, screenWidth / 2 + pictureX, screenHeight / 2 + pictureY, 0);

            if (clipToMask) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (arrows != null) {
                int middleX = screenWidth / 2;
                int middleY = screenHeight / 2;

                // -13 draws all four sprites, -11 only the left and right pair, and -12 only the
                // top and bottom pair.
                if (cursor == -11 || cursor == -13) {
                    arrows.drawSprite(g, 0, middleX - imageWidth / 2, middleY, 136);
                    arrows.drawSprite(g, 1, middleX + imageWidth / 2, middleY, 160);
                }
                if (cursor == -12 || cursor == -13) {
                    arrows.drawSprite(g, 2, middleX, middleY - imageHeight / 2, 20);
                    arrows.drawSprite(g, 3, middleX, middleY + imageHeight / 2, 80);
                }
            }
        }

        if (hint != null) {
            char[][] lines = GameScreen.wrapText(getFont(), hint, screenWidth, null);
            // Wrapped to screen width and drawn starting one line below the mask.
            int textY = maskY + maskHeight + getFont().lineHeight;
            drawLines(g, getFont(), lines, 0, textY, screenWidth, getFirstRow(), getVisibleRows(), true);
        }

        // Drawn last so the mask sits over the image.
        if (drawMask) {
            g.drawImage(maskImages[imageIndex], maskX, maskY, 0);
        }
    }
    /**
     * menuHeight is the bottom limit passed from drawScene. listHeight is that height less one line
     * at the top and one at the bottom, which are kept for the arrows.
     */
    public final void paintOptions(Graphics g, int menuX, int menuY, int menuHeight, PageNavigator pageNavigator, int menuWidth) {
        int labelPosX;
        int labelPosY;
        int i;

        int listHeight = menuHeight - 2 * getFont().lineHeight;
        int topY = menuY + getFont().lineHeight;
        int labelHeight = 0;
        boolean showUpMarker = false;
        boolean showDownMarker = false;

        // Whole rows that fit: 278 / (12 + 3) = 18.
        int menuListSize = menuHeight / (getFont().lineHeight + 3);

        int d;
        // clipRect intersects with the current clip, which drawScene reset to the full screen.
        g.clipRect(menuX, menuY, menuWidth, menuHeight);
        // States -8 and -9 scroll by getOffset() pixels, clipped to whole rows: (254 / 15) rows
        // give 16 * 15 - 3 = 237.
        if (pageNavigator.getCursor() == -8 || pageNavigator.getCursor() == -9) {
            int lineCount;
            lineCount = (listHeight / (getFont().lineHeight + 3));
            g.clipRect(menuX, topY, menuWidth, lineCount * (getFont().lineHeight + 3) - 3);
            topY -= getScrollOffset();
            if (!isAtStart()) {
                showUpMarker = true;
            }
            if (!isAtEnd()) {
                showDownMarker = true;
            }
        } else {
            if (pageNavigator.countAll() > menuListSize) {
                int yOff;
                showUpMarker = true;
                showDownMarker = true;

                // Once the item is past half the list height, the list shifts to centre it. The
                // shift is capped at (countAll - rows) * step so the end of the list leaves no
                // empty space.
                int pos = pageNavigator.getTotal();
                int menuSize = pos * (getFont().lineHeight + 3);
                if (menuSize > listHeight / 2) {
                    pos -= (menuListSize / 2);
                    yOff = (pageNavigator.getPages()[pageNavigator.getPage()].length - 1) * (getFont().lineHeight
                            + 3) / 2;
                    yOff += pos * (getFont().lineHeight + 3);
                    pos = (pageNavigator.countAll() - menuListSize) * (getFont().lineHeight + 3);
                    if (yOff < pos) {
                        topY -= yOff;
                    } else {
                        topY -= pos;
                    }
                }
            }
        }
        for (i = 0; i < pageNavigator.getPages().length; i++) {
            // Détermine si l'option est sélectionnée
            boolean selected = (pageNavigator.getPage() == i) && (pageNavigator.getCursor() == -2);
            if (pageNavigator.getCursor() == -8 || pageNavigator.getCursor() == -9) {
                selected = i == count - 1;
            }
            // Détermine la largeur maximale d'une ligne de l'option
            int maxWidth = 0;
            for (d = 0; d < pageNavigator.getPages()[i].length; d++) {
                maxWidth = Math.max(maxWidth, getFont().measure(pageNavigator.getPages()[i][d], 0, pageNavigator.getPages()[i][d].length));
            }

            // Dessine le fond
            if (selected) {
                labelPosX = 0;
                labelPosY = topY;
                int h = getFont().lineHeight;
                // Couleur de la trame de fond
                g.setColor(14857611);
                for (d = 0; d < pageNavigator.getPages()[i].length; d++) {
                    g.fillRect(labelPosX, labelPosY, screenWidth, h);
                    labelPosY += getFont().lineHeight;
                }
                g.drawLine(0, topY - 2, screenWidth, topY - 2);
                g.drawLine(0, labelPosY + 1, screenWidth, labelPosY + 1);
            }
            // Couleur de l'option (noir si sélectionnée, blanc sinon)
            g.setColor(selected ? 0 : 16777215);
            // Positionne le curseur sur la ligne de chaque option
            labelPosY = topY;
            for (d = 0; d < pageNavigator.getPages()[i].length; d++) {

                getFont().drawText(
                        g,
                        pageNavigator.getPages()[i][d],
                        0,
                        pageNavigator.getPages()[i][d].length,
                        screenWidth / 2,
                        labelPosY,
                        Graphics.TOP | Graphics.HCENTER);
                // Saut de ligne
                labelPosY += getFont().lineHeight;
            }
            // Each option advances lineHeight + 3 per line, while its own lines are drawn
            // lineHeight apart.
            topY += pageNavigator.getPages()[i].length * (getFont().lineHeight + 3);
        }

        // The full clip is restored so the arrows can be drawn outside the list clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // Dessine les indications de défilement
        if (showUpMarker) {
            labelPosX = menuX + menuWidth - getFont().measure(getUpMarker(), 0, getUpMarker().length);
            labelPosY = menuY;
            getFont().drawText(g, getUpMarker(), 0, getUpMarker().length, labelPosX, labelPosY, Graphics.TOP | Graphics.LEFT);
        }
        if (showDownMarker) {
            labelPosX = menuX + menuWidth - getFont().measure(getDownMarker(), 0, getDownMarker().length);
            labelPosY = menuY + menuHeight - getFont().lineHeight;
            getFont().drawText(g, getDownMarker(), 0, getDownMarker().length, labelPosX, labelPosY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Wraps to the full screen width.
     */
    public final char[][] splitText(char[] text, char[][] lines) {
        char[][] newLines = GameScreen.wrapText(getFont(), text, screenWidth, lines);
        return newLines;
    }
    /**
     * Draws up to count lines from index pos and returns the Y after the last one. When hcenter is
     * set, each line is centred horizontally in width: width 240 and a 100-pixel line give x + 70.
     * If pos >= lines.length, nothing is drawn and y comes back unchanged.
     */
    public static int drawLines(Graphics g, BitmapFont font, char[][] lines, int x, int y, int width, int pos, int count, boolean hcenter) {
        int i;
        int nbLines = lines.length;
        int d;
        for (d = 0, i = pos; (i < nbLines) && (d < count); d++, i++) {
            // Calcule la position (X, Y)
            int xx = x;
            if (hcenter) {
                xx = x + ((width - font.measure(lines[i], 0, lines[i].length)) >> 1);
            }
            // Dessine le texte sur la surface
            font.drawText(g, lines[i], 0, lines[i].length, xx, y, Graphics.TOP | Graphics.LEFT);
            // Saut de ligne
            y += font.lineHeight + 3;
        }
        // Retourne la nouvelle position en pixels
        return y;
    }
}
