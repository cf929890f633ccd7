package de.melbetor.festivalapp;

public final class R {
  private R() {}
  public static final class color {
    public static int black = 0x7f040002;
    public static int notification_accent = 0x7f040010;
    public static int white = 0x7f040015;
    public static int window_background = 0x7f040016;
    private color() {}
  }
  public static final class drawable {
    public static int ic_account_box = 0x7f060018;
    public static int ic_favorite = 0x7f06001f;
    public static int ic_home = 0x7f060020;
    public static int ic_launcher_background = 0x7f060021;
    public static int ic_notification = 0x7f060022;
    public static int splash_logo = 0x7f060031;
    public static int widget_background = 0x7f060032;
    private drawable() {}
  }
  public static final class font {
    public static int anton_regular = 0x7f070000;
    private font() {}
  }
  public static final class id {
    public static int widget_artist = 0x7f080087;
    public static int widget_countdown = 0x7f080088;
    public static int widget_detail = 0x7f080089;
    public static int widget_headline = 0x7f08008a;
    public static int widget_root = 0x7f08008b;
    private id() {}
  }
  public static final class layout {
    public static int widget_next_favorite = 0x7f0a000a;
    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_foreground = 0x7f0b0001;
    public static int ic_launcher_round = 0x7f0b0002;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 0x7f0d0003;
    public static int gcm_defaultSenderId = 0x7f0d0023;
    public static int google_api_key = 0x7f0d0024;
    public static int google_app_id = 0x7f0d0025;
    public static int google_crash_reporting_api_key = 0x7f0d0026;
    public static int google_storage_bucket = 0x7f0d0027;
    public static int project_id = 0x7f0d006e;
    public static int widget_next_favorite_description = 0x7f0d007c;
    private string() {}
  }
  public static final class style {
    public static int Theme_Melbetor_android = 0x7f0e0010;
    public static int Theme_Melbetor_android_Starting = 0x7f0e0011;
    private style() {}
  }
  public static final class xml {
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int file_paths = 0x7f100002;
    public static int next_favorite_widget_info = 0x7f100003;
    private xml() {}
  }
}
