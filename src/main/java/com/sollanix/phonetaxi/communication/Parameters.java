/*
 * Central constants for the driver app: company ids, region version ids, server hosts, default map
 * centres, service-area polygons, in-vehicle device settings, fixed ports, and the string names of
 * server functions, response codes and status values. Every field is static and final except
 * current_version, which starts as version_us and can be reassigned at run time as shared mutable
 * state. Nested final classes group related strings by topic.
 */
package com.sollanix.phonetaxi.communication;

public final class Parameters {

    /**
     * Company ids; compid_use_server_default_compid is 0, the same value as User.compid's "0"
     * default.
     */
    public static final int compid_macao = 1;
    public static final int compid_sf = 2;
    public static final int compid_shanghai = 3;
    public static final int compid_hk = 4;
    public static final int compid_mexico = 5;
    public static final int compid_use_server_default_compid = 0;

    /**
     * Version ids run from 1 to 3 and form a separate range from the company ids, so mexico is 5
     * as a company but 3 as a version.
     */
    public static final int version_macao = 1;
    public static final int version_us = 2;
    public static final int version_mexico = 3;
    /**
     * Not final, unlike every other field here: it starts as version_us (2), and any code that
     * reassigns it changes the value seen by all readers.
     */
    public static int current_version = version_us;

    /**
     * Host names per region. Several regions share one host: macao, hongkong and shanghai use one,
     * sf and mexico another, so switching between regions that share a host does not change the
     * server.
     */
    public static final String server_macao = "taxiserver.company-one.example";
    public static final String server_hongkong = "taxiserver.company-one.example";
    public static final String server_shanghai = "taxiserver.company-one.example";
    public static final String server_sf = "taxiserver-sf.company-two.example";
    public static final String server_mexico = "taxiserver-sf.company-two.example";

    /**
     * Default latitude and longitude for each region as float pairs; the sf and mexico longitudes
     * are negative, as usual for the western hemisphere.
     */
    public static final float defaultlat_macao = 22.187107f;
    public static final float defaultlng_macao = 113.548515f;
    public static final float defaultlat_hongkong = 22.253672f;
    public static final float defaultlng_hongkong = 114.158580f;
    public static final float defaultlat_shanghai = 31.120000f;
    public static final float defaultlng_shanghai = 121.300000f;
    public static final float defaultlat_sf = 37.775f;
    public static final float defaultlng_sf = -122.418335f;
    public static final float defaultlat_mexico = 32.503390f;
    public static final float defaultlng_mexico = -116.961940f;
    /**
     * Default flag-control device name for the mexico region; User.flag_controler_device_name
     * starts as an empty string instead.
     */
    public static final String mexico_default_flag_control_name = "linvor";

    /**
     * Each service area is a polygon held in one string. Points are separated by commas, and each
     * point is two space-separated numbers, longitude first; the macao ring's points lie near
     * defaultlng_macao and defaultlat_macao in that order. A parser must split on commas first,
     * then on the space.
     */
    public static final String region_sf = "-127.441406 49.267805,-52.207031 49.037868,-94.042969 13.410994,-124.980469 27.527758,-124.980469 -20.0,79 49,79 10,-127 -25";
    /**
     * The shanghai, hongkong and macao rings repeat their first point as the last, which closes
     * them explicitly; region_sf does not, so a consumer that needs a closed ring must close it
     * itself.
     */
    public static final String region_shanghai = "121.154029 31.403855,121.846168 31.415576,122.008216 30.851345,121.291624 30.701797,121.154029 31.403855";
    public static final String region_hongkong = "113.768921 22.573438,114.397888 22.583583,114.419861 22.151796,113.829346 22.146708,113.768921 22.573438";
    public static final String region_macao = "113.550732 22.216967,113.550861 22.215656,113.559015 22.212636,113.560688 22.21065,113.561203 22.205763,113.563478 22.199246,113.564115 22.165945,113.572955 22.169999,113.574843 22.168966,113.573384 22.165548,113.587117 22.165707,113.598533 22.134942,113.592782 22.133033,113.589692 22.126832,113.58583 22.127547,113.579736 22.122936,113.575273 22.125083,113.570466 22.116813,113.573985 22.11578,113.57347 22.113076,113.554673 22.109498,113.549008 22.113871,113.551497 22.144243,113.540769 22.15577,113.538966 22.164753,113.531585 22.180093,113.528581 22.183988,113.535361 22.188518,113.536477 22.201074,113.53313 22.212199,113.538194 22.213709,113.541198 22.213232,113.543687 22.216808,113.549008 22.216887,113.550732 22.216967";

