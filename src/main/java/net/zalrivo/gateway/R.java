package net.zalrivo.gateway;

public final class R {

  private R() {
  }

  public static final class color {

    public static int amber = 2130837504;

    public static int amber_line = 2130837505;

    public static int amber_soft = 2130837506;

    public static int amber_text = 2130837507;

    public static int amber_text2 = 2130837508;

    public static int amber_wash = 2130837509;

    public static int blue_soft = 2130837510;

    public static int blue_text = 2130837511;

    public static int camera = 2130837512;

    public static int camera_line = 2130837513;

    public static int card = 2130837514;

    public static int green_bright = 2130837515;

    public static int green_deep = 2130837516;

    public static int green_line = 2130837517;

    public static int green_soft = 2130837518;

    public static int green_text = 2130837519;

    public static int green_wash = 2130837520;

    public static int grey_ring = 2130837521;

    public static int grey_soft = 2130837522;

    public static int ground = 2130837523;

    public static int ink = 2130837524;

    public static int ink2 = 2130837525;

    public static int line = 2130837526;

    public static int line2 = 2130837527;

    public static int muted = 2130837528;

    public static int outline = 2130837529;

    public static int primary = 2130837530;

    public static int primary_dark = 2130837531;

    public static int red = 2130837532;

    public static int red_line = 2130837533;

    public static int red_soft = 2130837534;

    public static int red_text = 2130837535;

    public static int segment = 2130837536;

    private color() {
    }
  }

  public static final class drawable {

    public static int bg_badge = 2130903040;

    public static int bg_btn_danger = 2130903041;

    public static int bg_btn_outline = 2130903042;

    public static int bg_btn_outline_small = 2130903043;

    public static int bg_btn_primary = 2130903044;

    public static int bg_btn_primary_small = 2130903045;

    public static int bg_camera = 2130903046;

    public static int bg_card = 2130903047;

    public static int bg_card_amber = 2130903048;

    public static int bg_card_big = 2130903049;

    public static int bg_card_green = 2130903050;

    public static int bg_card_green_big = 2130903051;

    public static int bg_card_selected = 2130903052;

    public static int bg_card_unread = 2130903053;

    public static int bg_chip_amber = 2130903054;

    public static int bg_chip_blue = 2130903055;

    public static int bg_chip_green = 2130903056;

    public static int bg_chip_grey = 2130903057;

    public static int bg_chip_red = 2130903058;

    public static int bg_chip_white = 2130903059;

    public static int bg_icon_tile = 2130903060;

    public static int bg_input = 2130903061;

    public static int bg_input_plain = 2130903062;

    public static int bg_link_box = 2130903063;

    public static int bg_logo = 2130903064;

    public static int bg_nav_active = 2130903065;

    public static int bg_num = 2130903066;

    public static int bg_num_done = 2130903067;

    public static int bg_num_todo = 2130903068;

    public static int bg_progress = 2130903069;

    public static int bg_progress_track = 2130903070;

    public static int bg_ripple = 2130903071;

    public static int bg_segment = 2130903072;

    public static int bg_segment_on = 2130903073;

    public static int bg_stat = 2130903074;

    public static int bg_tile_green = 2130903075;

    public static int ic_alert = 2130903076;

    public static int ic_alert_circle = 2130903077;

    public static int ic_alert_small = 2130903078;

    public static int ic_back = 2130903079;

    public static int ic_battery = 2130903080;

    public static int ic_battery_small = 2130903081;

    public static int ic_bell = 2130903082;

    public static int ic_check = 2130903083;

    public static int ic_check_green_small = 2130903084;

    public static int ic_check_small = 2130903085;

    public static int ic_chevron = 2130903086;

    public static int ic_computer = 2130903087;

    public static int ic_download = 2130903088;

    public static int ic_external = 2130903089;

    public static int ic_external_small = 2130903090;

    public static int ic_gift = 2130903091;

    public static int ic_help = 2130903092;

    public static int ic_home = 2130903093;

    public static int ic_info = 2130903094;

    public static int ic_logo = 2130903095;

    public static int ic_messages = 2130903096;

    public static int ic_notice = 2130903097;

    public static int ic_pause = 2130903098;

    public static int ic_refresh = 2130903099;

    public static int ic_send_white = 2130903100;

    public static int ic_settings = 2130903101;

    public static int ic_signal = 2130903102;

    public static int ic_signal_small = 2130903103;

    public static int ic_sim = 2130903104;

    public static int ic_sim_green = 2130903105;

