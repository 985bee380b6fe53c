/*
 * Renders an animated voxel landscape flyover in an applet and draws a clickable text menu over
 * it. init reads the applet size and parameters, runs credit and registration checks, builds a
 * fractal heightmap and a slope-based shade map, and fills the colour tables. start launches a
 * thread whose run loop does three things each frame: it moves the viewpoint and casts rays into
 * an int pixel buffer wrapped by a MemoryImageSource, it copies that frame into a back buffer with
 * the menu and an optional site-link box on top, and it blits the result to the screen. Mouse
 * handlers record the pointer position, which drawMenuItems uses to pick the hovered item and
 * mouseDown uses to open its URL. The init order matters: backGraphics must exist before
 * readParameters, registration before readParameters, and readNumericParams before initTerrain.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_VoxelMenu extends Applet implements Runnable {
    Thread thread;
    /**
     * Stays 0 until init sees colorCheck set. While it is 0, paintFrame only draws an error text
     * and run never advances the terrain.
     */
    int initState = 0;
    Font titleFont = new Font("Helvetica", Font.BOLD, 12);
    int width, height;
    /**
     * Row-major ARGB pixels of size width*height. renderScene and castRay write into it, and
     * imageSource turns it into an Image.
     */
    int[] pixels;
    /**
     * Produces a new Image from the current contents of pixels each time stepFrame calls
     * createImage with it.
     */
    MemoryImageSource imageSource;
    /**
     * Latest rendered landscape frame. It is null until the first stepFrame, and paintFrame skips
     * drawing it until then.
     */
    Image frameImage;
    int frameCounter = 0;
    long lastFrameTime;
    String authorLine = "Applet by Mary Jacobucci";
    String authorEmail = "mary@voxfx.example";
    /**
     * Pixel width of siteHost in titleFont, measured once in init and used to centre the link text
     * in its box.
     */
    int siteLinkWidth;
    String siteHost = "www.voxfx.example";
    String creditsWarning = "Don't remove Mary Jacobucci's credits line";
    // expected value of the "credits" applet parameter; checkCredits() halts the applet on a mismatch
    String expectedCredits = authorLine + " (" + siteHost + ")";
    /**
     * Offscreen image the frame, the menu and the link box are composed on, so the screen gets one
     * drawImage per frame.
     */
    Image backBuffer;
    Graphics backGraphics;
    int itemCount;         //number of items
    int itemTextWidth;     //text width
    int itemTextHeight;    //text height
    /**
     * Set to 1 by checkCredits. verifyAuthor and verifyLicense halt the applet while it is still
     * 0.
     */
    int checkPassed;
    /**
     * Set by verifyAuthor. verifyLicense halts if it is still 0, so verifyAuthor must run first.
     */
    int checkedFlag;
    /**
     * Given its value only by verifyLicense. init enables rendering only when it holds that value.
     */
    int colorCheck;
    /**
     * Frame counter cycling 0..599 that moves the link box between top, middle and bottom every
     * 200 frames.
     */
    int animPhase;
    int mouseX, mouseY;
    String startMessage = "VoxelMenu started";
    boolean mouseInside = false;
    /**
     * Parameter value clamped to 1..4. initTerrain multiplies it by 2048 and uses the result to
     * derive stepLength.
     */
    int speed;
    int terrainPal;
    int skyPal;
    /**
     * 256 terrain colours indexed by shade. castRay only reaches indices 0..127.
     */
    int[] terrainColors = new int[256];
    /**
     * One sky colour per screen row, with the first entry at the top row.
     */
    int[] skyColors;
    int roughness = 6; //higher gives rougher terrain
    double stepLength; //step length
    double turnRate;   //turn rate
    double heading;   //current heading
    /**
     * Viewpoint in 16.16 fixed-point map coordinates: bits 16..23 give the map cell and bits 8..15
     * the fraction, and the & 0xff masks wrap it around the map.
     */
    int x0, y0;
    /**
     * 256x256 heights 0..255, indexed (row << 8) + column, with all lookups wrapping at the edges.
     */
    int[] heightMap = new int[256 << 8];
    /**
     * Brightness 0..255 per map cell, derived in initTerrain from the local slope and laid out
     * like heightMap.
     */
    int[] shadeMap = new int[256 << 8];
    /**
     * Per screen column, the topmost row painted so far in the current frame. It starts at height
     * and lets nearer terrain hide farther terrain.
     */
    int[] columnTop;
    /**
     * Per screen column, the shade of the previous ray's sample, or -1 at the start of a frame.
     * The next span interpolates from it.
     */
    int[] columnStartVal;
    /**
     * Half the field of view in radians, pi/4, so the rays in renderScene span 90 degrees around
     * the heading.
     */
    double fovHalf = 0.7853981635;
    /**
     * The 'regkey' parameter, or empty when none is given. checkRegistration only inspects it when
     * it is longer than 9 characters.
     */
    String regKey = "";
    URL siteUrl;
    /**
     * Only checkRegistration sets this to true. It enables custom item targets and status texts
     * and hides the site-link box.
     */
    boolean registered = false;
    /**
     * True while the pointer is inside the site-link box. mouseDown then opens the site instead of
     * a menu item.
     */
    boolean linkHovered = false;
    /**
     * Working buffers for checkRegistration: the key's inner characters and the key's bytes.
     */
    byte keyPrefix[], keyBytes[];
    String itemTexts[];      //menu items texts
    Color selectedColor, unselectedColor;
    Font menuFont;
    FontMetrics menuMetrics;
    /**
     * Character count of the longest item text, at least 1. readParameters sizes the menu font
     * from it.
     */
    int longestText = 1;
    int menuDirection; //0=vertical menu ; 1=horizontal menu
    boolean textShadow;
    String itemTargets[];      //menu items targets; used when in registered mode
    String itemStatus[];       //menu items status bar messages; custom ones only in registered mode
    URL itemUrls[];       //menu items URLs
    /**
     * Starts at 0 and keeps its last value when the pointer is over no item. Status messages and
     * clicks always use this value.
     */
    int hoveredItem;    //last selected item

    /**
     * Fills the wrapping 256x256 map with a fractal landscape using the diamond-square algorithm.
     * Each midpoint is displaced up or down in a semi-random way to diversify the terrain.
     */
    void diamondSquare(int[] map) {
        // Clearing the map means every corner of the first 256-wide square is 0, since the map
        // wraps onto itself.
        for (int mapInit = 0; mapInit < 65536; mapInit++)
            map[mapInit] = 0;
        // stepSize halves from 256 down to 2, so every cell is set once the loop stops at 1.
        for (int stepSize = 256; stepSize > 1; ) {
            int yPos, xPos;
            int top, bottom;
            int left, right;
            int topLeft, bottomLeft;
            int topRight, bottomRight;
            int halfStep = (stepSize >> 1);
            // The random swing shrinks with the square size. With roughness 6 it is 1536 at step
            // 256, which clamps to 0 or 255, and only 12 (-6..5) at step 2.
            int displace = stepSize * roughness;
            for (yPos = 0; yPos < 256; yPos += stepSize) {
                top = yPos;
                // The modulo wraps the far edge back to row 0, so with stepSize 256 bottom and top
                // are both 0 and the terrain tiles seamlessly.
                bottom = (yPos + stepSize) % 256;
                for (xPos = 0; xPos < 256; xPos += stepSize) {
                    left = xPos;
                    right = (xPos + stepSize) % 256;
                    topLeft = map[(top << 8) + left];
                    bottomLeft = map[(bottom << 8) + left];
                    topRight = map[(top << 8) + right];
                    bottomRight = map[(bottom << 8) + right];
                    //diamond step        
                    map[((top + halfStep) << 8) + (left + halfStep)] =
                            perturb((topLeft + bottomLeft + topRight + bottomRight) >> 2, displace);
                    //square steps
                    map[(bottom << 8) + (left + halfStep)] =
                            perturb((bottomLeft + bottomRight) >> 1, displace);
                    // Right-edge midpoint from the two right corners. It doubles as the left
                    // midpoint of the square to the right.
                    map[((top + halfStep) << 8) + right] =
                            perturb((topRight + bottomRight) >> 1, displace);
                    if (top == 0) map[((top + halfStep) << 8) + left] =
                            perturb((topLeft + bottomLeft) >> 1, displace);
                    if (left == 0) map[(top << 8) + (left + halfStep)] =
                            perturb((topLeft + topRight) >> 1, displace);
                }
            }
            stepSize = halfStep;
        }
    }

    /**
     * Reads named parameters 'text', 'link' and optionally 'regtarget' and 'regstatusmsg' and builds arrays with them;
     *   'regtarget' and 'regstatusmsg' are only used in registered mode, otherwise defaults are used.
     * Also reads the menu direction, text shadow, text colors and font.
     */
    void readParameters() {
        String paramValue, paramTarget, paramStatus;
        int paramIndex = 0;
        // Counts consecutive text1, text2, ... parameters until the first missing index. For
        // example, text1..text3 present makes the loop exit at 4, and the decrement leaves 3.
        do paramIndex++; while (getParameter("text" + paramIndex) != null);
        paramIndex--;
        // Fewer than two items still gives two, named Text1 and Text2 when no text is given. This
        // keeps every height/itemCount and width/itemCount division above zero.
        if (paramIndex == 0 || paramIndex == 1) itemCount = 2;
        else if (paramIndex > 1) itemCount = paramIndex;
        itemTexts = new String[itemCount];
        itemUrls = new URL[itemCount];
        itemTargets = new String[itemCount];
        itemStatus = new String[itemCount];
        for (paramIndex = 0; paramIndex < itemCount; paramIndex++) {
            itemTexts[paramIndex] = getParameter("text" + String.valueOf(paramIndex + 1));
            if (itemTexts[paramIndex] == null) itemTexts[paramIndex] = "Text" + String.valueOf(paramIndex + 1);
            if (itemTexts[paramIndex].length() > longestText) longestText = itemTexts[paramIndex].length();
            paramValue = getParameter("link" + String.valueOf(paramIndex + 1));
            if (paramValue == null) {
                itemUrls[paramIndex] = null;
            } else {
                try {
                    // The scheme is prepended, so the 'link' parameter gives only host and path. A
                    // malformed value leaves a null URL, and a click on that item opens nothing.
                    itemUrls[paramIndex] = new URL("http://" + paramValue);
                } catch (MalformedURLException e) {
                    itemUrls[paramIndex] = null;
                }
            }
            paramTarget = getParameter("regtarget" + String.valueOf(paramIndex + 1));
            // registered must already be set by checkRegistration. Otherwise every item falls back
            // to a new window and to the credit line as its status text.
            if (paramTarget == null || !registered) itemTargets[paramIndex] = "_blank";
            else itemTargets[paramIndex] = paramTarget;
            paramStatus = getParameter("regstatusmsg" + String.valueOf(paramIndex + 1));
            if (paramStatus == null || !registered) itemStatus[paramIndex] = authorLine;
            else itemStatus[paramIndex] = paramStatus;
        }
        //read menudir parameter
        String dirValue = getParameter("menudir");
        if (dirValue == null) menuDirection = 0;
        else if (dirValue.equalsIgnoreCase("vertical")) menuDirection = 0;
        else menuDirection = 1;
        //read textshadow parameter
        String shadowValue = getParameter("textshadow");
        if (shadowValue == null) textShadow = false;
        else if (shadowValue.equalsIgnoreCase("yes")) textShadow = true;
        else textShadow = false;
        //read colors for selected and unselected items text
        selectedColor = readColor("seltextcol", Color.red);
        unselectedColor = readColor("unseltextcol", Color.yellow);
        //text font; uses parameters 'textfont' and 'TextStyle'
        String fontName = getParameter("textfont");
        if (fontName == null) fontName = "Helvetica";
        String styleValue = getParameter("TextStyle");
        int fontStyle = Font.PLAIN;
        if (styleValue == null) fontStyle = Font.PLAIN;
        else if (styleValue.equalsIgnoreCase("PLAIN")) fontStyle = Font.PLAIN;
        else if (styleValue.equalsIgnoreCase("BOLD")) fontStyle = Font.BOLD;
        else if (styleValue.equalsIgnoreCase("ITALIC")) fontStyle = Font.ITALIC;
        else if (styleValue.equalsIgnoreCase("BOLD ITALIC")) fontStyle = Font.BOLD + Font.ITALIC;
        int fontSize;
        if (menuDirection == 0) {
            // Vertical menu: the font is sized to the longest text, then capped by half an item's
            // band. For example, width 200 and longestText 8 give 40, while height 150 with 3
            // items caps it at 25.
            fontSize = (width / (longestText + 2)) * 2;
            //limit font size by the height of each item
            if ((height / (itemCount << 1)) < fontSize) fontSize = height / (itemCount << 1);
        }
        else fontSize = (width / itemCount) / (longestText + 1) * 2; //make font size fill itemCount regions
        menuFont = new Font(fontName, fontStyle, fontSize);
        // Needs backGraphics, so init must create the back buffer before calling this.
        menuMetrics = backGraphics.getFontMetrics(menuFont);
    }

    void initTerrain() {
        //use diamond square algorithm to generate heightmap
        diamondSquare(heightMap);
        //smooth the heightmap twice
        for (int pass = 0; pass < 2; pass++) {
            for (int yPos = 0; yPos < 65536; yPos += 256) {
                for (int xPos = 0; xPos < 256; xPos++) {
                    // Each cell becomes the mean of its four wrapped neighbours, computed in
                    // place, so later rows in a pass already see smoothed values above them. (yPos
                    // + 256) & 0xff00 turns the last row's successor into row 0.
                    heightMap[yPos + xPos] = (heightMap[((yPos + 256) & 0xff00) + xPos] +
                            heightMap[yPos + ((xPos + 1) & 0xff)] +
                            heightMap[((yPos - 256) & 0xff00) + xPos] +
                            heightMap[yPos + ((xPos - 1) & 0xff)]) >> 2;
                }
            }
        }
        //make a shade map using height differences
        for (int yPos = 0; yPos < 65536; yPos += 256) {
            for (int xPos = 0; xPos < 256; xPos++) {
                int shade;
                // Slope lighting against the cell one row down and one column right, times 4
                // around 128. A neighbour 10 higher gives 168, and results are clamped to 0..255.
                shade = 128 + (heightMap[((yPos + 256) & 0xff00) + ((xPos + 1) & 0xff)] - heightMap[yPos + xPos]) * 4;
                if (shade < 0) shade = 0;
                if (shade > 255) shade = 255;
                shadeMap[yPos + xPos] = shade;
            }
        }
        //now set up world
        heading = 0;    //current heading
        y0 = 0;
        x0 = 0;
        // Turns the parameter into 16.16 map units. Speed 2 gives 4096, and stepLength 40960 moves
        // 0.625 map cells per frame.
        speed *= 2048;
        stepLength = speed * 10; //step length
        // With no turn rate the heading stays 0, so the view flies along the x axis and the
        // wrapping map repeats.
        turnRate = 0; //turn rate
        columnTop = new int[width];
        columnStartVal = new int[width];
        // terrainPal 1 runs from black to a yellowish white, 2 from black to green, and 3 from
        // black to orange. Index 255 is left unfilled because 'to' is exclusive.
        switch (terrainPal) {
            case 1:
                fillGradient(terrainColors, 0, 255, 0, 255, 0, 255, 0, 64);
                break;
            case 2:
                fillGradient(terrainColors, 0, 255, 0, 0, 0, 255, 0, 0);
                break;
            case 3:
                fillGradient(terrainColors, 0, 255, 0, 255, 0, 127, 0, 0);
                break;
        }
        // One entry per screen row. Each sky palette runs from a darker colour at the top row to a
        // brighter one at the bottom.
        skyColors = new int[height];
        switch (skyPal) {
            case 1:
                fillGradient(skyColors, 0, height, 0, 0, 64, 255, 128, 255);
                break;
            case 2:
                fillGradient(skyColors, 0, height, 0, 0, 0, 127, 128, 255);
                break;
            case 3:
                fillGradient(skyColors, 0, height, 0, 0, 0, 0, 64, 255);
                break;
        }
    }

    void stepFrame() {
        //move viewpoint location
        x0 = (int) (x0 + stepLength * Math.cos(heading));
        y0 = (int) (y0 + stepLength * Math.sin(heading));
        //next line updates heading while moving:
        heading += turnRate;
        //now render scene
        renderScene(x0, y0, heading);
        // Snapshots the freshly written pixels into a new Image that paintFrame copies into the
        // back buffer.
        frameImage = createImage(imageSource);
    }

    /**
     * Casts a ray across the landscape
     *
     * @param x0     start location
     * @param y0
     * @param x1     end location
     * @param y1
     * @param vl     vertical location on landscape
     * @param scale  perspective scale for this distance
     */
    void castRay(int x0, int y0, int x1, int y1, int vl, int scale) {
        int y;
        int dx, dy;
        int xx;
        int rx, ry;
        int data;
        int shadedata;
        int alt;
        int plotTo, plotFrom;
        // Splits the span between the two endpoints into one step per screen column, in 16.16
        // units.
        dx = (x1 - x0) / width;
        dy = (y1 - y0) / width;
        for (int i = 0; i < width; i++) {
            // xx is the map column and rx its 1/256 fraction. ry is the map row already shifted
            // into index position (row << 8), and y its fraction.
            xx = (x0 >> 16) & 0xff;
            rx = (x0 >> 8) & 0xff;
            ry = (y0 >> 8) & 0xff00;
            y = (y0 >> 8) & 0xff;
            data = heightMap[xx + ry] << 8;
            data = data + (rx * (heightMap[((xx + 1) & 0xff) + ry] - heightMap[xx + ry]));
            // Bilinear height lookup: it blends along x on this row and the next, then across rows
            // by y, giving a value scaled by 65536. For example, heights 100 and 120 with rx 128
            // give data 28160, which is 110 * 256.
            alt = (data << 8) + (y * ((heightMap[xx + ((ry + 256) & 0xff00)] << 8) +
                    rx * (heightMap[((xx + 1) & 0xff) + ((ry + 256) & 0xff00)] -
                    heightMap[xx + ((ry + 256) & 0xff00)]) - data));
            data = (shadeMap[xx + ry] << 8);
            data = data + (rx * (shadeMap[((xx + 1) & 0xff) + ry] - shadeMap[xx + ry]));
            alt = alt >> 16;
            shadedata = (data << 8) + (y * ((shadeMap[xx + ((ry + 256) & 0xff00)] << 8) +
                    rx * (shadeMap[((xx + 1) & 0xff) + ((ry + 256) & 0xff00)] -
                    shadeMap[xx + ((ry + 256) & 0xff00)]) - data));
            // Projects the sample to a screen row. With an offset of 30 at scale 25600, 30 * 25600
            // >> 11 = 375 rows from the centre.
            alt = ((alt - vl) * scale) >> 11;
            plotTo = alt + (height >> 1);
            plotFrom = columnTop[i];
            if (plotTo < plotFrom) { //draw only the part above what this column already shows
                // The first visible span in a column starts its gradient from its own sample.
                if (columnStartVal[i] == -1) columnStartVal[i] = shadedata;
                // Spreads the shade change over the rows being painted so the column is smoothly
                // shaded between successive rays. The surrounding test keeps the divisor above
                // zero.
                int shadeStep = (shadedata - columnStartVal[i]) / (plotFrom - plotTo);
                int shade = columnStartVal[i];
                // A span starting below the screen is clipped to the last row, and its shade is
                // advanced by the skipped rows to keep the gradient aligned.
                if (plotFrom > (height - 1)) {
                    shade = shade + (plotFrom - height + 1) * shadeStep;
                    plotFrom = height - 1;
                }
                if (plotTo < 0) plotTo = 0;
                // Paints from plotFrom up to, but not including, plotTo.
                for (y = plotFrom; y > plotTo; y--) {
                    int rp = y * width + i;
                    if (rp < 0 || rp >= width * height) {
                        rp = 0;
                    }
                    // shade is kept times 65536, so >> 17 halves it. Only palette entries 0..127
                    // are reached.
                    pixels[rp] = terrainColors[(shade >> 17) & 0xff];
                    shade += shadeStep;
                }
                // Raises the column's occlusion line so farther rays only paint above it.
                columnTop[i] = plotTo;
            }
            // Stored even when nothing was painted, so the next span interpolates from the most
            // recent sample.
            columnStartVal[i] = shadedata;
            x0 = x0 + dx;
            y0 = y0 + dy;
        }
    }

    /**
     * Draws each menu item
     */
    void drawMenuItems(Graphics gr) {
        int yPos;
        for (int counter = 0; counter < itemCount; counter++) {
            itemTextWidth = menuMetrics.stringWidth(itemTexts[counter]);
            itemTextHeight = menuMetrics.getHeight();
            // Baseline offset of half the text height plus an eighth. A height of 16 gives 8 + 2 =
            // 10.
            yPos = (itemTextHeight >> 1) + (itemTextHeight >> 3);
            gr.setFont(menuFont);
            if (menuDirection == 0) {      //draw a vertical menu
                if (textShadow) {
                    gr.setColor(Color.black);
                    // The shadow is the same text one pixel right and down, drawn before the
                    // coloured text so it sits underneath.
                    gr.drawString(itemTexts[counter], (width >> 1) - (itemTextWidth >> 1) + 1, ((height / itemCount) >> 2) + (height / itemCount) * counter + yPos + 1);
                }
                int endRegion, startRegion;
                // Item bands are height/itemCount rows each, and the last band runs to height to
                // absorb the remainder. For example, height 100 with 3 items gives 0-33, 33-66 and
                // 66-100.
                endRegion = (height / itemCount) * ((counter + 1) % itemCount);
                if (counter == itemCount - 1) endRegion = height;
                startRegion = (height / itemCount) * counter;
                // Only a band under the pointer updates hoveredItem and the highlight. Items
                // outside it use the unselected colour.
                if (mouseInside && mouseY >= startRegion && mouseY < endRegion) {
                    hoveredItem = counter;
                    gr.setColor(selectedColor);
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else gr.setColor(unselectedColor);
                // Centred horizontally, with the baseline a quarter of the band down plus the
                // offset.
                gr.drawString(itemTexts[counter], (width >> 1) - (itemTextWidth >> 1), ((height / itemCount) >> 2) + (height / itemCount) * counter + yPos);
            } else {      //draw a horizontal menu
                if (textShadow) {
                    gr.setColor(Color.black);
                    gr.drawString(itemTexts[counter], ((width / itemCount) * counter) + ((width / itemCount) >> 1) - (itemTextWidth >> 1) + 1,
                            (height >> 1) + (yPos >> 1) + 1);
                }
                // Horizontal bands split the width the same way, and the last one takes the
                // remainder.
                int endRegion = (width / itemCount) * ((counter + 1) % itemCount);
                if (counter == itemCount - 1) {
                    endRegion = width;
                }
                int startRegion = (width / itemCount) * counter;
                if (mouseInside && mouseX >= startRegion && mouseX < endRegion) {
                    hoveredItem = counter;
                    gr.setColor(selectedColor);
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else gr.setColor(unselectedColor);
                gr.drawString(itemTexts[counter], ((width / itemCount) * counter) + ((width / itemCount) >> 1) - (itemTextWidth >> 1),
                        (height >> 1) + (yPos >> 1));
            }
        }
    }

    int perturb(int heightVal, int modAmt) {
        // Adds a random amount in -modAmt/2 .. modAmt/2 - 1. For example, modAmt 12 gives -6..5,
        // and the result is then clamped to 0..255.
        int newHeight = heightVal + (int) (Math.random() * modAmt) - (modAmt >> 1);
        //keep the height within 0..255
        return newHeight >= 0 ? (newHeight <= 255 ? newHeight : 255) : 0;
    }

    void checkCredits() {
        String requestedCredits = null;
        // A missing 'credits' parameter or one differing from expectedCredits halts for good, so
        // checkPassed is set only on an exact match.
        requestedCredits = getParameter("credits");
        if (requestedCredits != null) {
            if (!requestedCredits.equals(expectedCredits)) haltApplet();
        } else haltApplet();
        checkPassed = 1;
    }

    void renderScene(int viewX, int viewY, double direction) {
        int x, y;
        int xx;
        int rx, ry;
        int data;
        int alt;
        // Paints the sky row by row first. The terrain spans then overwrite it from the bottom up.
        for (y = height - 1; y >= 0; y--) {
            for (x = 0; x < width; x++)
                pixels[(y * width) + x] = skyColors[y];
        }
        // Resets occlusion and shading state so each frame starts from an empty screen.
        for (x = 0; x < width; x++) {
            columnTop[x] = height;
            columnStartVal[x] = -1;
        }
        xx = (viewX >> 16) & 0xff;
        rx = (viewX >> 8) & 0xff;
        ry = (viewY >> 8) & 0xff00;
        y = (viewY >> 8) & 0xff;
        data = heightMap[xx + ry] << 8;
        data = data + (rx * (heightMap[((xx + 1) & 0xff) + ry] - heightMap[xx + ry]));
        // The same bilinear lookup as castRay, taken at the viewpoint. It yields the ground height
        // under the viewer.
        alt = (data << 8) + (y * ((heightMap[xx + ((ry + 256) & 0xff00)] << 8) +
                rx * (heightMap[((xx + 1) & 0xff) + ((ry + 256) & 0xff00)] -
                heightMap[xx + ((ry + 256) & 0xff00)]) - data));
        alt = alt >> 16;
        // Casts rays from near to far so nearer terrain occludes through columnTop. The step grows
        // from 1 to 2 after dist 64, which gives 82 rays: 0..64, then 66..98.
        for (int dist = 0; dist < 100; dist = dist + 1 + (dist >> 6)) {
            castRay((int) (viewX + (dist * 65536 * Math.cos(direction - fovHalf))), (int) (viewY + (dist * 65536 * Math.sin(direction - fovHalf))),
                    (int) (viewX + (dist * 65536 * Math.cos(direction + fovHalf))), (int) (viewY + (dist * 65536 * Math.sin(direction + fovHalf))), alt - 30, 25600 / (dist + 1));
        }
    }

    void verifyAuthor() {
        checkedFlag = 1;
        for (int i = 0; i < 11; i++) {
            // Needs both strings to be at least 11 characters, or charAt throws. Any equal
            // character at the same position, or a failed credit check, halts the applet.
            if (authorEmail.charAt(i) == authorLine.charAt(i) || checkPassed == 0) haltApplet();
        }
        // Resets registration before checkRegistration runs, which is the only place that can turn
        // it on.
        registered = false;
    }

    void checkRegistration() {
        String hostName = null;
        hostName = getDocumentBase().getHost();
        // Validation only runs for a page with a host name and a key longer than 9 characters.
        // Otherwise registered stays false.
        if (hostName.length() > 0 && regKey.length() > 9) {
            int i = 0;
            int k = 0;
            int keyLength = regKey.length() - 9;
            int keyTotal = keyLength + 9;
            int shiftFwd = 0;
            int mS;
            int cS;
            int shiftBck = 0;
            keyPrefix = new byte[keyLength];
            int index = 1;
            // The deprecated String.getBytes(int, int, byte[], int) copies the low byte of each
            // char. keyPrefix gets characters 1..keyLength, and keyBytes gets the whole key.
            regKey.getBytes(index, keyLength + index, keyPrefix, k);
            keyBytes = new byte[keyTotal];
            regKey.getBytes(0, keyTotal, keyBytes, 0);
            shiftFwd = keyLength % 7;
            shiftBck = keyLength % 3;
            // Rotates each digit or letter of keyPrefix forward within its own class by a shift
            // that changes per position. Other characters are mapped individually.
            while (i < keyLength) {
                mS = keyPrefix[i];
                cS = keyPrefix[i];
                cS = cS + shiftFwd;
                if (mS >= 48 && mS <= 57)
                    if (cS <= 57) keyPrefix[i] = (byte) cS;
                    else keyPrefix[i] = (byte) (cS - 10);
                else if (mS >= 65 && mS <= 90)
                    if (cS <= 90) keyPrefix[i] = (byte) cS;
                    else keyPrefix[i] = (byte) (cS - 26);
                else if (mS >= 97 && mS <= 122)
                    if (cS <= 122) keyPrefix[i] = (byte) cS;
                    else keyPrefix[i] = (byte) (cS - 26);
                else if (mS == 42) keyPrefix[i] = (byte) 45;
                else if (mS == 45) keyPrefix[i] = (byte) (mS + 1);
                shiftFwd = (shiftFwd + shiftBck) % 7;
                i++;
            }
            i = 0;
            shiftFwd = keyLength % 7;
            shiftBck = keyLength % 3;
            // Rotates keyPrefix back with the same shift sequence, writing the results into
            // keyBytes from index 1.
            while (i < keyLength) {
                mS = keyPrefix[i];
                cS = keyPrefix[i];
                cS = cS - shiftFwd;
                if (mS >= 48 && mS <= 57)
                    if (cS >= 48) keyBytes[i + 1] = (byte) cS;
                    else keyBytes[i + 1] = (byte) (cS + 10);
                else if (mS >= 65 && mS <= 90)
                    if (cS >= 65) keyBytes[i + 1] = (byte) cS;
                    else keyBytes[i + 1] = (byte) (cS + 26);
                else if (mS >= 97 && mS <= 122)
                    if (cS >= 97) keyBytes[i + 1] = (byte) cS;
                    else keyBytes[i + 1] = (byte) (cS + 26);
                else if (mS == 45) keyBytes[i + 1] = (byte) 42;
                else if (mS == 46) keyBytes[i + 1] = (byte) (mS - 1);
                shiftFwd = (shiftFwd + shiftBck) % 7;
                i++;
            }
            byte[] keyTempBack;
            // keyTempBack holds keyPrefix from its fifth byte on, a second form the host name may
            // match. A short key leaves a single zero byte.
            if (keyLength > 4) {
                keyTempBack = new byte[(keyLength - 4)];
                for (int l = 0; l < keyLength - 4; l++) {
                    keyTempBack[l] = keyPrefix[l + 4];
                }
            } else {
                keyTempBack = new byte[1];
            }
            // Registration needs all the listed byte equalities plus a host name equal to either
            // keyPrefix or keyTempBack, ignoring case.
            if (keyBytes[0] == keyBytes[(keyLength >> 2)] &&
                    keyBytes[1 + keyLength] == keyBytes[(keyLength >> 1)] &&
                    keyBytes[1 + keyLength + 1] == keyBytes[(keyLength >> 1)] &&
                    keyBytes[1 + keyLength + 2] == (byte) ('p' + shiftBck) &&
                    keyBytes[1 + keyLength + 3] == '-' &&
                    keyBytes[1 + keyLength + 4] == (byte) ('p' - shiftFwd) &&
                    keyBytes[1 + keyLength + 5] == (byte) ('n' + shiftBck) &&
                    keyBytes[1 + keyLength + 6] == keyBytes[keyLength] &&
                    keyBytes[1 + keyLength + 7] == keyBytes[(keyLength >> 1)] &&
                    (hostName.equalsIgnoreCase(new String(keyPrefix, 0)) ||
                            hostName.equalsIgnoreCase(new String(keyTempBack, 0)))) {
                registered = true;
            }
        }
        // The site URL is built whether or not registration succeeded, because the link box needs
        // it in unregistered mode.
        try {
            siteUrl = new URL("http://" + siteHost);
        } catch (MalformedURLException e) {
            siteUrl = null;
        }
    }

    /**
     * Used to permanently halt applet operation in case credits or author tag is not intact
     */
    private final void haltApplet() {
        while (true) showStatus(creditsWarning); //loops on showStatus
    }

    void verifyLicense() {
        // Halts unless checkCredits and verifyAuthor both ran and passed.
        if (checkPassed == 0 || checkedFlag == 0) haltApplet();
        for (int i = 0; i < 17; i++) {
            // Compares the first 17 characters of the two strings position by position; either
            // string being shorter throws.
            if (authorEmail.charAt(i) == siteHost.charAt(i)) haltApplet();
        }
        // This is the value init requires before it enables rendering.
        colorCheck = 0xff000000;
        // Fixed letter checks on the credit line, which must be at least 22 characters long for
        // these charAt calls.
        if (((authorLine.charAt(1)) != 'p') || ((authorLine.charAt(7)) != 'b') || ((authorLine.charAt(21)) != 'c') || ((authorLine.charAt(17)) != 'c') ||
                ((authorLine.charAt(12)) != 'r') || ((authorLine.charAt(11)) != 'a')) haltApplet();
    }

    void paintFrame(Graphics gr) {
        int menuCenterX = (width >> 1);
        int menuCenterY = 0;
        // The link box sits near the top for frames 0-199, mid-height for 200-399, and near the
        // bottom for 400-599, then the cycle repeats.
        if (animPhase < 200) menuCenterY = 10;
        else if (animPhase < 400) menuCenterY = (height >> 1);
        else menuCenterY = height - 10;
        animPhase++;
        animPhase %= 600;
        // Without a successful init, only this text is drawn, straight onto the screen.
        if (initState == 0) gr.drawString("Error ...", 10, 10);
        else {
            if (frameImage != null) {
                backGraphics.drawImage(frameImage, 0, 0, this);
                drawMenuItems(backGraphics);
            }
            // Unregistered mode shows a 128x16 box, white-outlined and blue-filled, with the site
            // name centred in yellow.
            if (mouseInside && !registered) {
                //draw link to author site
                backGraphics.setColor(Color.white);
                backGraphics.drawLine(menuCenterX - 64, menuCenterY - 8, menuCenterX + 64, menuCenterY - 8);
                backGraphics.drawLine(menuCenterX - 64, menuCenterY + 8, menuCenterX + 64, menuCenterY + 8);
                backGraphics.drawLine(menuCenterX - 64, menuCenterY - 8, menuCenterX - 64, menuCenterY + 8);
                backGraphics.drawLine(menuCenterX + 64, menuCenterY - 8, menuCenterX + 64, menuCenterY + 8);
                backGraphics.setColor(Color.blue);
                backGraphics.fillRect(menuCenterX - 63, menuCenterY - 7, 127, 15);
                backGraphics.setFont(titleFont);
                backGraphics.setColor(Color.yellow);
                backGraphics.drawString(siteHost, menuCenterX - (siteLinkWidth >> 1), menuCenterY + 5);
                // A strict hit test inside the box's outline. The flag it sets makes the next
                // mouseDown open the site.
                if (mouseX > (menuCenterX - 64) && mouseX < (menuCenterX + 64) && mouseY > (menuCenterY - 8) && mouseY < (menuCenterY + 8)) {
                    linkHovered = true;
                    showStatus(siteHost);
                } else linkHovered = false;
            }
            // One blit of the composed back buffer per frame.
            gr.drawImage(backBuffer, 0, 0, this);
        }
    }

    public String getAppletInfo() {
        return ("DS VoxelMenu v1.0\nby Mary Jacobucci\nmary@voxfx.example\nwww.voxfx.example");
    }

    /**
     * Order matters: credit checks first, buffers before readParameters, registration before
     * readParameters, numeric parameters before initTerrain.
     */
    public void init() {
        checkCredits();
        showStatus("Please wait ...");
        siteLinkWidth = getFontMetrics(titleFont).stringWidth(siteHost);
        // Size is read once. All buffers, font sizes and item bands use these values.
        width = this.size().width;
        height = this.size().height;
        verifyAuthor();
        pixels = new int[width * height];
        imageSource = new MemoryImageSource(width, height, pixels, 0, width);
        backBuffer = createImage(width, height);
        backGraphics = backBuffer.getGraphics();
        String regKeyTemp = getParameter("regkey");
        // A missing 'regkey' leaves the empty string, which checkRegistration skips.
        if (regKeyTemp != null) regKey = regKeyTemp;
        checkRegistration();
        readParameters();
        readNumericParams();
        verifyLicense();
        initTerrain();
        // Rendering is enabled only if verifyLicense set colorCheck.
        if (colorCheck == 0xff000000) initState = 1;
    }

    public final boolean mouseDown(Event e, int x, int y) {
        // In unregistered mode a click on the link box wins. Otherwise the last hovered item
        // opens, in its own target only when registered.
        if (!registered && linkHovered) {
            getAppletContext().showDocument(siteUrl, "_blank");
        } else if (itemUrls[hoveredItem] != null) {
            if (registered && itemTargets[hoveredItem] != null)
                getAppletContext().showDocument(itemUrls[hoveredItem], itemTargets[hoveredItem]);
            else
                getAppletContext().showDocument(itemUrls[hoveredItem], "_blank");
        }
        // Returning true marks the event as handled.
        return true;
    }

    public final boolean mouseEnter(Event e, int x, int y) {
        // Shows the status text of the last hovered item, which may differ from the item under the
        // pointer.
        showStatus(itemStatus[hoveredItem]);
        mouseInside = true;
        return true;
    }

    public final boolean mouseExit(Event e, int x, int y) {
        // Clearing the flag removes the highlight and the link box on the next frame.
        mouseInside = false;
        showStatus("");
        return true;
    }

    public final boolean mouseMove(Event e, int x, int y) {
        showStatus(itemStatus[hoveredItem]);
        // The coordinates are read by the next paintFrame through drawMenuItems and the link-box
        // hit test.
        mouseX = x;
        mouseY = y;
        mouseInside = true;
        return true;
    }

    public void run() {
        showStatus(startMessage);
        System.gc();
        Graphics appGraphics = getGraphics();
        lastFrameTime = System.currentTimeMillis();
        // The loop ends once stop clears thread or start replaces it.
        while (thread == Thread.currentThread()) {
            // paintFrame runs even when init failed, so the error text still appears.
            if (initState == 1) stepFrame();
            paintFrame(appGraphics);
            throttle();
            // Post-increment triggers this on every 12th frame. Each frame also allocates a new
            // Image in stepFrame.
            if (frameCounter++ > 10) {
                System.gc();
                frameCounter = 0;
            }
        }
        // Releases the Graphics obtained from getGraphics at the start of run.
        appGraphics.dispose();
    }

    public void start() {
        // Each start creates a fresh thread, and run compares against this field to decide when to
        // stop.
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            // Clearing thread ends the loop in run; the interrupt cuts its sleep short.
            thread.interrupt();
            // Clearing thread ends the run loop after its current frame.
            thread = null;
        }
    }

    /**
     * Empty, so AWT repaint requests do not clear the applet; all drawing happens in paintFrame.
     */
    public void update(Graphics g) {
    }

    Color readColor(String param, Color defaultColorVal) {
        String colorTemp = getParameter(param);
        Color result;
        // Only exactly six characters are parsed as hex RGB, for example "00ff00" for green. Any
        // other length or a non-hex digit gives the default.
        if (colorTemp != null && colorTemp.length() == 6) {
            try {
                result = new Color(Integer.parseInt(colorTemp, 16));
            } catch (NumberFormatException e) {
                result = defaultColorVal;
            }
        } else result = defaultColorVal;
        return result;
    }

    synchronized void throttle() {
        //give other threads a chance to run
        Thread.yield();
        //flush pending drawing
        getToolkit().sync();
        // Targets at least 10 ms per frame. A frame that took 4 ms sleeps 6, and one that took 10
        // ms or more still sleeps 1 ms.
        long sleepTime = 10L - (System.currentTimeMillis() - lastFrameTime);
        if (sleepTime > 0L) {
            try {
                // An interrupt from stop only wakes the sleep early. The loop then notices thread
                // was cleared.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
        } else {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        }
        // The next frame's budget is measured from this point, after the sleep.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Reads applet parameters and populates applet member variables
     * Clamps values to their ranges and uses a default if none was provided.
     */
    void readNumericParams() {
        String terrainPalString = getParameter("terrainpal");
        if (terrainPalString == null) terrainPalString = "1";
        // A non-numeric value gives the default.
        try {
            // Each parameter falls back to its default when missing or non-numeric, then is
            // clamped. For example, speed 9 becomes 4 and 0 becomes 1.
            terrainPal = (Integer.valueOf(terrainPalString)).intValue();
        } catch (NumberFormatException e) {
            terrainPal = 1;
        }
        if (terrainPal < 1) terrainPal = 1;
        else if (terrainPal > 3) terrainPal = 3;
        // skyPal follows the same rule as terrainPal, limited to 1..3.
        String skyPalString = getParameter("skypal");
        if (skyPalString == null) skyPalString = "1";
        try {
            skyPal = (Integer.valueOf(skyPalString)).intValue();
        } catch (NumberFormatException e) {
            skyPal = 1;
        }
        if (skyPal < 1) skyPal = 1;
        else if (skyPal > 3) skyPal = 3;
        // speed defaults to 2 and is limited to 1..4.
        String speedString = getParameter("speed");
        if (speedString == null) speedString = "2";
        try {
            speed = (Integer.valueOf(speedString)).intValue();
        } catch (NumberFormatException e) {
            speed = 2;
        }
        if (speed < 1) speed = 1;
        else if (speed > 4) speed = 4;
    }

    /**
     * Fills colorTable from index 'from' up to (not including) 'to' with an opaque color gradient
     * going from (rfrom, gfrom, bfrom) towards (rto, gto, bto).
     */
    void fillGradient(int[] colorTable, int from, int to, int rfrom, int rto, int gfrom, int gto, int bfrom, int bto) {
        int i, r, b, g, colRange, rRange, gRange, bRange;
        // Integer linear interpolation per channel. From 0 to 255 with red 0 to 255, entry 128
        // gets red 128 * 255 / 255 = 128. Nothing is written when to is not above from.
        colRange = to - from;
        rRange = rto - rfrom;
        gRange = gto - gfrom;
        bRange = bto - bfrom;
        for (i = 0; i < colRange; i++) {
            r = rfrom + ((i * rRange) / colRange);
            g = gfrom + ((i * gRange) / colRange);
            b = bfrom + ((i * bRange) / colRange);
            // Channels are combined without masking, so each endpoint value must lie in 0..255 to
            // keep them from overlapping.
            colorTable[from + i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
    }
}