    /**
     * Settings for an in-vehicle device reached over a wireless network: the network name, a key,
     * and two URLs on a fixed local address that are named for fetching an id and a flag.
     */
    public static final String taxiboxx_SSID = "TaxiBoxxDriver";
    public static final String taxiboxx_key = "YOUR_TAXIBOXX_KEY";
    public static final String taxiboxx_getid_url = "http://192.168.169.1/cgi-bin/getid.sh";
    public static final String taxiboxx_getflag_url = "http://192.168.169.1/cgi-bin/getflag.sh";

    public static final String OPEN_TRANSLATION = "OPEN_TRANSLATION";

    /**
     * Fixed port numbers 51708 and 51706, two apart; they are plain ints with no range check, and
     * valid ports run from 0 to 65535.
     */
    public static final int driveropenport = 51708;
    public static final int translationopenport = 51706;

    /**
     * Server function names. Most values equal their field name, but not all: getcustinfo holds
     * getCustomerInfoByOrder_requestID, LAT_LONG holds lat_long, and
     * update_driver_curr_lat_long_to_local holds a value ending in _tid. Match by value, not by
     * field name.
     */
    public static final class functionID {
        public static final String regist_US = "regist_US";
        public static final String account_profile_ws = "account_profile_ws";
        public static final String driver_buddies_ws = "driver_buddies_ws";
        public static final String logout = "logout";
        public static final String change_passcode_ws = "change_passcode_ws";
        public static final String LAT_LONG = "lat_long";

        /**
         * Several names differ only by a suffix, such as UserloginChk_US and UserloginChk_new,
         * logout and logout_new, and weekly_order_report and weekly_order_report_us; they are
         * distinct strings, not aliases.
         */
        public static final String UserloginChk_US = "UserloginChk_US";
        public static final String UserloginChk_new = "UserloginChk_new";
        public static final String logout_new = "logout_new";
        public static final String getDriverPSW = "getDriverPSW";
        public static final String getNewVersionURL = "getNewVersionURL";
        public static final String setSituation = "setSituation";
        public static final String getcustinfo = "getCustomerInfoByOrder_requestID";
        public static final String get_server_timestamp = "get_server_timestamp";
        public static final String order_request_reply = "order_request_reply";
        public static final String update_taxi_trip = "update_taxi_trip";
        public static final String update_taxi_to_available_on_server = "update_taxi_to_available_on_server";
        public static final String verify_passcode_ws = "verify_passcode_ws";
        public static final String check_isaccount_login = "check_isaccount_login";
        public static final String check_account_is_approved = "check_account_is_approved";
        public static final String get_fixed_district_price_by_compid = "get_fixed_district_price_by_compid";
        public static final String get_districts_by_compid = "get_districts_by_compid";
        public static final String get_fixed_fare_zone = "get_fixed_fare_zone";
        public static final String get_taxifare_details = "get_taxifare_details";
        public static final String daily_report_ws = "daily_report_ws";
        public static final String daily_order_report_us = "daily_order_report_us";
        public static final String weekly_order_report_us = "weekly_order_report_us";
        public static final String get_car_type_by_compid = "get_car_type_by_compid";
        public static final String update_customer_pick_up_time_on_server = "update_customer_pick_up_time_on_server";
        public static final String update_order_completion_status_on_server = "update_order_completion_status_on_server";
        public static final String get_buddy_names_ws = "get_buddy_names_ws";
        public static final String get_flag_taxinumber = "get_flag_taxinumber";
        public static final String insert_error_log = "insert_error_log";
        public static final String get_company_info = "get_company_info";
        public static final String join_manager = "join_manager";
        public static final String get_additional_fee_reasons = "get_additional_fee_reasons";
        public static final String weekly_order_report = "weekly_order_report";
        public static final String recent_order_report = "recent_order_report";
        public static final String check_taxi_response = "check_taxi_response";
        public static final String find_near_taxies = "find_near_taxies";
        public static final String get_order_cancel_reasons = "get_order_cancel_reasons";
        public static final String cancel_Order = "cancel_Order";
		public static final String get_fixed_fare_zone_by_compid = "get_fixed_fare_zone_by_compid";
		public static final String get_driver_account_info = "get_driver_account_info";
		public static final String get_driver_account_type = "get_driver_account_type";
		public static final String insert_taxi_trip = "insert_taxi_trip";
		public static final String insert_taxi_trip_fare = "insert_taxi_trip_fare";
		public static final String insert_trip_fare = "insert_trip_fare";
		public static final String update_driver_account_info = "update_driver_account_info";
		public static final String insert_driver_bank_info = "insert_driver_bank_info";
		public static final String get_driver_bank_info = "get_driver_bank_info";
		public static final String update_driver_bank_info = "update_driver_bank_info";
        public static final String get_advanced_orders = "get_advanced_orders";
        public static final String has_uncompleted_advanced_orders_today = "has_uncompleted_advanced_orders_today";
        public static final String has_advanced_orders_within_one_hour = "has_advanced_orders_within_one_hour";
        public static final String has_advanced_orders_start_one_hour = "has_advanced_orders_start_one_hour";
        public static final String update_advanced_order_start = "update_advanced_order_start";
        public static final String get_cities = "get_cities";
        public static final String get_latest_situations = "get_latest_situations";
        
