/*
 * Gathers the app's fixed settings in one holder of static values and two enums: server endpoints,
 * preference keys, request and result codes, upload limits and per-option resource ids. Most API
 * and page URLs are built by joining BASE_URL with a path, so they all point at the same host.
 * Because these are compile-time constants, Java copies them into each class that reads them, so a
 * change here only reaches classes that are recompiled with it. The two enums pair each option's
 * server id with its label and its icon or color resources.
 */
package jp.elrofen.poipiku;

/**
 * Has no instance members. Every value is static and is read straight from the class.
 */
public class Common {

    // コネクション設定
    public static final String BASE_URL = "https://artpost.example";
    /**
     * Holds the host part of BASE_URL with no scheme and no path.
     */
    public static final String COOKIE_DOMAIN = "artpost.example";
    public static final String TWITTER = "https://twitter.com/";

    // 画像サイズ
    public static final int IMAGE_MAX_WIDTH    = 2048 ;
    /**
     * With IMAGE_MAX_WIDTH this gives a square bound of 2048 by 2048 pixels.
     */
    public static final int IMAGE_MAX_HRIGHT   = 2048 ;

    // プリファレンス
    public static final String PREF_KEY = "poipiku_pref";
    /**
     * LANG_ID and LANG_ID_POST hold different strings, while POIPIKU_LK and POIPIKU_LK_POST hold
     * the same string. Code that picks one of a pair therefore gets a different key only for the
     * language entry.
     */
    public static final String LANG_ID = "LNAG";
    public static final String LANG_ID_POST = "hl";
    public static final String POIPIKU_LK = "POIPIKU_LK";
    public static final String POIPIKU_LK_POST = "POIPIKU_LK";
    public static final String OPT_TWITTER = "TWITTER";
    public static final String OPT_TWITTER_IMAGE = "TWITTER_IMAGE";
    public static final String OPT_RECENT = "RECENT";
    public static final String OPT_LAST_CATEGORY_ID = "LAST_CATEGORY_ID";

    // エディタ識別
    public static final int EDITOR_ID_UPLOAD = 0;
    /**
     * The four editor ids run from 0 to 3 with no gaps, so each editor has its own value.
     */
    public static final int EDITOR_ID_PASTE_UPLOAD = 1;
    public static final int EDITOR_ID_DRAWING_UPLOAD = 2;
    public static final int EDITOR_ID_DOT_DRAWING_UPLOAD = 3;

    // パーミッションリクエストID
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    // 編集確定の戻り値 //
    public static final int RESULT_EDIT_IMAGE = 2000;
    /**
     * The edit results 2000 to 2002 and the file-pick results 1001 to 1004 sit in separate ranges.
     * They also differ from the permission request code 123, so a result handler can tell every
     * code apart by value alone.
     */
    public static final int RESULT_ADD_IMAGE = 2001;
    public static final int RESULT_UPLOAD_COMPLETE = 2002;


    /**
     * Sits in the file-pick range 1001 to 1004 even though it is declared apart from that group.
     */
    public static final int RESULT_SELECT_HEADER_IMAGEFILE = 1004;

    // ファイル選択の戻り値 //
    public static final int RESULT_PICK_IMAGEFILE = 1001;
    public static final int RESULT_PICK_MULTI_IMAGEFILE = 1002;
    public static final int RESULT_PICK_SINGLE_IMAGEFILE = 1003;


    /**
     * Holds the fixed user agent string that the app sends.
     */
    public static final String USER_AGENT = "PipaTegaki";

    /**
     * A format pattern with one integer slot. For example, String.format(WORK_FILE, 3) gives
     * "poipiku_work_3.png", so each index maps to its own work file name.
     */
    public static final String WORK_FILE = "poipiku_work_%d.png";

    /**
     * Key under which an upload list is put into or read from an Intent.
     */
    public static final String INTENT_KEY_UPLOAD_LIST = "upload_list";

    /**
     * PASSPORT_OFF and PASSPORT_ON are the only two states, 0 and 1.
     */
    public static final int PASSPORT_OFF = 0;
    public static final int PASSPORT_ON = 1;

