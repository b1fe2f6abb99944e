package com.eldelia.yjp;

/**  Application resources identifiers. */
public final class R {
  private R() {}
  /** Color resources. */
  public static final class color {
    private color() {}
    /** Background color for launcher adaptive icon. */
    public static final int ic_launcher_background = 0x7f05005f;
    /** Scrim color for page loading. */
    public static final int page_loading_scrim = 0x7f0502ed;
  }
  /** Dimension resources. */
  public static final class dimen {
    private dimen() {}
    /** Inset for adaptive launcher foreground. */
    public static final int adaptive_launcher_fg_inset = 0x7f060051;
  }
  /** Drawable resources. */
  public static final class drawable {
    private drawable() {}
    /** Adaptive launcher foreground with inset. */
    public static final int ic_launcher_foreground_inset = 0x7f070090;
    /** Logo drawable. */
    public static final int ic_logo_from_pack = 0x7f070091;
  }
  /** ID resources. */
  public static final class id {
    private id() {}
    /** Center loading overlay. */
    public static final int center_loading_overlay = 0x7f08006b;
    /** Message text. */
    public static final int message = 0x7f08010b;
    /** Overlay loader. */
    public static final int overlay_loader = 0x7f080152;
    /** Page loading indicator. */
    public static final int page_loading_indicator = 0x7f080155;
    /** Progress overlay container. */
    public static final int progress_overlay = 0x7f080166;
    /** Retry button. */
    public static final int retry = 0x7f08016b;
    /** Root container. */
    public static final int root = 0x7f080171;
    /** Swipe refresh layout. */
    public static final int swipe_refresh = 0x7f0801b1;
    /** WebView in main layout. */
    public static final int webView = 0x7f0801ee;
  }
  /** Layout resources. */
  public static final class layout {
    private layout() {}
    /** Main activity layout. */
    public static final int activity_main = 0x7f0b001c;
  }
  /** Mipmap resources. */
  public static final class mipmap {
    private mipmap() {}
    /** Launcher icon. */
    public static final int ic_launcher = 0x7f0d0000;
    /** Round launcher icon. */
    public static final int ic_launcher_round = 0x7f0d0001;
  }
  /** String resources. */
  public static final class string {
    private string() {}
    /** Name of album folder for saving images. */
    public static final int album_folder_name = 0x7f0f001b;
    /** API endpoint URL. */
    public static final int api_url = 0x7f0f001d;
    /** App display name. */
    public static final int app_name = 0x7f0f001e;
    /** Choose file label. */
    public static final int choose_file = 0x7f0f0030;
    /** Download failed toast. */
    public static final int download_failed = 0x7f0f0032;
    /** Download started toast. */
    public static final int download_started = 0x7f0f0033;
    /** Retry message. */
    public static final int fetch_failed_try_again = 0x7f0f0039;
    /** Indicates fetching the target address. */
    public static final int fetching_target = 0x7f0f003a;
    /** File chooser failed toast. */
    public static final int file_chooser_failed = 0x7f0f003b;
    /** Open browser failed. */
    public static final int open_browser_failed = 0x7f0f00a3;
    /** Page load failed message. */
    public static final int page_load_failed = 0x7f0f00a4;
    /** Retry button label. */
    public static final int retry = 0x7f0f00aa;
    /** Save image failed toast. */
    public static final int save_image_failed = 0x7f0f00ab;
    /** Context menu label for saving image. */
    public static final int save_image_menu = 0x7f0f00ac;
    /** Save image success toast. */
    public static final int save_image_ok = 0x7f0f00ad;
    /** Storage permission denied toast. */
    public static final int storage_permission_denied = 0x7f0f00b5;
    /** Storage permission rationale dialog message. */
    public static final int storage_permission_rationale = 0x7f0f00b6;
  }
  /** Style resources. */
  public static final class style {
    private style() {}
    /** Main application theme. */
    public static final int Theme_MeiTuPaoPao = 0x7f100271;
  }
  /** XML resources. */
  public static final class xml {
    private xml() {}
    /** File provider paths. */
    public static final int file_provider_paths = 0x7f120000;
  }
}
