package androidx.recyclerview;

/**
 * Attribute keys that can be used to specify RecyclerView styles. You should not need to directly
 * use these attributes.
 */
public final class R$attr {

    /** Default style for {@link androidx.recyclerview.widget.RecyclerView}. */
    public final static int recyclerViewStyle = 0x7f040340;

}
