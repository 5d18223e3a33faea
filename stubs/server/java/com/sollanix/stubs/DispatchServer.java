package com.sollanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the taxi company's dispatch centre: its web services (HTTPS on 443,
 * /taxiapp/trunk/index.php/...), its file store (/xmppfiles/, HTTPS on 443 and plain HTTP on 8080),
 * its xmppbridge servlet (HTTP 8080), its upload plugin (HTTP 9090) and, through {@link
 * XmppDispatcher}, the operator that sends orders and notices over the XMPP server (prosody, see
 * stubs/prosody). A control endpoint on 8080 (/control/...) and the public methods below let a test,
 * the start or a person seed the state, dispatch orders and read back what the app sent. Every
 * web-service answer is computed by {@link WebServices} from this state and the request.
 * For tests and the start only (test scope); not part of the app.
 */
public class DispatchServer {

    /** A driver account as the dispatch centre keeps it. Fields are public so a test can adjust them. */
    public static class Driver {
        public String accountId, uid, name, phone, email = "", managerEmail = "", address = "";
        public String jabberId, jabberPassword, taxiNumber, secondTaxiNumber = "", compid, carTypeId = "1";
        public String fileUrl = "", workingIdUrl = "", lastOrderId = "0", avgRating = "0";
        public boolean approved = true;
        public boolean hasBankInfo;
        public int readDocumentVersion;
        public final Map<String, String> bank = new LinkedHashMap<String, String>();
    }

    /** A taxi; deviceId is its flag controller (Bluetooth meter or TaxiBoxx MAC), type "F" or "T". */
    public static class Taxi {
        public String number, tid, compid, deviceId = "", deviceType = "", deviceName = "";
        public String status = "2";
        public double lat, lng;
    }

    /** A logged-in driver. online is false for the US auto login (changetoonline=N). */
    public static class Session {
        public String accountId, uid, hostname, taxiNumber, token;
        public boolean online;
        public long since;
    }

    /** A taxi's answer to an order request: status 0 none yet, 1 accepted, 2 rejected, 5 picked up. */
    public static class Response {
        public int id, status;
        public String uid;
    }

    /** An order with its customer, places, fee and the request sent to taxis. */
    public static class Order {
        public int id, requestId;
        public String customerUid, customerName, customerPhone, customerJabberId;
        public String pickupAddress, destinationAddress = "", nearbyAddress, custDesc = "";
        public double pickupLat, pickupLng, nearbyLat, nearbyLng;
        public Double destinationLat, destinationLng;
        public String fee = "10", serviceFee = "0", payType = "cash", isFromOP = "1", twoAreaFlag = "N";
        /** For an advanced order, the pickup time in seconds; null for a normal order. */
        public Long pickupTime;
        /** NEW, ACCEPTED, PICKED_UP, COMPLETED or CANCELLED. */
        public String status = "NEW";
        public String cancelledBy = "";
        public Integer acceptedResponse;
        public long createdAt, pickedUpAt, completedAt;
        public final Map<Integer, Response> responses = new LinkedHashMap<Integer, Response>();
    }

    /** Server-side settings a test may change. */
    public String publicHost = "127.0.0.1";
    public String xmppHost = "127.0.0.1";
    public int xmppPort = 5222;
    public String xmppDomain = "localhost";
    public int driverAcceptSeconds = 15;
    public String currencySymbol = "$";
    /** The customer's voice memo (a file URL) that new orders carry as cust_desc; "" for none. */
    public String custDesc = "";
    /** How many of the next price downloads (get_fixed_district_price_by_compid) fail. */
    public int failingPriceDownloads = 0;
    public int lastDocumentVersion = 1;
    public int minVersionCode = 0;
    /** The largest file the upload plugin takes, in bytes. */
    public int uploadLimit = 10 << 20;

    final int httpsPort, bridgePort, uploadPort;
    final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();
    final Map<String, Taxi> taxis = new LinkedHashMap<String, Taxi>();
    final Map<String, String> devices = new LinkedHashMap<String, String>();
    final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
    final Map<String, Map<String, String>> trips = new LinkedHashMap<String, Map<String, String>>();
    final List<Map<String, String>> situations = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> errorLogs = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> bridgePushes = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> positions = new ArrayList<Map<String, String>>();
    final List<String> calls = new ArrayList<String>();
    final Map<String, String> deviceJabberIds = new LinkedHashMap<String, String>();
    final Map<String, String> exitPasswords = new LinkedHashMap<String, String>();
    final Map<String, String> fareDetails = new LinkedHashMap<String, String>();
    final List<String[]> carTypes = new ArrayList<String[]>();
    final List<String[]> fixedFares = new ArrayList<String[]>();
    final Map<String, Long> fixedFareTimes = new LinkedHashMap<String, Long>();
    final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    final List<String> uploads = new ArrayList<String>();
    int nextUid = 101, nextTid = 1, nextOrder = 1001, nextRequest = 5001, nextResponse = 9001;
    int nextCustomer = 701, nextTrip = 1, nextUpload = 1;