    // 公開範囲の設定
    public enum PUBLISH {
        /**
         * Each constant holds a display label, the id string the server uses and a drawable
         * resource id. ID_ALL uses 0 as its icon, and 0 is never a valid Android resource id, so
         * that option has no icon to load.
         */
        ID_ALL   ( "全体",   "0", 0 ),
        ID_R15   ( "ワンクッショn", "1", R.drawable.warning_icon ),
        ID_PASS  ( "パスワード",     "4", R.drawable.pass_icon ),
        ID_LOGIN ( "ログイン限定",   "5", R.drawable.sign_icon ),
        ID_FOLLOWER ( "ふぁぼ限定",   "6", R.drawable.favo_icon ),
        ID_T_FOLLOWER ( "ツイッターフォロワー限定", "7", R.drawable.follower_icon ),
        ID_T_FOLLOW ( "ツイッターフォロー限定", "8", R.drawable.follow_icon ),
        ID_T_EACH ( "ツイッター相互フォロー限定", "9", R.drawable.ff_icon ),
        ID_T_LIST ( "ツイッターリスト限定", "10", R.drawable.list_icon ),
        ID_HIDDEN ( "非公開", "99", R.drawable.invisible_white)
        ;

        /**
         * The three fields are set only in the constructor, and each has one getter that returns
         * it unchanged.
         */
        private String publishName;
        private String publishId;
        private int publishIconId;
        private PUBLISH(String name, String id, int iconId) {
            this.publishName = name;
            this.publishId = id;
            this.publishIconId = iconId;
        }

        public String getId() {
            return this.publishId;
        }
        public String getName() {
            return this.publishName;
        }
        public int getIconId() {
            return this.publishIconId;
        }
    }; // enum END
    /**
     * Lists the numeric forms of the PUBLISH id strings in the enum's declaration order. For
     * example, ID_T_LIST is the ninth constant, with ordinal 8, and PUBLISH_ID[8] is 10, which
     * matches its id "10". Adding or reordering a PUBLISH constant breaks this pairing unless this
     * array is changed to match.
     */
    public static int[] PUBLISH_ID = { 0, 1, 4, 5, 6, 7, 8, 9, 10, 99 };


    // API
    public static final String API_CHECK_LOGIN                = BASE_URL + "/api/CheckLoginF.jsp";
    /**
     * Endpoints under "/api/" end in "F.jsp". They are joined to BASE_URL once, when the class is
     * compiled.
     */
    public static final String API_RESET                      = BASE_URL + "/api/DeleteUserF.jsp";
    public static final String API_RESET_PROFILE_FILE         = BASE_URL + "/api/ResetProfileFileF.jsp";

    public static final String API_UPLOAD_FILE_REF_TWITTER    = BASE_URL + "/api/UploadFileRefTwitterF.jsp";
    public static final String API_UPLOAD_FILE_TWEET          = BASE_URL + "/api/UploadFileTweetF.jsp";

    public static final String API_UPDATE_BG_FILE                = BASE_URL + "/api/UpdateProfileBgFileF.jsp";
    public static final String API_MY_EDIT_SETTING               = BASE_URL + "/api/MyEditSettingF.jsp";
    public static final String API_DELETE_CONTENT                = BASE_URL + "/api/DeleteContentF.jsp";
    public static final String API_GET_CATEGORY_LIST             = BASE_URL + "/api/GetCategoryListF.jsp";
    public static final String API_GET_ILLUST_FILE_LIST          = BASE_URL + "/api/GetIllustFileListF.jsp";
    public static final String API_UPDATE_FILE_APPEND            = BASE_URL + "/api/UpdateFileAppendF.jsp";
    public static final String API_UPDATE_FILE_ORDER             = BASE_URL + "/api/UpdateFileOrderF.jsp";
    public static final String API_UPDATE_FILE_REF_TWITTER       = BASE_URL + "/api/UpdateFileRefTwitterF.jsp";
    public static final String API_UPDATE_FILE_TWEET             = BASE_URL + "/api/UploadFileTweetF.jsp";
    public static final String API_UPDATE_HEADER_FILE            = BASE_URL + "/api/UpdateProfileHeaderFileF.jsp";
    public static final String API_UPDATE_MUTE_KEYWORD           = BASE_URL + "/api/UpdateMuteKeywordF.jsp";
    public static final String API_UPDATE_NG_ADMODE              = BASE_URL + "/api/UpdateNgAdModeF.jsp";
    public static final String API_UPDATE_NG_DOWNLOAD            = BASE_URL + "/api/UpdateNgDownloadF.jsp";
    public static final String API_UPDATE_NG_REACTION            = BASE_URL + "/api/UpdateNgReactionF.jsp";
    public static final String API_UPDATE_PROFILE_FILE           = BASE_URL + "/api/UpdateProfileFileF.jsp";
    public static final String API_UPDATE_PROFILE_TXT            = BASE_URL + "/api/UpdateProfileTxtF.jsp";
    public static final String API_UPLOAD_FILE_APPEND            = BASE_URL + "/api/UploadFileAppendF.jsp";
    public static final String API_UPLOAD_FILE_FIRST             = BASE_URL + "/api/UploadFileFirstF.jsp";
    public static final String API_GET_SETTING_ILLUSTLIST        = BASE_URL + "/api/IllustListF.jsp";
    public static final String API_GET_SETTING_MYILLUSTLIST      = BASE_URL + "/api/MyIllustListF.jsp";
    public static final String API_NOTIFICATION                  = BASE_URL + "/api/ActivityListF.jsp";
    public static final String API_UPDATE_NICK_NAME              = BASE_URL + "/api/UpdateNickNameF.jsp";
    public static final String API_UPDATE_PASSWORD               = BASE_URL + "/api/UpdatePasswordF.jsp";
    public static final String API_TWITTER_MY_LIST               = BASE_URL + "/api/TwitterMyListF.jsp";
    public static final String API_UPDATE_EMAIL                  = BASE_URL + "/api/UpdateEmailAddressF.jsp";
    public static final String API_UPDATE_AUTO_TWEET             = BASE_URL + "/api/UpdateAutoTweetF.jsp";
    public static final String API_REGIST_NOTIFICATION_TOKEN     = BASE_URL + "/api/RegistNotificationTokenF.jsp";

