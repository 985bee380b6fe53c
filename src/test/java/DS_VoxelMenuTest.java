/*
 * Runs the menu applet inside real AWT frames and checks its drawing, parameter parsing, mouse
 * handling and link opening. Each test gets its applet from host() or init(), and both record the
 * host so close() can stop it and dispose its frame afterwards. Most tests never start the
 * animation thread. They call frame() to run one stepFrame and one paintFrame, then read fields or
 * scan the back buffer with hasColor. Hover is read back only after a frame, so the click tests
 * move the mouse, run a frame, and then press.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs the applet as its host does (see TestHost); needs a display, so run under xvfb-run. */
class DS_VoxelMenuTest {
    /**
     * The exact value init() passes as "credits"; the halt test shows that even one trailing space
     * makes init() stop for good.
     */
    static final String CREDITS = "Applet by Mary Jacobucci (www.voxfx.example)";
    /**
     * Every host made during the current test, including the ones built in loops, so that close()
     * can tear all of them down.
     */
    final List<TestHost> hosts = new ArrayList<>();

    /**
     * nameValues alternate name and value; the host is registered before it is returned so
     * teardown never misses it.
     */
    TestHost host(String documentBase, int width, int height, String... nameValues) throws Exception {
        TestHost host = new TestHost(documentBase, width, height, nameValues);
        hosts.add(host);
        return host;
    }

    /** A file: page with the credits in place, after init(). */
    DS_VoxelMenu init(int width, int height, String... nameValues) throws Exception {
        // The array is widened by one pair, for example 4 entries become 6 with the credits in
        // slots 4 and 5. Because TestHost puts pairs into its map in order, this credits pair
        // overrides any credits a caller passed.
        String[] params = Arrays.copyOf(nameValues, nameValues.length + 2);
        params[nameValues.length] = "credits";
        params[nameValues.length + 1] = CREDITS;
        DS_VoxelMenu applet = host("file:/tmp/menu.html", width, height, params).applet;
        // Only init() runs here, never start(), so no animation thread exists unless a test starts
        // one.
        applet.init();
        return applet;
    }

    @AfterEach
    void close() {
        for (TestHost host : hosts) {
            // stop() comes before the frame is disposed, and it is called even for applets that
            // were never started.
            host.applet.stop();
            host.frame.dispose();
        }
    }

    static void mouse(DS_VoxelMenu applet, int id, int x, int y) {
        // Only a press carries the button-1 modifier and button; enter and move events go out with
        // no modifiers and NOBUTTON.
        boolean press = id == MouseEvent.MOUSE_PRESSED;
        applet.dispatchEvent(new MouseEvent(applet, id, 0, press ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false,
                press ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON));
    }

    /** One turn of the animation loop, without the thread. */
    static void frame(DS_VoxelMenu applet) {
        // Stepping comes first so the paint shows the state the step just computed.
        applet.stepFrame();
        applet.paintFrame(applet.getGraphics());
    }

