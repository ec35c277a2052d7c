package androidx.lifecycle.runtime;

public final class R$id {

    public final static int view_tree_lifecycle_owner = 0x7f090458;
}
