/*
 * Holds a fixed table of named int identifiers, all declared as public static final int inside the
 * nested IdResources class, so other code can refer to an identifier by name instead of by its
 * number. There are no methods or state. The values are compile-time constants that javac copies
 * into every class that reads them, so a changed value only reaches those callers once they are
 * recompiled. The constants come in two runs, each in ascending value order, and the second run
 * fills the gaps left in the first. Together they cover every value from 2131296256 to 2131296653
 * except 2131296643, with no value used twice.
 */
package com.drareren.screenrecorder;

/**
 * Declared final so it cannot be subclassed. It has no fields of its own and serves only as the
 * outer name, so callers write ResourceIds.IdResources.NAME.
 */
public final class ResourceIds {
    /**
     * Static nested class, so its constants can be read without any instance of ResourceIds. Every
     * member is a public static final int initialised with a literal, so each one is a constant
     * expression and can serve as a case label in a switch. Because all the values are distinct, a
     * switch over any set of these names compiles without a duplicate-label error.
     */
    public static final class IdResources {
        /**
         * The first run starts at the lowest value in the table, 2131296256. The six upper-case
         * names through SYM take the consecutive values up to 2131296261, so their order in the
         * file matches their numeric order.
         */
        public static final int ALT = 2131296256;
        public static final int CTRL = 2131296257;
        public static final int FUNCTION = 2131296258;
        public static final int META = 2131296259;
        public static final int SHIFT = 2131296260;
        public static final int SYM = 2131296261;
        /**
         * From here the first run continues with lower-case names in roughly alphabetical order,
         * climbing by one from 2131296262 for action0 to 2131296297 for auto with no gap. Code
         * comparing these numbers should still match exact values rather than ranges, because
         * later entries in this run skip numbers that belong to the second run.
         */
        public static final int action0 = 2131296262;
        public static final int action_add_video = 2131296263;
        public static final int action_bar = 2131296264;
        public static final int action_bar_activity_content = 2131296265;
        public static final int action_bar_container = 2131296266;
        public static final int action_bar_root = 2131296267;
        public static final int action_bar_spinner = 2131296268;
        public static final int action_bar_subtitle = 2131296269;
        public static final int action_bar_title = 2131296270;
        public static final int action_check_all = 2131296271;
        public static final int action_container = 2131296272;
        public static final int action_context_bar = 2131296273;
        public static final int action_delete = 2131296274;
        public static final int action_divider = 2131296275;
        public static final int action_image = 2131296276;
        public static final int action_menu_divider = 2131296277;
        public static final int action_menu_presenter = 2131296278;
        public static final int action_mode_bar = 2131296279;
        public static final int action_mode_bar_stub = 2131296280;
        public static final int action_mode_close_button = 2131296281;
        public static final int action_share = 2131296282;
        public static final int action_text = 2131296283;
        public static final int action_trim = 2131296284;
        public static final int action_trim_video = 2131296285;
        public static final int actions = 2131296286;
        public static final int activity_chooser_view_content = 2131296287;
        public static final int add = 2131296288;
        public static final int adjacent = 2131296289;
        public static final int adjust_height = 2131296290;
        public static final int adjust_width = 2131296291;
        public static final int alertTitle = 2131296292;
        public static final int all = 2131296293;
        public static final int always = 2131296294;
        public static final int appIcon = 2131296295;
        public static final int async = 2131296296;
        public static final int auto = 2131296297;
        /**
         * The jump from auto at 2131296297 to beginning at 2131296299 is the first gap in this
         * run. The skipped 2131296298 is bannerTextPreview in the second run further down, and the
         * two runs interleave this way throughout the table.
         */
        public static final int beginning = 2131296299;
        public static final int blocking = 2131296300;
        public static final int bottom = 2131296301;
        /**
         * The btn names in this run are spread out. btnCameraEffect is 2131296309, while
         * 2131296302 to 2131296308, between bottom and it, belong to btnAddBannerText through
         * btnAutoCreateNewFile in the second run. A lookup by value therefore has to search both
         * runs.
         */
        public static final int btnCameraEffect = 2131296309;
        public static final int btnCancel = 2131296313;
        public static final int btnChangeColor = 2131296314;
        public static final int btnClose = 2131296320;
        public static final int btnClosePaint = 2131296321;
        public static final int btnConfirm = 2131296322;
        public static final int btnOpenMagicButton = 2131296333;
        public static final int btnOpenSettings = 2131296334;
        public static final int btnPaint = 2131296335;
        public static final int btnPauseRecording = 2131296336;
        /**
         * btnPauseRecording at 2131296336 and btnRecordVideo at 2131296340 skip three numbers.
         * Those go to btnPopupMenu, btnRateApp and btnRecordSound in the second run, in the same
         * alphabetical order as their values.
         */
        public static final int btnRecordVideo = 2131296340;
        public static final int btnResumeRecording = 2131296342;
        public static final int btnStopRecording = 2131296356;
        public static final int btnTakeScreenShot = 2131296371;
        public static final int btnUndo = 2131296377;
        /**
         * btn_cancel and btn_done are separate constants from btnCancel. The underscore and
         * camel-case names hold different values, 2131296383 against 2131296313, so swapping one
         * name for the other changes which identifier is passed.
         */
        public static final int btn_cancel = 2131296383;
        public static final int btn_done = 2131296384;
        public static final int buttonPanel = 2131296385;
        public static final int cameraPreview = 2131296386;
        public static final int cancel_action = 2131296387;
        public static final int center = 2131296388;
        public static final int center_horizontal = 2131296389;
        public static final int center_vertical = 2131296390;
        public static final int changing = 2131296391;
        public static final int checkbox = 2131296393;
        public static final int chronometer = 2131296394;
        public static final int clip_horizontal = 2131296395;
        public static final int clip_vertical = 2131296396;
        public static final int collapseActionView = 2131296397;
        public static final int container = 2131296398;
        public static final int contentPanel = 2131296399;
        public static final int coordinator = 2131296400;
        public static final int crop_image = 2131296401;
        public static final int custom = 2131296402;
        public static final int customPanel = 2131296403;
        public static final int dark = 2131296404;
        public static final int decor_content_parent = 2131296405;
        public static final int default_activity_button = 2131296406;
        public static final int design_bottom_sheet = 2131296407;
        public static final int design_menu_item_action_area = 2131296408;
        public static final int design_menu_item_action_area_stub = 2131296409;
        public static final int design_menu_item_text = 2131296410;
        public static final int design_navigation_view = 2131296411;
        public static final int disableHome = 2131296412;
        public static final int done_cancel_bar = 2131296413;
        public static final int drawMainMenu = 2131296414;
        public static final int drawView = 2131296415;
        public static final int editMaxFileSize = 2131296417;
        public static final int editNewFolder = 2131296418;
        public static final int edit_query = 2131296419;
        public static final int end = 2131296421;
        public static final int end_padder = 2131296422;
        public static final int enterAlways = 2131296423;
        public static final int enterAlwaysCollapsed = 2131296424;
        public static final int exitUntilCollapsed = 2131296425;
        /**
         * The exo_ names take the unbroken span 2131296426 to 2131296446, twenty-one values in
         * declaration order, with no second-run entry inside that span.
         */
        public static final int exo_artwork = 2131296426;
        public static final int exo_buffering = 2131296427;
        public static final int exo_content_frame = 2131296428;
        public static final int exo_controller = 2131296429;
        public static final int exo_controller_placeholder = 2131296430;
        public static final int exo_duration = 2131296431;
        public static final int exo_error_message = 2131296432;
        public static final int exo_ffwd = 2131296433;
        public static final int exo_next = 2131296434;
        public static final int exo_overlay = 2131296435;
        public static final int exo_pause = 2131296436;
        public static final int exo_play = 2131296437;
        public static final int exo_position = 2131296438;
        public static final int exo_prev = 2131296439;
        public static final int exo_progress = 2131296440;
        public static final int exo_repeat_toggle = 2131296441;
        public static final int exo_rew = 2131296442;
        public static final int exo_shuffle = 2131296443;
        public static final int exo_shutter = 2131296444;
        public static final int exo_subtitles = 2131296445;
        public static final int exo_track_selection_view = 2131296446;
        public static final int expand_activities_button = 2131296447;
        public static final int expanded_menu = 2131296448;
        public static final int fill = 2131296450;
        public static final int fill_horizontal = 2131296451;
        public static final int fill_vertical = 2131296452;
        public static final int fit = 2131296453;
        public static final int fixed = 2131296454;
        public static final int fixed_height = 2131296455;
        public static final int fixed_width = 2131296456;
        public static final int forever = 2131296457;
        public static final int frame = 2131296458;
        public static final int ghost_view = 2131296459;
        public static final int group1 = 2131296460;
        public static final int group2 = 2131296461;
        public static final int home = 2131296462;
        public static final int homeAsUp = 2131296463;
        public static final int icon = 2131296464;
        public static final int icon_group = 2131296466;
        public static final int icon_only = 2131296467;
        public static final int ifRoom = 2131296468;
        public static final int image = 2131296469;
        public static final int imageArrowIcon = 2131296470;
        public static final int imageFileIcon = 2131296471;
        public static final int imageView = 2131296473;
        public static final int info = 2131296475;
        public static final int italic = 2131296476;
        public static final int item_touch_helper_previous_elevation = 2131296477;
        public static final int largeLabel = 2131296478;
        public static final int left = 2131296479;
        public static final int light = 2131296480;
        public static final int line1 = 2131296481;
        public static final int line3 = 2131296482;
        public static final int listMode = 2131296483;
        public static final int list_item = 2131296484;
        /**
         * magicButtonControlLayout at 2131296486 comes right after 2131296485, which the second
         * run gives to logoImage. list_item at 2131296484, declared just above, sits directly
         * before that.
         */
        public static final int magicButtonControlLayout = 2131296486;
        public static final int masked = 2131296487;
        public static final int media_actions = 2131296488;
        public static final int menu_external_storage = 2131296489;
        public static final int menu_new_folder = 2131296490;
        public static final int menu_removable_storage = 2131296491;
        public static final int message = 2131296492;
        public static final int middle = 2131296493;
        public static final int mini = 2131296494;
        public static final int multiply = 2131296495;
        /**
         * The nav_ names hold the unbroken span 2131296497 to 2131296503, and
         * navigation_header_container continues it at 2131296504. navView, declared in the second
         * run, holds 2131296496 just before the span.
         */
        public static final int nav_about = 2131296497;
        public static final int nav_game_launcher = 2131296498;
        public static final int nav_screenshot = 2131296499;
        public static final int nav_settings = 2131296500;
        public static final int nav_share_app = 2131296501;
        public static final int nav_trim_video = 2131296502;
        public static final int nav_videos = 2131296503;
        public static final int navigation_header_container = 2131296504;
        public static final int never = 2131296505;
        public static final int none = 2131296506;
        public static final int normal = 2131296507;
        public static final int notification_background = 2131296508;
        public static final int notification_main_column = 2131296509;
        public static final int notification_main_column_container = 2131296510;
        public static final int one = 2131296511;
        public static final int opacitybar = 2131296512;
        public static final int parallax = 2131296513;
        public static final int parentPanel = 2131296515;
        public static final int parent_matrix = 2131296516;
        public static final int picker = 2131296517;
        public static final int pin = 2131296518;
        public static final int progress_circular = 2131296521;
        public static final int progress_horizontal = 2131296522;
        public static final int radio = 2131296523;
        public static final int rangeSeekBar = 2131296524;
        public static final int recyclerViewDir = 2131296526;
        public static final int recyclerViewPathSegment = 2131296527;
        public static final int right = 2131296528;
        public static final int right_icon = 2131296529;
        public static final int right_side = 2131296530;
        public static final int saturationbar = 2131296531;
        public static final int save_image_matrix = 2131296532;
        public static final int save_non_transition_alpha = 2131296533;
        public static final int save_scale_type = 2131296534;
        public static final int screen = 2131296535;
        public static final int scroll = 2131296536;
        public static final int scrollIndicatorDown = 2131296537;
        public static final int scrollIndicatorUp = 2131296538;
        public static final int scrollView = 2131296539;
        public static final int scrollable = 2131296540;
        /**
         * The search_ names take ten consecutive values, 2131296541 for search_badge through
         * 2131296550 for search_voice_btn, in declaration order.
         */
        public static final int search_badge = 2131296541;
        public static final int search_bar = 2131296542;
        public static final int search_button = 2131296543;
        public static final int search_close_btn = 2131296544;
        public static final int search_edit_frame = 2131296545;
        public static final int search_go_btn = 2131296546;
        public static final int search_mag_icon = 2131296547;
        public static final int search_plate = 2131296548;
        public static final int search_src_text = 2131296549;
        public static final int search_voice_btn = 2131296550;
        /**
         * seekBarTime at 2131296553 comes right after 2131296551 and 2131296552, which the second
         * run gives to seekBarOpacity and seekBarResize. The three seekBar names are adjacent in
         * value although they are declared far apart.
         */
        public static final int seekBarTime = 2131296553;
        public static final int select_dialog_listview = 2131296554;
        public static final int shortcut = 2131296555;
        public static final int showCustom = 2131296556;
        public static final int showHome = 2131296557;
        public static final int showTitle = 2131296558;
        public static final int smallLabel = 2131296559;
        public static final int snackbar_action = 2131296560;
        public static final int snackbar_text = 2131296561;
        public static final int snap = 2131296562;
        public static final int spacer = 2131296563;
        public static final int split_action_bar = 2131296564;
        public static final int src_atop = 2131296565;
        public static final int src_in = 2131296566;
        public static final int src_over = 2131296567;
        public static final int standard = 2131296568;
        public static final int start = 2131296569;
        public static final int status_bar_latest_event_content = 2131296570;
        public static final int submenuarrow = 2131296571;
        public static final int submit_area = 2131296572;
        /**
         * surfaceView and surface_view are two distinct constants with consecutive values
         * 2131296573 and 2131296574, so code that uses one cannot take the other in its place.
         */
        public static final int surfaceView = 2131296573;
        public static final int surface_view = 2131296574;
        public static final int tabMode = 2131296576;
        public static final int tag_transition_group = 2131296577;
        public static final int text = 2131296578;
        public static final int text2 = 2131296579;
        public static final int textSpacerNoButtons = 2131296582;
        public static final int textSpacerNoTitle = 2131296583;
        public static final int text_input_password_toggle = 2131296584;
        public static final int textinput_counter = 2131296585;
        public static final int textinput_error = 2131296586;
        public static final int texture_view = 2131296587;
        public static final int time = 2131296588;
        public static final int title = 2131296589;
        public static final int titleDividerNoCustom = 2131296590;
        public static final int title_template = 2131296591;
        public static final int top = 2131296593;
        public static final int topPanel = 2131296594;
        public static final int touch_outside = 2131296595;
        /**
         * The transition_ names hold the consecutive values 2131296596 to 2131296600 in
         * declaration order, and the txt names that follow pick up again at 2131296608.
         */
        public static final int transition_current_scene = 2131296596;
        public static final int transition_layout_save = 2131296597;
        public static final int transition_position = 2131296598;
        public static final int transition_scene_layoutid_cache = 2131296599;
        public static final int transition_transform = 2131296600;
        /**
         * The txt names in this run start at 2131296608. The numbers 2131296601 to 2131296607 just
         * before it go to txtAppName through txtCameraSize in the second run, and the holes inside
         * this txt group are filled from there as well.
         */
        public static final int txtContent = 2131296608;
        public static final int txtControlRecordingContent = 2131296609;
        public static final int txtControlRecordingTitle = 2131296610;
        public static final int txtCountDuration = 2131296612;
        public static final int txtCurrentDelayTime = 2131296613;
        public static final int txtEffect = 2131296617;
        public static final int txtNote = 2131296623;
        public static final int txtPath = 2131296626;
        public static final int txtSegment = 2131296631;
        public static final int uniform = 2131296639;
        public static final int up = 2131296640;
        public static final int useLogo = 2131296641;
        public static final int valuebar = 2131296642;
        /**
         * view_offset_helper at 2131296645 follows valuebar at 2131296642, skipping two numbers.
         * The second run supplies 2131296644. 2131296643 is the only value in the whole span from
         * 2131296256 to 2131296653 that no constant holds, so a new constant given that value
         * would not clash with any existing one.
         */
        public static final int view_offset_helper = 2131296645;
        public static final int visible = 2131296646;
        public static final int webViewChangeLog = 2131296647;
        public static final int wide = 2131296648;
        public static final int withText = 2131296649;
        public static final int wrap_content = 2131296650;
        public static final int wrapperLayout = 2131296651;
        /**
         * zoom closes the first run with the highest value in the table, 2131296653.
         * wrapperPlayerViewLayout in the second run holds 2131296652, just below it.
         */
        public static final int zoom = 2131296653;
        /**
         * The second run starts here and restarts the alphabetical order from b. Each of its
         * values fills a hole in the first run, so its numbering interleaves with the run above
         * rather than continuing it. For example, bannerTextPreview at 2131296298 lies between
         * auto and beginning.
         */
        public static final int bannerTextPreview = 2131296298;
        public static final int btnAddBannerText = 2131296302;
        public static final int btnAddLogo = 2131296303;
        public static final int btnAddText = 2131296304;
        public static final int btnAudioChannel = 2131296305;
        public static final int btnAudioSampleRate = 2131296306;
        public static final int btnAudioSource = 2131296307;
        public static final int btnAutoCreateNewFile = 2131296308;
        public static final int btnCameraOrientation = 2131296310;
        public static final int btnCameraSettings = 2131296311;
        public static final int btnCameraSize = 2131296312;
        public static final int btnChangeLog = 2131296315;
        public static final int btnChecked = 2131296316;
        public static final int btnChooseCamera = 2131296317;
        public static final int btnChooseDirectory = 2131296318;
        public static final int btnChooseImage = 2131296319;
        /**
         * btnCountDownTime jumps from btnChooseImage at 2131296319 to 2131296323 because
         * 2131296320 to 2131296322 belong to btnClose, btnClosePaint and btnConfirm in the first
         * run.
         */
        public static final int btnCountDownTime = 2131296323;
        public static final int btnFeedback = 2131296324;
        public static final int btnFileNameFormat = 2131296325;
        public static final int btnFrameRate = 2131296326;
        public static final int btnLanguage = 2131296327;
        public static final int btnLockPosition = 2131296328;
        public static final int btnMagicButton = 2131296329;
        public static final int btnMagicButtonSettings = 2131296330;
        public static final int btnMoreApp = 2131296331;
        public static final int btnNightMode = 2131296332;
        public static final int btnPopupMenu = 2131296337;
        public static final int btnRateApp = 2131296338;
        public static final int btnRecordSound = 2131296339;
        public static final int btnRecordingEngine = 2131296341;
        public static final int btnScreenOff = 2131296343;
        public static final int btnScreenShot = 2131296344;
        public static final int btnShareApp = 2131296345;
        public static final int btnShowBannerText = 2131296346;
        public static final int btnShowCamera = 2131296347;
        public static final int btnShowFloatingToolBox = 2131296348;
        public static final int btnShowLogo = 2131296349;
        public static final int btnShowNotification = 2131296350;
        public static final int btnShowTouch = 2131296351;
        public static final int btnSimpleMagicButtonSettings = 2131296352;
        public static final int btnSoundQuality = 2131296353;
        public static final int btnStopByShake = 2131296354;
        public static final int btnStopOptions = 2131296355;
        /**
         * The btnSwitch names take the unbroken span 2131296357 to 2131296370, fourteen values in
         * declaration order. btnStopRecording from the first run holds 2131296356 just before the
         * span, and btnTakeScreenShot holds 2131296371 just after it.
         */
        public static final int btnSwitchAutoCreateNewFile = 2131296357;
        public static final int btnSwitchLockPosition = 2131296358;
        public static final int btnSwitchMagicButtonSettings = 2131296359;
        public static final int btnSwitchRecordSound = 2131296360;
        public static final int btnSwitchShowBannerText = 2131296361;
        public static final int btnSwitchShowCamera = 2131296362;
        public static final int btnSwitchShowCamera2API = 2131296363;
        public static final int btnSwitchShowFloatingToolBox = 2131296364;
        public static final int btnSwitchShowLogo = 2131296365;
        public static final int btnSwitchShowNotification = 2131296366;
        public static final int btnSwitchShowTouch = 2131296367;
        public static final int btnSwitchSimpleMagicButtonSettings = 2131296368;
        public static final int btnSwitchStopByShake = 2131296369;
        public static final int btnSwitchWhenScreenOff = 2131296370;
        public static final int btnTemplateType = 2131296372;
        public static final int btnTextBackgroundColor = 2131296373;
        public static final int btnTextColor = 2131296374;
        public static final int btnTextSize = 2131296375;
        public static final int btnTranslate = 2131296376;
        public static final int btnUseCamera2API = 2131296378;
        public static final int btnVideoBitRate = 2131296379;
        public static final int btnVideoEncoder = 2131296380;
        public static final int btnVideoOrientation = 2131296381;
        public static final int btnVideoSize = 2131296382;
        /**
         * After the btn names this run turns sparse. checkBoxLayout at 2131296392, drawerLayout at
         * 2131296416 and emptyView at 2131296420 each fill a single hole between two first-run
         * neighbours, such as checkbox at 2131296393.
         */
        public static final int checkBoxLayout = 2131296392;
        public static final int drawerLayout = 2131296416;
        public static final int emptyView = 2131296420;
        public static final int fab = 2131296449;
        public static final int iconPlay = 2131296465;
        public static final int imageIcon = 2131296472;
        public static final int imgScreenshot = 2131296474;
        public static final int logoImage = 2131296485;
        public static final int navView = 2131296496;
        public static final int parentLayout = 2131296514;
        /**
         * playerView and progressBar take 2131296519 and 2131296520, the two numbers between pin
         * and progress_circular in the first run.
         */
        public static final int playerView = 2131296519;
        public static final int progressBar = 2131296520;
        public static final int recyclerView = 2131296525;
        public static final int seekBarOpacity = 2131296551;
        public static final int seekBarResize = 2131296552;
        public static final int swipeRefreshLayout = 2131296575;
        public static final int textBackgroundColorPreview = 2131296580;
        public static final int textColorPreview = 2131296581;
        public static final int toolbar = 2131296592;
        /**
         * txtAppName through txtCameraSize take 2131296601 to 2131296607. That block starts right
         * after transition_transform at 2131296600 in the first run and ends right before
         * txtContent at 2131296608.
         */
        public static final int txtAppName = 2131296601;
        public static final int txtAudioChannel = 2131296602;
        public static final int txtAudioSampleRate = 2131296603;
        public static final int txtAudioSource = 2131296604;
        public static final int txtCamera = 2131296605;
        public static final int txtCameraOrientation = 2131296606;
        public static final int txtCameraSize = 2131296607;
        public static final int txtCountDownTime = 2131296611;
        public static final int txtCurrentText = 2131296614;
        public static final int txtCurrentTextSize = 2131296615;
        public static final int txtDirectoryPath = 2131296616;
        public static final int txtFileNameFormat = 2131296618;
        public static final int txtFrameRate = 2131296619;
        public static final int txtLanguage = 2131296620;
        public static final int txtMaxFileSize = 2131296621;
        public static final int txtNightMode = 2131296622;
        /**
         * txtOpacityType and txtOpacityValue take 2131296624 and 2131296625, between txtNote at
         * 2131296623 and txtPath at 2131296626 in the first run.
         */
        public static final int txtOpacityType = 2131296624;
        public static final int txtOpacityValue = 2131296625;
        public static final int txtQualitySound = 2131296627;
        public static final int txtRecordTime = 2131296628;
        public static final int txtRecordingEngine = 2131296629;
        public static final int txtScreenshotFAQ = 2131296630;
        /**
         * txtTemplateType through txtVideoSize hold the seven values 2131296632 to 2131296638.
         * They fill the gap between txtSegment at 2131296631 and uniform at 2131296639.
         */
        public static final int txtTemplateType = 2131296632;
        public static final int txtVideoBitrate = 2131296633;
        public static final int txtVideoDuration = 2131296634;
        public static final int txtVideoEncoder = 2131296635;
        public static final int txtVideoOrientation = 2131296636;
        public static final int txtVideoResolution = 2131296637;
        public static final int txtVideoSize = 2131296638;
        /**
         * videoThumbnail is the one second-run entry that sits between valuebar and
         * view_offset_helper from the first run.
         */
        public static final int videoThumbnail = 2131296644;
        /**
         * wrapperPlayerViewLayout at 2131296652 is the highest value in the second run and sits
         * one below zoom, the first run's last entry. Since each run ascends on its own, the order
         * of declaration in the file is not the numeric order of the whole table.
         */
        public static final int wrapperPlayerViewLayout = 2131296652;
    }
}
