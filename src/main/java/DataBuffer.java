import java.io.ByteArrayOutputStream;

/**
 * The byte stream a page is received into. PageState.saveData snapshots it with toByteArray.
 */
public final class DataBuffer extends ByteArrayOutputStream
{
}
