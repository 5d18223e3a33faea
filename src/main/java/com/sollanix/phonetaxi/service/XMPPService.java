package com.sollanix.phonetaxi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.util.CommonUtil;
import com.sollanix.core.xmpp.XMPPSession;
import com.sollanix.phonetaxi.MainActivity;
import com.sollanix.phonetaxi.MainMexicoActivity;
import com.sollanix.phonetaxi.MainUSActivity;
import com.sollanix.phonetaxi.R;
import com.sollanix.phonetaxi.TaxiDriverApplication;
import com.sollanix.phonetaxi.bean.CanceledAdvancedOrder;
import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.Situation;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.dao.ChatDAO;
import com.sollanix.phonetaxi.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that keeps the XMPP session alive and relays messages between
 * the XMPP server and the registered UI clients.
 **/
public class XMPPService extends Service {
    private static final String TAG = "XMPPService";

    /**
     * Keeps track of all current registered clients.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    public static final int MSG_REGISTER_CLIENT = 1;

    /**
     * Command to the service to unregister a client, or stop receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client as previously given with MSG_REGISTER_CLIENT.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;


    /**
     * Message codes sent to clients. Codes 6, 24 and 25 are also accepted from clients as
     * requests.
     */
    public static final int MSG_INCOMING_NEWCHAT = 4;

    public static final int MSG_OUTGOING_NEWCHAT = 6;
    public static final int MSG_COMMUNICATIONERROR = 12;
    public static final int MSG_LOGINERROR = 13;
    public static final int MSG_LOGINSUCCESSFULLY = 14;

    public static final int MSG_INCOMING_ORDER = 20;
    public static final int MSG_INCOMING_SITUATION = 21;
    public static final int MSG_CANCEL_ORDER_BY_SERVER = 22;
    public static final int MSG_CONFIRM_ORDER_BY_SERVER = 23;
    public static final int MSG_WAKE_SYSTEM = 24;
    public static final int MSG_SLEEP_SYSTEM = 25;
    public static final int MSG_FORCE_LOGOUT = 26;
    public static final int MSG_CANCELED_ADVANCED_ORDER = 27;

    /**
     * Bundle keys under which the payloads of client messages are stored.
     */
    static public final String CHAT = "com.sollanix.phonetaxi.service.XMPPService.chat";

    static public final String ORDER = "com.sollanix.phonetaxi.service.XMPPService.order";
    static public final String SITUATION = "com.sollanix.phonetaxi.service.XMPPService.situation";
    static public final String ORDER_REQUEST_ID = "com.sollanix.phonetaxi.service.XMPPService.order_request_id";
    static public final String CANCELEDADVANCEDORDER = "com.sollanix.phonetaxi.service.XMPPService.canceledadvancedorder";

