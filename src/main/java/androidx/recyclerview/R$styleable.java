package androidx.recyclerview;

public final class R$styleable {

    public final static int RecyclerView_android_clipToPadding = 0x00000001;

    public final static int RecyclerView_android_descendantFocusability = 0x00000002;

    public final static int RecyclerView_android_orientation = 0x00000000;

    public final static int RecyclerView_fastScrollEnabled = 0x00000003;

    public final static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;

    public final static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;

    public final static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;

    public final static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;

    public final static int RecyclerView_layoutManager = 0x00000008;

    public final static int RecyclerView_reverseLayout = 0x00000009;

    public final static int RecyclerView_spanCount = 0x0000000a;

    public final static int RecyclerView_stackFromEnd = 0x0000000b;

    public final static int[] ColorStateListItem = new int[] {
        0x010101a5,
        0x0101031f,
        0x7f04002d};

    public final static int[] FontFamily = new int[] {
        0x7f04019d,
        0x7f04019e,
        0x7f04019f,
        0x7f0401a0,
        0x7f0401a1,
        0x7f0401a2,
        0x7f0401a3};

    public final static int[] FontFamilyFont = new int[] {
    };

    public final static int[] GradientColor = new int[] {
    };

    public final static int[] GradientColorItem = new int[] {
        0x010101a5,
        0x01010514};

    public final static int[] RecyclerView = new int[] {
    };
}
