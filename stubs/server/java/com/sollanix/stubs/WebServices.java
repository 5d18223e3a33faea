package com.sollanix.stubs;

import com.sollanix.stubs.DispatchServer.Driver;
import com.sollanix.stubs.DispatchServer.Order;
import com.sollanix.stubs.DispatchServer.Response;
import com.sollanix.stubs.DispatchServer.Session;
import com.sollanix.stubs.DispatchServer.Taxi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the dispatch centre's web services (.../index.php/driver/webservice_driver_android/
 * &lt;function&gt; and .../index.php/webservice/&lt;function&gt;): each answer is computed from the
 * {@link DispatchServer}'s state and the request, in the shapes HttpClientUtil parses: a bare object
 * for a bean, an array for a list, {"response":"SUCCESS"} or another code for a status, and
 * "login_error" for the login calls' reasons. For tests and the start only.
 */
class WebServices {
    static final String NO_DEVICE = "Sorry we can not get your device ID, please try again later.";
    static final String BAD_ACCOUNT = "Incorrect AccountID/Passcode, Please correct!!";
    static final String NOT_APPROVED = "Sorry your register is still not approved.";
    static final String OTHER_CITY = "Phone has been registed in other city!!";
    static final String NO_TAXI = "Your taxi does not exist in our database!!";
    static final String VERSION_UPDATE = "VERSION_UPDATE";

    private final DispatchServer srv;
    private final long startTime = System.currentTimeMillis();

    WebServices(DispatchServer srv) {
        this.srv = srv;
    }

    String call(String fn, Map<String, String> q) throws Exception {
        synchronized (srv) {
            return answer(fn, q).toString();
        }
    }

