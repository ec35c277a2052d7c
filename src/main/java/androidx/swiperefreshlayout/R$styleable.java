package androidx.swiperefreshlayout;

public final class R$styleable {

    public final static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0x00000000;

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

    public final static int[] SwipeRefreshLayout = new int[] {
        0x7f0403af};
}
