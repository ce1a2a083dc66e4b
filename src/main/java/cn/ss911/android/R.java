package cn.ss911.android;

public final class R {
	private R() {
	}

	public static final class array {
		private array() {
		}

		public static int smssdk_country_group_a = 2130903040;
		public static int smssdk_country_group_b = 2130903041;
		public static int smssdk_country_group_c = 2130903042;
		public static int smssdk_country_group_d = 2130903043;
		public static int smssdk_country_group_e = 2130903044;
		public static int smssdk_country_group_f = 2130903045;
		public static int smssdk_country_group_g = 2130903046;
		public static int smssdk_country_group_h = 2130903047;
		public static int smssdk_country_group_i = 2130903048;
		public static int smssdk_country_group_j = 2130903049;
		public static int smssdk_country_group_k = 2130903050;
		public static int smssdk_country_group_l = 2130903051;
		public static int smssdk_country_group_m = 2130903052;
		public static int smssdk_country_group_n = 2130903053;
		public static int smssdk_country_group_o = 2130903054;
		public static int smssdk_country_group_p = 2130903055;
		public static int smssdk_country_group_q = 2130903056;
		public static int smssdk_country_group_r = 2130903057;
		public static int smssdk_country_group_s = 2130903058;
		public static int smssdk_country_group_t = 2130903059;
		public static int smssdk_country_group_u = 2130903060;
		public static int smssdk_country_group_v = 2130903061;
		public static int smssdk_country_group_w = 2130903062;
		public static int smssdk_country_group_x = 2130903063;
		public static int smssdk_country_group_y = 2130903064;
		public static int smssdk_country_group_z = 2130903065;
	}

	public static final class attr {
		private attr() {
		}

		public static int metaButtonBarButtonStyle = 2130968935;
		public static int metaButtonBarStyle = 2130968936;
	}

	public static final class color {
		private color() {
		}

