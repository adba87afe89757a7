package za.co.torvanex.werkfoon;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int agtergrond = 0x7f020000;
    public static int ikoon_agtergrond = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_voorgrond = 0x7f040006;
    public static int lu_arrow_right = 0x7f040007;
    public static int lu_ban = 0x7f040008;
    public static int lu_battery_medium = 0x7f040009;
    public static int lu_bug = 0x7f04000a;
    public static int lu_calculator = 0x7f04000b;
    public static int lu_camera = 0x7f04000c;
    public static int lu_check = 0x7f04000d;
    public static int lu_chevron_left = 0x7f04000e;
    public static int lu_chevron_right = 0x7f04000f;
    public static int lu_circle_alert = 0x7f040010;
    public static int lu_circle_check = 0x7f040011;
    public static int lu_circle_x = 0x7f040012;
    public static int lu_clipboard_paste = 0x7f040013;
    public static int lu_clock = 0x7f040014;
    public static int lu_delete = 0x7f040015;
    public static int lu_download = 0x7f040016;
    public static int lu_eye = 0x7f040017;
    public static int lu_eye_off = 0x7f040018;
    public static int lu_file_down = 0x7f040019;
    public static int lu_flashlight = 0x7f04001a;
    public static int lu_globe = 0x7f04001b;
    public static int lu_hourglass = 0x7f04001c;
    public static int lu_house = 0x7f04001d;
    public static int lu_image = 0x7f04001e;
    public static int lu_info = 0x7f04001f;
    public static int lu_key_round = 0x7f040020;
    public static int lu_languages = 0x7f040021;
    public static int lu_layout_grid = 0x7f040022;
    public static int lu_link = 0x7f040023;
    public static int lu_lock = 0x7f040024;
    public static int lu_lock_open = 0x7f040025;
    public static int lu_map = 0x7f040026;
    public static int lu_map_pin = 0x7f040027;
    public static int lu_message_circle = 0x7f040028;
    public static int lu_package = 0x7f040029;
    public static int lu_phone = 0x7f04002a;
    public static int lu_power = 0x7f04002b;
    public static int lu_refresh_cw = 0x7f04002c;
    public static int lu_save = 0x7f04002d;
    public static int lu_search = 0x7f04002e;
    public static int lu_send = 0x7f04002f;
    public static int lu_settings = 0x7f040030;
    public static int lu_share2 = 0x7f040031;
    public static int lu_shield_alert = 0x7f040032;
    public static int lu_shield_check = 0x7f040033;
    public static int lu_smartphone = 0x7f040034;
    public static int lu_sprout = 0x7f040035;
    public static int lu_store = 0x7f040036;
    public static int lu_timer = 0x7f040037;
    public static int lu_trash2 = 0x7f040038;
    public static int lu_usb = 0x7f040039;
    public static int lu_user = 0x7f04003a;
    public static int lu_users = 0x7f04003b;
    public static int lu_wifi = 0x7f04003c;
    public static int lu_wifi_off = 0x7f04003d;
    public static int lu_x = 0x7f04003e;
    public static int teel_inteligro = 0x7f04004c;
    public static int teel_monitering = 0x7f04004d;
    public static int werkfoon_merk = 0x7f04004e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int admin_beskrywing = 0x7f090000;
    public static int app_naam = 0x7f090002;
    public static int inteligro = 0x7f090011;
    public static int monitering = 0x7f09004b;
  }

  public static final class style {
    private style() {}

    public static int Tema_Werkfoon = 0x7f0a0005;
    public static int Tema_Werkfoon_Deursigtig = 0x7f0a0006;
  }

  public static final class xml {
    private xml() {}

    public static int lere = 0x7f0c0000;
    public static int toestel_admin = 0x7f0c0001;
  }
}
