package tesla3.ir.td740;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int blink = 2130771980;

        private anim() {
        }
    }

    public static final class array {
        public static int sim_options = 2130903045;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099682;
        public static int blue = 2131099683;
        public static int burgundy = 2131099690;
        public static int ic_launcher_background = 2131099758;
        public static int purple_500 = 2131100594;
        public static int purple_700 = 2131100595;
        public static int teal_200 = 2131100608;
        public static int white = 2131100611;

        private color() {
        }
    }

    public static final class drawable {
        public static int back_button_bg = 2131230843;
        public static int bg_badge = 2131230844;
        public static int bg_blue = 2131230845;
        public static int bg_burgundy = 2131230846;
        public static int bg_button = 2131230847;
        public static int bg_button_back = 2131230848;
        public static int bg_button_blue = 2131230849;
        public static int bg_button_call = 2131230850;
        public static int bg_button_rounded = 2131230851;
        public static int bg_car_button = 2131230852;
        public static int bg_car_item = 2131230853;
        public static int bg_card = 2131230854;
        public static int bg_card_dark = 2131230855;
        public static int bg_chat_bubble = 2131230856;
        public static int bg_chat_bubble_sent = 2131230857;
        public static int bg_dialog = 2131230858;
        public static int bg_dialog_shadow = 2131230859;
        public static int bg_dialog_shadow_white = 2131230860;
        public static int bg_dialog_white = 2131230861;
        public static int bg_edit_text_rounded = 2131230862;
        public static int bg_edittext = 2131230863;
        public static int bg_edittext_rounded = 2131230864;
        public static int bg_input = 2131230865;
        public static int bg_input_gray = 2131230866;
        public static int bg_input_white = 2131230867;
        public static int bg_panel = 2131230868;
        public static int bg_popup = 2131230869;
        public static int bg_rounded = 2131230870;
        public static int bg_voice_control = 2131230871;
        public static int bg_white_rounded = 2131230872;
        public static int bottom_sheet_bg = 2131230874;
        public static int boxari = 2131230875;
        public static int boxari0 = 2131230876;
        public static int btn_rounded = 2131230886;
        public static int btnstart = 2131230887;
        public static int button_bg = 2131230888;
        public static int car_road = 2131230889;
        public static int chat = 2131230891;
        public static int circle_background = 2131230892;
        public static int circular_progress = 2131230893;
        public static int closedoor = 2131230894;
        public static int dakal = 2131230914;
        public static int dakal2 = 2131230915;
        public static int edittext_bg = 2131230921;
        public static int engain = 2131230922;
        public static int faal = 2131230923;
        public static int gradient_text_bg = 2131230928;
        public static int ic_arrow_back = 2131230929;
        public static int ic_car_door = 2131230937;
        public static int ic_car_emoji = 2131230938;
        public static int ic_car_logo = 2131230939;
        public static int ic_delete = 2131230942;
        public static int ic_edit = 2131230943;
        public static int ic_exit = 2131230944;
        public static int ic_fingerprint = 2131230947;
        public static int ic_gallery = 2131230948;
        public static int ic_help = 2131230949;
        public static int ic_menu = 2131230954;
        public static int ic_more_vert = 2131230959;
        public static int ic_online = 2131230965;
        public static int ic_phone_emoji = 2131230966;
        public static int ic_send = 2131230968;
        public static int logo = 2131230969;
        public static int mahdode = 2131230982;
        public static int opendoor = 2131231050;
        public static int per = 2131231055;
        public static int period1 = 2131231056;
        public static int period10 = 2131231057;
        public static int period11 = 2131231058;
        public static int period12 = 2131231059;
        public static int period13 = 2131231060;
        public static int period14 = 2131231061;
        public static int period2 = 2131231062;
        public static int period3 = 2131231063;
        public static int period4 = 2131231064;
        public static int period5 = 2131231065;
        public static int period6 = 2131231066;
        public static int period7 = 2131231067;
        public static int period8 = 2131231068;
        public static int period9 = 2131231069;
        public static int pey = 2131231071;
        public static int progress_bar = 2131231073;
        public static int red_button_bg = 2131231074;
        public static int rounded_dialog_bg = 2131231076;
        public static int samaneoff = 2131231077;
        public static int samaneon = 2131231078;
        public static int sandog = 2131231079;
        public static int secret = 2131231080;
        public static int service_bg = 2131231081;
        public static int shok0 = 2131231084;
        public static int shok1 = 2131231085;
        public static int spd = 2131231086;
        public static int speaker = 2131231087;
        public static int speed = 2131231088;
        public static int zam1 = 2131231093;
        public static int zam2 = 2131231094;
        public static int zam3 = 2131231095;
        public static int zam4 = 2131231096;
        public static int zam6 = 2131231097;

        private drawable() {
        }
    }

    public static final class id {
        public static int annualPaymentLayout = 2131296339;
        public static int backButton = 2131296353;
        public static int bg1 = 2131296360;
        public static int bg2 = 2131296361;
        public static int bg3 = 2131296362;
        public static int bg4 = 2131296363;
        public static int bg6 = 2131296364;
        public static int bgGallery = 2131296365;
        public static int btnAccidentUser = 2131296372;
        public static int btnAros1 = 2131296373;
        public static int btnAros2 = 2131296374;
        public static int btnAros3 = 2131296375;
        public static int btnBack = 2131296376;
        public static int btnBackVoice = 2131296377;
        public static int btnBackup = 2131296378;
        public static int btnBirthDate = 2131296379;
        public static int btnBoxariOff = 2131296380;
        public static int btnBoxariOn = 2131296381;
        public static int btnCalibrateStart = 2131296382;
        public static int btnCall = 2131296383;
        public static int btnCallGooya = 2131296384;
        public static int btnCamera = 2131296385;
        public static int btnCar = 2131296386;
        public static int btnCentralLock = 2131296387;
        public static int btnChangeBackground = 2131296388;
        public static int btnCharge = 2131296389;
        public static int btnCheckUpdate = 2131296390;
        public static int btnClearData = 2131296391;
        public static int btnClose = 2131296392;
        public static int btnCloseHelp = 2131296393;
        public static int btnCloseSheet = 2131296394;
        public static int btnDefaultAlarmSound = 2131296395;
        public static int btnDefineUser = 2131296396;
        public static int btnDownloadPdf = 2131296397;
        public static int btnDownloadSoftware = 2131296398;
        public static int btnDynamoDelay = 2131296399;
        public static int btnEmergencyWifi = 2131296400;
        public static int btnExit = 2131296401;
        public static int btnExitMenu = 2131296402;
        public static int btnFingerprint = 2131296403;
        public static int btnFixedTimeStart = 2131296404;
        public static int btnFlasherWarning = 2131296405;
        public static int btnFootSensor = 2131296406;
        public static int btnGeofence = 2131296407;
        public static int btnGetPaymentLink = 2131296408;
        public static int btnGoogleTracking = 2131296409;
        public static int btnGpsTracking = 2131296410;
        public static int btnGuide = 2131296411;
        public static int btnHelp = 2131296412;
        public static int btnHelpVoice = 2131296413;
        public static int btnHoodSensor = 2131296414;
        public static int btnInitialSettings = 2131296415;
        public static int btnLadariDelay = 2131296416;
        public static int btnListenVoice = 2131296417;
        public static int btnLogin = 2131296418;
        public static int btnOnlineTracking = 2131296419;
        public static int btnPayments = 2131296420;
        public static int btnPeriodicServices = 2131296421;
        public static int btnPhoneGooya = 2131296422;
        public static int btnPhotoFlash = 2131296423;
        public static int btnPhotoNoFlash = 2131296424;
        public static int btnRec1 = 2131296425;
        public static int btnRec2 = 2131296426;
        public static int btnRec3 = 2131296427;
        public static int btnRefresh = 2131296428;
        public static int btnRegisterPhone = 2131296429;
        public static int btnRemote = 2131296430;
        public static int btnRemoteDoorWarning = 2131296431;
        public static int btnRemoteStart = 2131296432;
        public static int btnRes1 = 2131296433;
        public static int btnRes2 = 2131296434;
        public static int btnRes3 = 2131296435;
        public static int btnResetUsers = 2131296436;
        public static int btnRestore = 2131296437;
        public static int btnRouteHistory = 2131296438;
        public static int btnSandogNo = 2131296439;
        public static int btnSandogYes = 2131296440;
        public static int btnSave = 2131296441;
        public static int btnSecurity = 2131296442;
        public static int btnSecurityNo = 2131296443;
        public static int btnSecurityYes = 2131296444;
        public static int btnSelectSim = 2131296445;
        public static int btnSelectX = 2131296446;
        public static int btnSend = 2131296447;
        public static int btnSendSpeed = 2131296448;
        public static int btnService1 = 2131296449;
        public static int btnService10 = 2131296450;
        public static int btnService11 = 2131296451;
        public static int btnService12 = 2131296452;
        public static int btnService13 = 2131296453;
        public static int btnService14 = 2131296454;
        public static int btnService2 = 2131296455;
        public static int btnService3 = 2131296456;
        public static int btnService4 = 2131296457;
        public static int btnService5 = 2131296458;
        public static int btnService6 = 2131296459;
        public static int btnService7 = 2131296460;
        public static int btnService8 = 2131296461;
        public static int btnService9 = 2131296462;
        public static int btnSetGooyaPass = 2131296463;
        public static int btnSettings = 2131296464;
        public static int btnSettingsCar = 2131296465;
        public static int btnShareViaMessenger = 2131296466;
        public static int btnShockSensor = 2131296467;
        public static int btnSimOperator = 2131296468;
        public static int btnSleepSensor = 2131296469;
        public static int btnSmsCenter = 2131296470;
        public static int btnSounds = 2131296471;
        public static int btnSp1 = 2131296472;
        public static int btnSp10 = 2131296473;
        public static int btnSp2 = 2131296474;
        public static int btnSp3 = 2131296475;
        public static int btnSp4 = 2131296476;
        public static int btnSp5 = 2131296477;
        public static int btnSp6 = 2131296478;
        public static int btnSp7 = 2131296479;
        public static int btnSp8 = 2131296480;
        public static int btnSp9 = 2131296481;
        public static int btnSpdLimit = 2131296482;
        public static int btnSpdLock = 2131296483;
        public static int btnSpdOff = 2131296484;
        public static int btnSpeaker = 2131296485;
        public static int btnSpeedLimit = 2131296486;
        public static int btnSpeedLock = 2131296487;
        public static int btnSpeedTracking = 2131296488;
        public static int btnSpeedWarn = 2131296489;
        public static int btnStart = 2131296490;
        public static int btnStartKey = 2131296491;
        public static int btnStartMelody = 2131296492;
        public static int btnStartMode = 2131296493;
        public static int btnStartSound = 2131296494;
        public static int btnStatus = 2131296495;
        public static int btnStop = 2131296496;
        public static int btnSupport = 2131296497;
        public static int btnTempWarning = 2131296498;
        public static int btnTicket = 2131296499;
        public static int btnTimeSettings = 2131296500;
        public static int btnToggleMapType = 2131296501;
        public static int btnTracking = 2131296502;
        public static int btnTravelAuth = 2131296503;
        public static int btnUploadReceipt = 2131296504;
        public static int btnUserPhone = 2131296505;
        public static int btnVoiceCommand = 2131296506;
        public static int btnVoiceControl = 2131296507;
        public static int btnWebEntry = 2131296508;
        public static int btnWifiOff = 2131296509;
        public static int btnWifiOn = 2131296510;
        public static int buttonContainer = 2131296516;
        public static int car1 = 2131296521;
        public static int car2 = 2131296522;
        public static int car3 = 2131296523;
        public static int car4 = 2131296524;
        public static int car5 = 2131296525;
        public static int dialogImage = 2131296574;
        public static int dialogMessage = 2131296575;
        public static int editCar1 = 2131296598;
        public static int editCar2 = 2131296599;
        public static int editCar3 = 2131296600;
        public static int editCar4 = 2131296601;
        public static int editCar5 = 2131296602;
        public static int edtName = 2131296605;
        public static int edtToken = 2131296606;
        public static int edtUsername = 2131296607;
        public static int etApiKey = 2131296616;
        public static int etMessage = 2131296617;
        public static int etSpeedValue = 2131296618;
        public static int gooyaButtons = 2131296646;
        public static int gridLayout = 2131296649;
        public static int guaranteeCountdownLayout = 2131296653;
        public static int headerIconsContainer = 2131296654;
        public static int headerLayout = 2131296655;
        public static int imageCarLogo = 2131296673;
        public static int imgAction = 2131296674;
        public static int imgBack = 2131296675;
        public static int imgBoxari = 2131296676;
        public static int imgCloseDoor = 2131296677;
        public static int imgDakal = 2131296678;
        public static int imgEngain = 2131296679;
        public static int imgFaal = 2131296680;
        public static int imgFollowCar = 2131296681;
        public static int imgOpenDoor = 2131296682;
        public static int imgSamaneOff = 2131296683;
        public static int imgSamaneOn = 2131296684;
        public static int imgSandog = 2131296685;
        public static int imgSearch = 2131296686;
        public static int imgSpdButton = 2131296687;
        public static int imgSpeaker = 2131296688;
        public static int imgSpeed = 2131296689;
        public static int ivBack = 2131296698;
        public static int ivBogOff = 2131296699;
        public static int ivBogOn = 2131296700;
        public static int ivBogSpeek = 2131296701;
        public static int ivDelete = 2131296702;
        public static int ivEdit = 2131296703;
        public static int ivReceiptPreview = 2131296704;
        public static int llMessageContainer = 2131296718;
        public static int llMessagesContainer = 2131296719;
        public static int logo = 2131296720;
        public static int logoImageView = 2131296721;
        public static int mainContainer = 2131296723;
        public static int mainContent = 2131296724;
        public static int mainLayout = 2131296725;
        public static int mainLayoutVoice = 2131296726;
        public static int map = 2131296727;
        public static int menuAllCars = 2131296753;
        public static int popupBoxari = 2131296843;
        public static int popupHelp = 2131296844;
        public static int popupLayout = 2131296845;
        public static int popupSandog = 2131296846;
        public static int popupSecurity = 2131296847;
        public static int popupSpeaker = 2131296848;
        public static int popupSpeed = 2131296849;
        public static int progressCircle = 2131296853;
        public static int progressCircleLayout = 2131296854;
        public static int progressGuarantee = 2131296855;
        public static int progressGuaranteeLayout = 2131296856;
        public static int radarVideoCard = 2131296859;
        public static int radarVideoView = 2131296860;
        public static int rootLayout = 2131296871;
        public static int samaneLayout = 2131296874;
        public static int saveButton = 2131296876;
        public static int sbHorn = 2131296880;
        public static int sbInternal = 2131296881;
        public static int scrollSupport = 2131296887;
        public static int scrollView = 2131296888;
        public static int scrollViewContainer = 2131296889;
        public static int servicesContainer = 2131296904;
        public static int settingMainLayout = 2131296905;
        public static int spdPopup = 2131296922;
        public static int subscriptionCountdownLayout = 2131296945;
        public static int tvBoxari = 2131296998;
        public static int tvCardInfo = 2131296999;
        public static int tvCompany = 2131297000;
        public static int tvContact = 2131297001;
        public static int tvDesc = 2131297002;
        public static int tvDescription = 2131297003;
        public static int tvGuideText = 2131297004;
        public static int tvHornLevel = 2131297005;
        public static int tvInternalLevel = 2131297006;
        public static int tvMessageText = 2131297007;
        public static int tvMotor = 2131297008;
        public static int tvNextService = 2131297009;
        public static int tvPaymentLinkInfo = 2131297010;
        public static int tvPopupMessage = 2131297011;
        public static int tvReceiptStatus = 2131297012;
        public static int tvReceiptUploadStatus = 2131297013;
        public static int tvSecurityQuestion = 2131297014;
        public static int tvService1 = 2131297015;
        public static int tvService10 = 2131297016;
        public static int tvService11 = 2131297017;
        public static int tvService12 = 2131297018;
        public static int tvService13 = 2131297019;
        public static int tvService14 = 2131297020;
        public static int tvService2 = 2131297021;
        public static int tvService3 = 2131297022;
        public static int tvService4 = 2131297023;
        public static int tvService5 = 2131297024;
        public static int tvService6 = 2131297025;
        public static int tvService7 = 2131297026;
        public static int tvService8 = 2131297027;
        public static int tvService9 = 2131297028;
        public static int tvStatus = 2131297029;
        public static int tvSupportPhone = 2131297030;
        public static int tvSystemStatusMain = 2131297031;
        public static int tvTeslaLogo = 2131297032;
        public static int tvTicketBadge = 2131297033;
        public static int tvTitle = 2131297034;
        public static int txtDaysLeft = 2131297035;
        public static int txtEmergencyInfo = 2131297036;
        public static int txtGuaranteeDays = 2131297037;
        public static int txtInstallmentsInfo = 2131297038;
        public static int txtLastCommand = 2131297039;
        public static int txtSerial = 2131297040;
        public static int txtServiceType = 2131297041;
        public static int txtStatus = 2131297042;
        public static int txtTitle = 2131297043;
        public static int welcomeText = 2131297060;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_annual_payment = 2131492892;
        public static int activity_background_select = 2131492893;
        public static int activity_camera_wifi = 2131492894;
        public static int activity_car_manager = 2131492895;
        public static int activity_car_managerk = 2131492896;
        public static int activity_car_settings = 2131492897;
        public static int activity_chat = 2131492898;
        public static int activity_emergency_wifi = 2131492899;
        public static int activity_empty = 2131492900;
        public static int activity_google = 2131492901;
        public static int activity_guide = 2131492902;
        public static int activity_khodro1 = 2131492903;
        public static int activity_khodro2 = 2131492904;
        public static int activity_khodro3 = 2131492905;
        public static int activity_khodro4 = 2131492906;
        public static int activity_khodro5 = 2131492907;
        public static int activity_login = 2131492908;
        public static int activity_login2 = 2131492909;
        public static int activity_main = 2131492910;
        public static int activity_periodic_services = 2131492911;
        public static int activity_phone_gooya = 2131492912;
        public static int activity_rename_vehicle = 2131492913;
        public static int activity_security = 2131492914;
        public static int activity_setting_khodro1 = 2131492915;
        public static int activity_speaker = 2131492916;
        public static int activity_splash = 2131492917;
        public static int activity_support = 2131492918;
        public static int activity_tracking_menu = 2131492919;
        public static int activity_vehicle_select = 2131492920;
        public static int activity_voice_command_manager = 2131492921;
        public static int activity_voice_control = 2131492922;
        public static int activity_webview_enhanced = 2131492923;
        public static int bottom_sheet_edit_cars = 2131492928;
        public static int bottom_sheet_edit_services = 2131492929;
        public static int bottom_sheet_payment = 2131492930;
        public static int bottom_sheet_settings = 2131492931;
        public static int dialog_disclaimer = 2131492948;
        public static int dialog_input_key = 2131492949;
        public static int item_chat_message = 2131492953;
        public static int network_security_config = 2131493007;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int pradar = 2131755008;
        public static int radar = 2131755009;
        public static int ssp1 = 2131755010;
        public static int ssp2 = 2131755011;
        public static int ssp3 = 2131755012;
        public static int ssp4 = 2131755013;
        public static int voc1 = 2131755014;
        public static int voc2 = 2131755015;
        public static int voc3 = 2131755016;
        public static int voc4 = 2131755017;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int Base_Theme_ردیاب = 2131886200;
        public static int BottomSheetDialogTheme = 2131886372;
        public static int BurgundyButton = 2131886373;
        public static int CarItem = 2131886374;
        public static int CustomAlertDialog = 2131886378;
        public static int CustomBottomSheetStyle = 2131886379;
        public static int DialogRounded = 2131886380;
        public static int EditCar = 2131886381;
        public static int Theme_App = 2131886680;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017159;
        public static int provider_paths = 2132017160;

        private xml() {
        }
    }
}