		public static int black_overlay = 2131099684;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int corner_purple = 2131230817;
		public static int corner_yellow = 2131230818;
		public static int login_demo_auth_bt_cus_e = 2131230838;
		public static int login_demo_check_cus = 2131230839;
		public static int login_demo_dialog_bg_one = 2131230840;
		public static int login_demo_return_bg = 2131230841;
		public static int login_demo_uncheck_cus = 2131230842;
		public static int permissions_details = 2131230863;
		public static int permissions_details2 = 2131230864;
		public static int ss911_bg = 2131230944;
		public static int ss911_fklogin = 2131230945;
		public static int ssdk_auth_title_back = 2131230946;
		public static int ssdk_back_arr = 2131230947;
		public static int ssdk_checkboxed = 2131230948;
		public static int ssdk_country_back_arrow = 2131230949;
		public static int ssdk_country_cl_divider = 2131230950;
		public static int ssdk_country_clear_search = 2131230951;
		public static int ssdk_country_search_icon = 2131230952;
		public static int ssdk_country_sharesdk_icon = 2131230953;
		public static int ssdk_exception_icon = 2131230954;
		public static int ssdk_identify_icon = 2131230955;
		public static int ssdk_input_bg_focus = 2131230956;
		public static int ssdk_left_back = 2131230957;
		public static int ssdk_load_dot_white = 2131230958;
		public static int ssdk_loading = 2131230959;
		public static int ssdk_logo = 2131230960;
		public static int ssdk_mobile_logo = 2131230961;
		public static int ssdk_oks_classic_accountkit = 2131230962;
		public static int ssdk_oks_classic_alipay = 2131230963;
		public static int ssdk_oks_classic_alipaymoments = 2131230964;
		public static int ssdk_oks_classic_bluetooth = 2131230965;
		public static int ssdk_oks_classic_check_checked = 2131230966;
		public static int ssdk_oks_classic_check_default = 2131230967;
		public static int ssdk_oks_classic_cmcc = 2131230968;
		public static int ssdk_oks_classic_dingding = 2131230969;
		public static int ssdk_oks_classic_douban = 2131230970;
		public static int ssdk_oks_classic_douyin = 2131230971;
		public static int ssdk_oks_classic_dropbox = 2131230972;
		public static int ssdk_oks_classic_email = 2131230973;
		public static int ssdk_oks_classic_evernote = 2131230974;
		public static int ssdk_oks_classic_facebook = 2131230975;
		public static int ssdk_oks_classic_facebookmessenger = 2131230976;
		public static int ssdk_oks_classic_flickr = 2131230977;
		public static int ssdk_oks_classic_foursquare = 2131230978;
		public static int ssdk_oks_classic_googleplus = 2131230979;
		public static int ssdk_oks_classic_instagram = 2131230982;
		public static int ssdk_oks_classic_instapaper = 2131230983;
		public static int ssdk_oks_classic_kaixin = 2131230984;
		public static int ssdk_oks_classic_kakaostory = 2131230985;
		public static int ssdk_oks_classic_kakaotalk = 2131230986;
		public static int ssdk_oks_classic_laiwang = 2131230988;
		public static int ssdk_oks_classic_laiwangmoments = 2131230989;
		public static int ssdk_oks_classic_line = 2131230991;
		public static int ssdk_oks_classic_linkedin = 2131230992;
		public static int ssdk_oks_classic_meipai = 2131230994;
		public static int ssdk_oks_classic_mingdao = 2131230995;
		public static int ssdk_oks_classic_pinterest = 2131230997;
		public static int ssdk_oks_classic_platform_cell_back = 2131230998;
		public static int ssdk_oks_classic_platfrom_cell_back_nor = 2131230999;
		public static int ssdk_oks_classic_platfrom_cell_back_sel = 2131231000;
		public static int ssdk_oks_classic_pocket = 2131231001;
		public static int ssdk_oks_classic_progressbar = 2131231002;
		public static int ssdk_oks_classic_qq = 2131231003;
		public static int ssdk_oks_classic_qzone = 2131231004;
		public static int ssdk_oks_classic_reddit = 2131231005;
		public static int ssdk_oks_classic_renren = 2131231006;
		public static int ssdk_oks_classic_shortmessage = 2131231007;
		public static int ssdk_oks_classic_sinaweibo = 2131231008;
		public static int ssdk_oks_classic_telecom = 2131231011;
		public static int ssdk_oks_classic_telegram = 2131231012;
		public static int ssdk_oks_classic_tencentweibo = 2131231013;
		public static int ssdk_oks_classic_tumblr = 2131231016;
		public static int ssdk_oks_classic_twitter = 2131231017;
		public static int ssdk_oks_classic_vkontakte = 2131231018;
		public static int ssdk_oks_classic_wechat = 2131231020;
		public static int ssdk_oks_classic_wechatfavorite = 2131231021;
		public static int ssdk_oks_classic_wechatmoments = 2131231022;
		public static int ssdk_oks_classic_whatsapp = 2131231024;
		public static int ssdk_oks_classic_yixin = 2131231028;
		public static int ssdk_oks_classic_yixinmoments = 2131231029;
		public static int ssdk_oks_classic_youdao = 2131231030;
		public static int ssdk_oks_classic_youtube = 2131231031;
		public static int ssdk_oks_ptr_ptr = 2131231032;
		public static int ssdk_title_div = 2131231033;
		public static int ssdk_weibo_common_shadow_top = 2131231034;
		public static int ssdk_weibo_empty_failed = 2131231035;
		public static int ui_btn_login = 2131231067;
		public static int ui_fj_gou = 2131231068;
		public static int ui_fj_weigou = 2131231069;
		public static int ui_icon_close_round = 2131231070;
	}

	public static final class id {
		private id() {
		}

		public static int SS9P_Back = 2131296265;
		public static int SS9P_Bg = 2131296266;
		public static int SS9P_Cancel = 2131296267;
		public static int SS9P_FkLogin = 2131296268;
		public static int SS9P_Private = 2131296269;
		public static int SS9P_WebContainer = 2131296270;
		public static int SS9P_Webview = 2131296271;
		public static int SS9P_agree = 2131296272;
		public static int SS9P_content = 2131296273;
		public static int SS9P_permission_img = 2131296274;
		public static int SS9P_title = 2131296275;
		public static int notification_bar_image = 2131296536;
		public static int notification_large_icon1 = 2131296537;
		public static int notification_large_icon2 = 2131296538;
		public static int notification_text = 2131296541;
		public static int notification_title = 2131296542;
		public static int ssbtn_take_photo = 2131297026;
		public static int ssdk_sina_web_title_id = 2131296675;
		public static int ssdk_sms_id_clCountry = 2131296676;
		public static int ssdk_sms_id_et_put_identify = 2131296677;
		public static int ssdk_sms_id_ivSearch = 2131296678;
		public static int ssdk_sms_id_iv_clear = 2131296679;
		public static int ssdk_sms_id_llSearch = 2131296680;
		public static int ssdk_sms_id_llTitle = 2131296681;
		public static int ssdk_sms_id_ll_back = 2131296682;
		public static int ssdk_sms_id_tv_title = 2131296683;
		public static int ss_web_close_btn = 2131297025;
		public static int ss_webview = 2131297024;
		public static int ssview_recycler = 2131297027;
		public static int upush_notification1 = 2131296786;
		public static int upush_notification2 = 2131296787;
	}