    static boolean hasColor(DS_VoxelMenu applet, Color color, int x0, int y0, int x1, int y1) {
        // Scans the half-open rectangle [x0,x1) by [y0,y1). It compares only the low 24 bits,
        // because getRGB returns an opaque alpha byte that Color.getRGB also carries.
        BufferedImage image = (BufferedImage) applet.backBuffer;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) return true;
        return false;
    }

    // ---- what the applet does ----

    @Test
    void startFliesOverTheLandscapeUnderTheSky() throws Exception {
        DS_VoxelMenu applet = init(200, 150);
        assertEquals(1, applet.initState);
        applet.start();
        // The animation thread renders on its own, so the test polls for up to 5 s until the first
        // frame image appears.
        long deadline = System.currentTimeMillis() + 5000;
        while (applet.frameImage == null && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertNotNull(applet.frameImage, "no frame rendered");
        int[] before = applet.pixels.clone();
        Thread.sleep(300);
        assertFalse(Arrays.equals(before, applet.pixels), "the landscape does not move");
        // default sky palette 1 starts at (0, 64, 128); the bottom row shows terrain
        assertEquals(0xff004080, applet.pixels[0]);
        // Row 149 is the last row of a 150-high view; 149 * 200 + 100 = 29900 is the middle pixel
        // of that row.
        int bottom = applet.pixels[149 * 200 + 100];
        assertTrue(Arrays.stream(applet.terrainColors, 0, 128).anyMatch(c -> c == bottom), "no terrain at the bottom");
        // With speed 7, the numeric test gets 81920, twice this default value, so speed has an
        // upper cap.
        assertEquals(40960.0, applet.stepLength); // default speed 2
    }

    @Test
    void menuLayoutFollowsTheParameters() throws Exception {
        // text5 is dropped because text4 is missing, and the style parameter is spelled with
        // capitals as "TextStyle".
        DS_VoxelMenu applet = init(300, 100, "text1", "Home", "text2", "Links", "text3", "About", "text5", "Ignored",
                "menudir", "horizontal", "textshadow", "yes", "seltextcol", "00ff00", "unseltextcol", "0000ff",
                "textfont", "Serif", "TextStyle", "bold italic");
        assertArrayEquals(new String[]{"Home", "Links", "About"}, applet.itemTexts);
        assertEquals(1, applet.menuDirection);
        assertTrue(applet.textShadow);
        assertEquals(new Color(0x00ff00), applet.selectedColor);
        assertEquals(new Font("Serif", Font.BOLD | Font.ITALIC, 32), applet.menuFont);
        frame(applet);
        // In a horizontal menu across 300 px, each of the three items owns a 100 px column,
        // starting at item * 100.
        for (int item = 0; item < 3; item++)
            assertTrue(hasColor(applet, Color.blue, item * 100, 0, item * 100 + 100, 100), "item " + item + " not drawn");
        BufferedImage image = (BufferedImage) applet.backBuffer;
        boolean shadow = false; // black one pixel below and right of the text
        // The loops stop one short of 100 and 300 so that the (x + 1, y + 1) neighbour stays
        // inside the buffer.
        for (int y = 0; y < 99; y++)
            for (int x = 0; x < 299; x++)
                shadow |= image.getRGB(x, y) == 0xff0000ff && image.getRGB(x + 1, y + 1) == 0xff000000;
        assertTrue(shadow, "no text shadow");
    }

    @Test
    void hoverHighlightsTheItemWithAHandCursor() throws Exception {
        // Three vertical items over 300 px give 100 px bands, so y 150 falls in item 1.
        DS_VoxelMenu applet = init(200, 300, "text1", "One", "text2", "Two", "text3", "Three");
        frame(applet);
        mouse(applet, MouseEvent.MOUSE_ENTERED, 100, 150);
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 150);
        frame(applet);
        assertEquals(1, applet.hoveredItem);
        assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
        // Red is the default selected colour, and item 2's band from 200 to 300 must not show it.
        assertTrue(hasColor(applet, Color.red, 0, 100, 200, 200), "hovered item not in seltextcol");
        assertFalse(hasColor(applet, Color.red, 0, 200, 200, 300), "other item in seltextcol");
        // A second move sets the status line to the item's default message when no own message
        // applies.
        mouse(applet, MouseEvent.MOUSE_MOVED, 101, 150);
        assertEquals("Applet by Mary Jacobucci", ((TestHost) applet.getAppletContext()).status);
    }

    @Test
    void clickOpensTheItemsLinkInANewWindow() throws Exception {
        // Only item 1 has a link. regtarget2 asks for "_top", but without registration the target
        // stays "_blank".
        DS_VoxelMenu applet = init(200, 300, "text1", "One", "link1", "www.example.com/one.html",
                "text2", "Two", "link2", "www.example.com/two.html", "text3", "Three", "regtarget2", "_top");
        TestHost host = (TestHost) applet.getAppletContext();
        applet.animPhase = 200; // the site link box is mid-screen, away from the items clicked
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 250);
        frame(applet);
        // y 250 lies in item 2, which has no link, so the press must open nothing.
        mouse(applet, MouseEvent.MOUSE_PRESSED, 100, 250);
        assertEquals(List.of(), host.documents, "an item with no link opened something");
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 120);
        frame(applet);
        mouse(applet, MouseEvent.MOUSE_PRESSED, 100, 120);
        assertEquals(List.of("http://www.example.com/two.html _blank"), host.documents);
    }

    @Test
    void siteLinkBoxMovesAndOpensTheSite() throws Exception {
        // With no text parameters the two default items apply, 150 px each, and link1 belongs to
        // the first.
        DS_VoxelMenu applet = init(200, 300, "link1", "www.example.com/");
        TestHost host = (TestHost) applet.getAppletContext();
        // At the start the site box sits at the top, and y 10 lies inside x 40..160 and y 3..17.
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 10);
        frame(applet);
        assertTrue(applet.linkHovered);
        assertEquals("www.voxfx.example", host.status);
        assertTrue(hasColor(applet, Color.blue, 40, 3, 160, 17), "no site box at the top");
        mouse(applet, MouseEvent.MOUSE_PRESSED, 100, 10);
        assertEquals(List.of("http://www.voxfx.example _blank"), host.documents);
        // paintFrame alone moves the box; after 200 calls it sits near y 143..157, mid-height of
        // 300.
        for (int i = 0; i < 200; i++) applet.paintFrame(applet.getGraphics());
        assertFalse(applet.linkHovered, "the box did not move on");
        assertTrue(hasColor(applet, Color.blue, 40, 143, 160, 157), "no site box in the middle");
        // With the box gone from the top, the same press lands on item 0 and opens its link as the
        // second document.
        mouse(applet, MouseEvent.MOUSE_PRESSED, 100, 10);
        assertEquals("http://www.example.com/ _blank", host.documents.get(1));
    }

    @Test
    void wrongOrMissingCreditsHaltTheAppletForGood() throws Exception {
        // Two cases are tried: credits with an extra trailing space, and credits missing
        // altogether.
        for (String credits : new String[]{CREDITS + " ", null}) {
            TestHost host = host("file:/tmp/menu.html", 200, 150);
            if (credits != null) host.params.put("credits", credits);
            // init() never returns once halted, so it runs on a daemon thread that cannot keep the
            // JVM alive.
            Thread halted = new Thread(host.applet::init);
            halted.setDaemon(true);
            halted.start();
            // If the thread is still alive after 500 ms, init() is treated as halted.
            halted.join(500);
            assertTrue(halted.isAlive(), "init() returned");
            assertEquals("Don't remove Mary Jacobucci's credits line", host.status);
            // initState is still 0 and no items were parsed, which shows the halt comes before any
            // parameter parsing.
            assertEquals(0, host.applet.initState);
            assertNull(host.applet.itemTexts);
            halted.stop(); // frees the core the halt spins on
        }
    }

    @Test
    void registrationStaysOffWithoutAValidKey() throws Exception {
        String[][] pages = {
                {"file:/tmp/menu.html", "abcdefghijklmnop"}, // no host
                {"http://www.example.com/menu.html", "abcdefghi"}, // too short
                {"http://www.example.com/menu.html", "0123456789"}, // wrong, short form
                {"http://www.example.com/menu.html", "www.example.com-abcdefghi"}, // wrong
        };
        // Each failing key must leave the registered-only options ignored: the target is forced to
        // "_blank", the default status message is used, and the site link is still set.
        for (String[] page : pages) {
            DS_VoxelMenu applet = host(page[0], 200, 150, "credits", CREDITS, "regkey", page[1],
                    "regtarget1", "_top", "regstatusmsg1", "Own message").applet;
            applet.init();
            assertFalse(applet.registered, page[1]);
            assertEquals("_blank", applet.itemTargets[0]);
            assertEquals("Applet by Mary Jacobucci", applet.itemStatus[0]);
            assertNotNull(applet.siteUrl);
        }
    }

    @Test
    void appletInfoNamesTheAppletVersionAndAuthor() {
        // getAppletInfo() needs neither a stub nor init().
        String info = new DS_VoxelMenu().getAppletInfo();
        assertTrue(info.startsWith("DS VoxelMenu v1.0\nby Mary Jacobucci"), info);
    }

    @Test
    void stopEndsTheAnimationThread() throws Exception {
        DS_VoxelMenu applet = init(200, 150);
        applet.start();
        // The thread is captured before stop(), because stop() clears the field.
        Thread animation = applet.thread;
        Thread.sleep(200);
        applet.stop();
        // stop() must let the thread end within 2 s, not just drop the reference.
        animation.join(2000);
        assertFalse(animation.isAlive());
        assertNull(applet.thread);
    }

    // ---- the rules underneath ----

    @Test
    void itemsCountUpToTheFirstGapAndAreAtLeastTwo() throws Exception {
        // With text1 present and text2 absent, counting stops after one item and then rises to the
        // minimum of two, using the default "Text2"; text3 is never read.
        assertArrayEquals(new String[]{"Text1", "Text2"}, init(200, 150).itemTexts);
        assertArrayEquals(new String[]{"Only", "Text2"}, init(200, 150, "text1", "Only", "text3", "Far").itemTexts);
    }

    @Test
    void colorsFontAndDirectionFallBackToTheirDefaults() throws Exception {
        // "ff00" is too short and "zz0000" is not hex, so both colours fall back to red and
        // yellow. An unknown style falls back to plain in the default font.
        DS_VoxelMenu applet = init(200, 150, "seltextcol", "ff00", "unseltextcol", "zz0000", "menudir", "VERTICAL",
                "textshadow", "no", "TextStyle", "heavy");
        assertEquals(new Color(0xff0000), applet.selectedColor);
        assertEquals(new Color(0xffff00), applet.unselectedColor);
        assertEquals(0, applet.menuDirection);
        assertFalse(applet.textShadow);
        assertEquals("Helvetica", applet.menuFont.getName());
        assertEquals(Font.PLAIN, applet.menuFont.getStyle());
        String[] styles = {"PLAIN", "BOLD", "ITALIC", "Bold Italic"};
        // Index and Font constant agree: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3. "Bold Italic"
        // in mixed case must still be accepted.
        for (int style = 0; style < 4; style++)
            assertEquals(style, init(200, 150, "TextStyle", styles[style]).menuFont.getStyle(), styles[style]);
    }

    @Test
    void numericParametersAreClampedOrFallBackToTheirDefaults() throws Exception {
        // terrainpal 9 ends at 3, skypal 0 ends at 1, and speed 7 gives the capped step. A
        // non-numeric speed, as in "fast", falls back to the default.
        DS_VoxelMenu applet = init(200, 150, "terrainpal", "9", "skypal", "0", "speed", "7");
        assertEquals(3, applet.terrainPal);
        assertEquals(1, applet.skyPal);
        assertEquals(81920.0, applet.stepLength);
        assertEquals(40960.0, init(200, 150, "speed", "fast").stepLength);
    }

    @Test
    void fontSizeFitsWidthThenHeight() throws Exception {
        String[] items = {"text1", "Gallery8", "text2", "B", "text3", "C"};
        // "Gallery8" is the widest text. At 300 high each band is 100 and the width of 200 limits
        // the size to 40. At 180 high the bands are 60 and the height brings the size down to 30.
        // Four horizontal items of 100 px with "Directory" give 20.
        assertEquals(40, init(200, 300, items).menuFont.getSize());
        assertEquals(30, init(200, 180, items).menuFont.getSize());
        assertEquals(20, init(400, 100, "menudir", "horizontal", "text1", "Directory", "text2", "B", "text3", "C",
                "text4", "D").menuFont.getSize());
    }

    @Test
    void lastItemTakesTheRemainderOfItsAxis() throws Exception {
        DS_VoxelMenu vertical = init(200, 301, "text1", "A", "text2", "B", "text3", "C");
        frame(vertical);
        // 301 / 3 = 100 with 1 px left over. The bands are 0..99, 100..199 and 200..300, so y 300
        // still hits the last item.
        int[][] hits = {{99, 0}, {100, 1}, {300, 2}};
        for (int[] hit : hits) {
            mouse(vertical, MouseEvent.MOUSE_MOVED, 10, hit[0]);
            frame(vertical);
            assertEquals(hit[1], vertical.hoveredItem, "y " + hit[0]);
        }
        DS_VoxelMenu horizontal = init(301, 100, "menudir", "horizontal", "text1", "A", "text2", "B", "text3", "C");
        // animPhase 200 keeps the site box out of the top rows, so that y 10 reaches the menu.
        horizontal.animPhase = 200;
        mouse(horizontal, MouseEvent.MOUSE_MOVED, 300, 10);
        frame(horizontal);
        assertEquals(2, horizontal.hoveredItem);
    }

    @Test
    void terrainHeightsAndShadesStayWithinAByte() throws Exception {
        DS_VoxelMenu applet = init(200, 150);
        int min = 255, max = 0;
        // Both maps hold 65536 = 256 * 256 entries, and each must fit the range 0..255.
        for (int i = 0; i < 65536; i++) {
            assertTrue(applet.heightMap[i] >= 0 && applet.heightMap[i] <= 255, "height " + applet.heightMap[i]);
            assertTrue(applet.shadeMap[i] >= 0 && applet.shadeMap[i] <= 255, "shade " + applet.shadeMap[i]);
            min = Math.min(min, applet.heightMap[i]);
            max = Math.max(max, applet.heightMap[i]);
        }
        assertTrue(max > min, "flat terrain");
    }

    @Test
    void paletteGradientRunsFromStartTowardsEnd() throws Exception {
        DS_VoxelMenu applet = init(200, 150);
        assertEquals(0xff000000, applet.terrainColors[0]);
        assertEquals(0xff808020, applet.terrainColors[128]); // terrain palette 1
        int[] table = {7, 7};
        // The range from index 1 up to, but not including, 1 is empty, so nothing is written.
        applet.fillGradient(table, 1, 1, 0, 255, 0, 255, 0, 255);
        assertArrayEquals(new int[]{7, 7}, table);
        // Entry i is start + (end - start) * i / 2 for each channel, so the end colour is never
        // reached: red 0 then 127, green 100 then 50, blue 255 then 255.
        applet.fillGradient(table, 0, 2, 0, 255, 100, 0, 255, 255);
        assertArrayEquals(new int[]{0xff0064ff, 0xff7f32ff}, table);
    }
}
