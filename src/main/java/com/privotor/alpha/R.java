package com.privotor.alpha;

public final class R {
  private R() {}

  public static final class drawable {
    public static int avatar_mountain = 2131034112;

    public static int avatar_polar_bear = 2131034113;

    public static int demo_horizonte = 2131034114;

    public static int demo_orbit = 2131034115;

    public static int demo_tiefen = 2131034116;

    public static int demo_wuesten = 2131034117;

    public static int glassy_hero = 2131034199;

    public static int nordlicht_mobile = 2131034200;

    public static int player_banner = 2131034213;

    public static int priva_app_icon = 2131034214;

    public static int priva_icon_caret = 2131034215;

    public static int priva_icon_gear = 2131034216;

    public static int priva_icon_heart = 2131034217;

    public static int priva_icon_home = 2131034218;

    public static int priva_icon_library = 2131034219;

    public static int priva_icon_list = 2131034220;

    public static int priva_icon_live = 2131034221;

    public static int priva_icon_more = 2131034222;

    public static int priva_icon_play = 2131034223;

    public static int priva_icon_search = 2131034224;

    public static int priva_shield = 2131034225;

    public static int priva_tv_banner = 2131034226;

    public static int variant_horizonte = 2131034227;

    public static int variant_news_studio = 2131034228;

    public static int variant_nordlicht = 2131034229;

    public static int variant_orbit = 2131034230;

    public static int variant_wuesten = 2131034231;

    private drawable() {}
  }

  public static final class xml {
    public static int debug_network_security = 2131689472;

    public static int no_backup = 2131689473;

    private xml() {}
  }
}