	public static final class layout {
		private layout() {
		}

		public static int ss911_private_activiety = 2131492949;
		public static int ss911_privatedetail_activiety = 2131492950;
		public static int ss_webviewdlg = 2131492960;
		public static int ss_poststate = 2131492961;
		public static int upush_bar_image_notification = 2131492965;
		public static int upush_notification = 2131492966;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 2131623936;
	}

	public static final class string {
		private string() {
		}

		public static int app_name = 2131755038;
		public static int honor_push_app_id = 2131755042;
		public static int ssdk_accountkit = 2131755177;
		public static int ssdk_alipay = 2131755178;
		public static int ssdk_alipay_client_inavailable = 2131755179;
		public static int ssdk_alipaymoments = 2131755180;
		public static int ssdk_bluetooth = 2131755181;
		public static int ssdk_cmcc = 2131755182;
		public static int ssdk_cmcc_auth = 2131755183;
		public static int ssdk_cmcc_exchange_account = 2131755184;
		public static int ssdk_cmcc_get_vercode = 2131755185;
		public static int ssdk_cmcc_loading_text = 2131755186;
		public static int ssdk_cmcc_login_again = 2131755187;
		public static int ssdk_cmcc_login_argree = 2131755188;
		public static int ssdk_cmcc_login_grant = 2131755189;
		public static int ssdk_cmcc_login_one_key = 2131755190;
		public static int ssdk_cmcc_owner_number = 2131755191;
		public static int ssdk_cmcc_phone_number = 2131755192;
		public static int ssdk_cmcc_quick_login = 2131755193;
		public static int ssdk_cmcc_send_again = 2131755194;
		public static int ssdk_cmcc_send_sms_bar = 2131755195;
		public static int ssdk_cmcc_terms_of_service = 2131755196;
		public static int ssdk_cmcc_title_logon = 2131755197;
		public static int ssdk_cmcc_ver_code = 2131755198;
		public static int ssdk_dingding = 2131755199;
		public static int ssdk_dont_keep_activitys_client = 2131755200;
		public static int ssdk_douban = 2131755201;
		public static int ssdk_douyin = 2131755202;
		public static int ssdk_dropbox = 2131755203;
		public static int ssdk_email = 2131755204;
		public static int ssdk_evernote = 2131755205;
		public static int ssdk_facebook = 2131755206;
		public static int ssdk_facebookmessenger = 2131755207;
		public static int ssdk_facebookmessenger_client_inavailable = 2131755208;
		public static int ssdk_flickr = 2131755209;
		public static int ssdk_foursquare = 2131755210;
		public static int ssdk_gender_female = 2131755211;
		public static int ssdk_gender_male = 2131755212;
		public static int ssdk_google_plus_client_inavailable = 2131755213;
		public static int ssdk_googleplus = 2131755214;
		public static int ssdk_instagram = 2131755217;
		public static int ssdk_instagram_client_inavailable = 2131755218;
		public static int ssdk_instapager_email_or_password_incorrect = 2131755219;
		public static int ssdk_instapager_login_html = 2131755220;
		public static int ssdk_instapaper = 2131755221;
		public static int ssdk_instapaper_email = 2131755222;
		public static int ssdk_instapaper_login = 2131755223;
		public static int ssdk_instapaper_logining = 2131755224;
		public static int ssdk_instapaper_pwd = 2131755225;
		public static int ssdk_kaixin = 2131755226;
		public static int ssdk_kakaostory = 2131755227;
		public static int ssdk_kakaostory_client_inavailable = 2131755228;
		public static int ssdk_kakaotalk = 2131755229;
		public static int ssdk_kakaotalk_client_inavailable = 2131755230;
		public static int ssdk_laiwang = 2131755232;
		public static int ssdk_laiwang_client_inavailable = 2131755233;
		public static int ssdk_laiwangmoments = 2131755234;
		public static int ssdk_line = 2131755236;
		public static int ssdk_line_client_inavailable = 2131755237;
		public static int ssdk_linkedin = 2131755238;
		public static int ssdk_meipai = 2131755240;
		public static int ssdk_mingdao = 2131755241;
		public static int ssdk_mingdao_share_content = 2131755242;
		public static int ssdk_neteasemicroblog = 2131755243;
		public static int ssdk_oks_cancel = 2131755245;
		public static int ssdk_oks_confirm = 2131755246;
		public static int ssdk_oks_contacts = 2131755247;
		public static int ssdk_oks_multi_share = 2131755248;
		public static int ssdk_oks_pull_to_refresh = 2131755249;
		public static int ssdk_oks_refreshing = 2131755250;
		public static int ssdk_oks_release_to_refresh = 2131755251;
		public static int ssdk_oks_share = 2131755252;
		public static int ssdk_oks_share_canceled = 2131755253;
		public static int ssdk_oks_share_completed = 2131755254;
		public static int ssdk_oks_share_failed = 2131755255;
		public static int ssdk_oks_sharing = 2131755256;
		public static int ssdk_pinterest = 2131755257;
		public static int ssdk_pinterest_client_inavailable = 2131755258;
		public static int ssdk_plurk = 2131755259;
		public static int ssdk_pocket = 2131755260;
		public static int ssdk_qq = 2131755261;
		public static int ssdk_qq_client_inavailable = 2131755262;
		public static int ssdk_qzone = 2131755263;
		public static int ssdk_reddit = 2131755264;
		public static int ssdk_renren = 2131755265;
		public static int ssdk_share_to_facebook = 2131755266;
		public static int ssdk_share_to_googleplus = 2131755267;
		public static int ssdk_share_to_mingdao = 2131755268;
		public static int ssdk_share_to_qq = 2131755269;
		public static int ssdk_share_to_qzone = 2131755270;
		public static int ssdk_share_to_qzone_default = 2131755271;
		public static int ssdk_share_to_youtube = 2131755272;
		public static int ssdk_shortmessage = 2131755273;
		public static int ssdk_sina_web_close = 2131755274;
		public static int ssdk_sina_web_login_title = 2131755275;
		public static int ssdk_sina_web_net_error = 2131755276;
		public static int ssdk_sina_web_refresh = 2131755277;
		public static int ssdk_sina_web_title = 2131755278;
		public static int ssdk_sinaweibo = 2131755279;
		public static int ssdk_sms_btn_next = 2131755280;
		public static int ssdk_sms_btn_sende_voice = 2131755281;
		public static int ssdk_sms_btn_submit = 2131755282;
		public static int ssdk_sms_china = 2131755283;
		public static int ssdk_sms_choose_country = 2131755284;
		public static int ssdk_sms_code = 2131755285;
		public static int ssdk_sms_country_search = 2131755286;
		public static int ssdk_sms_dialog_btn_back = 2131755287;
		public static int ssdk_sms_dialog_btn_cancel = 2131755288;
		public static int ssdk_sms_dialog_btn_login = 2131755289;
		public static int ssdk_sms_dialog_btn_ok = 2131755290;
		public static int ssdk_sms_dialog_btn_sure = 2131755291;
		public static int ssdk_sms_dialog_btn_wait = 2131755292;
		public static int ssdk_sms_dialog_close_identify_page = 2131755293;
		public static int ssdk_sms_dialog_confirm_des = 2131755294;
		public static int ssdk_sms_dialog_confirm_title = 2131755295;
		public static int ssdk_sms_dialog_error_code = 2131755296;
		public static int ssdk_sms_dialog_error_des = 2131755297;
		public static int ssdk_sms_dialog_error_desc_100 = 2131755298;
		public static int ssdk_sms_dialog_error_desc_101 = 2131755299;
		public static int ssdk_sms_dialog_error_desc_102 = 2131755300;
		public static int ssdk_sms_dialog_error_desc_103 = 2131755301;
		public static int ssdk_sms_dialog_error_desc_104 = 2131755302;
		public static int ssdk_sms_dialog_error_desc_105 = 2131755303;
		public static int ssdk_sms_dialog_error_desc_106 = 2131755304;
		public static int ssdk_sms_dialog_error_desc_107 = 2131755305;
		public static int ssdk_sms_dialog_error_desc_108 = 2131755306;
		public static int ssdk_sms_dialog_error_desc_109 = 2131755307;
		public static int ssdk_sms_dialog_error_title = 2131755308;
		public static int ssdk_sms_dialog_login_success = 2131755309;
		public static int ssdk_sms_dialog_net_error = 2131755310;
		public static int ssdk_sms_dialog_send_success = 2131755311;
		public static int ssdk_sms_dialog_smart_dec = 2131755312;
		public static int ssdk_sms_dialog_smart_title = 2131755313;
		public static int ssdk_sms_dialog_system_error = 2131755314;
		public static int ssdk_sms_dialog_voice_text = 2131755315;
		public static int ssdk_sms_input_code_hint = 2131755316;
		public static int ssdk_sms_input_phone_hint = 2131755317;
		public static int ssdk_sms_input_voice_code = 2131755318;
		public static int ssdk_sms_login = 2131755319;
		public static int ssdk_sms_phone = 2131755320;
		public static int ssdk_sms_send_again = 2131755321;
		public static int ssdk_sms_top_identify_text = 2131755322;
		public static int ssdk_sms_top_text = 2131755323;
		public static int ssdk_sms_zone = 2131755324;
		public static int ssdk_sohumicroblog = 2131755326;
		public static int ssdk_sohusuishenkan = 2131755327;
		public static int ssdk_symbol_ellipsis = 2131755328;
		public static int ssdk_telecom = 2131755330;
		public static int ssdk_telegram = 2131755331;
		public static int ssdk_telegram_client_inavailable = 2131755332;
		public static int ssdk_tencentweibo = 2131755333;
		public static int ssdk_tumblr = 2131755336;
		public static int ssdk_twitter = 2131755337;
		public static int ssdk_use_login_button = 2131755338;
		public static int ssdk_vkontakte = 2131755339;
		public static int ssdk_website = 2131755341;
		public static int ssdk_wechat = 2131755342;
		public static int ssdk_wechat_client_inavailable = 2131755343;
		public static int ssdk_wechatfavorite = 2131755344;
		public static int ssdk_wechatmoments = 2131755345;
		public static int ssdk_weibo_oauth_regiseter = 2131755346;
		public static int ssdk_weibo_upload_content = 2131755347;
		public static int ssdk_whatsapp = 2131755349;
		public static int ssdk_whatsapp_client_inavailable = 2131755350;
		public static int ssdk_yixin = 2131755354;
		public static int ssdk_yixin_client_inavailable = 2131755355;
		public static int ssdk_yixinmoments = 2131755356;
		public static int ssdk_youdao = 2131755357;
		public static int ssdk_youtube = 2131755358;
	}

