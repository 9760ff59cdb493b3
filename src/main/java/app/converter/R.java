package app.converter;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int bg = 0x7f050021;
  }

  public static final class drawable {
    private drawable() {}

    public static int logo = 0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Converter = 0x7f0f010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;
  }
}