    private XMPPSession xmppSession;
    private ChatDAO mChatDAO;
    private List<Order> mOrders;

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Handles requests from bound clients. Registration commands change mClients, and the other
     * known commands are forwarded to the XMPP session.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // The list does not reject duplicates. A Messenger registered twice gets every
                    // callback twice, and each unregister removes only one copy.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    // Calls onDestroy directly, so one client unregistering closes the XMPP
                    // session and removes the foreground notification for every client, even if
                    // others stay registered. The next outgoing request rebuilds the session
                    // through initXmpp.
                    onDestroy();
                    break;
                case MSG_OUTGOING_NEWCHAT:
                    ChatEntity outchat = (ChatEntity) msg.getData().getSerializable(CHAT);
                    Log.d(TAG, "outgoingChat:" + outchat);
                    this.sendMessageToXMPPServer(outchat, MSG_OUTGOING_NEWCHAT);
                    break;
                case MSG_WAKE_SYSTEM:
                    this.sendMessageToXMPPServer(null, MSG_WAKE_SYSTEM);
                    break;
                case MSG_SLEEP_SYSTEM:
                    this.sendMessageToXMPPServer(null, MSG_SLEEP_SYSTEM);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void sendMessageToXMPPServer(
                final ChatEntity chatEntity, final int messageType) {

            // Building the session can take many tries while the server is unreachable, so it runs
            // in the background; the request goes on here once that is done.
            new LongOperation(XMPPService.this, new LongOperation.Excution() {
                @Override
                public void longExcute() {
                    XMPPService.this.initXmpp();
                }

                @Override
                public void uiUpdate() {
                    if (XMPPService.this.hasXmppSession()) {
                        switch (messageType) {
                            case MSG_OUTGOING_NEWCHAT:
                                Log.d(TAG, "send outgoingChat to xmpp server:" + chatEntity);
                                XMPPService.this.xmppSession.sendOutgoingMessage(chatEntity);
                                break;
                            case MSG_WAKE_SYSTEM:
                                Log.d(TAG, "send wake message to xmpp server");
                                XMPPService.this.xmppSession.wakeSystem(true);
                                break;
                            case MSG_SLEEP_SYSTEM:
                                Log.d(TAG, "send sleep message to xmpp server");
                                XMPPService.this.xmppSession.wakeSystem(false);
                                break;
                            default:
                                break;
                        }

                        return;
                    } else {
                        for (int i = mClients.size() - 1; i >= 0; i--) {
                            try {
                                Bundle b = new Bundle();
                                Message mesg = Message.obtain(null,
                                        hasXmppSession() ? messageType : MSG_COMMUNICATIONERROR);
                                mesg.setData(b);
                                mClients.get(i).send(mesg);
                            } catch (RemoteException e) {
                                // The client is dead.  Remove it from the list;
                                // we are going through the list from back to front
                                // so this is safe to do inside the loop.
                                mClients.remove(i);
                            }
                        }

                    }
                }
            }).setShowDialog(false).execute();
        }
    }

    /**
     * Callbacks from the XMPP session. Each one forwards the event to all registered clients, and
     * outgoingMessage is ignored.
     */
    private XMPPSession.ServiceListener serviceListener = new XMPPSession.ServiceListener() {

        public void incomingMessage(ChatEntity chatEntity) {
            Log.d(TAG, "receive incomingChat from xmpp:" + chatEntity);
            // The chat is stored under the current user before dispatch, so it is kept even when
            // no client is registered to receive it.
            mChatDAO.addChat(chatEntity,
                    Preferences.getUserId(XMPPService.this));
            sendMessageToUI(chatEntity, MSG_INCOMING_NEWCHAT);
        }

        public void outgoingMessage(ChatEntity chatEntity) {
        }

        public void communicationError(ChatEntity chatEntity) {
            sendMessageToUI(chatEntity, MSG_COMMUNICATIONERROR);
        }

        public void incomingOrder(Order order) {
            sendMessageToUI(order);
        }

        public void incomingSituation(Situation situation) {
            sendSituationMessageToUI(situation);
        }

        public void confirmOrderByServer(String orderID) {
            sendMessageToUIByXmpp(orderID, MSG_CONFIRM_ORDER_BY_SERVER);
        }

        public void cancelOrderByServer(String orderID) {
            sendMessageToUIByXmpp(orderID, MSG_CANCEL_ORDER_BY_SERVER);
        }

        public void forceLogout() {
            sendMessageToUIByXmpp(null, MSG_FORCE_LOGOUT);
        }

        public void canceledAdvancedOrder(CanceledAdvancedOrder canceledorder) {
            sendCanceledAdvancedOrderMessageToUI(canceledorder);
        }
    };

    /**
     * Sends a chat to every client under the CHAT key with the given message type. A client whose
     * Messenger throws RemoteException is dropped.
     */
    private void sendMessageToUI(ChatEntity chatEntity, int messageType) {
        Log.d(TAG, "sendMessageToUI()");
        // A system notification is shown once, whatever the number of clients, only when neither
        // main activity is on top; the Message is still sent to every client.
        if (CommonUtil.isTopActivity(XMPPService.this, "com.sollanix.phonetaxi.MainUSActivity") ||
                CommonUtil.isTopActivity(XMPPService.this, "com.sollanix.phonetaxi.MainActivity"))
            ;
        /**
         *Don't send any notification in this case
         **/
        else {
            showNotification("chat");
        }
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Log.d(TAG, "mClients.get(" + i + ")=" + mClients.get(i));
            try {
                Bundle b = new Bundle();
                b.putSerializable(CHAT, chatEntity);
                Message msg = Message.obtain(null,
                        messageType);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.

                mClients.remove(i);
            }
        }
    }

    /**
     * Sends an order ID, or null, to every client under the "orderID" key.
     */
    private void sendMessageToUIByXmpp(String orderID, int messageType) {

        for (int i = mClients.size() - 1; i >= 0; i--) {
            Log.d(TAG, "mClients.get(" + i + ")=" + mClients.get(i));
            try {
                Bundle b = new Bundle();
                // orderID is null for MSG_FORCE_LOGOUT, so clients must accept a missing value
                // under "orderID".
                b.putString("orderID", orderID);
                Message msg = Message.obtain(null, messageType);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    protected void sendCanceledAdvancedOrderMessageToUI(
            CanceledAdvancedOrder canceledorder) {
        Log.d(TAG, "sendCanceledAdvancedOrderMessageToUI()");
        if (CommonUtil.isTopActivity(XMPPService.this, "com.sollanix.phonetaxi.MainUSActivity") ||
                CommonUtil.isTopActivity(XMPPService.this, "com.sollanix.phonetaxi.MainActivity"))
            ;
        /**
         *Don't send any notification in this case
         **/
        else {
            showNotification("canceledadvancedorder");
        }
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Log.d(TAG, "mClients.get(" + i + ")=" + mClients.get(i));
            try {
                Bundle b = new Bundle();
                b.putSerializable(CANCELEDADVANCEDORDER, canceledorder);
                Message msg = Message.obtain(null, MSG_CANCELED_ADVANCED_ORDER);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Sends an incoming order under the ORDER key as MSG_INCOMING_ORDER.
     */
    private void sendMessageToUI(Order order) {
        Log.d(TAG, "sendMessageToUI()");
        if (CommonUtil.isTopActivity(XMPPService.this, "com.sollanix.phonetaxi.MainUSActivity") ||
                CommonUtil.isTopActivity(XMPPService.this, "com.sollanix.phonetaxi.MainActivity"))
            ;
        /**
         *Don't send any notification in this case
         **/
        else {
            // An order without a pickup time is treated as immediate, and one with a
            // pickup time is announced as an advanced order.
            if (order.getSet_pickup_time() == null) {
                showNotification("order");
            } else {
                showNotification("advanced_order");
            }

        }
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Log.d(TAG, "mClients.get(" + i + ")=" + mClients.get(i));
            try {
                Bundle b = new Bundle();
                b.putSerializable(ORDER, order);
                Message msg = Message.obtain(null, MSG_INCOMING_ORDER);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * The flag selects the ticker text. "order", "advanced_order" and "canceledadvancedorder" have
     * their own strings, and any other flag, including "chat", uses the incoming message text.
     */
    private void showNotification(String flag) {
        Log.d(TAG, "Show Notification!");

        Intent it = null;

        // The US edition opens MainUSActivity, the Mexico edition opens MainMexicoActivity, and any
        // other value opens MainActivity.
        it = new Intent(getBaseContext(), MainActivity.class);
        if (Parameters.current_version == Parameters.version_us)
            it = new Intent(getBaseContext(), MainUSActivity.class);
        else if (Parameters.current_version == Parameters.version_mexico)
            it = new Intent(getBaseContext(), MainMexicoActivity.class);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources r = getApplicationContext().getResources();
        String ticket = r.getString(R.string.incomingmessagetoyou);
        if (flag.equals("order")) {
            ticket = r.getString(R.string.incomingordertoyou);
        } else if (flag.equals("advanced_order")) {
            ticket = r.getString(R.string.incomingadvancedordertoyou);
        } else if (flag.equals("canceledadvancedorder")) {
            ticket = r.getString(R.string.canceledadvancedordertoyou);
        }

        String title = "";
        Notification notification = new Notification(R.drawable.status_icon, ticket,
                System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Assigned rather than OR-ed, so this replaces any flags the constructor set.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // A distinct timestamp action makes this Intent unequal to earlier ones. Earlier
        // notifications therefore keep their own PendingIntent, even though FLAG_CANCEL_CURRENT
        // and request code 0 are used.
        it.setAction(Long.toString(System.currentTimeMillis()));
        // Any existing pending intent for this target is cancelled and replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(this, ticket,
                title, contentIntent);

        // Each call takes an ID from Preferences, so separate events are posted as separate
        // notifications instead of replacing one another.
        int nextNotificationID = Preferences.getNextNotificationID((TaxiDriverApplication) getApplication());
        Log.d(TAG, "notification id =" + nextNotificationID);
        notificationManager.notify(nextNotificationID, notification);

    }

    /**
     * Sends a situation under the SITUATION key as MSG_INCOMING_SITUATION and never shows a system
     * notification.
     */
    private void sendSituationMessageToUI(Situation situation) {

        Log.d(TAG, "sendSituationMessageToUI()");
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Log.d(TAG, "mClients.get(" + i + ")=" + mClients.get(i));
            try {
                Bundle b = new Bundle();
                b.putSerializable(SITUATION, situation);
                Message msg = Message.obtain(null, MSG_INCOMING_SITUATION);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "start onStartCommand~~~");
        Log.d(TAG, "intent=" + intent + ",flags=" + flags + ",startId=" + startId);

        // Under START_STICKY the system can restart the service with a null intent. In that case
        // no session is started here, and the next client request that calls initXmpp starts one.
        if (intent != null) {

            new LongOperation(this, new LongOperation.Excution() {
                @Override
                public void longExcute() {

                    initXmpp();
                }

                @Override
                public void uiUpdate() {

                }
            }).setShowDialog(false).execute();
        }

        //We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }


    /**
     * Synchronized so that calls from the start command and from the handler cannot both construct
     * a session. It also re-posts the foreground notification on every call, even when a session
     * already exists.
     */
    private synchronized void initXmpp() {

        Notification notification;
        String title = getString(R.string.app_name);
        String text = getString(R.string.online);
        notification = new Notification(R.drawable.status_icon, title,
                System.currentTimeMillis());

        Intent it = null;

        it = new Intent(getBaseContext(), MainActivity.class);
        if (Parameters.current_version == Parameters.version_us)
            it = new Intent(getBaseContext(), MainUSActivity.class);
        else if (Parameters.current_version == Parameters.version_mexico)
            it = new Intent(getBaseContext(), MainMexicoActivity.class);


        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, 0);

        notification.setLatestEventInfo(this, title,
                text, contentIntent);

        notification.flags = Notification.FLAG_NO_CLEAR;
        int nextNotificationID = Preferences.getNextNotificationID((TaxiDriverApplication) getApplication());
        // Asks Preferences for a notification ID on each call, so this foreground notification is
        // posted with that ID each time.
        this.startForeground(nextNotificationID, notification);
        if (xmppSession == null) {
            int SLEEPTIME = 1000;
            int TRYTIMES = 10;
            // Stops at the first session that is created. A failed attempt sleeps 1000 ms, so 10
            // failures take about 10 seconds.
            for (int i = 0; i < TRYTIMES; i++) {
                Log.d(TAG, "try to init xmpp " + (i + 1) + "times");
                if (xmppSession == null) {
                    try {
                        xmppSession = new XMPPSession(getApplicationContext(),
                                serviceListener);

                        break;
                    } catch (Exception e) {
                        xmppSession = null;
                        SystemClock.sleep(SLEEPTIME);
                        e.printStackTrace();
                    }
                }
            }
            // On failure the session stays null. Callers must check hasXmppSession before using
            // it.
            if (xmppSession == null) {
                Log.d(TAG, "init xmpp failed!!!!!!");
                return;
            }
            Log.d(TAG, "init xmpp successfully.");
        }
    }

    private boolean hasXmppSession() {
        return (xmppSession != null);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "start IBinder~~~");
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "start onCreate~~~");
        super.onCreate();
        mChatDAO = new ChatDAO(this);

    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "start onStart~~~");
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "start onDestroy~~~");
        super.onDestroy();
        // Clearing the field lets a later initXmpp build a fresh session on the same service
        // instance.
        if (xmppSession != null) {
            xmppSession.destroy();
            xmppSession = null;
        }
        stopForeground(true);
    }

    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "start onUnbind~~~");
        return super.onUnbind(intent);
    }


}