	public static final class style {
		private style() {
		}

		public static int FullscreenTheme = 2131820709;
		public static int SS911_Button_Yellow = 2131820744;
		public static int SS_FullscreenActionBarStyle_2 = 2131820745;
		public static int SS_FullscreenTheme = 2131820746;
		public static int SS_FullscreenTheme_2 = 2131820747;
		public static int SS_FullscreenTheme_3 = 2131820748;
		public static int dialogStyle = 2131820913;
	}

	public static final class styleable {
		private styleable() {
		}

		/**
		 * Attributes that can be used with a ButtonBarContainerTheme.
		 *
		 * @see #ButtonBarContainerTheme_metaButtonBarButtonStyle
		 * @see #ButtonBarContainerTheme_metaButtonBarStyle
		 */
		public static int[] ButtonBarContainerTheme = {
			2130968935, 2130968936
		};
		/**
		 * <p>This symbol is the offset where the
		 * {@link cn.ss911.android.R.attr#metaButtonBarButtonStyle}
		 * attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
		 */
		public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
		/**
		 * <p>This symbol is the offset where the
		 * {@link cn.ss911.android.R.attr#metaButtonBarStyle}
		 * attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
		 */
		public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
	}

	public static final class xml {
		private xml() {
		}

		public static int fileprovider = 2131951618;
	}
}