    private Object answer(String fn, Map<String, String> q) throws Exception {
        Driver d = srv.getDriverByUid(first(q, "uid", "driverUid", "driveruid"));
        switch (fn) {
        case "get_xmpp_config_info":
            return new JSONObject().put("host", srv.xmppHost).put("port", srv.xmppPort)
                    .put("service_provider", srv.xmppDomain);
        case "get_online_operator_jabber_info_modification":
            return receivers(XmppDispatcher.OPERATOR_UID, srv.xmpp().operatorJid(), "");
        case "get_online_driver_customer_jabber_info": {
            Order o = orderByRequest(q.get("order_request_id"));
            return o == null ? status("NO_DATA_EXIST") : receivers(o.customerUid, o.customerJabberId, "" + o.id);
        }
        case "get_default_driver_by_deviceid": {
            String acc = defaultAccount(s(q, "deviceid"));
            return acc == null ? status("NO_DATA_EXIST")
                    : new JSONObject().put("defaultdid", s(q, "deviceid")).put("accountID", acc);
        }
        case "getDriverPSW": {
            String pw = srv.exitPasswords.containsKey(s(q, "compid")) ? srv.exitPasswords.get(s(q, "compid"))
                    : srv.exitPasswords.get("");
            return pw == null ? status("NO_DATA_EXIST") : new JSONObject().put("pwd", pw);
        }
        case "check_isaccount_login": {
            Session se = srv.sessions.get(s(q, "accountid"));
            if (se == null || se.hostname.equalsIgnoreCase(s(q, "deviceid"))) {
                return status("FAILURE").put("login_error", "NOT_LOGGED_IN");
            }
            return user(srv.drivers.get(se.accountId), se, srv.taxis.get(se.taxiNumber));
        }
        case "UserloginChk_new":
            return login(q, false);
        case "UserloginChk_US":
            return login(q, true);
        case "get_flag_taxinumber": {
            JSONArray a = new JSONArray();
            for (Taxi t : srv.taxis.values()) {
                if (!t.deviceId.isEmpty() && sameCompany(t.compid, s(q, "compid"))) {
                    a.put(new JSONObject().put("device_id", t.deviceId).put("taxinumber", t.number)
                            .put("devicetype", t.deviceType));
                }
            }
            return a;
        }
        case "get_config_info":
            if (d == null) {
                return status("NO_DATA_EXIST");
            }
            return new JSONObject().put("driver_accept", srv.driverAcceptSeconds)
                    .put("currency_symbol", srv.currencySymbol).put("has_bank_info", d.hasBankInfo ? 1 : 0)
                    .put("last_document_version", srv.lastDocumentVersion)
                    .put("read_document_version", d.readDocumentVersion);
        case "get_driver_account_type":
            return new JSONArray().put(new JSONObject().put("id", 1).put("typename", "Individual"))
                    .put(new JSONObject().put("id", 2).put("typename", "Company"));
        case "insert_driver_bank_info":
        case "update_driver_bank_info":
            if (d == null) {
                return status("FAILURE");
            }
            if (fn.startsWith("insert") && (s(q, "bank_name").isEmpty() || s(q, "bank_account_number").isEmpty())) {
                return status("POST_DATA_EMPTY");
            }
            for (String k : new String[] {"bank_name", "bank_address", "bank_account_number",
                    "bank_routing_number", "email_address", "typeid"}) {
                if (!s(q, k).isEmpty()) {
                    d.bank.put(k, s(q, k));
                }
            }
            d.hasBankInfo = d.hasBankInfo || fn.startsWith("insert");
            d.readDocumentVersion = num(s(q, "read_document_version"), d.readDocumentVersion);
            return status("SUCCESS");
        case "get_country_code":
            return countries(s(q, "lang_type"));
        case "get_driver_account_info":
            return d == null ? status("NO_DATA_EXIST") : new JSONObject().put("phone", d.phone)
                    .put("file_url", d.fileUrl).put("workingid_url", d.workingIdUrl)
                    .put("secondtaxinumber", d.secondTaxiNumber);
        case "get_car_type_by_compid": {
            JSONArray a = new JSONArray();
            for (String[] c : srv.carTypes) {
                if (sameCompany(c[0], s(q, "compid"))) {
                    a.put(new JSONObject().put("compid", num(c[0], 0)).put("id", num(c[1], 0))
                            .put("name", c[2]).put("two_area_license", c[3]));
                }
            }
            return a;
        }
        case "update_driver_account_info":
            if (d == null) {
                return status("FAILURE");
            }
            if (phoneTaken(s(q, "phone"), d)) {
                return status("MOBILE_EXIST");
            }
            d.phone = q.getOrDefault("phone", d.phone);
            d.secondTaxiNumber = q.getOrDefault("secondtaxinumber", d.secondTaxiNumber);
            d.fileUrl = q.containsKey("file_url") ? decoded(q.get("file_url")) : d.fileUrl;
            d.workingIdUrl = q.containsKey("workingid_url") ? decoded(q.get("workingid_url")) : d.workingIdUrl;
            return status("SUCCESS");
        case "regist_US":
            return register(q);
        case "check_account_is_approved": {
            Driver a = srv.drivers.get(s(q, "accountid"));
            return status(a == null ? "NO_DATA_EXIST" : a.approved ? "SUCCESS" : "NOT_APPROVED");
        }
        case "insert_trip_fare": {
            Map<String, String> trip = srv.trips.get(s(q, "tripid"));
            if (trip == null) {
                return status("FAILURE");
            }
            for (String k : new String[] {"fare", "additionalfee", "bookingfee", "tippercentage", "totalfare"}) {
                trip.put(k, s(q, k));
            }
            return status("SUCCESS").put("fareid", s(q, "tripid"));
        }
        case "insert_error_log": {
            Map<String, String> log = new LinkedHashMap<String, String>(q);
            log.put("errorlog", decoded(s(q, "errorlog")));
            log.put("time", "" + System.currentTimeMillis());
            srv.errorLogs.add(log);
            return status("SUCCESS");
        }
        case "get_taxifare_details": {
            JSONObject o = status("SUCCESS");
            for (Map.Entry<String, String> e : srv.fareDetails.entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
            return o;
        }
        case "weekly_order_report":
            return weekly(d, s(q, "startdate"));
        case "daily_report_ws":
            return daily(d);
        case "cancel_Order": {
            Order o = srv.orders.get(num(s(q, "orderID"), -1));
            if (o == null) {
                o = orderByRequest(q.get("order_requestID"));
            }
            if (o == null) {
                return status("NO_DATA_EXIST");
            }
            if (o.status.equals("COMPLETED") || o.status.equals("CANCELLED")) {
                return status("FAILURE");
            }
            o.status = "CANCELLED";
            o.cancelledBy = "driver";
            return status("SUCCESS");
        }
        case "setSituation": {
            String type = s(q, "stype");
            if (d == null || !type.matches("[1-4]")) {
                return status("FAILURE");
            }
            srv.situations.add(situation(type, s(q, "cur_lat"), s(q, "cur_long"), d.uid));
            return status("SUCCESS");
        }
        case "logout":
            if (d == null) {
                return status("FAILURE");
            }
            Session gone = srv.sessions.remove(d.accountId);
            if (gone != null && srv.taxis.containsKey(gone.taxiNumber)) {
                srv.taxis.get(gone.taxiNumber).status = "0";
            }
            return status("SUCCESS");
        case "update_driver_curr_lat_long_to_local_tid": {
            Taxi t = taxiByTid(s(q, "tid"));
            if (t == null) {
                return status("FAILURE");
            }
            t.lat = dbl(s(q, "current_lat"));
            t.lng = dbl(s(q, "current_lon"));
            Map<String, String> p = new LinkedHashMap<String, String>(q);
            p.put("time", "" + System.currentTimeMillis());
            srv.positions.add(p);
            return status("SUCCESS");
        }
        case "account_profile_ws": {
            if (d == null) {
                return status("FAILURE");
            }
            if ("update".equals(q.get("functionality"))) {
                if (s(q, "phone_number").isEmpty() || phoneTaken(s(q, "phone_number"), d)) {
                    return status("FAILURE");
                }
                d.phone = s(q, "phone_number");
                return profile(d, status("SUCCESS"));
            }
            return new JSONObject().put("acc_info", profile(d, new JSONObject()));
        }
        case "update_order_completion_status_on_server": {
            Taxi t = srv.taxis.get(s(q, "taxiNumber"));
            if (t != null) {
                t.status = s(q, "taxi_flag_local");
            }
            String id = s(q, "current_order_id_local");
            if (id.isEmpty() || id.equals("0")) {
                return status("SUCCESS");
            }
            Order o = srv.orders.get(num(id, -1));
            if (o == null) {
                return status("NO_DATA_EXIST");
            }
            o.status = "COMPLETED";
            o.completedAt = System.currentTimeMillis();
            return status("SUCCESS");
        }
        case "update_taxi_to_available_on_server": {
            Taxi t = srv.taxis.get(s(q, "taxiNumber"));
            if (t == null) {
                return status("FAILURE");
            }
            t.status = s(q, "taxi_status");
            return status("SUCCESS");
        }
        case "insert_taxi_trip": {
            if (d == null) {
                return status("FAILURE");
            }
            Map<String, String> trip = args(q);
            String rowid = "" + srv.nextTrip++;
            trip.put("rowid", rowid);
            trip.put("pickup_time", "" + System.currentTimeMillis());
            srv.trips.put(rowid, trip);
            return status("SUCCESS").put("rowid", rowid);
        }
        case "update_taxi_trip": {
            Map<String, String> trip = srv.trips.get(s(q, "row_id"));
            if (trip == null) {
                return status("FAILURE");
            }
            trip.putAll(args(q));
            trip.put("dropoff_time", "" + System.currentTimeMillis());
            return status("SUCCESS");
        }
        case "order_request_reply":
            return reply(q);
        case "check_taxi_response": {
            Response r = response(s(q, "taxi_response_id"));
            return status(r != null && r.status == num(s(q, "taxi_response_status"), -1) ? "SUCCESS" : "FAILURE");
        }
        case "getCustomerInfoByOrder_requestID": {
            Order o = orderByRequest(q.get("order_requestid"));
            if (o == null) {
                return status("NO_DATA_EXIST");
            }
            if (o.acceptedResponse == null || o.status.equals("CANCELLED")) {
                return status("FAILURE");
            }
            return new JSONObject().put("last_name", o.customerName).put("mobile", o.customerPhone)
                    .put("jabberid", o.customerJabberId).put("orderid", "" + o.id);
        }
        case "update_customer_pick_up_time_on_server": {
            Order o = srv.orders.get(num(s(q, "last_order_id"), -1));
            if (o == null) {
                return status("NO_DATA_EXIST");
            }
            o.pickedUpAt = System.currentTimeMillis();
            return status("SUCCESS");
        }
        case "update_ipaddr_for_android":
            if (!s(q, "uid").equals("0") && d == null) {
                return status("FAILURE");
            }
            srv.deviceJabberIds.put(s(q, "hostname"), s(q, "jabber_id"));
            return status("SUCCESS");
        case "get_latest_situations": {
            JSONArray a = new JSONArray();
            long now = System.currentTimeMillis();
            for (Map<String, String> si : srv.situations) {
                long ts = Long.parseLong(si.get("timestamp"));
                if (now - ts < 30 * 60 * 1000L) {
                    a.put(new JSONObject().put("type", si.get("type")).put("lat", dbl(si.get("lat")))
                            .put("lng", dbl(si.get("lng"))).put("timestamp", ts));
                }
            }
            return a;
        }
        case "get_server_timestamp":
            return new JSONArray().put(new JSONObject().put("timestamp", System.currentTimeMillis()));
        case "get_company_info": {
            Long t = srv.fixedFareTimes.get(s(q, "compid"));
            return new JSONObject().put("last_fixed_fare_update_time", t == null ? startTime : t);
        }
        case "get_fixed_district_price_by_compid": {
            if (srv.failingPriceDownloads > 0) {
                srv.failingPriceDownloads--;
                return status("FAILURE");
            }
            JSONArray a = new JSONArray();
            for (String[] f : srv.fixedFares) {
                if (sameCompany(f[0], s(q, "compid"))) {
                    a.put(new JSONObject().put("start_locid", f[1]).put("end_locid", f[2]).put("price", f[3])
                            .put("return_price", f[4]).put("round_trip_price", f[5]).put("car_typeid", f[6]));
                }
            }
            return a;
        }
        case "get_advanced_orders":
            return advancedOrders(d);
        default:
            return status("UNKNOWN_FUNCTION");
        }
    }

    // ---------------------------------------------------------------- login and registration

    private JSONObject login(Map<String, String> q, boolean us) throws Exception {
        String acc = s(q, "account_id");
        String host = s(q, "hostname");
        if (host.isEmpty() || host.equals("null")) {
            return loginError(NO_DEVICE);
        }
        Driver d = srv.drivers.get(acc);
        if (d == null) {
            return loginError(BAD_ACCOUNT);
        }
        if (us) {
            if (!d.approved) {
                return loginError(NOT_APPROVED);
            }
            String c = s(q, "compid");
            if (!c.isEmpty() && !c.equals("0") && !c.equals(d.compid)) {
                return loginError(OTHER_CITY);
            }
            if (!s(q, "versioncode").isEmpty() && num(s(q, "versioncode"), 0) < srv.minVersionCode) {
                return loginError(VERSION_UPDATE);
            }
        }
        Taxi t = null;
        for (Taxi x : srv.taxis.values()) {
            if (x.deviceId.equalsIgnoreCase(host)) {
                t = x;
            }
        }
        String deviceDriver = defaultAccount(host);
        if (t == null && host.equalsIgnoreCase(d.accountId)) {
            t = srv.taxis.get(d.taxiNumber);
        } else if (t == null && deviceDriver != null) {
            t = srv.taxis.get(srv.drivers.get(deviceDriver).taxiNumber);
        }
        if (t == null) {
            return loginError(NO_TAXI);
        }
        Session old = srv.sessions.get(acc);
        Session se = new Session();
        se.accountId = acc;
        se.uid = d.uid;
        se.hostname = host;
        se.taxiNumber = t.number;
        se.token = UUID.randomUUID().toString();
        se.online = !"N".equals(q.get("changetoonline"));
        se.since = System.currentTimeMillis();
        srv.sessions.put(acc, se);
        if (se.online) {
            t.status = "2";
        }
        t.lat = dbl(s(q, "latitude"));
        t.lng = dbl(s(q, "longitude"));
        if (!us && old != null && !old.hostname.equalsIgnoreCase(host)) { // edition 1 acts on it
            srv.xmpp().forceLogout(acc, host);
        }
        return user(d, se, t);
    }

    private JSONObject user(Driver d, Session se, Taxi t) throws Exception {
        return status("SUCCESS").put("accountID", d.accountId).put("driverName", d.name).put("driverUid", d.uid)
                .put("taxiNumber", t == null ? d.taxiNumber : t.number).put("jabber_id", d.jabberId)
                .put("jabber_password", d.jabberPassword).put("status", se.online ? "1" : "0")
                .put("last_order_id", d.lastOrderId).put("tid", t == null ? "0" : t.tid)
                .put("avg_rating", d.avgRating).put("compid", d.compid).put("car_typeid", d.carTypeId)
                .put("flag_controler_device_name", t == null || t.deviceId.isEmpty() ? "" : t.deviceName)
                .put("token", se.token);
    }

    private JSONObject register(Map<String, String> q) throws Exception {
        String acc = s(q, "account_id");
        if (acc.isEmpty() || s(q, "name").isEmpty() || s(q, "registtaxinumber").isEmpty()
                || s(q, "workingid_url").isEmpty()) {
            return status("POST_DATA_EMPTY");
        }
        if (srv.drivers.containsKey(acc)) {
            return status("USER_EXIST");
        }
        if (phoneTaken(s(q, "phone"), null)) {
            return status("MOBILE_EXIST");
        }
        String compid = s(q, "compid");
        Driver d = srv.addDriver(acc, s(q, "name"), s(q, "phone"), s(q, "registtaxinumber"), compid);
        d.approved = false;
        d.email = s(q, "driver_email");
        d.managerEmail = s(q, "manager_email");
        d.carTypeId = q.getOrDefault("car_typeid", d.carTypeId);
        d.secondTaxiNumber = s(q, "secondtaxinumber");
        d.fileUrl = decoded(s(q, "file_url"));
        d.workingIdUrl = decoded(s(q, "workingid_url"));
        if (!srv.taxis.containsKey(d.taxiNumber)) {
            srv.addTaxi(d.taxiNumber, compid, "", "", "");
        }
        return status("SUCCESS");
    }

    // ---------------------------------------------------------------- orders

    private JSONObject reply(Map<String, String> q) throws Exception {
        Response r = response(s(q, "taxi_response_id"));
        Order o = r == null ? null : orderOf(r);
        if (o == null) {
            return status("NO_DATA_EXIST");
        }
        if (o.status.equals("CANCELLED")) {
            return status("CANCEL");
        }
        int st = num(s(q, "taxi_response_status"), -1);
        boolean mine = o.acceptedResponse != null && o.acceptedResponse == r.id;
        if (st == 1) {
            if (o.acceptedResponse != null && !mine) {
                return status("FAILURE");
            }
            o.acceptedResponse = r.id;
            o.status = "ACCEPTED";
            Driver d = srv.getDriverByUid(r.uid);
            if (d != null) {
                d.lastOrderId = "" + o.id;
            }
        } else if (st == 2) {
            if (mine) {
                return status("FAILURE");
            }
        } else if (st == 5) {
            if (!mine) {
                return status("FAILURE");
            }
            o.status = "PICKED_UP";
        } else {
            return status("FAILURE");
        }
        r.status = st;
        return status("SUCCESS");
    }

    private JSONArray advancedOrders(Driver d) throws Exception {
        JSONArray a = new JSONArray();
        for (Order o : srv.orders.values()) {
            for (Response r : o.responses.values()) {
                if (d != null && o.pickupTime != null && r.uid.equals(d.uid) && r.status != 2) {
                    JSONObject j = new JSONObject().put("orderid", o.id).put("order_requestid", o.requestId)
                            .put("set_pickup_time", o.pickupTime).put("pay_type", o.payType)
                            .put("cancel", o.status.equals("CANCELLED") ? 1 : 0).put("cancelby", o.cancelledBy)
                            .put("completion_status", o.status.equals("COMPLETED") ? 1 : 0)
                            .put("pick_up_lat", o.pickupLat).put("pick_up_long", o.pickupLng)
                            .put("uid", num(o.customerUid, 0)).put("jabber_id", o.customerJabberId)
                            .put("last_name", o.customerName).put("mobile", o.customerPhone)
                            .put("two_area_flag", o.twoAreaFlag).put("source_address", o.pickupAddress)
                            .put("destination_address", o.destinationAddress)
                            .put("ch_traditional_source_address", o.pickupAddress)
                            .put("ch_traditional_destination_address", o.destinationAddress)
                            .put("taxi_responseid", r.id);
                    if (o.destinationLat != null) {
                        j.put("destination_lat", o.destinationLat).put("destination_long", o.destinationLng);
                    }
                    a.put(j);
                }
            }
        }
        return a;
    }

    private Response response(String id) {
        int n = num(id, -1);
        for (Order o : srv.orders.values()) {
            if (o.responses.containsKey(n)) {
                return o.responses.get(n);
            }
        }
        return null;
    }

    private Order orderOf(Response r) {
        for (Order o : srv.orders.values()) {
            if (o.responses.get(r.id) == r) {
                return o;
            }
        }
        return null;
    }

    private Order orderByRequest(String requestId) {
        int n = num(requestId, -1);
        for (Order o : srv.orders.values()) {
            if (o.requestId == n) {
                return o;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reports

    /** What a finished trip earned: its recorded total fare, else its order's fee, else 0. */
    private double amount(Map<String, String> trip) {
        if (!s(trip, "totalfare").isEmpty()) {
            return dbl(trip.get("totalfare"));
        }
        Order o = srv.orders.get(num(s(trip, "order_id"), -1));
        return o == null ? 0 : dbl(o.fee);
    }

    private JSONObject daily(Driver d) throws Exception {
        if (d == null) {
            return status("FAILURE");
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String today = day.format(new Date());
        JSONArray a = new JSONArray();
        for (Map<String, String> trip : srv.trips.values()) {
            if (d.uid.equals(trip.get("driveruid")) && trip.containsKey("dropoff_time")) {
                Date end = new Date(Long.parseLong(trip.get("dropoff_time")));
                if (day.format(end).equals(today)) {
                    a.put(new JSONObject().put("Tservicefee", String.format(Locale.US, "%.2f", amount(trip)))
                            .put("Tcreatedtime", time.format(end)));
                }
            }
        }
        return new JSONObject().put("dailyreport", a);
    }

    private Object weekly(Driver d, String startdate) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(day.parse(startdate));
        } catch (Exception e) {
            return status("FAILURE");
        }
        if (d == null) {
            return status("FAILURE");
        }
        JSONArray a = new JSONArray();
        for (int i = 0; i < 7; i++) {
            String date = day.format(c.getTime());
            double total = 0;
            for (Map<String, String> trip : srv.trips.values()) {
                if (d.uid.equals(trip.get("driveruid")) && trip.containsKey("dropoff_time")
                        && day.format(new Date(Long.parseLong(trip.get("dropoff_time")))).equals(date)) {
                    total += amount(trip);
                }
            }
            a.put(new JSONObject().put("date", date).put("total", String.format(Locale.US, "%.2f", total)));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return a;
    }

    // ---------------------------------------------------------------- small helpers

    /** The default driver of a device: bound device, else the driver of the taxi it controls, else a phone registered by that MAC. */
    private String defaultAccount(String device) {
        for (Map.Entry<String, String> e : srv.devices.entrySet()) {
            if (e.getKey().equalsIgnoreCase(device)) {
                return e.getValue();
            }
        }
        for (Taxi t : srv.taxis.values()) {
            if (!t.deviceId.isEmpty() && t.deviceId.equalsIgnoreCase(device)) {
                for (Driver d : srv.drivers.values()) {
                    if (t.number.equals(d.taxiNumber)) {
                        return d.accountId;
                    }
                }
            }
        }
        return srv.drivers.containsKey(device) ? device : null;
    }

    private Taxi taxiByTid(String tid) {
        for (Taxi t : srv.taxis.values()) {
            if (t.tid.equals(tid)) {
                return t;
            }
        }
        return null;
    }

    private boolean phoneTaken(String phone, Driver self) {
        for (Driver d : srv.drivers.values()) {
            if (d != self && !phone.isEmpty() && phone.equals(d.phone)) {
                return true;
            }
        }
        return false;
    }

    static Map<String, String> situation(String type, String lat, String lng, String uid) {
        Map<String, String> si = new LinkedHashMap<String, String>();
        si.put("type", type);
        si.put("lat", lat);
        si.put("lng", lng);
        si.put("timestamp", "" + System.currentTimeMillis());
        si.put("uid", uid);
        return si;
    }

    private static JSONObject profile(Driver d, JSONObject o) throws Exception {
        return o.put("name", d.name).put("address", d.address).put("accountID", d.accountId).put("phone", d.phone);
    }

    private static JSONObject receivers(String uid, String jid, String orderid) throws Exception {
        return new JSONObject().put("receiver",
                new JSONArray().put(new JSONObject().put("uid", uid).put("jabber_id", jid).put("orderid", orderid)));
    }

    private static JSONArray countries(String lang) throws Exception {
        String[][] rows = {{"1", "+1", "USA", "美国", "美國"}, {"2", "+52", "Mexico", "墨西哥", "墨西哥"},
            {"3", "+853", "Macao", "澳门", "澳門"}, {"4", "+852", "Hong Kong", "香港", "香港"},
            {"5", "+86", "China", "中国", "中國"}};
        JSONArray a = new JSONArray();
        for (String[] r : rows) {
            String name = lang.equals("chinese_simplified") ? r[3] : lang.equals("chinese_traditional") ? r[4] : r[2];
            a.put(new JSONObject().put("country_id", r[0]).put("countrycode", r[1]).put("country_name", name)
                    .put("country_name_eng", r[2]));
        }
        return a;
    }

    private static boolean sameCompany(String compid, String asked) {
        return asked.isEmpty() || asked.equals("0") || asked.equals(compid);
    }

    /** The request's own arguments, without the token and compid every call carries. */
    private static Map<String, String> args(Map<String, String> q) {
        Map<String, String> m = new LinkedHashMap<String, String>(q);
        m.remove("token");
        m.remove("compid");
        return m;
    }

    /** The app URL-encodes some values before the URL encodes them again: undo the second layer. */
    private static String decoded(String v) {
        return v != null && v.contains("%") ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v == null ? "" : v;
    }

    private static JSONObject status(String code) throws Exception {
        return new JSONObject().put("response", code);
    }

    private static JSONObject loginError(String message) throws Exception {
        return status("FAILURE").put("login_error", message);
    }

    private static String first(Map<String, String> q, String... keys) {
        for (String k : keys) {
            if (q.containsKey(k)) {
                return q.get(k);
            }
        }
        return "";
    }

    private static String s(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static int num(String v, int dflt) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static double dbl(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
