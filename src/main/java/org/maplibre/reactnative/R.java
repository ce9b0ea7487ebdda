package org.maplibre.reactnative;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int empty = 2131230923;
    public static int empty_drawable = 2131230924;
    public static int red_marker = 2131231012;
  }

  public static final class layout {
    private layout() {}

    public static int annotation = 2131492892;
  }

  public static final class id {
    private id() {}

    public static int annotation_layout = 2131296348;
    public static int annotation_view_container = 2131296349;
    public static int annotation_img = 2131296347;
  }
}
