package work.qqqq.duijiangji;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent_amber = 0x7f050019;
        public static int accent_cyan = 0x7f05001a;
        public static int accent_green = 0x7f05001b;
        public static int accent_green_dim = 0x7f05001c;
        public static int accent_orange = 0x7f05001f;
        public static int accent_orange_dim = 0x7f050020;
        public static int accent_orange_pressed = 0x7f050021;
        public static int accent_red = 0x7f050022;
        public static int accent_red_dim = 0x7f050023;
        public static int bg_bubble_other = 0x7f05002a;
        public static int bg_bubble_self = 0x7f05002b;
        public static int bg_canvas = 0x7f05002c;
        public static int bg_card = 0x7f05002d;
        public static int bg_card_elevated = 0x7f05002e;
        public static int bg_group_active = 0x7f05002f;
        public static int bg_group_inactive = 0x7f050030;
        public static int bg_surface = 0x7f050031;
        public static int icon_bg_dark = 0x7f050070;
        public static int ptt_idle_disk = 0x7f05030a;
        public static int ptt_ring_idle = 0x7f05030b;
        public static int ptt_tick_idle = 0x7f05030c;
        public static int stroke_self = 0x7f050313;
        public static int stroke_subtle = 0x7f050314;
        public static int text_muted = 0x7f05031b;
        public static int text_primary = 0x7f05031c;
        public static int text_secondary = 0x7f05031d;
        public static int white = 0x7f050320;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_badge_green = 0x7f070079;
        public static int bg_badge_red = 0x7f07007a;
        public static int bg_banner_live = 0x7f07007b;
        public static int bg_bubble_other = 0x7f07007c;
        public static int bg_bubble_self = 0x7f07007d;
        public static int bg_card_dark = 0x7f07007e;
        public static int bg_circle_orange = 0x7f07007f;
        public static int bg_close_btn = 0x7f070080;
        public static int bg_dot_green = 0x7f070081;
        public static int bg_pill_dark = 0x7f070082;
        public static int ic_call = 0x7f070091;
        public static int ic_call_end = 0x7f070098;
        public static int ic_chevron_down = 0x7f070099;
        public static int ic_close = 0x7f07009c;
        public static int ic_copy = 0x7f07009d;
        public static int ic_earpiece = 0x7f07009e;
        public static int ic_group = 0x7f07009f;
        public static int ic_launcher_fg = 0x7f0700a1;
        public static int ic_launcher_foreground = 0x7f0700a2;
        public static int ic_menu = 0x7f0700a6;
        public static int ic_mic_off = 0x7f0700a7;
        public static int ic_mic_on = 0x7f0700a8;
        public static int ic_play = 0x7f0700ad;
        public static int ic_radio_notif = 0x7f0700ae;
        public static int ic_schedule = 0x7f0700af;
        public static int ic_settings = 0x7f0700b1;
        public static int ic_shield = 0x7f0700b2;
        public static int ic_stop = 0x7f0700b3;
        public static int ic_undo = 0x7f0700b4;
        public static int ic_volume_off = 0x7f0700b5;
        public static int ic_volume_on = 0x7f0700b6;
    }

    public static final class id {
        private id() {}

        public static int accentSwatchesContainer = 0x7f08000f;
        public static int btnBindCustom = 0x7f080064;
        public static int btnBindPower = 0x7f080065;
        public static int btnBindVolDown = 0x7f080066;
        public static int btnBindVolUp = 0x7f080067;
        public static int btnCallBannerAction = 0x7f080068;
        public static int btnCallBannerHangup = 0x7f080069;
        public static int btnCallHangupBg = 0x7f08006a;
        public static int btnCallHangupWrap = 0x7f08006b;
        public static int btnCallMinimize = 0x7f08006c;
        public static int btnCallMuteBg = 0x7f08006d;
        public static int btnCallMuteWrap = 0x7f08006e;
        public static int btnCallSpeakerBg = 0x7f08006f;
        public static int btnCallSpeakerWrap = 0x7f080070;
        public static int btnCallVolumeReset = 0x7f080071;
        public static int btnCheckUpdate = 0x7f080072;
        public static int btnCloseSheet = 0x7f080073;
        public static int btnCopyCode = 0x7f080074;
        public static int btnDangerGroupAction = 0x7f080075;
        public static int btnDoSearch = 0x7f080076;
        public static int btnDrawerCreate = 0x7f080077;
        public static int btnDrawerPermissions = 0x7f080078;
        public static int btnDrawerSearch = 0x7f080079;
        public static int btnDrawerSettings = 0x7f08007a;
        public static int btnEditGroupName = 0x7f08007b;
        public static int btnEditMyGroupNick = 0x7f08007c;
        public static int btnEmptyCreate = 0x7f08007d;
        public static int btnEmptySearch = 0x7f08007e;
        public static int btnExpandToggle = 0x7f08007f;
        public static int btnGoPermissions = 0x7f080080;
        public static int btnGroupCall = 0x7f080081;
        public static int btnGroupInfo = 0x7f080082;
        public static int btnGuideAccessibility = 0x7f080083;
        public static int btnGuideAppDetails = 0x7f080084;
        public static int btnGuideBatteryOpt = 0x7f080085;
        public static int btnGuideBgRun = 0x7f080086;
        public static int btnGuideNotifSettings = 0x7f080087;
        public static int btnJoinOrStartCall = 0x7f080088;
        public static int btnMenu = 0x7f080089;
        public static int btnModeIntercom = 0x7f08008a;
        public static int btnModeNormal = 0x7f08008b;
        public static int btnOpenSetupGuide = 0x7f08008c;
        public static int btnPickCustomTime = 0x7f08008d;
        public static int btnPlayBg = 0x7f08008e;
        public static int btnPreset10m = 0x7f08008f;
        public static int btnPreset1h = 0x7f080090;
        public static int btnPreset30m = 0x7f080091;
        public static int btnRepeat1 = 0x7f080092;
        public static int btnRepeat2 = 0x7f080093;
        public static int btnRepeat3 = 0x7f080094;
        public static int btnSchedPreview = 0x7f080095;
        public static int btnSchedRecord = 0x7f080096;
        public static int btnScheduleVoice = 0x7f080097;
        public static int btnSetPrimary = 0x7f080098;
        public static int btnSettings = 0x7f080294;
        public static int btnSpeakerToggle = 0x7f080099;
        public static int btnStopPlayback = 0x7f08009a;
        public static int btnSubmitCreate = 0x7f08009b;
        public static int btnSubmitSchedule = 0x7f08009c;
        public static int btnThemeAuto = 0x7f08009d;
        public static int btnThemeDay = 0x7f08009e;
        public static int btnThemeNight = 0x7f08009f;
        public static int btnVoiceSetTime = 0x7f0800a0;
        public static int bubbleCard = 0x7f0800a1;
        public static int callActiveControls = 0x7f0800a4;
        public static int callBanner = 0x7f0800a5;
        public static int callParticipantsContainer = 0x7f0800a7;
        public static int callPreJoinControls = 0x7f0800a8;
        public static int callVolumeCard = 0x7f0800a9;
        public static int channelHeaderClick = 0x7f0800b5;
        public static int checklistContainer = 0x7f080295;
        public static int connectionDot = 0x7f0800c2;
        public static int dotCallStatus = 0x7f0800e5;
        public static int drawerLayout = 0x7f0800ee;
        public static int drawerProfileCard = 0x7f0800ef;
        public static int emptyGroupState = 0x7f0800fa;
        public static int emptyMessagesHint = 0x7f0800fb;
        public static int etGroupDesc = 0x7f080102;
        public static int etGroupName = 0x7f080103;
        public static int etSearchQuery = 0x7f080104;
        public static int groupRowRoot = 0x7f08011e;
        public static int hwKeyStatusChip = 0x7f0800f7;
        public static int hwKeyStatusDot = 0x7f0800f8;
        public static int ivCallMute = 0x7f080138;
        public static int ivCallSpeaker = 0x7f080139;
        public static int ivExpandChevron = 0x7f08013a;
        public static int ivGroupCall = 0x7f08013b;
        public static int ivPlayIcon = 0x7f08013c;
        public static int liveBanner = 0x7f080149;
        public static int membersContainer = 0x7f080166;
        public static int menuBadgeDot = 0x7f080167;
        public static int optionalPermsContainer = 0x7f0801ad;
        public static int pendingSchedContainer = 0x7f0801bb;
        public static int pttButton = 0x7f0801c4;
        public static int pttConsole = 0x7f0801c5;
        public static int requestsContainer = 0x7f0801ca;
        public static int requiredPermsContainer = 0x7f0801cb;
        public static int rvDrawerGroups = 0x7f0801d3;
        public static int rvMessages = 0x7f0801d4;
        public static int schedScrollView = 0x7f0801d9;
        public static int searchResultsContainer = 0x7f0801e0;
        public static int sectionRequests = 0x7f0801eb;
        public static int sliderCallVolume = 0x7f0801f9;
        public static int sliderVolumeBoost = 0x7f0801fa;
        public static int swAutoPlay = 0x7f080218;
        public static int swGroupMuted = 0x7f0801df;
        public static int swHwKeyEnabled = 0x7f080219;
        public static int swLockscreenKeepAlive = 0x7f08021a;
        public static int swOwnerRequireApproval = 0x7f08021b;
        public static int swRequireApproval = 0x7f08021c;
        public static int swTones = 0x7f08021d;
        public static int swVibrate = 0x7f08021e;
        public static int swipeRefresh = 0x7f08021f;
        public static int tvAccentLabel = 0x7f080251;
        public static int tvAvatar = 0x7f080252;
        public static int tvCallBannerText = 0x7f080253;
        public static int tvCallMuteLabel = 0x7f080254;
        public static int tvCallMuteMemberHint = 0x7f080255;
        public static int tvCallPrivacyHint = 0x7f080256;
        public static int tvCallSheetSub = 0x7f080257;
        public static int tvCallSheetTitle = 0x7f080258;
        public static int tvCallSpeakerLabel = 0x7f080259;
        public static int tvCallVolumeValue = 0x7f08025a;
        public static int tvChannelName = 0x7f08025b;
        public static int tvChannelSub = 0x7f08025c;
        public static int tvCurrentBoundKey = 0x7f08025d;
        public static int tvDuration = 0x7f08025e;
        public static int tvExpandToggle = 0x7f08025f;
        public static int tvGroupCallBadge = 0x7f080260;
        public static int tvGroupCallLabel = 0x7f080261;
        public static int tvGroupCode = 0x7f080262;
        public static int tvGroupName = 0x7f080263;
        public static int tvGroupPendingBadge = 0x7f080264;
        public static int tvGroupPreview = 0x7f080265;
        public static int tvGuidePart1Title = 0x7f080266;
        public static int tvGuidePart2Title = 0x7f080267;
        public static int tvHwKeyStatus = 0x7f080221;
        public static int tvInfoGroupCode = 0x7f080268;
        public static int tvInfoGroupDesc = 0x7f080269;
        public static int tvInfoGroupName = 0x7f08026a;
        public static int tvLiveBannerText = 0x7f08026b;
        public static int tvMembersTitle = 0x7f08026c;
        public static int tvModeDesc = 0x7f08026d;
        public static int tvMyAvatar = 0x7f08026e;
        public static int tvMyGroupNickHint = 0x7f08026f;
        public static int tvMyNickname = 0x7f080270;
        public static int tvMyShortId = 0x7f080271;
        public static int tvPendingBadge = 0x7f080272;
        public static int tvPendingSchedTitle = 0x7f080273;
        public static int tvPlayingBadge = 0x7f080274;
        public static int tvPrimaryHint = 0x7f080275;
        public static int tvPttTimer = 0x7f080276;
        public static int tvRepeatLabel = 0x7f080277;
        public static int tvRequestsTitle = 0x7f080278;
        public static int tvSchedRecStatus = 0x7f080279;
        public static int tvSearchHint = 0x7f08027a;
        public static int tvSelectedSendTime = 0x7f08027b;
        public static int tvSenderName = 0x7f08027c;
        public static int tvSubmitHint = 0x7f08027d;
        public static int tvSystemMsg = 0x7f08027e;
        public static int tvThemeDesc = 0x7f08027f;
        public static int tvTime = 0x7f080280;
        public static int tvTranscript = 0x7f080281;
        public static int tvVoiceTimeResult = 0x7f080282;
        public static int tvVolumeBoostLabel = 0x7f080283;
        public static int voiceBar = 0x7f080292;
        public static int voiceWave = 0x7f080293;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int item_drawer_group = 0x7f0b002f;
        public static int item_message_other = 0x7f0b0030;
        public static int item_message_self = 0x7f0b0031;
        public static int item_message_system = 0x7f0b0032;
        public static int sheet_create_group = 0x7f0b0078;
        public static int sheet_group_call = 0x7f0b0079;
        public static int sheet_group_info = 0x7f0b007a;
        public static int sheet_permissions = 0x7f0b007b;
        public static int sheet_schedule_voice = 0x7f0b007c;
        public static int sheet_search_group = 0x7f0b007d;
        public static int sheet_settings = 0x7f0b007e;
        public static int sheet_setup_guide = 0x7f0b007f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}

        public static int ptt_accessibility_config = 0x7f120000;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_desc = 0x7f0f001b;
        public static int accessibility_service_label = 0x7f0f001c;
        public static int app_name = 0x7f0f001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_WavePTT = 0x7f100279;
        public static int Theme_WavePTT_Blue = 0x7f10027a;
        public static int Theme_WavePTT_Green = 0x7f10027b;
        public static int Theme_WavePTT_Purple = 0x7f10027c;
        public static int Theme_WavePTT_Red = 0x7f10027d;
        public static int Theme_WavePTT_Teal = 0x7f10027e;
        public static int ThemeOverlay_WavePTT_BottomSheet = 0x7f1002f1;
        public static int Widget_WavePTT_BottomSheet = 0x7f100472;
    }
}