    /**
     * These four endpoints live under "/f/" rather than "/api/", on the same host.
     */
    public static final String API_UPDATE_LANGUAGE               = BASE_URL + "/f/UpdateLanguageF.jsp";
    public static final String API_UPLOAD_FILE_REFERENCE         = BASE_URL + "/f/UploadFileReferenceF.jsp";
    public static final String API_CHECK_NOTIFICATION_NUM        = BASE_URL + "/f/CheckNotifyF.jsp";
    public static final String API_UPDATE_NOTIFICATION_NUM       = BASE_URL + "/f/UpdateNotifyF.jsp";
    /**
     * API_TOKEN_FROM_TWITTER and TWITTER_CONNECTION resolve to the same URL.
     */
    public static final String API_TOKEN_FROM_TWITTER            = BASE_URL + "/api/TokenFormTwitter.jsp";
    public static final String TWITTER_CONNECTION                = BASE_URL + "/api/TokenFormTwitter.jsp";

    public static final String URL_HOME_BOOKMARK             = BASE_URL + "/MyBookmarkListAppV.jsp";
    /**
     * The build's VERSION_NAME is appended as the VER query value, which gives
     * "/MyHomeAppV.jsp?VER=232" for this build.
     */
    public static final String URL_HOME_HOME                 = BASE_URL + "/MyHomeAppV.jsp?VER=" + BuildConfig.VERSION_NAME;
    public static final String URL_HOME_TAG                  = BASE_URL + "/MyHomeTagAppV.jsp";
    public static final String URL_PUB_RECENT                = BASE_URL + "/NewArrivalAppV.jsp";
    public static final String URL_PUB_POPULAR               = BASE_URL + "/PopularIllustListAppV.jsp";
    public static final String URL_PUB_RANDOM                = BASE_URL + "/RandomPickupAppV.jsp";
    public static final String URL_PUB_TAG                   = BASE_URL + "/PopularTagListAppV.jsp";
    public static final String URL_ME_APP                    = BASE_URL + "/MyIllustListAppV.jsp";
    /**
     * The mode is fixed in the URL as MOD=0. URL_SETTINGS_FAVOLIST and URL_SETTINGS_BLOCKLIST
     * below share one page and differ only by MD=0 or MD=1.
     */
    public static final String URL_ACT_RECIEVED              = BASE_URL + "/ActivityListAppV.jsp?MOD=0";
    public static final String URL_ACT_ANALYZE               = BASE_URL + "/ActivityAnalyzeAppV.jsp";
    public static final String URL_SETTINGS_POCHI            = BASE_URL + "/inner/setting/MyEditSettingCheerV.jsp";
    public static final String URL_SETTINGS_FAVOLIST         = BASE_URL + "/FollowListAppV_123.jsp?MD=0";
    public static final String URL_SETTINGS_BLOCKLIST        = BASE_URL + "/FollowListAppV_123.jsp?MD=1";
    /**
     * The three search URLs end in "?KWD=", so a keyword concatenated to them becomes the query
     * value. Any escaping of that keyword has to happen before it is appended.
     */
    public static final String URL_SEARCH_ILLUST             = BASE_URL + "/SearchIllustByKeywordAppV.jsp?KWD=";
    public static final String URL_ILLUST_DETAIL             = BASE_URL + "/MyIllustViewAppV.jsp";
    public static final String URL_SEARCH_USER               = BASE_URL + "/SearchUserByKeywordAppV.jsp?KWD=";
    public static final String URL_SEARCH_TAG                = BASE_URL + "/SearchTagByKeywordAppV.jsp?KWD=";
    /**
     * Token type values sent as strings: "2" for Android and "1" for iOS.
     */
    public static final String NOTIFICATION_TOKEN_TYPE_ANDROID = "2";
    public static final String NOTIFICATION_TOKEN_TYPE_IOS = "1";


