package com.caldelio.ibuildmart;

import android.app.Application;

/**
 * The application: shared state, preferences and the backend's endpoint and parameter names.
 */
public class iBuildMartSingleton extends Application {

	public static iBuildMartSingleton INSTANCE;

	// Endpoints: appended to setDomain(), each followed directly by its first "name=value" pair.
	public static final String ENDPOINT_CHECK_APP_STATUS = "check_app_status?";
	public static final String ENDPOINT_GET_APP_INFO = "get_app_info?";
	public static final String ENDPOINT_GET_SOCIAL_NETWORK = "get_social_network?";
	public static final String ENDPOINT_GET_TEMPLATE_ENQUIRY_SOCIAL_SHARE = "get_template_enquiry_social_share?";
	public static final String ENDPOINT_GET_TIPS_AND_HELP = "get_tips_and_help?";
	public static final String ENDPOINT_USER_LOGIN = "user_login?";
	public static final String ENDPOINT_USER_REGISTRATION = "user_registration?";
	public static final String ENDPOINT_SOCIAL_LOGIN = "social_login?";
	public static final String ENDPOINT_CHANGE_PASSWORD = "change_password?";
	public static final String ENDPOINT_RESET_USER_PASSWORD = "reset_user_password?";
	public static final String ENDPOINT_SAVE_ADD_USER_FEEDBACK = "save_add_user_feedback?";
	public static final String ENDPOINT_GET_APP_NOTIFICATIONS = "get_app_notifications?";
	public static final String ENDPOINT_GET_CITIES = "get_cities?";
	public static final String ENDPOINT_GET_AREAS = "get_areas?";
	public static final String ENDPOINT_GET_BUILDER_LIST = "get_builder_list?";
	public static final String ENDPOINT_GET_PBI_BY_BUILDER = "get_pbi_by_builder?";
	public static final String ENDPOINT_GET_PBI_BY_TOP_RATED = "get_pbi_by_top_rated?";
	public static final String ENDPOINT_GET_PBI_BY_APP = "get_pbi_by_app?";
	public static final String ENDPOINT_GET_PBI_BY_LOC_NEARBY = "get_pbi_by_loc_nearby?";
	public static final String ENDPOINT_GET_PBI_BY_CUSTOM_SEARCH = "get_pbi_by_custom_search?";
	public static final String ENDPOINT_GET_RECENTLY_VIEWED_LISTING = "get_recently_viewed_listing?";
	public static final String ENDPOINT_GET_USER_FAVORITES = "get_user_favorites?";
	public static final String ENDPOINT_SAVE_ADD_USER_FAVORITE = "save_add_user_favorite?";
	public static final String ENDPOINT_SAVE_DELETE_USER_FAVORITE = "save_delete_user_favorite?";
	public static final String ENDPOINT_GET_PROJECT_DETAIL = "get_project_detail?";
	public static final String ENDPOINT_GET_PROJECT_REVIEWS = "get_project_reviews?";
	public static final String ENDPOINT_SAVE_ADD_USER_COMMENT = "save_add_user_comment?";
	public static final String ENDPOINT_SAVE_USER_LIKE = "save_user_like?";
	public static final String ENDPOINT_SAVE_USER_RATING = "save_user_rating?";
	public static final String ENDPOINT_GET_USER_COMMENTS = "get_user_comments?";
	public static final String ENDPOINT_SAVE_UPDATE_USER_COMMENT = "save_update_user_comment?";
	public static final String ENDPOINT_SAVE_DELETE_USER_COMMENT = "save_delete_user_comment?";
	public static final String ENDPOINT_SUBMIT_SITE_VISIT_REQUEST = "submit_site_visit_request?";
	public static final String ENDPOINT_SUBMIT_SERVICE_REQUEST = "submit_service_request?";
	public static final String ENDPOINT_SAVE_ADD_TELL_A_FRIEND = "save_add_tell_a_friend?";
	public static final String ENDPOINT_SAVE_ADD_SOCIAL_SHARING_DATA = "save_add_social_sharing_data?";
	public static final String ENDPOINT_GET_CUSTOMER_CENTER = "get_customer_center?";
	public static final String ENDPOINT_GET_PARTNER = "get_partner?";
	public static final String ENDPOINT_GET_EBROCHURE = "get_ebrochure?";
	public static final String GET_MEDIA_IMAGE_AND_VIDEO = "get_media_image_and_video?";

	// Parameters: each name ends with "=" and takes its value right after it.
	public static final String PARAM_SEPARATOR = "&";
	/** The whole pair "app_id=<encrypted app id>", filled at start. */
	public static String PARAM_APP_ID;
	public static final String PARAM_TOKEN = "token=";
	public static final String PARAM_USER_ID = "user_id=";
	public static final String PARAM_PROJ_ID = "proj_id=";
	public static final String PARAM_PAGE_NO = "page_no=";
	public static final String PARAM_CURRENT_LATITUDE = "current_latitude=";
	public static final String PARAM_CURRENT_LONGITUDE = "current_longitude=";
	public static final String PARAM_DISTANCE = "distance=";
	public static final String PARAM_CITY_NAME = "city_name=";
	public static final String PARAM_PROJECT_OWNER_ID = "project_owner_id=";
	public static final String PARAM_LIKE_FLAG = "like_flag=";
	public static final String PARAM_USER_RATING = "user_rating=";
	public static final String PARAM_USER_COMMENT = "user_comment=";
	public static final String PARAM_COMMENT_ID = "comment_id=";
	public static final String PARAM_USER_FEEDBACK = "user_feedback=";
	public static final String PARAM_USER_EMAIL = "user_email=";
	public static final String PARAM_FULL_NAME = "full_name=";
	public static final String PARAM_AUTHENTICATION_KEY = "authentication_key=";
	public static final String PARAM_OLD_AUTHENTICATION_KEY = "old_authentication_key=";
	public static final String PARAM_NEW_AUTHENTICATION_KEY = "new_authentication_key=";
	public static final String PARAM_AUTHENTICATION_MODE = "authentication_mode=";
	public static final String PARAM_SOCIAL_ID = "social_id=";
	public static final String PARAM_USER_PHOTO_URL = "user_photo_url=";
	public static final String PARAM_NETWORKS_ID = "networks_id=";
	public static final String PARAM_PHONE_NUMBER = "phone_number=";
	public static final String PARAM_MESSAGE = "message=";
	public static final String PARAM_EMAIL_ADDRESS = "email_address=";
	public static final String PARAM_REGISTRATION_NUMBER = "registration_number=";
	public static final String PARAM_UNIT_NUMBER = "unit_number=";
	public static final String PARAM_FLAG_WL = "flag_wl=";
	public static final String PARAM_FLAG_PR = "flag_pr=";
	public static final String PARAM_FLAG_DL = "flag_dl=";
	public static final String PARAM_FLAG_ERP = "flag_erp=";
	public static final String PARAM_FLAG_OTHER = "flag_other=";
	public static final String PARAM_OTHER_MESSAGE = "other_message=";
}