    public static int ic_wifi = 2130903106;

    public static int ic_wifi_off = 2130903107;

    public static int ring_off = 2130903108;

    public static int ring_ok = 2130903109;

    public static int ring_warn = 2130903110;

    private drawable() {
    }
  }

  public static final class id {

    public static int action = 2130968576;

    public static int alert = 2130968577;

    public static int alert_button = 2130968578;

    public static int alert_text = 2130968579;

    public static int alert_title = 2130968580;

    public static int allow_contacts = 2130968581;

    public static int allow_notify = 2130968582;

    public static int allow_phone = 2130968583;

    public static int allow_sms = 2130968584;

    public static int back = 2130968585;

    public static int balance = 2130968586;

    public static int balance_row = 2130968587;

    public static int bar = 2130968588;

    public static int barcode = 2130968589;

    public static int battery_allow = 2130968590;

    public static int battery_mark = 2130968591;

    public static int battery_state = 2130968592;

    public static int bell = 2130968593;

    public static int bell_badge = 2130968594;

    public static int body = 2130968595;

    public static int camera_box = 2130968596;

    public static int camera_note = 2130968597;

    public static int card = 2130968598;

    public static int check = 2130968600;

    public static int check_now = 2130968601;

    public static int chip = 2130968602;

    public static int chip_background = 2130968603;

    public static int chip_battery = 2130968604;

    public static int chip_signal = 2130968605;

    public static int choose = 2130968606;

    public static int code = 2130968607;

    public static int compose = 2130968608;

    public static int contacts_value = 2130968609;

    public static int content = 2130968610;

    public static int copy = 2130968611;

    public static int delivered = 2130968612;

    public static int divider = 2130968613;

    public static int done = 2130968614;

    public static int done_title = 2130968615;

    public static int earned = 2130968616;

    public static int email = 2130968617;

    public static int empty = 2130968618;

    public static int error = 2130968619;

    public static int failed = 2130968620;

    public static int filters = 2130968621;

    public static int finish = 2130968622;

    public static int fix = 2130968625;

    public static int form = 2130968626;

    public static int fresh = 2130968627;

    public static int go = 2130968628;

    public static int guide = 2130968629;

    public static int headline = 2130968630;

    public static int help = 2130968631;

    public static int help_value = 2130968632;

    public static int incoming_waiting = 2130968633;

    public static int incoming_waiting_row = 2130968634;

    public static int intro = 2130968635;

    public static int invite_value = 2130968636;

    public static int invited = 2130968637;

    public static int keep_value = 2130968638;

    public static int keeps_stopping = 2130968639;

    public static int kind = 2130968640;

    public static int last_check = 2130968641;

    public static int level = 2130968642;

    public static int limit = 2130968643;

    public static int link = 2130968644;

    public static int linked_since = 2130968645;

    public static int list = 2130968646;

    public static int maker_card = 2130968647;

    public static int maker_title = 2130968648;

    public static int maker_why = 2130968649;

    public static int message = 2130968650;

    public static int name = 2130968651;

    public static int nav = 2130968652;

    public static int nav_home = 2130968653;

    public static int nav_home_icon = 2130968654;

    public static int nav_home_label = 2130968655;

    public static int nav_home_pill = 2130968656;

    public static int nav_line = 2130968657;

    public static int nav_messages = 2130968658;

    public static int nav_messages_icon = 2130968659;

    public static int nav_messages_label = 2130968660;

    public static int nav_messages_pill = 2130968661;

    public static int nav_settings = 2130968662;

    public static int nav_settings_icon = 2130968663;

    public static int nav_settings_label = 2130968664;

    public static int nav_settings_pill = 2130968665;

    public static int nav_sims = 2130968666;

    public static int nav_sims_icon = 2130968667;

    public static int nav_sims_label = 2130968668;

    public static int nav_sims_pill = 2130968669;

    public static int news_value = 2130968670;

    public static int next = 2130968671;

    public static int no_sims = 2130968672;

    public static int note = 2130968673;

    public static int ok_contacts = 2130968674;

    public static int ok_notify = 2130968675;

    public static int ok_phone = 2130968676;

    public static int ok_sms = 2130968677;

    public static int open_setting = 2130968678;

    public static int pad = 2130968679;

    public static int parts = 2130968680;

    public static int password = 2130968681;

    public static int paying = 2130968682;

    public static int phone = 2130968683;

    public static int pick = 2130968684;

    public static int problem = 2130968685;

