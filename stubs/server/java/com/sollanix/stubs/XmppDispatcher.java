package com.sollanix.stubs;

import com.sollanix.stubs.DispatchServer.Driver;
import com.sollanix.stubs.DispatchServer.Order;
import com.sollanix.stubs.DispatchServer.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the dispatch centre's XMPP side: the operator ("dispatcher") and the customers'
 * side ("customer", one account for every customer) log into the real XMPP server (prosody, see
 * stubs/prosody) with smack 3.2.1 and send the bodies the app's XMPPSession parses:
 * "timestamp:&lt;ms&gt;,type:&lt;type&gt;,k=vQWERTYUk=v" (ASDFGHJ for spaces) and chat JSON. It makes
 * each driver's prosody account, follows drivers' presence, and keeps every message the operator or
 * the customer received. Also serves the control commands of {@link DispatchServer} (/control/...).
 * For tests and the start only.
 */
public class XmppDispatcher {
    static final String OPERATOR = "dispatcher";
    static final String CUSTOMER = "customer";
    static final String OPERATOR_UID = "1";

    /** A message the operator or the customer account received. */
    public static class Received {
        public final String to, from, body;
        public final long time = System.currentTimeMillis();

        Received(String to, String from, String body) {
            this.to = to;
            this.from = from;
            this.body = body;
        }

        @Override
        public String toString() {
            return from + " -> " + to + ": " + body;
        }
    }

    private final DispatchServer srv;
    private final List<Received> received = new ArrayList<Received>();
    private XMPPConnection operator, customer;
    private int nextChat = 1;

    XmppDispatcher(DispatchServer srv) {
        this.srv = srv;
    }

    void start() {
        try {
            operator = login(OPERATOR, "dispatchpw", "dispatch");
            customer = login(CUSTOMER, "customerpw", "customer");
            for (Driver d : new ArrayList<Driver>(srv.drivers.values())) {
                operator.getRoster().createEntry(jid(d), d.name, null);
            }
        } catch (Exception e) {
            System.err.println("XmppDispatcher: no XMPP server at " + srv.xmppHost + ":" + srv.xmppPort + " (" + e + ")");
        }
    }

    void stop() {
        for (XMPPConnection c : new XMPPConnection[] {operator, customer}) {
            if (c != null) {
                c.disconnect();
            }
        }
        operator = customer = null;
    }

    private ConnectionConfiguration config() {
        ConnectionConfiguration c = new ConnectionConfiguration(srv.xmppHost, srv.xmppPort, srv.xmppDomain);
        c.setSASLAuthenticationEnabled(false);
        c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        return c;
    }

    private XMPPConnection login(String user, String password, String resource) throws Exception {
        ensureAccount(user, password);
        final XMPPConnection c = new XMPPConnection(config());
        c.connect();
        c.login(user, password, resource);
        c.addPacketListener(new PacketListener() {
            public void processPacket(Packet p) {
                Message m = (Message) p;
                if (m.getBody() != null && m.getType() != Message.Type.error) {
                    synchronized (received) {
                        received.add(new Received(c.getUser(), m.getFrom(), m.getBody()));
                        received.notifyAll();
                    }
                }
            }
        }, new PacketTypeFilter(Message.class));
        return c;
    }

