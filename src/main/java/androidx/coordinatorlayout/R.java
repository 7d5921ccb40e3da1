package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903143;
    public static int keylines = 2130903203;
    public static int layout_anchor = 2130903207;
    public static int layout_anchorGravity = 2130903208;
    public static int layout_behavior = 2130903209;
    public static int layout_dodgeInsetEdges = 2130903210;
    public static int layout_insetEdge = 2130903211;
    public static int layout_keyline = 2130903212;
    public static int statusBarBackground = 2130903282;
    private attr() {}
  }
  public static final class id {
    public static int bottom = 2131230796;
    public static int end = 2131230823;
    public static int left = 2131230842;
    public static int none = 2131230852;
    public static int right = 2131230864;
    public static int start = 2131230894;
    public static int top = 2131230920;
    private id() {}
  }
  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131689835;
    private style() {}
  }
  public static final class styleable {
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
    public static int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
    public static int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
    public static int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
    public static int CoordinatorLayout_keylines = 0x00000000;
    public static int CoordinatorLayout_statusBarBackground = 0x00000001;
    public static int[] CoordinatorLayout = {
      2130903203, 2130903282
    };
    public static int[] CoordinatorLayout_Layout = {
      16842931, 2130903207, 2130903208, 2130903209,
      2130903210, 2130903211, 2130903212
    };
    private styleable() {}
  }
}