    // カテゴリ拡張タグ
    public enum CATEGORY_TAG_INFO {
        /**
         * Each constant pairs a server category id with a normal and a selected color resource.
         * Constants are not declared in id order (22, 23, 17, ...), so values() iterates in
         * declaration order, and finding a constant by id needs a scan. The 15 category ids are
         * all distinct. The color suffixes cover 1 to 15, each used once, but they follow their
         * own numbering: RAKUGAKI has category 4 yet uses tag_2 colors.
         */
        REHABILI      ( 22, R.color.bg_button_image_tag_14, R.color.bg_button_image_tag_14_selected ),
        NETABARE      ( 23, R.color.bg_button_image_tag_15, R.color.bg_button_image_tag_15_selected ),
        MEMO          ( 17, R.color.bg_button_image_tag_12, R.color.bg_button_image_tag_12_selected ),
        KAKENE        ( 16, R.color.bg_button_image_tag_11, R.color.bg_button_image_tag_11_selected ),
        AKITA         ( 1,  R.color.bg_button_image_tag_1,  R.color.bg_button_image_tag_1_selected  ),
        HOBOHAKUSH    ( 18, R.color.bg_button_image_tag_13, R.color.bg_button_image_tag_13_selected ),
        KAKIKAKE      ( 15, R.color.bg_button_image_tag_10, R.color.bg_button_image_tag_10_selected ),
        KUYOU         ( 9,  R.color.bg_button_image_tag_6,  R.color.bg_button_image_tag_6_selected  ),
        HOUCHICYU     ( 11, R.color.bg_button_image_tag_8,  R.color.bg_button_image_tag_8_selected  ),
        RAKUGAKI      ( 4,  R.color.bg_button_image_tag_2,  R.color.bg_button_image_tag_2_selected  ),
        SAGYOU        ( 10, R.color.bg_button_image_tag_7,  R.color.bg_button_image_tag_7_selected  ),
        JISYUREN      ( 5,  R.color.bg_button_image_tag_3,  R.color.bg_button_image_tag_3_selected  ),
        DEKITA        ( 6,  R.color.bg_button_image_tag_4,  R.color.bg_button_image_tag_4_selected  ),
        KAKOE         ( 7,  R.color.bg_button_image_tag_5,  R.color.bg_button_image_tag_5_selected  ),
        OSHIRASE      ( 14, R.color.bg_button_image_tag_9,  R.color.bg_button_image_tag_9_selected  )
        ;

        /**
         * The three fields are assigned only in the constructor, and each getter returns one of
         * them unchanged.
         */
        private int category_id;
        private int category_color_id;
        private int category_selected_color_id;
        private CATEGORY_TAG_INFO ( int id, int colorId, int selectedColorId ) {
            this.category_id = id;
            this.category_color_id = colorId;
            this.category_selected_color_id = selectedColorId;
      }
      public int getId() {
          return this.category_id;
      }
      public int getColorId() {
          return this.category_color_id;
      }
      public int getSelectedColorId() {
          return this.category_selected_color_id;
      }
    }; // enum END


    // アップロード
    // ファイルタイプ不正
    public static final int UPLOAD_FILE_TYPE_ERROR = -998;
    /**
     * UPLOAD_FILE_TYPE_ERROR and UPLOAD_FILE_TOTAL_ERROR are negative and differ by one, so each
     * upload error has its own code.
     */
    public static final int UPLOAD_FILE_TOTAL_ERROR = -999;
    /**
     * SAFE_DOMAIN holds a single host, and that host also appears in the three-host
     * SAFE_DOMAIN_TWITTER list below.
     */
    public static final String[] SAFE_DOMAIN = {
        "api.twitter.com",
    };
    public static final String[] SAFE_DOMAIN_TWITTER = {
        "api.twitter.com",
        "twitter.com",
        "mobile.twitter.com",
    };
    /**
     * These entries have no leading slash and no extension. ZOOMABLE_PATH entries, by contrast,
     * start with "/" and end in ".jsp".
     */
    public static final String[] DOWNLOAD_PATH = {
        "DownloadImageFile",
        "DownloadImageZip",
    };
    public static final String[] ZOOMABLE_PATH = {
            "/IllustDetailV.jsp",
    };
    /**
     * A wildcard MIME type that matches any image subtype.
     */
    public static final String TYPE_IMAGE = "image/*";

    /**
     * Uses a custom scheme rather than http or https, with "inquireBack" in the host position.
     */
    public static final String INQUIRE_BACK_URL                = "myurlscheme://inquireBack";
}
