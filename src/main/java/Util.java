import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: the settings, text wrapping, array filling and image scaling.
 */
public final class Util
{
    // Shown in place of an image that is missing or does not decode. Made by init.
    public static Image defaultImage = null;
    
    /**
     * Makes the placeholder image and reads the settings record that MainScreen.shutdown writes: the
     * start-up check setting, then the count of start pages and their URLs. With no record, as on
     * the first start, the defaults stay.
     */
    public static final void init() {
        Util.defaultImage = Image.createImage(16, 16);
        MainScreen.startPages = new Vector();
        try {
            final RecordStore store = RecordStore.openRecordStore(MainScreen.SETTINGS_STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    final DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    MainScreen.startupFlag = input.readByte();
                    for (int count = input.readShort(); count > 0; --count) {
                        MainScreen.startPages.addElement(input.readUTF());
                    }
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    public static final boolean isEnabled(final byte setting) {
        return setting != 0;
    }
    
    public static final int startPageCount() {
        return MainScreen.startPages.size();
    }
    
    /**
     * Breaks text into lines no wider than width: after the last space that fits where there is
     * one, else after the last character that fits, and always at a line end, which is dropped.
     */
    public static final char[][] wrapText(final String text, final int width, final Font font) {
        final char[] chars = text.toCharArray();
        final Vector lines = new Vector();
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lineWidth = 0;
            int space = -1;
            while (end < chars.length && chars[end] != '\n' && (lineWidth += font.charWidth(chars[end])) <= width) {
                if (chars[end] == ' ') {
                    space = end;
                }
                ++end;
            }
            int next = end + 1;
            if (end < chars.length && chars[end] != '\n') {
                if (space > start) {
                    end = space;
                    next = space + 1;
                }
                else {
                    // A character wider than the whole line still takes a line of its own.
                    end = Math.max(end, start + 1);
                    next = end;
                }
            }
            final char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        }
        final char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }
    
    public static final void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }
    
    // A bit-mask test: true when value has any bit of flag, as PageState.addFlag sets them.
    public static final boolean hasFlag(final byte value, final int flag) {
        return (value & flag) != 0;
    }
    
    public static final void fill(final int[] array, final int value) {
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = value;
        }
    }
    
    public static final void fill(final short[] array, final short value) {
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = value;
        }
    }
    
    public static final void fill(final byte[] array, final byte value) {
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = value;
        }
    }
    
    public static final void freeMemory() {
        System.gc();
    }
    
    // 999 while a loader is still filling the page, which it marks by clearing state bit 0x2.
    public static final int pageStatus(final PageState page) {
        return ((page.state & 0x2) == 0) ? 999 : 0;
    }
    
    /**
     * An entry matches when it holds a tag (not the -1 padding) and its flags have bit 0x1 set: it
     * stands for an object pushed on the page's stack, whose int[] gives its height.
     */
    public static final boolean matchesTag(final byte tag, final byte flags) {
        return tag != -1 && (flags & 0x1) != 0;
    }
    
    // Scales to width by height, taking for each pixel the nearest one of the source.
    public static final Image scaleImage(final Image image, final int width, final int height) {
        final int sourceWidth = image.getWidth();
        final int sourceHeight = image.getHeight();
        final int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        final int[] scaled = new int[width * height];
        for (int y = 0; y < height; ++y) {
            final int row = y * sourceHeight / height * sourceWidth;
            for (int x = 0; x < width; ++x) {
                scaled[y * width + x] = source[row + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(scaled, width, height, true);
    }
}
