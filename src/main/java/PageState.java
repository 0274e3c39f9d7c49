/*
 * Holds everything one loaded page keeps in memory: its address and title, the output streams its
 * data is written to, a dozen parallel per-entry arrays, page-boundary arrays, a small id/value
 * stack, override pairs and a growable int key/value table. Callers grow the per-entry arrays with
 * growTagArrays and the page arrays with growPageArrays, and trimAll cuts them back once filling
 * is done. clear(force) drops all of it so the object can be reused. Images stay as encoded bytes
 * in imageData and are decoded only when getImage asks for one.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageState
{
    String  url = null;
    String  title = null;
    boolean loaded = false;
    byte    flags = 0;
    byte    state = 2;
    int     limit;
    int     cursor = 0;
    int     offset = 0;
    short   lastId = -1;
    short   currentId = -1;
    byte    mode = 0;
    /**
     * Value that lookupValue returns when no override matches; clear puts it back.
     */
    int     fallbackValue = -1140850689;
    DataBuffer output = null;
    byte[]  savedData = null;
    DataBuffer extraOutput = null;
    byte[]  extraData = null;
    /**
     * Count of entries held in the per-entry arrays. growTagArrays only reallocates past it and
     * trimAll cuts each array to exactly this length; neither changes it, so callers keep it in
     * step themselves.
     */
    short   capacity = 0;
    short   anchorId = -1;
    /**
     * Per-entry parallel arrays: one index refers to the same entry in each, which is why
     * growTagArrays grows them together and trimAll trims them together.
     */
    byte[]  tagBytes = null;
    byte[]  tagFlags = null;
    short[] indexes = null;
    int[]   values = null;
    short[] ids = null;
    int[]   offsets = null;
    short[] lengths = null;
    int[]   codes = null;
    int[]   widths = null;
    short[] heights = null;
    short[] styles = null;
    short[] flagsTable = null;
    /**
     * Emptied and then replaced with a fresh table by clear.
     */
    public Hashtable cache = new Hashtable();
    public Hashtable meta = null;
    /**
     * Top index of the stack formed by stackIds and stackValues; -1 means empty.
     */
    private short stackTop = -1;
    short[] stackIds = new short[10];
    Object[] stackValues = new Object[10];
    /**
     * growPageArrays reallocates only for sizes above this, and it does not update the value.
     */
    short baseSize = 0;
    short currentIndex = -1;
    int[]   pageStarts = null;
    int[]   pageEnds = null;
    short[] pageFlags = null;
    short   itemCount = 0;
    short   pendingCount = 0;
    /**
     * Encoded image bytes by index, decoded on demand by decodeImage; a slot is set to null once
     * decoding it fails.
     */
    Vector  imageData = null;
    Vector  extras = null;
    short[] idSizes = null;
    short[] idList = null;
    Vector  entries = null;
    String  label = null;
    byte    kind = 0;
    short   sequence = 0;
    byte    flagMask = 0;
    /**
     * Holds int[] {key, value} pairs; lookupValue scans them from the end, so the newest match
     * wins.
     */
    Vector  overrides = null;
    short[] extraIds = null;
    public Vector history = null;
    public int selectedIndex = -1;
    public short focusIndex = -1;
    public short hoverIndex = -1;
    public int scrollOffset = 0;
    public short activeIndex = -1;
    public Vector pending = null;
    String redirectUrl = null;
    String displayUrl = null;
    byte   level = 0;
    String[] tabTitles = null;
    String[] tabUrls = null;
    String[] tabHints = null;
    String[] tabNotes = null;
    String[] tabAlerts = null;
    byte     tier = 0;
    String   lastUrl = null;
    // Slot 0 holds the number of used slots; key/value pairs follow from index 2.
    private int[] keyValues = null;
    public int lastIndex = -1;
    /**
     * Start and end of this page's span. usedSpace is end minus start, and remainingSpace is
     * MainScreen.bufferLimits[0] minus end.
     */
    int[] window = { 0, MainScreen.defaultWindowEnd };
    
    /**
     * Scans pairs from the most recently added down to index 2, so a key added twice yields its
     * newer value; key 0 and a miss both give -1. Example: after addPair(7, 70) and addPair(9,
     * 90), slot 0 is 4, so index 4 (holding 9) is checked first, then index 2 (holding 7).
     * Requires ensureCapacity to have created the table.
     */
    public final int findValue(final int key) {
        if (key == 0) {
            return -1;
        }
        for (int i = this.keyValues[0]; i >= 2; i -= 2) {
            if (this.keyValues[i] == key) {
                return this.keyValues[i + 1];
            }
        }
        return -1;
    }
    
    /**
     * Grows when the two new slots would not fit, doubling below 1024 slots and adding half above:
     * a full 8-slot table becomes 16 and a 1024-slot one becomes 1536. Slot 0 is bumped once per
     * written slot, so it advances by 2 per pair.
     */
    public final void addPair(final int key, final int value) {
        if (this.keyValues.length <= this.keyValues[0] + 2) {
            this.ensureCapacity((this.keyValues.length < 1024) ? (this.keyValues.length << 1) : (this.keyValues.length + (this.keyValues.length >> 1)));
        }
        this.keyValues[2 + this.keyValues[0]++] = key;
        this.keyValues[2 + this.keyValues[0]++] = value;
    }
    
    /**
     * New slots are filled with -1, so a freshly created table starts with -1 in slot 0, which is
     * reset to a count of 0. A grown table keeps its count from the copy.
     */
    public final void ensureCapacity(final int size) {
        this.keyValues = newIntArray(this.keyValues, size, -1);
        if (this.keyValues[0] == -1) {
            this.keyValues[0] = 0;
        }
    }
    
    public final int remainingSpace() {
        return MainScreen.bufferLimits[0] - this.window[1];
    }
    
    public final int usedSpace() {
        return this.window[1] - this.window[0];
    }
    
    public final void addFlag(final int flag) {
        this.flags |= flag;
    }
    
    /**
     * When Util.hasFlag finds flag 1 in mode, the buffered bytes are snapshotted and both streams
     * are closed and dropped, with any exception swallowed. Otherwise the snapshot is taken and
     * the streams stay open for more writing.
     */
    public final void saveData() {
        if (Util.hasFlag(this.mode, 1)) {
            try {
                if (this.output != null) {
                    this.savedData = this.output.toByteArray();
                    this.output.close();
                    this.output = null;
                }
                if (this.extraOutput != null) {
                    this.extraData = this.extraOutput.toByteArray();
                    this.extraOutput.close();
                    this.extraOutput = null;
                }
            }
            catch (Exception ex) {}
            return;
        }
        if (this.output != null) {
            this.savedData = this.output.toByteArray();
        }
        if (this.extraOutput == null) {
            return;
        }
        this.extraData = this.extraOutput.toByteArray();
    }
    
    /**
     * New trailing slots of all three page arrays start at -1, and the old contents keep their
     * indexes.
     */
    public final void growPageArrays(final int size) {
        if (size <= this.baseSize) {
            return;
        }
        this.pageStarts = newIntArray(this.pageStarts, size, -1);
        this.pageEnds = newIntArray(this.pageEnds, size, -1);
        this.pageFlags = newShortArray(this.pageFlags, size, -1);
        System.gc();
    }
    
    /**
     * Allocates an array of the same primitive type with the given length and copies the first
     * length elements. Types other than byte, short, int and long yield null. A failing copy is
     * swallowed and the new array is still returned.
     */
    private static final Object copyArray(final Object source, final int length) {
        Object copy = null;
        if (source instanceof byte[]) {
            copy = new byte[length];
        }
        else if (source instanceof short[]) {
            copy = new short[length];
        }
        else if (source instanceof int[]) {
            copy = new int[length];
        }
        else if (source instanceof long[]) {
            copy = new long[length];
        }
        if (copy == null) {
            return null;
        }
        try {
            System.arraycopy(source, 0, copy, 0, length);
        }
        catch (Exception ex) {}
        return copy;
    }
    
    /**
     * Old contents are copied to the front and the rest holds fillValue. Filling is skipped for 0
     * because a new int array already holds zeros. Example: {5, 6} grown to 4 with -1 gives {5, 6,
     * -1, -1}.
     */
    public static final int[] newIntArray(final int[] array, final int length, final int fillValue) {
        final int[] result = new int[length];
        if (fillValue != 0) {
            Util.fill(result, fillValue);
        }
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        return result;
    }
    
    public static final short[] newShortArray(final short[] array, final int length, final int fillValue) {
        final short[] result = new short[length];
        if (fillValue != 0) {
            Util.fill(result, (short)fillValue);
        }
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        return result;
    }
    
    /**
     * Unlike the int and short variants, the unused tail is always filled with -1.
     */
    private static byte[] newByteArray(final byte[] array, final int length) {
        final byte[] result = new byte[length];
        Util.fill(result, (byte)(-1));
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        return result;
    }
    
    /**
     * New slots in flagsTable start at 0; new slots in every other array start at -1.
     */
    public final void growTagArrays(final int size) {
        if (size <= this.capacity) {
            return;
        }
        this.tagBytes = newByteArray(this.tagBytes, size);
        this.tagFlags = newByteArray(this.tagFlags, size);
        this.indexes = newShortArray(this.indexes, size, -1);
        this.values = newIntArray(this.values, size, -1);
        this.ids = newShortArray(this.ids, size, -1);
        this.offsets = newIntArray(this.offsets, size, -1);
        this.lengths = newShortArray(this.lengths, size, -1);
        this.codes = newIntArray(this.codes, size, -1);
        this.widths = newIntArray(this.widths, size, -1);
        this.heights = newShortArray(this.heights, size, -1);
        this.styles = newShortArray(this.styles, size, -1);
        this.flagsTable = newShortArray(this.flagsTable, size, 0);
        System.gc();
    }
    
    /**
     * A null value is refused with -1 and nothing is pushed; otherwise the index of the new top is
     * returned. When the top reaches the last slot, both arrays double together (10 to 20 and so
     * on), keeping ids and values aligned.
     */
    public final int pushObject(final int id, final int[] value) {
        if (value == null) {
            return -1;
        }
        if (this.stackTop == this.stackIds.length - 1) {
            final int newLength = this.stackIds.length << 1;
            this.stackIds = newShortArray(this.stackIds, newLength, -1);
            final Object[] grownValues = new Object[newLength];
            if (this.stackValues != null) {
                System.arraycopy(this.stackValues, 0, grownValues, 0, this.stackValues.length);
            }
            this.stackValues = grownValues;
        }
        this.stackIds[++this.stackTop] = (short)id;
        this.stackValues[this.stackTop] = value;
        return this.stackTop;
    }
    
    /**
     * Requires idList and idSizes to exist. Both double together when idList is full, but only
     * idList receives the id, written at itemCount, which then advances.
     */
    public final void addId(final int id) {
        if (this.itemCount == this.idList.length) {
            this.idList = newShortArray(this.idList, this.idList.length << 1, -1);
            this.idSizes = newShortArray(this.idSizes, this.idSizes.length << 1, -1);
        }
        this.idList[this.itemCount++] = (short)id;
    }
    
    /**
     * Scans overrides from newest to oldest, skipping null entries; the first array whose element
     * 0 equals key supplies element 1. Otherwise, including when overrides is null, fallbackValue
     * is returned.
     */
    public static final int lookupValue(final PageState pageState, final int key) {
        int result = pageState.fallbackValue;
        if (pageState.overrides == null) {
            return result;
        }
        for (int i = pageState.overrides.size() - 1; i >= 0; --i) {
            final int[] array = (int[])pageState.overrides.elementAt(i);
            if (array != null && array[0] == key) {
                result = array[1];
                break;
            }
        }
        return result;
    }
    
    /**
     * Meant for after filling is finished: Vectors release spare room, each per-entry array is cut
     * to capacity entries, and the key/value table is cut to its count plus the two header slots.
     * Util.freeMemory is called last.
     */
    public final void trimAll() {
        if (this.overrides != null) {
            this.overrides.trimToSize();
        }
        if (this.entries != null) {
            this.entries.trimToSize();
        }
        if (this.imageData != null) {
            this.imageData.trimToSize();
        }
        if (this.extras != null) {
            this.extras.trimToSize();
        }
        if (this.history != null) {
            this.history.trimToSize();
        }
        if (this.tagBytes != null) {
            this.tagBytes = (byte[])copyArray(this.tagBytes, this.capacity);
        }
        if (this.tagFlags != null) {
            this.tagFlags = (byte[])copyArray(this.tagFlags, this.capacity);
        }
        if (this.indexes != null) {
            this.indexes = (short[])copyArray(this.indexes, this.capacity);
        }
        if (this.values != null) {
            this.values = (int[])copyArray(this.values, this.capacity);
        }
        if (this.ids != null) {
            this.ids = (short[])copyArray(this.ids, this.capacity);
        }
        if (this.offsets != null) {
            this.offsets = (int[])copyArray(this.offsets, this.capacity);
        }
        if (this.lengths != null) {
            this.lengths = (short[])copyArray(this.lengths, this.capacity);
        }
        if (this.codes != null) {
            this.codes = (int[])copyArray(this.codes, this.capacity);
        }
        if (this.widths != null) {
            this.widths = (int[])copyArray(this.widths, this.capacity);
        }
        if (this.heights != null) {
            this.heights = (short[])copyArray(this.heights, this.capacity);
        }
        if (this.styles != null) {
            this.styles = (short[])copyArray(this.styles, this.capacity);
        }
        if (this.flagsTable != null) {
            this.flagsTable = (short[])copyArray(this.flagsTable, this.capacity);
        }
        if (this.keyValues != null) {
            this.keyValues = (int[])copyArray(this.keyValues, this.keyValues[0] + 2);
        }
        Util.freeMemory();
    }
    
    /**
     * Resets the page for reuse: streams are closed, arrays and vectors dropped, the stack
     * recreated at 10 slots and the window restored to its initial span.
     */
    public final void clear(final boolean force) {
        // Unless forced, a page whose status is 999 is left untouched.
        if (!force && Util.pageStatus(this) == 999) {
            return;
        }
        this.url = null;
        this.title = null;
        this.loaded = false;
        this.offset = 0;
        this.lastId = -1;
        this.fallbackValue = -1140850689;
        // The field is nulled only if close succeeds; savedData is dropped either way.
        if (this.output != null) {
            try {
                this.output.close();
                this.output = null;
            }
            catch (Exception ex) {}
        }
        this.savedData = null;
        if (this.extraOutput != null) {
            try {
                this.extraOutput.close();
                this.extraOutput = null;
            }
            catch (Exception ex) {}
        }
        this.extraData = null;
        this.capacity = 0;
        this.anchorId = -1;
        this.tagBytes = null;
        this.tagFlags = null;
        this.indexes = null;
        this.values = null;
        this.ids = null;
        this.offsets = null;
        this.lengths = null;
        this.codes = null;
        this.widths = null;
        this.heights = null;
        this.styles = null;
        this.flagsTable = null;
        this.window[0] = 0;
        this.window[1] = MainScreen.defaultWindowEnd;
        this.stackTop = -1;
        this.stackIds = new short[10];
        this.stackValues = new Object[10];
        this.baseSize = 0;
        this.currentIndex = -1;
        this.pageStarts = null;
        this.pageEnds = null;
        this.pageFlags = null;
        this.itemCount = 0;
        this.pendingCount = 0;
        // Elements of imageData are removed only when the page status is not 999, which can happen
        // here only under force; otherwise the vector is just released.
        if (Util.pageStatus(this) != 999 && this.imageData != null) {
            this.imageData.removeAllElements();
        }
        this.imageData = null;
        this.extras = null;
        this.idList = null;
        this.idSizes = null;
        this.entries = null;
        this.label = null;
        this.overrides = null;
        this.history = null;
        this.mode = 0;
        this.cache.clear();
        this.cache = new Hashtable();
        this.cursor = 0;
        // lastId was reset above, so currentId ends at -1.
        this.currentId = this.lastId;
        // Sets the bit of value 2 in state again, the value the field starts with.
        this.state |= 0x2;
        if (this.pending != null) {
            this.pending.removeAllElements();
            this.pending = null;
        }
        this.keyValues = null;
        this.lastIndex = -1;
        Util.freeMemory();
    }
    
    /**
     * The same string becomes both the loading address and the displayed one.
     */
    final void setUrl(final String url) {
        this.displayUrl = (this.url = url);
    }
    
    /**
     * A negative index gives -1. When Util.matchesTag accepts the entry's tag byte and flag, the
     * height is element 2 of the array Tab.lookup returns for lastId. Otherwise styles[index]
     * picks the Element in entries whose height is used.
     */
    public final int getEntryHeight(final int index) {
        if (index < 0) {
            return -1;
        }
        if (Util.matchesTag(this.tagBytes[index], this.tagFlags[index])) {
            return Tab.lookup(this, this.lastId)[2];
        }
        final short style = this.styles[index];
        return ((Element)this.entries.elementAt(style)).height;
    }
    
    /**
     * Any other failure, or a null result from either attempt, yields Util.defaultImage instead.
     */
    public final Image getImage(final int index, final int[] size) {
        Image image = null;
        try {
            image = this.decodeImage(index, size);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // free memory held by the main screen, then decode once more
            try {
                WebClient.mainScreen.releaseMemory(this);
            }
            catch (Throwable t) {}
            try {
                image = this.decodeImage(index, size);
            }
            catch (Throwable t) {}
        }
        catch (Throwable t) {}
        if (image == null) {
            return Util.defaultImage;
        }
        return image;
    }
    
    /**
     * size, when given, is {width, height}, and the decoded image is scaled only if one of its
     * dimensions differs. An exception while decoding or scaling nulls the stored bytes so they
     * are not decoded again. A bad index or a missing vector simply gives null.
     */
    private Image decodeImage(final int index, final int[] size) {
        Image image = null;
        try {
            byte[] bytes;
            if ((bytes = (byte[])this.imageData.elementAt(index)) != null) {
                try {
                    image = Image.createImage(bytes, 0, bytes.length);
                    final int width = image.getWidth();
                    final int height = image.getHeight();
                    if (size != null && (height != size[1] || width != size[0])) {
                        image = Util.scaleImage(image, size[0], size[1]);
                    }
                }
                catch (Exception ex) {
                    this.imageData.setElementAt(null, index);
                }
            }
        }
        catch (Exception ex) {}
        return image;
    }
}
