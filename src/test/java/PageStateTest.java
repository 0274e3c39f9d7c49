/*
 * Exercises PageState inside the emulator host that startHost brings up once for the class, with
 * each test building its own fresh PageState. The tests cover the key and value pairs and how they
 * grow and trim, the tag and page arrays and their fill values, the object stack behind entry
 * heights, overrides and flags, and saving and clearing a page's data. The last test decodes
 * images and checks the placeholder. Private arrays are read by reflection, as keyValues does, so
 * that capacities can be checked by length.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageStateTest {
    @BeforeClass
    public static void startHost() throws Exception {
        // Image and the placeholder image need the host and Util.init.
        TestHost.start();
    }

    /**
     * Reflection is needed because keyValues is private, and only its length shows how far the
     * pair storage grew or was trimmed.
     */
    private static int[] keyValues(final PageState page) throws Exception {
        final Field field = PageState.class.getDeclaredField("keyValues");
        field.setAccessible(true);
        return (int[])field.get(page);
    }

    @Test
    public void pairsGrowAndTheNewestPairWins() throws Exception {
        final PageState page = new PageState();
        page.ensureCapacity(4);
        page.addPair(7, 1);
        page.addPair(0, 5);
        page.addPair(7, 2);
        page.addPair(9, 3);
        // Key 7 was added twice, and the later value 2 is expected over 1.
        assertEquals(2, page.findValue(7));
        assertEquals(3, page.findValue(9));
        // Key 0 was added with value 5, yet the expected answer is -1, the same as for key 8,
        // which was never added.
        assertEquals(-1, page.findValue(0));
        assertEquals(-1, page.findValue(8));
        assertEquals(16, keyValues(page).length);
        // trimAll keeps slots 0 and 1 and the four pairs, and cuts the tag arrays to capacity.
        page.growTagArrays(8);
        // Setting capacity directly, below the tag arrays' length of 8, gives trimAll something to
        // cut.
        page.capacity = 3;
        page.trimAll();
        // The expected length is 2 kept slots + 4 pairs × 2 ints = 10.
        assertEquals(10, keyValues(page).length);
        assertEquals(3, page.tagBytes.length);
        assertEquals(3, page.flagsTable.length);
        assertEquals(2, page.findValue(7));
    }

    @Test
    public void tagArraysGrowKeepingTheirValuesAndFillTheRest() {
        final PageState page = new PageState();
        page.growTagArrays(2);
        page.tagBytes[0] = 5;
        page.values[1] = 6;
        // Growing from 2 to 4 must keep slot 0 of tagBytes (5) and slot 1 of values (6) in place.
        page.growTagArrays(4);
        assertArrayEquals(new byte[] {5, -1, -1, -1}, page.tagBytes);
        assertArrayEquals(new int[] {-1, 6, -1, -1}, page.values);
        assertArrayEquals(new short[] {-1, -1, -1, -1}, page.heights);
        // Unlike the other arrays, flagsTable is expected to be filled with zeros, not -1.
        assertArrayEquals(new short[4], page.flagsTable);
        page.growPageArrays(3);
        assertArrayEquals(new int[] {-1, -1, -1}, page.pageStarts);
        assertArrayEquals(new short[] {-1, -1, -1}, page.pageFlags);
    }

    @Test
    public void entryHeightsComeFromTheStackOrTheEntries() {
        final PageState page = new PageState();
        page.growTagArrays(3);
        page.lastId = 4;
        for (int i = 0; i < 10; ++i) {
            // Ten pushes with ids 0 to 9 fill the stack, so the eleventh push must grow it.
            page.pushObject(i, new int[] {0, 0, i});
        }
        assertEquals(10, page.stackIds.length);
        // The eleventh push is expected to return its slot index, 10, and the stack to double from
        // 10 to 20.
        assertEquals(10, page.pushObject(4, new int[] {0, 0, 40}));
        assertEquals(20, page.stackIds.length);
        assertEquals(-1, page.pushObject(4, null));
        // Entry 0 holds a pushed object: the newest push for lastId gives its height.
        page.tagBytes[0] = 1;
        page.tagFlags[0] = 1;
        // The expected 40 is index 2 of the newest int[] pushed for id 4, not the 4 from the
        // earlier push with that id.
        assertEquals(40, page.getEntryHeight(0));
        // Entry 1 is plain: its style picks the element.
        final Element element = new Element();
        element.height = 12;
        page.entries = new Vector();
        // Element 0 has height 0, so a lookup at the wrong index would give 0 rather than 12.
        page.entries.addElement(new Element());
        page.entries.addElement(element);
        page.styles[1] = 1;
        assertEquals(12, page.getEntryHeight(1));
        assertEquals(-1, page.getEntryHeight(-1));
        page.idList = new short[1];
        page.idSizes = new short[1];
        // idList starts with one slot, so the first id fills it and the second forces growth;
        // idSizes must grow in step to 2.
        page.addId(3);
        page.addId(8);
        assertArrayEquals(new short[] {3, 8}, page.idList);
        assertEquals(2, page.idSizes.length);
    }

    @Test
    public void overridesTakeTheNewestMatchAndSkipNulls() {
        final PageState page = new PageState();
        // With overrides still null, lookupValue falls back to fallbackValue.
        assertEquals(page.fallbackValue, PageState.lookupValue(page, 5));
        page.overrides = new Vector();
        page.overrides.addElement(new int[] {5, 1});
        page.overrides.addElement(new int[] {5, 2});
        page.overrides.addElement(null);
        page.overrides.addElement(new int[] {6, 3});
        // Two pairs match key 5, and the later value, 2, is expected; the null entry after them
        // must be skipped without failing.
        assertEquals(2, PageState.lookupValue(page, 5));
        assertEquals(page.fallbackValue, PageState.lookupValue(page, 7));
        page.addFlag(0x4);
        page.addFlag(0x1);
        // addFlag ORs bits together: 0x4 | 0x1 = 0x5.
        assertEquals(0x5, page.flags);
    }

    @Test
    public void saveDataClosesTheStreamsOnlyWithModeBitOne() {
        final PageState page = new PageState();
        page.output = new DataBuffer();
        page.output.write(65);
        page.saveData();
        assertArrayEquals(new byte[] {65}, page.savedData);
        assertNotNull(page.output);
        page.extraOutput = new DataBuffer();
        page.extraOutput.write(66);
        // Mode 3 has bit 1 set, so this save is expected to null both streams after copying them.
        page.mode = 3;
        page.saveData();
        assertArrayEquals(new byte[] {66}, page.extraData);
        assertNull(page.output);
        assertNull(page.extraOutput);
    }

    @Test
    public void clearLeavesALoadingPageUnlessForced() {
        final PageState page = new PageState();
        page.setUrl("http://127.0.0.1/a");
        final Vector images = new Vector();
        images.addElement(new byte[1]);
        page.imageData = images;
        page.window[1] = 50;
        page.state &= ~0x2;
        // Bit 0x2 is clear, which marks the page as still loading, so an unforced clear must leave
        // the URL.
        page.clear(false);
        assertEquals("http://127.0.0.1/a", page.url);
        // Forced, a loading page keeps its loader's image vector whole.
        page.clear(true);
        assertNull(page.url);
        assertNull(page.imageData);
        assertEquals(1, images.size());
        assertEquals(0, page.usedSpace());
        // The window is expected to reset to its full size: 262144 - 0 = 262144 with the shown
        // limits.
        assertEquals(MainScreen.bufferLimits[0] - MainScreen.defaultWindowEnd, page.remainingSpace());
        page.imageData = images;
        // Here an unforced clear is expected to empty the vector in place, from 1 element to 0.
        page.clear(false);
        assertEquals(0, images.size());
    }

    @Test
    public void getImageScalesAndFallsBackToThePlaceholder() throws Exception {
        final BufferedImage source = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        source.setRGB(0, 0, 0xFF0000);
        source.setRGB(1, 0, 0x0000FF);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(source, "png", png);
        final PageState page = new PageState();
        page.imageData = new Vector();
        page.imageData.addElement(png.toByteArray());
        page.imageData.addElement(new byte[] {1, 2, 3});
        assertEquals(2, page.getImage(0, null).getWidth());
        final Image scaled = page.getImage(0, new int[] {4, 2});
        assertEquals(4, scaled.getWidth());
        assertEquals(2, scaled.getHeight());
        final int[] pixels = new int[8];
        scaled.getRGB(pixels, 0, 4, 0, 0, 4, 2);
        // Row 1 starts at pixel 4. Its column 1 must still be red and column 2 blue, so each
        // source pixel covers two of the four columns. The mask drops the alpha byte.
        assertEquals(0xFF0000, pixels[5] & 0xFFFFFF);
        assertEquals(0x0000FF, pixels[6] & 0xFFFFFF);
        assertSame(Util.defaultImage, page.getImage(1, null));
        // The bytes {1, 2, 3} do not decode, so their slot is expected to be nulled and the
        // placeholder returned, again on a second call.
        assertNull(page.imageData.elementAt(1));
        assertSame(Util.defaultImage, page.getImage(1, null));
    }
}
