package com.sollanix.phonetaxi.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.sollanix.phonetaxi.MainUSActivity;
import com.sollanix.phonetaxi.R;
import com.sollanix.phonetaxi.bean.CanceledAdvancedOrder;
import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.Situation;
import com.sollanix.phonetaxi.service.XMPPService;
import com.sollanix.phonetaxi.util.DialogUtil;

/**
 * Links MainUSActivity to XMPPService through Messengers: requests go out through xmppMessenger,
 * and the service's messages come back to IncomingHandler through mMessenger.
 */
public class XMPPServiceBridgeUS implements XMPPBridge {
  protected static final String TAG = "XMPPServiceHelper";
  private Messenger xmppMessenger = null;
  /**
   * IncomingHandler binds to the Looper of the constructing thread, so build the bridge on a
   * thread that has one; service messages are handled there.
   */
  private Messenger mMessenger = new Messenger(new IncomingHandler());
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.d(TAG, " on serivce connected");
      xmppMessenger = new Messenger(service);
      try {
        // Register this bridge as a client of the service
        Message msg = Message.obtain(null, XMPPService.MSG_REGISTER_CLIENT);
        // replyTo tells the service where to send its messages for this client.
        msg.replyTo = mMessenger;
        xmppMessenger.send(msg);
        Log.d(TAG, "==========send register msg");
      } catch (RemoteException e) {
        // In this case the service has crashed before we could even do anything with it
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called only when the service connection is lost, not on unbind; sends are skipped until it
      // reconnects.
      xmppMessenger = null;
      Log.d(TAG, " on serivce disconnected");
    }
  };
  private MainUSActivity mContext;
  private boolean connected;

  public XMPPServiceBridgeUS(MainUSActivity context) {
    mContext = context;
  }

  public ServiceConnection getServiceConnection() {
    return serviceConnection;
  }

  public void sendMessageToService(ChatEntity chat, int messageType) {
    // Messages are dropped without notice while no service is connected.
    if (xmppMessenger != null) {
      try {

        Message msg = Message.obtain(null, messageType);
        msg.replyTo = mMessenger;
        Bundle bundle = new Bundle();
        // A null chat sends an empty bundle; this key must match the one XMPPService reads.
        if (chat != null) {
          bundle.putSerializable(XMPPService.CHAT, chat);
        }
        msg.setData(bundle);
        xmppMessenger.send(msg);
      } catch (RemoteException e) {
        // There is nothing special we need to do if the service has crashed.
      }
    }
  }

  public void bindChatService() {
    Intent intent = new Intent().setClass(mContext, XMPPService.class);
    mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Unbind the service
   */
  public void unbindService() {
    if (xmppMessenger != null) {
      try {
        Message msg = Message.obtain(null, XMPPService.MSG_UNREGISTER_CLIENT);
        msg.replyTo = mMessenger;
        xmppMessenger.send(msg);
      } catch (RemoteException e) {
        // There is nothing special we need to do if the service has crashed.
      }
    }
  }

  public void wakeSystem(boolean wake) {
    int what = 0;
    if(wake) {
      what = XMPPService.MSG_WAKE_SYSTEM;
    } else {
      what = XMPPService.MSG_SLEEP_SYSTEM;
    }
    // When not connected nothing is sent, whichever code was picked.
    if (xmppMessenger == null) {
      return;
    }
    try {
      Message msg = Message.obtain(null, what);
      msg.replyTo = mMessenger;
      xmppMessenger.send(msg);
      Log.d(TAG, "==========send WAKE/SLEEP msg");
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
  }

  /**
   * Destroy the service bridge
   */
  public void destroy() {
    // unbindService throws if this connection was never bound, so call destroy only after
    // bindChatService.
    Log.d(TAG, "destroy()");
    // Disconnect from the service
    mContext.unbindService(serviceConnection);

    // Remove reference to the service
    if (xmppMessenger != null) {
      // xmppMessenger is still set because unbinding does not trigger onServiceDisconnected, so
      // the MSG_UNREGISTER_CLIENT message still goes out after the unbind.
      unbindService();
      xmppMessenger = null;
    }
  }

  class IncomingHandler extends Handler {
    @Override
    public synchronized void handleMessage(Message msg) {
      Log.d(TAG, "handleMessage:" + msg.what);
      switch (msg.what) {
        // Communication and login errors both show the communication error toast.
        case XMPPService.MSG_COMMUNICATIONERROR:
          initialize();
          DialogUtil.showLongToast(mContext, R.string.errorcommunicate);
          break;
        case XMPPService.MSG_LOGINERROR:
          initialize();
          DialogUtil.showLongToast(mContext, R.string.errorcommunicate);
          break;
        case XMPPService.MSG_LOGINSUCCESSFULLY:
          initialize();
          if(!connected) {
            connected = true;
          }
          break;
        // Only logged; nothing else is done with this chat.
        case XMPPService.MSG_OUTGOING_NEWCHAT:
          ChatEntity outchat = (ChatEntity) msg.getData()
              .getSerializable(XMPPService.CHAT);
          Log.d(TAG, "outgoingChat:" + outchat);
          break;

        case XMPPService.MSG_INCOMING_NEWCHAT:
          ChatEntity inchat = (ChatEntity) msg.getData()
              .getSerializable(XMPPService.CHAT);
          Log.d(TAG, "incomingChat:" + inchat);
          incomingChat(inchat);
          break;

        case XMPPService.MSG_INCOMING_ORDER:
          // The bundle keys read here must match the ones XMPPService puts.
          Order order = (Order) msg.getData()
          .getSerializable(XMPPService.ORDER);
          mContext.incomingNewOrder(order);
          break;
       case XMPPService.MSG_INCOMING_SITUATION:
         Situation situation = (Situation) msg.getData()
         .getSerializable(XMPPService.SITUATION);
         mContext.incomingNewSituation(situation);
         break;
        case XMPPService.MSG_CANCEL_ORDER_BY_SERVER:
            String orderID = msg.getData().getString("orderID");
            mContext.cancelOrderByServer(orderID);
            break;
        case XMPPService.MSG_CONFIRM_ORDER_BY_SERVER:
            String corderID = msg.getData().getString("orderID");
            mContext.confirmOrderByServer(corderID);
            break;                
        case XMPPService.MSG_FORCE_LOGOUT:
            mContext.forceLogout();
            break;
        case XMPPService.MSG_CANCELED_ADVANCED_ORDER:
            // MSG_CANCELED_ADVANCED_ORDER is handled only by this bridge; its key must match the
            // one the service sets for canceled advanced orders.
            CanceledAdvancedOrder canceledorder = (CanceledAdvancedOrder) msg.getData()
            .getSerializable(XMPPService.CANCELEDADVANCEDORDER);
            mContext.incomingCanceledAdvancedOrder(canceledorder);
            break;            
        default:
          super.handleMessage(msg);
      }
    }

    private void initialize() {
    }

    public void incomingChat(ChatEntity inchat) {
      mContext.incomingChat(inchat);
    }

  }
}
