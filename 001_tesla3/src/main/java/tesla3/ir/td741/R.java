package tesla3.ir.td741;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int blink = 0x7f01000c;

        private anim() {
        }
    }

    public static final class array {
        public static int sim_options = 0x7f030005;

        private array() {
        }
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int blue = 0x7f060023;
        public static int burgundy = 0x7f06002a;
        public static int ic_launcher_background = 0x7f06006e;
        public static int purple_500 = 0x7f0603b2;
        public static int purple_700 = 0x7f0603b3;
        public static int teal_200 = 0x7f0603c0;
        public static int white = 0x7f0603c3;

        private color() {
        }
    }

    public static final class drawable {
        public static int back_button_bg = 0x7f08007b;
        public static int bg_blue = 0x7f08007c;
        public static int bg_burgundy = 0x7f08007d;
        public static int bg_button = 0x7f08007e;
        public static int bg_button_back = 0x7f08007f;
        public static int bg_button_blue = 0x7f080080;
        public static int bg_button_call = 0x7f080081;
        public static int bg_button_rounded = 0x7f080082;
        public static int bg_car_button = 0x7f080083;
        public static int bg_car_item = 0x7f080084;
        public static int bg_card = 0x7f080085;
        public static int bg_card_dark = 0x7f080086;
        public static int bg_dialog = 0x7f080087;
        public static int bg_dialog_shadow = 0x7f080088;
        public static int bg_dialog_shadow_white = 0x7f080089;
        public static int bg_dialog_white = 0x7f08008a;
        public static int bg_edittext = 0x7f08008b;
        public static int bg_edittext_rounded = 0x7f08008c;
        public static int bg_input = 0x7f08008d;
        public static int bg_input_gray = 0x7f08008e;
        public static int bg_input_white = 0x7f08008f;
        public static int bg_panel = 0x7f080090;
        public static int bg_popup = 0x7f080091;
        public static int bg_rounded = 0x7f080092;
        public static int bg_voice_control = 0x7f080093;
        public static int bg_white_rounded = 0x7f080094;
        public static int bottom_sheet_bg = 0x7f080096;
        public static int btn_rounded = 0x7f0800a0;
        public static int button_bg = 0x7f0800a1;
        public static int car_road = 0x7f0800a2;
        public static int circle_background = 0x7f0800a4;
        public static int circular_progress = 0x7f0800a5;
        public static int edittext_bg = 0x7f0800be;
        public static int gradient_text_bg = 0x7f0800c3;
        public static int ic_car_door = 0x7f0800cb;
        public static int ic_car_emoji = 0x7f0800cc;
        public static int ic_car_logo = 0x7f0800cd;
        public static int ic_exit = 0x7f0800d0;
        public static int ic_fingerprint = 0x7f0800d3;
        public static int ic_menu = 0x7f0800d8;
        public static int ic_more_vert = 0x7f0800dd;
        public static int ic_phone_emoji = 0x7f0800e3;
        public static int logo = 0x7f0800e5;
        public static int progress_bar = 0x7f08013b;
        public static int red_button_bg = 0x7f08013c;
        public static int rounded_dialog_bg = 0x7f08013e;
        public static int secret = 0x7f08013f;
        public static int service_bg = 0x7f080140;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnFingerprint = 0x7f09006c;
        public static int btnLogin = 0x7f09006d;
        public static int btnLogout = 0x7f09006e;
        public static int btnSecurityNo = 0x7f09006f;
        public static int btnSecurityYes = 0x7f090070;
        public static int edtToken = 0x7f0900c2;
        public static int edtUsername = 0x7f0900c3;
        public static int imageCarLogo = 0x7f0900fd;
        public static int imgFollowCar = 0x7f0900fe;
        public static int mainContent = 0x7f090115;
        public static int mainLayout = 0x7f090116;
        public static int map = 0x7f090117;
        public static int popupSecurity = 0x7f09018a;
        public static int radarVideoView = 0x7f090190;
        public static int tvDescription = 0x7f09020f;
        public static int tvSecurityQuestion = 0x7f090210;
        public static int tvTitle = 0x7f090211;
        public static int welcomeText = 0x7f090222;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int activity_security = 0x7f0c001e;
        public static int activity_splash = 0x7f0c001f;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int pradar = 0x7f100000;
        public static int radar = 0x7f100001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001e;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int Base_Theme_ردیاب = 0x7f120078;
        public static int BottomSheetDialogTheme = 0x7f120124;
        public static int BurgundyButton = 0x7f120125;
        public static int CarItem = 0x7f120126;
        public static int CustomAlertDialog = 0x7f12012a;
        public static int CustomBottomSheetStyle = 0x7f12012b;
        public static int DialogRounded = 0x7f12012c;
        public static int EditCar = 0x7f12012d;
        public static int Theme_App = 0x7f120258;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int provider_paths = 0x7f140006;

        private xml() {
        }
    }
}