        public static final String update_ipaddr_for_android = "update_ipaddr_for_android";
		public static final String update_driver_curr_lat_long_to_local = "update_driver_curr_lat_long_to_local_tid";
		public static final String get_toll_fee_zone = "get_toll_fee_zone";
        public static final String get_default_driver_by_deviceid = "get_default_driver_by_deviceid";

        /**
         * Upper-case field names in this group still map to lower-case values.
         */
        public static final String GET_XMPP_CONFIG_INFO = "get_xmpp_config_info";
        public static final String get_config_info = "get_config_info";
        public static final String GET_ONLINE_DRIVER_CUSTOMER_JABBER_INFO = "get_online_driver_customer_jabber_info";
		public static final String GET_COUNTRY_CODE = "get_country_code";
        public static final String GET_ONLINE_OPERATOR_JABBER_INFO_MODIFICATION = "get_online_operator_jabber_info_modification";
    }

    public static final class actiontype {

    }

    /**
     * Response codes are compared by string equality; RequestResult.parseResponseCode2MsgId maps
     * three of them to string resources.
     */
    public static final class responseType {
        public static final String SUCCESS = "SUCCESS";
        public static final String USER_EXIST = "USER_EXIST";
        public static final String MOBILE_EXIST = "MOBILE_EXIST";
        public static final String EMAIL_NOT_FOUND = "EMAIL_NOT_FOUND";
        public static final String EMAIL_SENT = "EMAIL_SENT";
        public static final String INVALID_TOKEN = "INVALID_TOKEN";
        public static final String NO_EMAIL = "NO_EMAIL";
        public static final String NO_RIDES = "NO_RIDES";
        public static final String NO_DATA_EXIST = "NO_DATA_EXIST";
        public static final String FAILURE = "FAILURE";
        public static final String POST_DATA_EMPTY = "POST_DATA_EMPTY";

        /**
         * Unlike the codes around it, this value is a readable English message, not an upper-case
         * token; equality checks must use the constant, since a literal "NO_INTERNET" would not
         * match.
         */
        public static final String NO_INTERNET = "Can't connect to server!";
        public static final String JSON_ERROR = "JSON_ERROR";
        public static final String NO_DATA = "NO_DATA";
        public static final String NO_RECORD_FOUND = "NO_RECORD_FOUND";
        public static final String DATA_NOT_FOUND = "DATA_NOT_FOUND";
        public static final String LOCATION_NOT_FOUND = "LOCATION_NOT_FOUND";
        public static final String NO_CARD = "NO_CARD";
        public static final String PAYMENT_UNSUCCESSFULL = "PAYMENT_UNSUCCESSFULL";
        public static final String NOT_PREAUTHORIZED = "NOT_PREAUTHORIZED";
        public static final String CARD_NOT_PREAUTHORIZED = "CARD_NOT_PREAUTHORIZED";

        /**
         * Reply outcomes, kept apart from the error codes above.
         */
        public static final String ACCEPTED = "ACCEPTED";
        public static final String REJECTED = "REJECTED";
    }

    /**
     * Two status names for popular locations.
     */
    public static final class PopularLocationStatus {
        public static final String NEW = "NEW";
        public static final String UPDATED = "UPDATED";
    }

    /**
     * Three progress states; UPDATED has the same text as PopularLocationStatus.UPDATED, so the
     * two compare equal as strings.
     */
    public static final class FFZStatus {
        public static final String NOT_UPDATE = "NOT_UPDATE";
        public static final String UPDATING = "UPDATING";
        public static final String UPDATED = "UPDATED";
    }

    /**
     * One-letter flag kinds, "B" and "W".
     */
    public static final class FlagType {
        public static final String BLURTOOTH = "B";
        public static final String WIFI = "W";
    }
}
