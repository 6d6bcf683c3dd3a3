/*
 * Groups int identifiers for drawable resources as public static final fields, so other classes
 * such as LocationTracker can name an icon without a literal number; the class holds no state and
 * no methods.
 */
package location;

/**
 * Declared final so it cannot be subclassed; every member is static, so no instance is ever
 * needed.
 */
public final class DrawableIds {
  public static final int common_full_open_on_phone = 2131230839;
  
  public static final int common_google_signin_btn_icon_dark = 2131230840;
  
  public static final int common_google_signin_btn_icon_dark_focused = 2131230841;
  
  public static final int common_google_signin_btn_icon_dark_normal = 2131230842;
  
  public static final int common_google_signin_btn_icon_dark_normal_background = 2131230843;
  
  public static final int common_google_signin_btn_icon_disabled = 2131230844;
  
  public static final int common_google_signin_btn_icon_light = 2131230845;
  
  public static final int common_google_signin_btn_icon_light_focused = 2131230846;
  
  public static final int common_google_signin_btn_icon_light_normal = 2131230847;
  
  public static final int common_google_signin_btn_icon_light_normal_background = 2131230848;
  
  public static final int common_google_signin_btn_text_dark = 2131230849;
  
  public static final int common_google_signin_btn_text_dark_focused = 2131230850;
  
  public static final int common_google_signin_btn_text_dark_normal = 2131230851;
  
  public static final int common_google_signin_btn_text_dark_normal_background = 2131230852;
  
  public static final int common_google_signin_btn_text_disabled = 2131230853;
  
  public static final int common_google_signin_btn_text_light = 2131230854;
  
  public static final int common_google_signin_btn_text_light_focused = 2131230855;
  
  public static final int common_google_signin_btn_text_light_normal = 2131230856;
  
  public static final int common_google_signin_btn_text_light_normal_background = 2131230857;
  
  public static final int googleg_disabled_color_18 = 2131230901;
  
  public static final int googleg_standard_color_18 = 2131230902;
  
  /**
   * A blank final, unlike every other field here: it has no initializer and takes its value in the
   * static block below, so it is not a compile-time constant and readers such as LocationTracker's
   * default icon id fetch it at run time rather than having the number copied into their own code.
   */
  public static final int ic_location_service;
  
  public static final int notification_action_background = 2131231008;
  
  public static final int notification_bg = 2131231009;
  
  public static final int notification_bg_low = 2131231010;
  
  public static final int notification_bg_low_normal = 2131231011;
  
  public static final int notification_bg_low_pressed = 2131231012;
  
  public static final int notification_bg_normal = 2131231013;
  
  public static final int notification_bg_normal_pressed = 2131231014;
  
  public static final int notification_icon_background = 2131231015;
  
  public static final int notification_template_icon_bg = 2131231016;
  
  public static final int notification_template_icon_low_bg = 2131231017;
  
  public static final int notification_tile_bg = 2131231018;
  
  public static final int notify_panel_notification_icon_bg = 2131231019;

  static {
    // Runs once when the class is initialized; a blank static final must be assigned exactly once
    // in this block or the class does not compile.
    ic_location_service = 2131230946;
  }
}
