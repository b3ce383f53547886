package org.osmdroid.wms;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_menu_mylocation = 2131230957;
    public static int ic_menu_compass = 2131230955;
    public static int ic_menu_mapmode = 2131230956;
    public static int marker_default = 2131230983;
    public static int marker_default_focused_base = 2131230984;
    public static int zoom_in = 2131231098;
    public static int zoom_out = 2131231099;
    public static int ic_menu_offline = 2131230958;
    public static int person = 2131231070;
    public static int sharp_add_black_36 = 2131231082;
    public static int sharp_remove_black_36 = 2131231083;
    public static int twotone_navigation_black_48 = 2131231092;
    public static int round_navigation_white_48 = 2131231075;
    public static int osm_ic_center_map = 2131231051;
    public static int osm_ic_ic_map_ortho = 2131231054;
    public static int osm_ic_follow_me = 2131231052;
    public static int osm_ic_follow_me_on = 2131231053;
    public static int navto_small = 2131231035;
    public static int bonuspack_bubble = 2131230873;
    public static int btn_moreinfo = 2131230881;
    public static int center = 2131230890;
    public static int next = 2131231036;
    public static int previous = 2131231072;
    public static int moreinfo_arrow = 2131230995;
    public static int moreinfo_arrow_pressed = 2131230996;

    private drawable() {}
  }

  public static final class id {
    public static int bubble_moreinfo = 2131296513;
    public static int bubble_image = 2131296512;
    public static int bubble_title = 2131296515;
    public static int bubble_subdescription = 2131296514;
    public static int bubble_description = 2131296511;

    private id() {}
  }

  public static final class layout {
    public static int bonuspack_bubble = 2131492927;

    private layout() {}
  }

  public static final class string {
    public static int map_mode = 2131820676;
    public static int unknown = 2131820795;
    public static int snapshot = 2131820791;
    public static int offline = 2131820772;
    public static int first_fix_message = 2131820640;
    public static int about = 2131820571;
    public static int about_message = 2131820572;
    public static int my_location = 2131820769;
    public static int states = 2131820792;
    public static int fiets_nl = 2131820632;
    public static int roads_nl = 2131820779;
    public static int base = 2131820576;
    public static int base_nl = 2131820577;
    public static int topo = 2131820794;
    public static int hills = 2131820656;
    public static int cyclemap = 2131820625;
    public static int public_transport = 2131820778;
    public static int mapnik = 2131820678;
    public static int bing = 2131820578;
    public static int mapbox = 2131820677;
    public static int mapquest_osm = 2131820680;
    public static int mapquest_aerial = 2131820679;
    public static int compass = 2131820623;
    public static int set_mode_hide_me = 2131820785;
    public static int set_mode_show_me = 2131820788;
    public static int set_mode_offline = 2131820786;
    public static int set_mode_online = 2131820787;
    public static int samples = 2131820780;
    public static int format_distance_feet = 2131820641;
    public static int format_distance_kilometers = 2131820642;
    public static int format_distance_meters = 2131820643;
    public static int format_distance_miles = 2131820644;
    public static int format_distance_nautical_miles = 2131820645;
    public static int format_distance_only_foot = 2131820646;
    public static int format_distance_only_kilometer = 2131820647;
    public static int format_distance_only_meter = 2131820648;
    public static int format_distance_only_mile = 2131820649;
    public static int format_distance_only_nautical_mile = 2131820650;
    public static int format_distance_value_unit = 2131820651;
    public static int cacheManagerCancelBody = 2131820584;
    public static int cacheManagerCancelTitle = 2131820585;
    public static int cacheManagerDownloadingTitle = 2131820588;
    public static int cacheManagerCleaningTitle = 2131820587;
    public static int cacheManagerHandlingMessage = 2131820590;
    public static int cacheManagerFailed = 2131820589;
    public static int cacheManagerCleanFailed = 2131820586;
    public static int cacheManagerYes = 2131820593;
    public static int cacheManagerNo = 2131820591;
    public static int cacheManagerUnsupportedSource = 2131820592;

    private string() {}
  }
}
