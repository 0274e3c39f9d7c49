/**
 * A layout entry of a page. PageState.entries holds them, indexed by an entry's style.
 */
public final class Element
{
    int height;
}
