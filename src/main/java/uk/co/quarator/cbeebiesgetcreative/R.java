package uk.co.quarator.cbeebiesgetcreative;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background_color=0x7f050020;

    public static int ic_launcher_background=0x7f050047;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f07007c;

    public static int ic_launcher_foreground=0x7f07007d;

    public static int splash=0x7f070095;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_background=0x7f0d0001;

    public static int ic_launcher_foreground=0x7f0d0002;

    public static int ic_launcher_round=0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int analytics_config_url=0x7f10001b;

    public static int app_name=0x7f10001d;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f100025;

    public static int custom_url_scheme=0x7f100038;

    public static int default_web_client_id=0x7f100039;

    public static int firebase_database_url=0x7f10003e;

    public static int gcm_defaultSenderId=0x7f10003f;

    public static int google_api_key=0x7f100040;

    public static int google_app_id=0x7f100041;

    public static int google_crash_reporting_api_key=0x7f100042;

    public static int google_storage_bucket=0x7f100043;

    public static int package_name=0x7f10004a;

    public static int project_id=0x7f10004b;

    public static int title_activity_main=0x7f10004e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f110005;

    public static int AppTheme_NoActionBar=0x7f110006;

    public static int AppTheme_NoActionBarLaunch=0x7f110007;

    public static int AppTheme_TransparentLaunch=0x7f110008;
  }

  public static final class xml {
    private xml() {}

    public static int config=0x7f130000;

    public static int file_paths=0x7f130001;

    public static int network_security_config=0x7f130002;
  }
}
