package coil.singleton;

public final class R {

  public static final class attr {
  }

  public static final class color {
  }

  public static final class dimen {
  }

  public static final class drawable {
  }

  public static final class id {
  }

  public static final class integer {
  }

  public static final class layout {
  }

  public static final class string {
  }

  public static final class style {
  }

  public static final class styleable {

    public static final int[] borderAttrs = {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };

    public static final int[] colorAttrs = {
      16843173,
      16843551,
      16844359,
      2130968636,
      2130969366
    };

    public static final int[] iconAttrs = {
      16843161
    };

    public static final int[] layoutAttrs = {
      2130969225,
      2130969226,
      2130969227,
      2130969228,
      2130969229,
      2130969230,
      2130969231,
      2130969232
    };

    public static final int[] marginAttrs = {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130969223,
      2130969233,
      2130969234,
      2130969235,
      2130970140
    };

    public static final int[] paddingAttrs = {
      2130969716,
      2130969793
    };

    public static final int[] shadowAttrs = {
      16843173,
      16844052
    };

    public static final int[] sizeAttrs = {
      16843161,
      16843849,
      16843850,
      16843851
    };

    public static final int[] textAttrs = {
      16842960,
      16843161
    };

    public static final int[] themeAttrs = {
      16843036,
      16843156,
      16843157,
      16843158,
      16843532,
      16843533
    };

    public static final int[] themeAttrsAlt = {
      16843036,
      16843156,
      16843157,
      16843158,
      16843532,
      16843533
    };
  }
}