    /**
     * Creates the prosody account by in-band registration (three tries: a busy JVM can miss smack's
     * 5 s reply time); an existing account gets the password via prosodyctl.
     */
    private void ensureAccount(String user, String password) throws Exception {
        for (int attempt = 1; ; attempt++) {
            XMPPConnection c = new XMPPConnection(config());
            try {
                c.connect();
                c.getAccountManager().createAccount(user, password);
                return;
            } catch (XMPPException e) {
                if (String.valueOf(e.getXMPPError()).contains("conflict")) {
                    break;
                }
                if (attempt == 3) {
                    throw e;
                }
            } finally {
                c.disconnect();
            }
        }
        String cfg = System.getProperty("stub.prosody.config", "stubs/prosody/prosody.cfg.lua");
        Process p = new ProcessBuilder("prosodyctl", "--config", cfg, "register", user, srv.xmppDomain, password)
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("prosodyctl register " + user + " failed");
        }
    }

    /** Makes the driver's prosody account and asks for its presence (the app's smack accepts). */
    void createAccount(Driver d) {
        try {
            ensureAccount(d.jabberId, d.jabberPassword);
            if (operator != null) {
                operator.getRoster().createEntry(jid(d), d.name, null);
            }
        } catch (Exception e) {
            System.err.println("XmppDispatcher: no prosody account for " + d.jabberId + " (" + e + ")");
        }
    }

    String jid(Driver d) {
        return d.jabberId + "@" + srv.xmppDomain;
    }

    public String operatorJid() {
        return OPERATOR + "@" + srv.xmppDomain;
    }

    public String customerJid() {
        return CUSTOMER + "@" + srv.xmppDomain;
    }

    /** Whether the driver's app is connected to prosody (its presence, as the operator sees it). */
    public boolean isAvailable(String accountId) {
        Driver d = srv.getDriver(accountId);
        XMPPConnection op = operator;
        return d != null && op != null && op.getRoster().getPresence(jid(d)).isAvailable();
    }

    /**
     * Waits up to timeoutMs for isAvailable. (The waits count real sleeps: under Robolectric
     * System.currentTimeMillis in this code is the paused fake clock.)
     */
    public boolean waitAvailable(String accountId, long timeoutMs) throws InterruptedException {
        for (long waited = 0; !isAvailable(accountId) && waited < timeoutMs; waited += 100) {
            Thread.sleep(100);
        }
        return isAvailable(accountId);
    }

    /** Every message the operator or the customer received, oldest first. */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<Received>(received);
        }
    }

    /** Waits up to timeoutMs for a received message whose body contains the text; null if none. */
    public Received waitFor(String bodyContains, long timeoutMs) throws InterruptedException {
        synchronized (received) {
            for (long waited = 0; ; waited += 100) {
                for (Received r : received) {
                    if (r.body.contains(bodyContains)) {
                        return r;
                    }
                }
                if (waited >= timeoutMs) {
                    return null;
                }
                received.wait(100);
            }
        }
    }

    // ---------------------------------------------------------------- what the centre sends

    /** "timestamp:&lt;now&gt;,type:&lt;type&gt;,k=vQWERTYUk=v..." with spaces as ASDFGHJ. */
    static String body(String type, String... kv) {
        StringBuilder b = new StringBuilder("timestamp:").append(System.currentTimeMillis()).append(",type:")
                .append(type).append(',');
        for (int i = 0; i < kv.length; i += 2) {
            String v = kv[i + 1] == null ? "" : kv[i + 1].replace("QWERTYU", "").replace('=', '-');
            b.append(i == 0 ? "" : "QWERTYU").append(kv[i]).append('=').append(v.replace(" ", "ASDFGHJ"));
        }
        return b.toString();
    }

    private void send(XMPPConnection from, Driver d, String body) {
        if (from == null) {
            throw new IllegalStateException("not connected to the XMPP server");
        }
        Message m = new Message(jid(d), Message.Type.chat);
        m.setBody(body);
        from.sendPacket(m);
    }

    private Driver driver(String accountId) {
        Driver d = srv.getDriver(accountId);
        if (d == null) {
            throw new IllegalArgumentException("no driver " + accountId);
        }
        return d;
    }

    /** Offers the order to each driver: a taxi response each, and new_order or new_advanced_order. */
    void sendOrder(Order o, String... accountIds) {
        for (String acc : accountIds) {
            Driver d = driver(acc);
            Response r = new Response();
            synchronized (srv) {
                r.id = srv.nextResponse++;
                r.uid = d.uid;
                o.responses.put(r.id, r);
            }
            double total = (o.fee.isEmpty() ? 0 : Double.parseDouble(o.fee)) + Double.parseDouble(o.serviceFee);
            boolean pickup = o.pickupAddress != null; // an order without a pickup sends its fields empty
            List<String> kv = new ArrayList<String>(Arrays.asList("uid", o.customerUid,
                    "pickup_lat", pickup ? "" + o.pickupLat : null, "pickup_long", pickup ? "" + o.pickupLng : null,
                    "ch_traditional_source_address", o.pickupAddress, "pickup_address", o.pickupAddress,
                    "destination_address", o.destinationAddress,
                    "ch_traditional_destination_address", o.destinationAddress,
                    "order_requestID", "" + o.requestId, "taxi_responseID", "" + r.id,
                    "nearest_popaddr_lat", "" + o.nearbyLat, "nearest_popaddr_lon", "" + o.nearbyLng,
                    "nearest_popaddr", o.nearbyAddress, "driver_amount", o.fee,
                    "nearest_fileurl", srv.fileUrl(DispatchServer.voiceName(o, "pickup")),
                    "cust_desc", o.custDesc,
                    "cust_desc_len", o.custDesc.isEmpty() ? "0" : "" + DispatchServer.voiceSeconds(o.custDesc),
                    "isfromOP", o.isFromOP, "pay_type", o.payType, "two_area_flag", o.twoAreaFlag,
                    "taxi_service_fee", o.serviceFee, "total_cost", String.format(java.util.Locale.US, "%.2f", total)));
            if (!o.destinationAddress.isEmpty()) { // no destination, no voice link
                kv.addAll(List.of("destination_nearest_fileurl", srv.fileUrl(DispatchServer.voiceName(o, "dest"))));
            }
            if (o.destinationLat != null) {
                kv.addAll(List.of("dest_lat", "" + o.destinationLat, "dest_long", "" + o.destinationLng));
            }
            if (o.pickupTime != null) {
                kv.addAll(List.of("set_pickup_time", "" + o.pickupTime));
            }
            send(operator, d, body(o.pickupTime == null ? "new_order" : "new_advanced_order", kv.toArray(new String[0])));
        }
    }

    /**
     * cancel_order or cancel_advanced_order to every driver the order went to; confirm_order
     * (orderid) to the driver who accepted it, or to all when none has.
     */
    void sendToResponders(Order o, String type) {
        for (Response r : o.responses.values()) {
            if (type.equals("confirm_order") && o.acceptedResponse != null && o.acceptedResponse != r.id) {
                continue;
            }
            Driver d = srv.getDriverByUid(r.uid);
            if (type.equals("cancel_advanced_order")) {
                send(operator, d, body(type, "orderid", "" + o.id, "order_requestid", "" + o.requestId,
                        "pickup_address", o.pickupAddress, "destination_address", o.destinationAddress,
                        "set_pickup_time", "" + o.pickupTime, "ch_traditional_source_address", o.pickupAddress,
                        "ch_traditional_destination_address", o.destinationAddress));
            } else {
                send(operator, d, body(type, "orderid", "" + o.id));
            }
        }
    }

    /** Records a road situation (type "1"-"4") and sends it to the drivers, or to all logged-in ones. */
    public void sendSituation(String stype, double lat, double lng, String... accountIds) {
        List<String> to = new ArrayList<String>(List.of(accountIds));
        synchronized (srv) {
            srv.situations.add(WebServices.situation(stype, "" + lat, "" + lng, OPERATOR_UID));
            if (to.isEmpty()) {
                to.addAll(srv.sessions.keySet());
            }
        }
        for (String acc : to) {
            send(operator, driver(acc), body("situation", "stype", stype, "lat", "" + lat, "long", "" + lng));
        }
    }

    /** force_logout: the app (edition 1) logs out unless mac is its own flag device's address. */
    public void forceLogout(String accountId, String mac) {
        try {
            send(operator, driver(accountId), body("force_logout", "mac_address", mac));
        } catch (IllegalStateException e) {
            System.err.println("XmppDispatcher: " + e.getMessage());
        }
    }

    /** online: the app answers with the same body plus "&amp;responsemac=&lt;mac&gt;" (see waitFor). */
    public void sendOnline(String accountId) {
        Driver d = driver(accountId);
        send(operator, d, body("online", "uid", d.uid));
    }

    /**
     * A voice chat from the operator (fromCustomer false) or from the customer of the driver's
     * current order: a new MP3 of the given length in the file store and its chat JSON. Returns
     * the audio URL.
     */
    public String sendChat(String accountId, boolean fromCustomer, double seconds) throws Exception {
        Driver d = driver(accountId);
        String name;
        synchronized (this) {
            name = "chat" + nextChat++ + ".mp3";
        }
        String url = srv.putFile(name, DispatchServer.silentMp3(seconds));
        Order o = srv.getOrder(Integer.parseInt(d.lastOrderId));
        if (fromCustomer && o == null) {
            throw new IllegalStateException("driver " + accountId + " has no order, so no customer");
        }
        JSONObject chat = new JSONObject()
                .put("sender_id", fromCustomer ? o.customerUid : OPERATOR_UID)
                .put("sender_jabber_id", fromCustomer ? o.customerJabberId : operatorJid())
                .put("sender_role", fromCustomer ? "customer" : "operator")
                .put("receiver_uid", d.uid).put("receiver_jabber_id", jid(d)).put("receiver_role", "driver")
                .put("audio_file_url", url).put("flag", "0");
        send(fromCustomer ? customer : operator, d, chat.toString());
        return url;
    }

    // ---------------------------------------------------------------- control endpoint

    /** GET /control/&lt;cmd&gt;?args on the bridge port; answers JSON. */
    String control(String cmd, Map<String, String> q) throws Exception {
        JSONObject ok = new JSONObject().put("response", "SUCCESS");
        String account = q.getOrDefault("account", "");
        switch (cmd) {
        case "new_order":
        case "new_advanced_order": {
            String dlat = q.get("dlat");
            String[] accounts = account.split(",");
            Double dla = dlat == null ? null : Double.valueOf(dlat);
            Double dlo = dlat == null ? null : Double.valueOf(q.get("dlng"));
            double plat = Double.parseDouble(q.getOrDefault("plat", "37.7750"));
            double plng = Double.parseDouble(q.getOrDefault("plng", "-122.4183"));
            String pickup = q.getOrDefault("pickup", "1 Market Street");
            String fee = q.getOrDefault("fee", "12");
            Order o = cmd.equals("new_order")
                    ? srv.newOrder(pickup, plat, plng, q.get("dest"), dla, dlo, fee, accounts)
                    : srv.newAdvancedOrder(pickup, plat, plng, q.get("dest"), dla, dlo, fee,
                            System.currentTimeMillis() / 1000 + 60 * Long.parseLong(q.getOrDefault("minutes", "60")),
                            accounts);
            return ok.put("orderid", o.id).put("order_requestID", o.requestId)
                    .put("taxi_responseIDs", new JSONArray(o.responses.keySet())).toString();
        }
        case "cancel_order":
        case "cancel_advanced_order":
            srv.cancelOrder(Integer.parseInt(q.get("orderid")));
            return ok.toString();
        case "confirm_order":
            srv.confirmOrder(Integer.parseInt(q.get("orderid")));
            return ok.toString();
        case "situation":
            sendSituation(q.getOrDefault("stype", "1"), Double.parseDouble(q.getOrDefault("lat", "37.7750")),
                    Double.parseDouble(q.getOrDefault("lng", "-122.4183")),
                    account.isEmpty() ? new String[0] : account.split(","));
            return ok.toString();
        case "force_logout":
            forceLogout(account, q.getOrDefault("mac", ""));
            return ok.toString();
        case "online":
            sendOnline(account);
            return ok.toString();
        case "chat":
            return ok.put("audio_file_url", sendChat(account, "customer".equals(q.get("from")),
                    Double.parseDouble(q.getOrDefault("seconds", "2")))).toString();
        case "add_driver": {
            Driver d = srv.addDriver(account, q.getOrDefault("name", "Driver"), q.getOrDefault("phone", ""),
                    q.getOrDefault("taxi", ""), q.getOrDefault("compid", "2"));
            return ok.put("uid", d.uid).put("jabber_id", d.jabberId).toString();
        }
        case "add_taxi":
            srv.addTaxi(q.get("taxi"), q.getOrDefault("compid", "2"), q.get("device"), q.get("type"), q.get("name"));
            return ok.toString();
        case "add_device":
            srv.addDevice(q.get("device"), account);
            return ok.toString();
        case "approve":
            srv.approve(account);
            return ok.toString();
        case "state":
            return srv.stateJson().toString();
        default:
            return new JSONObject().put("response", "UNKNOWN_COMMAND").toString();
        }
    }
}
