package uk.co.prineno.napp;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int downloader_logo = 2131165274;
    public static int video_pause_button_active = 2131165312;
    public static int video_pause_button_selected = 2131165313;
    public static int video_skip_button_active = 2131165314;
    public static int video_skip_button_selected = 2131165315;
  }

  public static final class id {
    private id() {}

    public static int OBBActionButton = 2131230725;
    public static int OBBProgressBar = 2131230726;
    public static int OBBProgressPercent = 2131230727;
    public static int OBBProgressTotals = 2131230728;
    public static int OBBStatusMessage = 2131230729;
    public static int OBBTitleMessage = 2131230730;
  }

  public static final class layout {
    private layout() {}

    public static int obb_downloader = 2131427376;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558429;
    public static int napp_assets_required = 2131558442;
    public static int napp_cancel = 2131558443;
    public static int napp_cancel_download = 2131558444;
    public static int napp_downloading = 2131558445;
    public static int napp_error_code = 2131558446;
    public static int napp_insufficient_storage = 2131558447;
    public static int napp_pause_download = 2131558448;
    public static int napp_resume_download = 2131558449;
    public static int napp_start_download = 2131558450;
    public static int napp_syncing_save_games = 2131558451;
    public static int napp_transferring = 2131558452;
    public static int napp_waiting_for_wifi = 2131558453;
  }
}