    public static int progress = 2130968686;

    public static int progress_text = 2130968687;

    public static int progress_title = 2130968688;

    public static int quick_value = 2130968689;

    public static int reason = 2130968690;

    public static int report = 2130968691;

    public static int rescan = 2130968692;

    public static int retry = 2130968693;

    public static int ring = 2130968694;

    public static int ring_icon = 2130968695;

    public static int ring_label = 2130968696;

    public static int ring_text = 2130968697;

    public static int row_contacts = 2130968698;

    public static int row_help = 2130968699;

    public static int row_invite = 2130968700;

    public static int row_keep = 2130968701;

    public static int row_news = 2130968702;

    public static int row_notify = 2130968703;

    public static int row_phone = 2130968704;

    public static int row_quick = 2130968705;

    public static int row_sms = 2130968706;

    public static int row_updates = 2130968707;

    public static int scan_box = 2130968708;

    public static int scroll = 2130968709;

    public static int send = 2130968710;

    public static int send_sms = 2130968711;

    public static int sent = 2130968712;

    public static int share = 2130968713;

    public static int share_more = 2130968714;

    public static int share_row = 2130968715;

    public static int share_whatsapp = 2130968716;

    public static int shot = 2130968717;

    public static int sign_in = 2130968718;

    public static int sign_out = 2130968719;

    public static int signin = 2130968720;

    public static int signin_problem = 2130968721;

    public static int sim = 2130968722;

    public static int sim_row = 2130968723;

    public static int sim_text = 2130968724;

    public static int sims = 2130968725;

    public static int speed = 2130968726;

    public static int speed_fast = 2130968727;

    public static int speed_normal = 2130968728;

    public static int speed_safe = 2130968729;

    public static int start = 2130968730;

    public static int state = 2130968731;

    public static int status = 2130968732;

    public static int step = 2130968733;

    public static int step1 = 2130968734;

    public static int step2 = 2130968735;

    public static int step3 = 2130968736;

    public static int steps = 2130968737;

    public static int summary = 2130968738;

    public static int summary_text = 2130968739;

    public static int summary_title = 2130968740;

    public static int tab_scan = 2130968741;

    public static int tab_type = 2130968742;

    public static int tell_on = 2130968743;

    public static int template_row = 2130968744;

    public static int template_text = 2130968745;

    public static int test = 2130968746;

    public static int text = 2130968747;

    public static int tickets = 2130968748;

    public static int title = 2130968749;

    public static int to_row = 2130968750;

    public static int to_text = 2130968751;

    public static int to_type = 2130968752;

    public static int today = 2130968753;

    public static int totp = 2130968754;

    public static int totp_box = 2130968755;

    public static int type_box = 2130968756;

    public static int unlink = 2130968757;

    public static int updates_value = 2130968758;

    public static int version = 2130968759;

    public static int waiting = 2130968760;

    public static int when = 2130968761;

    public static int who = 2130968762;

    public static int you_get = 2130968763;

    private id() {
    }
  }

  public static final class layout {

    public static int activity_main = 2131034112;

    public static int item_message = 2131034113;

    public static int item_notice = 2131034114;

    public static int item_sim = 2131034115;

    public static int screen_home = 2131034116;

    public static int screen_invite = 2131034117;

    public static int screen_keep = 2131034118;

    public static int screen_messages = 2131034119;

    public static int screen_news = 2131034120;

    public static int screen_pair = 2131034121;

    public static int screen_permissions = 2131034122;

    public static int screen_quick = 2131034123;

    public static int screen_report = 2131034124;

    public static int screen_settings = 2131034125;

    public static int screen_sims = 2131034126;

    public static int screen_update = 2131034127;

    public static int screen_welcome = 2131034128;

    private layout() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 2131099648;

    public static int ic_launcher_round = 2131099649;

    private mipmap() {
    }
  }

  public static final class style {

    public static int AppTheme = 2131296256;

    public static int BtnDanger = 2131296257;

    public static int BtnOutline = 2131296258;

    public static int BtnOutlineSmall = 2131296259;

    public static int BtnPrimary = 2131296260;

    public static int BtnPrimarySmall = 2131296261;

    public static int BtnText = 2131296262;

    public static int Card = 2131296263;

    public static int Chip = 2131296264;

    public static int Lead = 2131296265;

    public static int Small = 2131296266;

    public static int Strong = 2131296267;

    public static int TabTitle = 2131296268;

    public static int Title = 2131296269;

    private style() {
    }
  }
}
