package app.suk.machine;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int suk_bg_dark = 0x7f0502fe;

    public static final int suk_bg_light = 0x7f0502ff;

    public static final int suk_bg_mid = 0x7f050300;

    public static final int suk_cream = 0x7f050301;

    public static final int suk_danger = 0x7f050302;

    public static final int suk_gold = 0x7f050303;

    public static final int suk_gold_bright = 0x7f050304;

    public static final int suk_gold_dim = 0x7f050305;

    public static final int suk_info = 0x7f050306;

    public static final int suk_success = 0x7f050307;

    public static final int suk_warn = 0x7f050308;

    public static final int white = 0x7f050311;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_background = 0x7f070091;

    public static final int ic_launcher_foreground = 0x7f070092;

    public static final int splash_background = 0x7f0700e4;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0f001c;

    public static final int app_name_en = 0x7f0f001d;

    public static final int config_cancel = 0x7f0f0030;

    public static final int config_err_pin = 0x7f0f0031;

    public static final int config_err_url = 0x7f0f0032;

    public static final int config_first_run = 0x7f0f0033;

    public static final int config_maint = 0x7f0f0034;

    public static final int config_ok = 0x7f0f0035;

    public static final int config_pin_hint = 0x7f0f0036;

    public static final int config_pin_label = 0x7f0f0037;

    public static final int config_save = 0x7f0f0038;

    public static final int config_title = 0x7f0f0039;

    public static final int config_url_help = 0x7f0f003a;

    public static final int config_url_hint = 0x7f0f003b;

    public static final int config_url_label = 0x7f0f003c;

    public static final int loading = 0x7f0f0045;

    public static final int offline_retry = 0x7f0f00aa;

    public static final int offline_title = 0x7f0f00ab;
  }

  public static final class style {
    private style() {}

    public static final int Theme_SukMachine = 0x7f100274;

    public static final int Theme_SukMachine_Fullscreen = 0x7f100275;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    public static final int device_admin = 0x7f120002;

    public static final int file_paths = 0x7f120003;

    public static final int network_security_config = 0x7f120004;
  }
}
