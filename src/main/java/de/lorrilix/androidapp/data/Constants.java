/*
 * Gathers the app's shared constants in one class: numeric IDs for REST calls, permission, file
 * and photo request codes, widget IDs, and string keys for preferences, account data, intent
 * extras, push messages and registration data, plus image size bounds. Every member is a static
 * final value with no behaviour, so code using them depends only on the exact number or text.
 * Changing a value alters what any code comparing against it will match.
 */
package de.lorrilix.androidapp.data;

public class Constants {
	/**
	 * Same tag text as C.TAG, which is the one Parser logs with.
	 */
	public  final static String TAG = "MUTTI";
	
	// ID for AdMob
	public static final String ADMOB_ID = "YOUR_ADMOB_ID";
	
	/**
	 * Codes 10 to 12 lie well below the 2342 to 2349 photo and file codes, so none of them
	 * collide.
	 */
	public static final int PERM_WRITE_EXTERNAL = 10;
	public static final int PERM_PHOTO = 11;
	public static final int PERM_FINE_LOCATION = 12;
	
	// REST-Call IDs for ServerCall
	public static final int LOGOUT_CALL = 481516;
	/**
	 * From LOGOUT_CALL to STAMMTISCH_DELETE the IDs rise by one per line, 481516 through 481546.
	 */
	public static final int ADDFAVLIST_CALL = 481517;
	public static final int POSTTIP_CALL = 481518;
	public static final int REMOVEFROMFAVLIST_CALL = 481519;
	public static final int REMOVEFAVLIST_CALL = 481520;
	public static final int REGISTER_ACCOUNT_CALL = 481521;
	public static final int VOTE_CALL = 481522;
	public static final int VOTECOMMENT_CALL = 481523;
	public static final int CREATECOMMENT_CALL = 481524;
	public static final int CREATECOMMENTPICTURE_CALL = 481525;
	public static final int RECOMMEND_TIP_CALL = 481526;
	public static final int ADDFAV_CALL = 481527;
	public static final int TOS_CALL = 481528;
	public static final int USERINFO_CALL = 481529;
	public static final int RESETPASSWORD_CALL = 481530;
	public static final int SENDNEWPASSWORD_CALL = 481531;
	public static final int SEND_PUSH_ID_CALL = 481532;
	public static final int SEND_PUSH_ID_DELETE_CALL = 481533;
	public static final int GET_SUBSCRIBED_TIPS = 481534;
	public static final int SUBSCRIBE_TO_TIP = 481535;
	public static final int COMMENTS_OF_TIP = 481536;
	public static final int MY_POSTED_TIPS = 481537;
	public static final int MY_COMMENTS = 481538;
	public static final int STAMMTISCH_LIST = 481539;
	public static final int STAMMTISCH_CREATE = 481540;
	public static final int STAMMTISCH_JOIN_LEAVE = 481541;
	public static final int STAMMTISCH_AM_I_MEMBER = 481542;
	public static final int STAMMTISCH_GET_MEETUP = 481543;
	public static final int STAMMTISCH_GET_MEETUP_OF_USER = 481544;
	public static final int STAMMTISCH_GET_MEETUP_OF_USER_AND_SWITCH = 481545;
	public static final int STAMMTISCH_DELETE = 481546;
	public static final int DELETE_TIP_SUBSCRIPTION_CALL = 481541;

	public static final int API_FAV_LISTS = 481540;
	public static final int API_TIP = 481539;
	
	// REST-Call-specific IDs
	public static final int MAKE_COMMENT_RELOAD_CODE = 4815241;
	/**
	 * A delay of 2000 equals two seconds.
	 */
	public static final int SHAKE_BLOCK_DELAY = 2000; //in millisecs
	
	public static final String CODE_YES_NO_TEXT = "yesno.text";

	// SharedPreferences
	public static final String PREFS = "fragmutti.prefs";
	/**
	 * These key texts must stay exactly as written: a value saved under one text cannot be read
	 * back under another, so editing a string here loses what users already stored under it.
	 */
	public static final String PREF_BOUGHT = "pref_bought";
	public static final String FCM_TOKEN = "fcm_token";
	public static final String PREF_NETCHECK_ACTIVE = "pref_netcheck_active";
	public static final String PREF_STARTED_ONCE_WITH_NETCHECK = "pref_started_once_with_netcheck";
	public static final String PREF_STARTED_ONCE_WITH_NETCHECK_2 = "pref_started_once_with_netcheck_2";
	public static final String PREF_GCM_ACTIVE = "gcm_active_user";
	public static final String PREF_FULL_STARTED_ONCE = "pref_full_started_once";
	public static final String PREF_CATEGORY_MAP = "category_map";
	public static final String PREF_CLICKCOUNT = "prefs_click_count";
	public static final String PREF_CATEGORY_MAP_LAST_UPDATE = "catergory_map_last_update";
	public static final String PREF_COOKING_MODE_EXPLANATION_SHOWN = "cooking_mode_dialog_shown";