    private final WebServices services = new WebServices(this);
    private final XmppDispatcher xmpp = new XmppDispatcher(this);
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private ExecutorService executor;

    /** The ports the app's URLs name: HTTPS 443, bridge 8080, upload 9090. */
    public DispatchServer() {
        this(443, 8080, 9090);
    }

    public DispatchServer(int httpsPort, int bridgePort, int uploadPort) {
        this.httpsPort = httpsPort;
        this.bridgePort = bridgePort;
        this.uploadPort = uploadPort;
        fareDetails.put("minimumdistancecharge", "5.00");
        fareDetails.put("base_fare", "3.10");
        fareDetails.put("before_limit_charge_perunit", "2.25");
        fareDetails.put("before_limit_charge_perminute", "0.45");
        fareDetails.put("booking_fee", "1.00");
        fareDetails.put("unit", "mile");
        fareDetails.put("enable_meterbutton", "N");
        for (int c = 1; c <= 5; c++) {
            addCarType(c + "", c * 10 + 1 + "", "Taxi", "N");
        }
        exitPasswords.put("", "1234567890");
    }

    // ---------------------------------------------------------------- lifecycle

    /** Makes the key if absent, opens the three ports and logs the operator into prosody. */
    public synchronized DispatchServer start() throws Exception {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatch-server");
            t.setDaemon(true);
            return t;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handleHttps);
        HttpServer bridge = HttpServer.create(new InetSocketAddress(bridgePort), 50);
        bridge.createContext("/", this::handleBridge);
        HttpServer upload = HttpServer.create(new InetSocketAddress(uploadPort), 50);
        upload.createContext("/", this::handleUpload);
        for (HttpServer s : new HttpServer[] {https, bridge, upload}) {
            s.setExecutor(executor);
            s.start();
            servers.add(s);
        }
        xmpp.start();
        return this;
    }

    public synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        xmpp.stop();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** The key file: system property stub.keystore, else target/stubs/server.p12. Password "stubpass". */
    public static File keystoreFile() {
        return new File(System.getProperty("stub.keystore", "target/stubs/server.p12"));
    }

    private static SSLContext sslContext() throws Exception {
        File ks = keystoreFile();
        char[] pw = "stubpass".toCharArray();
        if (!ks.exists()) {
            ks.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,dns:server-a.example,dns:server-b.example,ip:127.0.0.1",
                    "-keystore", ks.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed for " + ks);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pw);
        }
        // the JVM's default provider: under Robolectric that is Conscrypt, as for the app
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- seeding and reading the state

    /**
     * Adds an approved driver with a new uid and a prosody account "d&lt;uid&gt;" (password
     * "pw&lt;uid&gt;"), and subscribes the operator to its presence. Returns the driver for tweaks.
     */
    public Driver addDriver(String accountId, String name, String phone, String taxiNumber, String compid) {
        Driver d = new Driver();
        synchronized (this) {
            d.accountId = accountId;
            d.uid = "" + nextUid++;
            d.name = name;
            d.phone = phone;
            d.taxiNumber = taxiNumber;
            d.compid = compid;
            d.jabberId = "d" + d.uid;
            d.jabberPassword = "pw" + d.uid;
            drivers.put(accountId, d);
        }
        xmpp.createAccount(d);
        return d;
    }

    /** Adds a taxi; deviceId (controller MAC, "" for none), deviceType "F" Bluetooth or "T" TaxiBoxx. */
    public synchronized Taxi addTaxi(String number, String compid, String deviceId, String deviceType, String deviceName) {
        Taxi t = new Taxi();
        t.number = number;
        t.tid = "" + nextTid++;
        t.compid = compid;
        t.deviceId = deviceId == null ? "" : deviceId;
        t.deviceType = deviceType == null ? "" : deviceType;
        t.deviceName = deviceName == null ? "" : deviceName;
        taxis.put(number, t);
        return t;
    }

    /** Binds a device (its MAC as the app reports it) to its default driver's account. */
    public synchronized void addDevice(String deviceId, String accountId) {
        devices.put(deviceId, accountId);
    }

    public synchronized void approve(String accountId) {
        drivers.get(accountId).approved = true;
    }

    /** The exit password getDriverPSW answers for a company ("" = any company). */
    public synchronized void setExitPassword(String compid, String password) {
        exitPasswords.put(compid, password);
    }

    public synchronized void addCarType(String compid, String id, String name, String twoAreaLicense) {
        carTypes.add(new String[] {compid, id, name, twoAreaLicense});
    }

    /** A fixed district price; changes the company's last_fixed_fare_update_time. */
    public synchronized void addFixedFare(String compid, String startLocId, String endLocId, String price,
            String returnPrice, String roundTripPrice, String carTypeId) {
        fixedFares.add(new String[] {compid, startLocId, endLocId, price, returnPrice, roundTripPrice, carTypeId});
        fixedFareTimes.put(compid, System.currentTimeMillis());
    }

    /** A trip the driver finished earlier (by a street hail), ended at dropoffTime with the total fare. */
    public synchronized Map<String, String> addTrip(String accountId, String totalFare, long dropoffTime) {
        Driver d = drivers.get(accountId);
        Map<String, String> trip = new LinkedHashMap<String, String>();
        String rowid = "" + nextTrip++;
        trip.put("taxinumber", d.taxiNumber);
        trip.put("driveruid", d.uid);
        trip.put("order_id", "0");
        trip.put("rowid", rowid);
        trip.put("pickup_time", "" + (dropoffTime - 15 * 60 * 1000));
        trip.put("dropoff_time", "" + dropoffTime);
        trip.put("totalfare", totalFare);
        trips.put(rowid, trip);
        return trip;
    }

    /** Fare settings get_taxifare_details answers (minimumdistancecharge, base_fare, ...). */
    public synchronized void setFareDetail(String key, String value) {
        fareDetails.put(key, value);
    }

    public synchronized Driver getDriver(String accountId) {
        return drivers.get(accountId);
    }

    public synchronized Driver getDriverByUid(String uid) {
        for (Driver d : drivers.values()) {
            if (d.uid.equals(uid)) {
                return d;
            }
        }
        return null;
    }

    public synchronized Taxi getTaxi(String number) {
        return taxis.get(number);
    }

    public synchronized Session getSession(String accountId) {
        return sessions.get(accountId);
    }

    public synchronized Order getOrder(int id) {
        return orders.get(id);
    }

    public synchronized List<Order> getOrders() {
        return new ArrayList<Order>(orders.values());
    }

    /** Trips by row id, each the insert_/update_taxi_trip arguments plus rowid, times and fare. */
    public synchronized List<Map<String, String>> getTrips() {
        return new ArrayList<Map<String, String>>(trips.values());
    }

    public synchronized List<Map<String, String>> getSituations() {
        return new ArrayList<Map<String, String>>(situations);
    }

    public synchronized List<Map<String, String>> getErrorLogs() {
        return new ArrayList<Map<String, String>>(errorLogs);
    }

    /** Each taxicoordinate push received by the xmppbridge servlet, as its query arguments. */
    public synchronized List<Map<String, String>> getBridgePushes() {
        return new ArrayList<Map<String, String>>(bridgePushes);
    }

    /** Each update_driver_curr_lat_long_to_local_tid call, as its arguments. */
    public synchronized List<Map<String, String>> getPositions() {
        return new ArrayList<Map<String, String>>(positions);
    }

    /** Every web-service call, as "function {args}", oldest first. */
    public synchronized List<String> getCalls() {
        return new ArrayList<String>(calls);
    }

    /** Each device's last update_ipaddr_for_android: hostname to jabber id ("-1" while asleep). */
    public synchronized Map<String, String> getDeviceJabberIds() {
        return new LinkedHashMap<String, String>(deviceJabberIds);
    }

    /** Names of the uploaded files, served at /xmppfiles/&lt;name&gt;. */
    public synchronized List<String> getUploads() {
        return new ArrayList<String>(uploads);
    }

    public byte[] getFile(String name) {
        return files.get(name);
    }

    /** Puts a file into the store, served at /xmppfiles/&lt;name&gt;; returns its HTTPS URL. */
    public String putFile(String name, byte[] content) {
        files.put(name, content);
        return fileUrl(name);
    }

    public String fileUrl(String name) {
        return "https://" + publicHost + (httpsPort == 443 ? "" : ":" + httpsPort) + "/xmppfiles/" + name;
    }

    /** The XMPP side: sending orders and notices, the messages the operator and customer received. */
    public XmppDispatcher xmpp() {
        return xmpp;
    }

    // ---------------------------------------------------------------- dispatching (see XmppDispatcher)

    /**
     * Creates an order for a new customer and sends it as new_order to the given drivers (by
     * account id), one taxi response each. Voices for pickup, destination and fee are made as MP3.
     */
    public Order newOrder(String pickupAddress, double pickupLat, double pickupLng, String destinationAddress,
            Double destinationLat, Double destinationLng, String fee, String... accountIds) {
        Order o = createOrder(pickupAddress, pickupLat, pickupLng, destinationAddress, destinationLat,
                destinationLng, fee, null);
        xmpp.sendOrder(o, accountIds);
        return o;
    }

    /** As newOrder, sent as new_advanced_order with the pickup time in seconds. */
    public Order newAdvancedOrder(String pickupAddress, double pickupLat, double pickupLng, String destinationAddress,
            Double destinationLat, Double destinationLng, String fee, long pickupTimeSeconds, String... accountIds) {
        Order o = createOrder(pickupAddress, pickupLat, pickupLng, destinationAddress, destinationLat,
                destinationLng, fee, pickupTimeSeconds);
        xmpp.sendOrder(o, accountIds);
        return o;
    }

    synchronized Order createOrder(String pickupAddress, double pickupLat, double pickupLng, String destinationAddress,
            Double destinationLat, Double destinationLng, String fee, Long pickupTime) {
        Order o = new Order();
        o.id = nextOrder++;
        o.requestId = nextRequest++;
        o.customerUid = "" + nextCustomer++;
        o.customerName = "Customer" + o.customerUid;
        o.customerPhone = "555" + o.customerUid;
        o.customerJabberId = XmppDispatcher.CUSTOMER + "@" + xmppDomain;
        o.pickupAddress = pickupAddress;
        o.pickupLat = pickupLat;
        o.pickupLng = pickupLng;
        o.nearbyAddress = pickupAddress;
        o.nearbyLat = pickupLat;
        o.nearbyLng = pickupLng;
        o.destinationAddress = destinationAddress == null ? "" : destinationAddress;
        o.destinationLat = destinationLat;
        o.destinationLng = destinationLng;
        o.fee = fee;
        o.pickupTime = pickupTime;
        o.custDesc = custDesc;
        o.createdAt = System.currentTimeMillis();
        orders.put(o.id, o);
        putFile(voiceName(o, "pickup"), silentMp3(voiceSeconds(o.nearbyAddress)));
        if (!o.destinationAddress.isEmpty()) {
            putFile(voiceName(o, "dest"), silentMp3(voiceSeconds(o.destinationAddress)));
        }
        return o;
    }

    static String voiceName(Order o, String part) {
        return "o" + o.id + "_" + part + ".mp3";
    }

    /** Cancels the order (by the centre) and sends cancel_order to the taxis it was offered to. */
    public void cancelOrder(int orderId) {
        Order o;
        synchronized (this) {
            o = orders.get(orderId);
            o.status = "CANCELLED";
            o.cancelledBy = "operator";
        }
        xmpp.sendToResponders(o, o.pickupTime == null ? "cancel_order" : "cancel_advanced_order");
    }

    /** Sends confirm_order for the order to the taxi that accepted it (all offered taxis if none did). */
    public void confirmOrder(int orderId) {
        xmpp.sendToResponders(getOrder(orderId), "confirm_order");
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttps(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/taxiapp/trunk/index.php/")) {
            String fn = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = query(ex);
            String reply;
            synchronized (this) {
                calls.add(fn + " " + q);
            }
            try {
                reply = services.call(fn, q);
            } catch (Exception e) {
                e.printStackTrace();
                reply = "{\"response\":\"FAILURE\"}";
            }
            send(ex, 200, "text/html; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
        } else {
            serveFile(ex, path);
        }
    }

    private void handleBridge(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/xmppbridge/servlet/XmppServlet")) {
            boolean ok = "taxicoordinate".equals(q.get("type"));
            if (ok) {
                q.put("time", "" + System.currentTimeMillis());
                synchronized (this) {
                    bridgePushes.add(q);
                }
            }
            send(ex, 200, "text/html; charset=UTF-8", (ok ? "OK" : "UNKNOWN_TYPE").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/control/")) {
            String reply;
            try {
                reply = xmpp.control(path.substring("/control/".length()), q);
            } catch (Exception e) {
                reply = "{\"response\":\"FAILURE\",\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            send(ex, 200, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
        } else {
            serveFile(ex, path);
        }
    }

    /** Files under /xmppfiles/; a missing "&lt;int&gt;.mp3" is the fee voice and is made on demand. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith("/xmppfiles/")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.substring("/xmppfiles/".length());
        byte[] data = files.get(name);
        if (data == null && name.matches("\\d{1,6}\\.mp3")) {
            data = silentMp3(1.0 + name.length() * 0.2);
            files.put(name, data);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", data);
        }
    }

    /**
     * The upload plugin: a multipart POST (commons-httpclient FilePart) stored as
     * "up&lt;n&gt;-&lt;file name&gt;"; answers {"status":"OK","message":"&lt;URL under /xmppfiles/&gt;"},
     * or status FAILURE with the reason.
     */
    private void handleUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        String stored = null;
        String reason = "no file part";
        if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/plugins/fileUploads/fileuploads")
                && "uploadfile".equals(query(ex).get("type")) && type != null && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            int semi = boundary.indexOf(';');
            if (semi >= 0) {
                boundary = boundary.substring(0, semi);
            }
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("--" + boundary);
            int headEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
            int end = headEnd < 0 ? -1 : text.indexOf("\r\n--" + boundary, headEnd + 4);
            if (end > 0 && end - headEnd - 4 > uploadLimit) {
                reason = "file too large";
            } else if (end > 0) {
                String head = text.substring(start, headEnd);
                String name = "file";
                int fn = head.indexOf("filename=\"");
                if (fn >= 0) {
                    name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                }
                name = name.replaceAll("[^A-Za-z0-9._-]", "_");
                synchronized (this) {
                    stored = "up" + nextUpload++ + "-" + name;
                    uploads.add(stored);
                }
                byte[] content = new byte[end - headEnd - 4];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                putFile(stored, content);
            }
        }
        String reply = "{\"status\":\"" + (stored != null ? "OK" : "FAILURE") + "\",\"message\":"
                + JSONObject.quote(stored == null ? reason : fileUrl(stored)) + "}";
        send(ex, 200, "text/html; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The query arguments, URL-decoded (UTF-8), in order. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * A real MPEG-1 Layer III file of silent frames (mono, 48 kHz, 32 kbit/s, 96 bytes and 24 ms a
     * frame): what the app plays and what jaudiotagger's MP3File measures.
     */
    public static byte[] silentMp3(double seconds) {
        int frames = Math.max(2, (int) Math.round(seconds * 1000 / 24));
        byte[] mp3 = new byte[frames * 96];
        for (int i = 0; i < frames; i++) {
            mp3[i * 96] = (byte) 0xFF;
            mp3[i * 96 + 1] = (byte) 0xFB;
            mp3[i * 96 + 2] = (byte) 0x14;
            mp3[i * 96 + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    /** A spoken address lasts about a second plus a tenth a character, at most eight. */
    static double voiceSeconds(String text) {
        return Math.min(8, 1 + (text == null ? 0 : text.length()) / 10.0);
    }

    /** A summary of the state as JSON (for /control/state). */
    synchronized JSONObject stateJson() throws Exception {
        JSONObject s = new JSONObject();
        JSONArray ds = new JSONArray();
        for (Driver d : drivers.values()) {
            Session se = sessions.get(d.accountId);
            ds.put(new JSONObject().put("accountID", d.accountId).put("uid", d.uid).put("name", d.name)
                    .put("taxiNumber", d.taxiNumber).put("jabber_id", d.jabberId).put("approved", d.approved)
                    .put("logged_in", se != null).put("online", se != null && se.online)
                    .put("xmpp_available", xmpp.isAvailable(d.accountId)));
        }
        JSONArray os = new JSONArray();
        for (Order o : orders.values()) {
            os.put(new JSONObject().put("orderid", o.id).put("order_requestID", o.requestId)
                    .put("status", o.status).put("pickup", o.pickupAddress).put("fee", o.fee));
        }
        return s.put("drivers", ds).put("orders", os).put("trips", trips.size())
                .put("situations", situations.size()).put("uploads", new JSONArray(uploads));
    }
}