    public static final String COOKING_EXPLANATION = "cooking_explanation";

    // Register keys
	public static final String USER_USERNAME = "logged_in_username";
	/**
	 * Most account keys begin with logged_in, but IS_FULL_USER and IS_MEETUP_FOUNDER do not; as
	 * with the preference keys, their texts cannot change without losing values stored under them.
	 */
	public static final String USER_PASSWORD = "logged_in_password";
	public static final String IS_FULL_USER = "is_full_user";
	public static final String IS_MEETUP_FOUNDER = "is_meetup_founder";
	public static final String USER_EMAIL = "logged_in_email";
	public static final String USER_HASHED_PASSWORD = "logged_in_hashed_password";
	public static final String USER_LOGGED_IN = "logged_in";
    public static final String USER_JOINED = "logged_in_joined";
	public static final String USER_COMMENTS = "logged_in_comments";

	// File-IDs
	public static final int FILE_CHOOSER_PRE = 2346;
	/**
	 * Together with MAKE_PREPHOTO_CODE to MAKE_COMMENT_PICTURE_CODE (2342 to 2345), these fill
	 * 2342 to 2349 with no two codes equal, so a new code needs a number outside that run to stay
	 * distinct.
	 */
	public static final int FILE_CHOOSER_POST = 2347;
	public static final int FILE_CHOOSER_COMMENT = 2348;
	public static final int TIP_ADDED_TO_FAVLIST = 2349;

	// Widget
	public static final int BESTTIPS_WIDGET = 9865; 
	/**
	 * Widget IDs 9865 to 9867 are consecutive and well apart from the request codes.
	 */
	public static final int LATESTTIPS_WIDGET = 9866; 
	public static final int RANDOMTIPS_WIDGET = 9867; 
	
	// Intents
	public static final String DATA_TYPE = "de.frag-mutti.type";
	/**
	 * These extras use the prefix "de.frag-mutti." with a hyphen, while DATA_COMING_FROM_ACTIVITY
	 * and WIDGET_SEARCH start with "de.lorrilix.". Extras match by exact string, so always pass the
	 * constant instead of retyping the key.
	 */
	public static final String DATA_POSITION = "de.frag-mutti.position";
	public static final String DATA_URL = "de.frag-mutti.url";
	public static final String DATA_URL_ALL = "de.frag-mutti.url_all";
	public static final String DATA_COMING_FROM_ACTIVITY = "de.lorrilix.coming_from";
	/**
	 * Unlike the extras above, these keys carry no package-style prefix.
	 */
	public static final String PHOTO_TYPE = "choose_photo";
	public static final String LAST_PHOTO = "last_photo_filename";
	public static final String USER_POSTED_TIPS = "logged_in_posted_tips";
	public static final String USER_FAVORITES = "logged_in_favorites";
	public static final String USER_FAVORITES_LISTS = "logged_in_favorites_lists";
	public static final String WIDGET_SEARCH = "de.lorrilix.androidapp.triggersearch";
	
	// Push
	public static final String INTENT_NOTIFICATION_URL = "de.lorrilix.androidapp.push.url";
	/**
	 * Each _CONTENT key is its base key with .content appended, so within each pair the two keys
	 * differ only by that suffix.
	 */
	public static final String INTENT_NOTIFICATION_URL_CONTENT = "de.lorrilix.androidapp.push.url.content";
	
	public static final String INTENT_NOTIFICATION_TIP = "de.lorrilix.androidapp.push.tip";
	public static final String INTENT_NOTIFICATION_TIP_CONTENT = "de.lorrilix.androidapp.push.tip.content";
	
	public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * Default lifespan (7 days) of a registration until it is considered expired.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    public static final String EXTRA_MESSAGE = "message";
    /**
     * The L suffixes make this product long from the start: 1000 × 60 × 60 × 6 = 21,600,000. The
     * int product for REGISTRATION_EXPIRY_TIME_MS, 604,800,000, also fits in an int before
     * widening.
     */
    public static final long C2DM_TIMEOUT = 1000L * 60L * 60L * 6L; // 6 Hours
	
	/**
	 * These four codes precede the file codes in the same numbering run.
	 */
	public static final int MAKE_PREPHOTO_CODE = 2342;
	public static final int MAKE_POSTPHOTO_CODE = 2343;
	public static final int MAKE_COMMENT_CODE = 2344;
	public static final int MAKE_COMMENT_PICTURE_CODE = 2345;
	
	/**
	 * 1280 by 960 is a 4:3 ratio, the same as 4000 by 3000.
	 */
	public static final int MAX_IMAGE_SIZE_WIDTH = 1280;
	public static final int MAX_IMAGE_SIZE_HEIGHT = 960;
	
}
