/*
 * Keeps the driver app's XMPP session alive and turns chat-server traffic into ServiceListener
 * callbacks. The constructor retries configuration, connection setup and login every 30 seconds
 * until one pass succeeds, and then starts a thread that calls login every 30 seconds while wake
 * is true. One packet listener reads "timestamp:...,type:..." bodies as orders, situations,
 * cancellations, force-logout checks or online pings, and reads every other body as a JSON
 * voice-chat message whose audio it downloads. Outgoing chats upload their audio first and then
 * send one JSON message per receiver. login is synchronized, so the refresh thread, the wake
 * runnable and the send path never log in at the same time.
 */
package com.sollanix.core.xmpp;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.util.CommonUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.CanceledAdvancedOrder;
import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.bean.ChatMessage;
import com.sollanix.phonetaxi.bean.JabberInfo;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.Position;
import com.sollanix.phonetaxi.bean.Receiver;
import com.sollanix.phonetaxi.bean.Situation;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

/**
 * Owns the ServiceListener, the ConfigBean and the refresh thread, while the connection itself is
 * reached through ConnectionManager.newInstance() on every use.
 */
public class XMPPSession {
	private static final String TAG = "XMPPSession";
	private ConfigBean configBean;
	private Thread refreshThread;
	private String serverPath;
	/**
	 * Read by the refresh thread and by wakeSystemRun; when false the refresh loop keeps running
	 * but skips login.
	 */
	private boolean wake=true;
	private List<Order> mOrders; 
	private ServiceListener mServiceListener;
	/**
	 * Callbacks fired from the packet listener and from the outgoing-message path; the listener
	 * checks for null before some calls but not all, so a non-null listener is expected.
	 */
	public interface ServiceListener {
		public void incomingMessage(ChatEntity chat);
		public void outgoingMessage(ChatEntity chat);
		public void incomingOrder(Order order);
		public void incomingSituation(Situation situation);
		public void communicationError(ChatEntity chat);
		public void forceLogout();
		public void cancelOrderByServer(String orderid);
		public void confirmOrderByServer(String orderid);
		public void canceledAdvancedOrder(CanceledAdvancedOrder order);

	} 
	private Context mContext;
	/**
	 * Blocks the calling thread until XMPP and user parameters load, the connection is
	 * initialised, login succeeds and the refresh thread starts; any exception sleeps 30 seconds
	 * and repeats all of these steps, so this constructor never returns while setup keeps failing.
	 */
	public XMPPSession(Context context,ServiceListener serviceListener ) {    
		Log.d(TAG, "new XMPPSession()");
		SmackAndroid.init(context);
		mContext=context;
		mServiceListener= serviceListener;	
		configBean = new ConfigBean(mContext);

		boolean initialOK=false;
		while(initialOK==false)
		{
		try
		{
		configBean.initXmppParameters();
		configBean.initUserParameters();		
		// Registers the packet listener built below, so every received packet flows into
		// prepareMessageDisplayListener's processPacket.
		ConnectionManager.newInstance().init(configBean.getHost(),configBean.getPort(),configBean.getService_provider(), prepareMessageDisplayListener());									
		login();	
		// Started only after the first successful login, so the refresh loop never runs before the
		// session has existed once.
		startRefreshSessionThread();
		initialOK = true;
		}
		catch(Exception e){			
			e.printStackTrace();
			SystemClock.sleep(30 * 1000); // 30秒
		}
		}
	}

	/**
	 * Connects only when disconnected and logs in only when the connection has no user, so
	 * repeated calls on a live session do nothing; user parameters are reloaded just before login
	 * so changed credentials are used, and failures propagate to the caller.
	 */
	public  synchronized void login() throws Exception {
		
		if (!ConnectionManager.newInstance().getConnection().isConnected()) {
			ConnectionManager.newInstance().getConnection().connect();
		} 
		 
		if (ConnectionManager.newInstance().getConnection().getUser() == null) {
			configBean.initUserParameters();		
			ConnectionManager.newInstance().getConnection().login(configBean.getXmppUser(), configBean.getXmppPassword());
		}
	}
	   
	 
  
	/**
	 * Each new thread replaces refreshThread, and the identity check below makes any earlier
	 * thread exit at its next wake-up.
	 */
	private void startRefreshSessionThread(){
		refreshThread = new Thread()
		{
			public void run() {
				final Thread thisThread = Thread.currentThread();
				while (true) {
					// SystemClock.sleep does not stop early when interrupted, so destroy's
					// interrupt takes effect only after this sleep, through the null or identity
					// check.
					SystemClock.sleep(30 * 1000); // 30秒
					// Exits when the user has logged out or destroy has cleared refreshThread; any
					// other failure is only printed and retried 30 seconds later.
					if(Preferences.isLogout(mContext)||thisThread!=refreshThread ) return;  
					try {					
						Log.d(TAG, "wake="+wake);
						if(wake)
							login();
					} catch (XMPPConnectionException e) { 
						e.printStackTrace();
					} catch (XMPPLoginException e) { 
						e.printStackTrace();
					} catch(Exception e)
					{						 
						e.printStackTrace();
					} 
				}
			}
		};
		refreshThread.start();
	}
	
	private synchronized void setOrders(List<Order> mOrders) {
		this.mOrders = mOrders;
	}
  
	
	/**
	 * Stops the refresh loop at its next check and then tears down the shared connection.
	 */
	public void destroy(){
		
		Log.d(TAG, "call Distroy");
		if(refreshThread != null) {
			refreshThread.interrupt();
			refreshThread =null;
		}
		ConnectionManager.newInstance().destroy(mContext);
	}
	
	/**
	 * The runnable reads the field, not this argument, so it acts on whatever value wake holds
	 * when the new thread runs.
	 */
	public void wakeSystem(boolean wake){
		this.wake=wake;
		new Thread(wakeSystemRun).start();
	}
	
	Runnable wakeSystemRun=new Runnable(){
		public void run(){
			if(wake){		
				try {
					if (configBean!=null) {
						// Refreshes operator jabber info before login; the listener and the send
						// path later read it to recognise and address call-centre receivers.
						configBean.setOperatorJabberInfo();
					}
					login();
				} catch (Exception e) { 
					e.printStackTrace();
				}
			} else {
				// Going to sleep drops the connection; the refresh thread will not reconnect while
				// wake is false.
				ConnectionManager.newInstance().disconnect();
			}
		}
		
	};
	
	/**
	 * Reads the MP3 header's track length with jaudiotagger and passes it through CommonUtil.round
	 * with 1; any read or parse failure returns the empty string.
	 */
	private String getDurationWithMp3Spi(File file)
	{
		String length_cell="";
		try {
		      System.out.println("file="+file); 
		      
		      MP3File mp3file = new MP3File(file);
		      MP3AudioHeader audioHeader = mp3file.getMP3AudioHeader();
		      System.out.println(audioHeader.getTrackLength());
		      length_cell = CommonUtil.round(audioHeader.getTrackLength()+"",1);
		     
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		
		return length_cell;
	}

	/**
	 * Handles only Message packets with a body, and every branch below returns after dispatching.
	 */
	private PacketListener prepareMessageDisplayListener() {
		return new PacketListener() {
			public void processPacket(Packet packet) {
				Log.d(TAG, "processPacket():" + packet);
				Log.e(TAG, "===prepareMessageDisplayListener");
				if (packet instanceof Message) {
					Message m = (Message) packet;
					Log.d(TAG, "m incoming=" + m);
					Log.d(TAG, "m xml=" +m.toXML());
					Log.d(TAG, "m string=" + m.toString());
					Log.d(TAG, "m.getFrom()" + m.getFrom());
					Log.d(TAG, "getTo()" + m.getTo());
					Log.d(TAG, "m.getBody()" + m.getBody());
					Log.d(TAG, "m.getBodies()" + m.getBodies());
					
					String messageStr = m.getBody();
					if (messageStr == null)
						return;
					// Server commands look like "timestamp:1000,type:cancel_order,orderid=42": the
					// timestamp is "1000", the rest becomes "type:cancel_order,orderid=42", and
					// the type is "cancel_order". A body with no comma makes indexOf return -1,
					// and substring then throws outside any try block.
					if (messageStr.startsWith("timestamp:")) {
						String timestamp = messageStr.substring("timestamp:".length(), messageStr.indexOf(","));
						messageStr = messageStr.substring(messageStr.indexOf(",") + 1);

						String type = messageStr.substring("type:".length(), messageStr.indexOf(","));
						
						if("online".equals(type)) {
							// Online pings are answered only within a 120000 ms window; older
							// pings fall through to the return without a reply.
							if (!Preferences.isOldMsg(mContext, new Long(timestamp), 1000 * 60 * 2)) { // 如果不是2分鐘以前的信息，那么就值得回答
								
								
								String macAddress=null;
								// Outside Macao the MAC comes from the controller settings: flag
								// type "B" uses the stored Bluetooth address, any other type uses
								// the taxiboxx MAC, and no controller flag uses the Wi-Fi MAC. The
								// Macao build picks between the Bluetooth and taxiboxx MAC by
								// SystemUtil's flag type.
								if(Parameters.current_version!=Parameters.version_macao)
									{ 
										
										 
										boolean flag_controler = false;
										
										flag_controler = Preferences.getFlag_controler(mContext).equals("")? false : true;
										
										if(flag_controler)
										{
											String flagtype = Preferences.getFlag_type(mContext);
											if(flagtype.equals("B"))
												macAddress=Preferences.getBTAddress(mContext);											
										
											else
												macAddress=Preferences.getTaxiboxx_mac(mContext);
										}
										else
										{
										
											macAddress = SystemUtil.getWiFiMacAddress(mContext);
										}
									}
								else 
								{
									String flagtype = SystemUtil.getFlagType(mContext);
									if(flagtype.equals("B"))
										macAddress=SystemUtil.getBlueToothMacAddress(mContext);	
									else
										macAddress=Preferences.getTaxiboxx_mac(mContext);
								}
								// Echoes the full original body to the sender with "&responsemac="
								// appended; a null MAC is appended as the text "null".
								messageStr = new StringBuilder().append(m.getBody()).append("&responsemac=").append(macAddress).toString();
									ConnectionManager.newInstance().sendMessage(messageStr, m.getFrom());
									
						}
							return;
						}
						
						if("cancel_order".equals(type))
						{
							// For "type:cancel_order,orderid=42" this leaves "orderid=42", and the
							// next line takes "42" as the order ID.
							messageStr = messageStr.substring(messageStr.indexOf(",") + 1);
							String orderID = messageStr.substring("orderid=".length());
							mServiceListener.cancelOrderByServer(orderID);	
							return;
						}
						
						if("confirm_order".equals(type))
						{
							messageStr = messageStr.substring(messageStr.indexOf(",") + 1);
							String orderID = messageStr.substring("orderid=".length());
							mServiceListener.confirmOrderByServer(orderID);	
							return;
						}

						// These four types are dropped when isOldMsg reports them stale under its
						// default window; force_logout uses its own 300000 ms window below
						// instead.
						if(type.equals("new_order")
								||type.equals("situation")
								||type.equals("new_advanced_order")
								||type.equals("cancel_advanced_order"))
						
						{
							
							if (Preferences.isOldMsg(mContext, new Long(timestamp))) { // 舊的信息，那么拋棄
								return;
							}
						}
						
						// After the type segment is removed, "ASDFGHJ" becomes a space and
						// "QWERTYU" separates key=value pairs, so
						// "uid=7QWERTYUpickup_address=MainASDFGHJSt" gives uid→7 and
						// pickup_address→Main St. Keys and values are trimmed, and a repeated key
						// keeps its last value.
						messageStr = messageStr.substring(messageStr.indexOf(",") + 1);
						messageStr = messageStr.replace("ASDFGHJ", " ");
						final String[] messageArray =CommonUtil.split(messageStr, "QWERTYU");
						final Map<String, String> mapMessage = new HashMap<String, String>();
						for (String item : messageArray) {
							final String[] array =CommonUtil.split(item, "=");
							mapMessage.put(array[0].trim(), array[1].trim());
						}

						if(type.equals("new_order")||type.equals("new_advanced_order")) { // 訂單
							final Order order = new Order();
							order.setTimestamp(new Long(timestamp));
							order.setFrom(m.getFrom());
							order.setUid(mapMessage.get("uid"));	
							
							if(type.equals("new_advanced_order")) {
								// Advanced orders must carry set_pickup_time; a missing value
								// makes parseLong throw.
								order.setSet_pickup_time(Long.parseLong(mapMessage.get("set_pickup_time")));
							}
							// The pickup is first built with the traditional-Chinese address;
							// outside Macao it is rebuilt with pickup_address, so only the Macao
							// build keeps the Chinese text here.
							order.setPickup(new Position(new Double(mapMessage.get("pickup_lat")),
									new Double(mapMessage.get("pickup_long")),
									mapMessage.get("ch_traditional_source_address")));							
							if(Parameters.current_version!=Parameters.version_macao) {
								order.setPickup(new Position(new Double(mapMessage.get("pickup_lat")),
										new Double(mapMessage.get("pickup_long")),
										mapMessage.get("pickup_address")));
							}
							// A destination is set only when dest_lat is present and non-empty, so
							// orders without one leave it unset.
							if(mapMessage.get("dest_lat")!=null && !mapMessage.get("dest_lat").equals(""))
								order.setDestination(new Position(new Double(mapMessage.get("dest_lat")),
										new Double(mapMessage.get("dest_long")),
										mapMessage.get("destination_address")));
							// order_requestID, taxi_responseID and the nearest-POP coordinates are
							// required; a missing one throws NumberFormatException and the order
							// is never delivered.
							order.setOrder_request_id(new Integer(mapMessage.get("order_requestID")));
							order.setTaxi_responseID(new Integer(mapMessage.get("taxi_responseID")));    						    	
							order.setNearby(new Position(new Double(mapMessage.get("nearest_popaddr_lat")),
									new Double(mapMessage.get("nearest_popaddr_lon")),
									mapMessage.get("nearest_popaddr")));          						   
							order.setCust("customer");          
							order.setCustphone("XXXXX-23212");
							order.setServicefee(mapMessage.get("driver_amount"));
							order.setFileurl(mapMessage.get("nearest_fileurl"));
							Log.e("aaa", "" + mapMessage.get("destination_nearest_fileurl"));
							if(mapMessage.get("destination_nearest_fileurl")!=null)
								order.setDestination_fileurl(mapMessage.get("destination_nearest_fileurl"));
							order.setCh_traditional_destination_address(mapMessage.get("ch_traditional_destination_address"));
							order.setCh_traditional_pickup_address(mapMessage.get("ch_traditional_source_address"));
							order.setCust_desc(mapMessage.get("cust_desc"));
							order.setCust_desc_len(mapMessage.get("cust_desc_len"));
							if(mapMessage.get("isfromOP")!=null)
								order.setIsfromOP(mapMessage.get("isfromOP"));
							if(mapMessage.get("pay_type")!=null)
								order.setPay_type(mapMessage.get("pay_type"));
							if(mapMessage.get("two_area_flag")!=null)
								order.setTwo_area_flag(mapMessage.get("two_area_flag"));
							order.setBooking_fee(mapMessage.get("taxi_service_fee"));
							order.setTotal_cost(mapMessage.get("total_cost"));

							if(mServiceListener != null)
								mServiceListener.incomingOrder(order); 
							return;
						} else if(type.equals("cancel_advanced_order")) {
							// Cancelled advanced orders use the lowercase keys orderid and
							// order_requestid, unlike new orders, and every numeric field here is
							// required.
							CanceledAdvancedOrder canceled_order=new CanceledAdvancedOrder();
							canceled_order.setOrderid(Integer.parseInt(mapMessage.get("orderid")));
							canceled_order.setOrder_requestid(Integer.parseInt(mapMessage.get("order_requestid")));
							canceled_order.setPickup_address(mapMessage.get("pickup_address"));
							canceled_order.setDestination_address(mapMessage.get("destination_address"));
							canceled_order.setSet_pickup_time(Long.parseLong(mapMessage.get("set_pickup_time")));
							canceled_order.setPickup_address_cht(mapMessage.get("ch_traditional_source_address"));
							canceled_order.setDestination_address_cht(mapMessage.get("ch_traditional_destination_address"));
							if(mServiceListener != null) {
								mServiceListener.canceledAdvancedOrder(canceled_order);
							}
							return;
						} else if(type.equals("situation")) { // 情景

							final Situation situation = new Situation();
							situation.setTimestamp(new Long(timestamp));
							situation.setType(mapMessage.get("stype"));
							situation.setLat(new Double(mapMessage.get("lat")));
							situation.setLng(new Double(mapMessage.get("long")));
							 
							if(mServiceListener!=null)
								mServiceListener.incomingSituation(situation);	
							return;
							
						}
						else if(type.equals("force_logout")) {
							
							// force_logout acts only within a 300000 ms window and only in the
							// Macao build; other builds return without action.
							if (!Preferences.isOldMsg(mContext, new Long(timestamp), 1000 * 60 * 5))  
							{
							if(Parameters.current_version!=Parameters.version_macao) {
								return;
							}
							String flagtype = SystemUtil.getFlagType(mContext);
							
							String localMacAddress=null;
							if(flagtype.equals("B"))
								localMacAddress=SystemUtil.getBlueToothMacAddress(mContext);
							else
								localMacAddress=Preferences.getTaxiboxx_mac(mContext);
							Log.e(TAG, localMacAddress);
							final String macAddress=mapMessage.get("mac_address");
							Log.e(TAG, "macAddress="+macAddress);
							Log.e(TAG, "localMacAddress="+localMacAddress);
							// No logout when either address is empty; logout happens only when
							// both exist and differ, meaning the account is being used from
							// another device.
							if(TextUtils.isEmpty(localMacAddress)||TextUtils.isEmpty(macAddress))
								return;
							if(!localMacAddress.equals(macAddress)) {
								mServiceListener.forceLogout();
							}  
						}
						}
							
					} else { // 聊天信息
					
						// Bodies without the timestamp prefix are JSON chat messages; any
						// exception in this branch is only logged, and the listener is not told.
						try {
							final JSONObject jsonObject = new JSONObject(m.getBody());
							final ChatMessage chatMessage = (ChatMessage) HttpClientUtil.parseEntity(
									ChatMessage.class, jsonObject, true);
							Log.d(TAG, "chatMessage=" + chatMessage);
							ChatEntity chat = new ChatEntity(chatMessage);
							Order  order = Preferences.getCurrentOrder(mContext);
							Log.d(TAG, "order=" + order);
							if (order!=null) {
								Log.d(TAG, "m.getfrom=" + m.getFrom());
								Log.d(TAG, "order.getUserJabberid()=" + order.getUserJabberid());
							}
							// The sender is tagged "customer" when its address contains the
							// current order's user jabber id; a call-centre match below overrides
							// that, and if neither matches, the sender address itself becomes the
							// flag.
							if (order!=null && m.getFrom().indexOf(order.getUserJabberid())!=-1)  {
								chat.setMsgFlag("customer");
							}
							Log.d(TAG, "msgFlag=" + chat.getMsgFlag());
							
							final JabberInfo opinfo = configBean.getOperatorJabberInfo();
							if (opinfo !=null && opinfo.getReceiver()!=null) {
								for (Receiver receiver : opinfo.getReceiver()) {
									if (m.getFrom().indexOf(receiver.getJabber_id())!=-1) {
										chat.setMsgFlag("call_center");
										
										break;
									}
								}
							}
							if (chat.getMsgFlag()==null) {
								chat.setMsgFlag(m.getFrom());
							}
										
							// messageStr is still the raw body here, so messages carrying the
							// exact text "sender_role":"driver" are dropped; sendOutgoingMessage
							// writes that field into every message it sends.
							if (messageStr.indexOf("\"sender_role\":\"driver\"")!=-1) {
								return;
							}
														
							Log.d(TAG, "incoming message:" + chat);
							FileCache fc = new FileCache(mContext);
							// Each incoming clip gets a millisecond-stamped name in the cache
							// directory; any older file with the same name is deleted before the
							// download.
							File incomeFile = fc.getFile("get" + Calendar.getInstance().getTimeInMillis() + ".mp3");
							if (incomeFile.exists()) {
								incomeFile.delete();
							}
							String local_filepath = incomeFile.getAbsolutePath();
							
							System.out.println(local_filepath);
							String remotefile = chat.getFilePath();
							WebServicesUtil.downloadFile(remotefile, local_filepath, mContext);
							
							// The duration is read from the downloaded file, and the chat's remote
							// path is then replaced with the local path the listener should play.
							String duration = getDurationWithMp3Spi(incomeFile);
							chat.setDuration(duration);
							chat.setFilePath(local_filepath);
							// Operator messages are echoed back with their last character cut and
							// a version field added, so {"a":"1"} becomes
							// {"a":"1","otherVersionNumber":"<version code>"}.
							if (chatMessage.getSender_role()!=null && chatMessage.getSender_role().equals("operator")) {
								messageStr = new StringBuilder().append(m.getBody().substring(0, m.getBody().length()-1)).append(",\"otherVersionNumber\":")
										.append("\"").append(SystemUtil.getAppVersionCode(mContext)).append("\"}").toString();
								
								ConnectionManager.newInstance().sendMessage(messageStr, m.getFrom());
							}
							mServiceListener.incomingMessage(chat);
							
						} catch (Exception e) {
							e.printStackTrace();
							Log.d(TAG, "error incoming");
						} 
						
					}
					if (m.getBody() != null) {
						Log.d(TAG, "Body is " + m.getBody());
					}
				}
				Log.e(TAG, "===end prepareMessageDisplayListener");
			}
		};
	}
	
	
	/**
	 * The listener sees the outgoing chat at once; dosendOutgoingMessage then runs from uiUpdate
	 * with the upload path that longExcute stored in the serverPath field, reset here to "" for
	 * each call.
	 */
	public void sendOutgoingMessage(final ChatEntity outchat) {
		serverPath = "";
		mServiceListener.outgoingMessage(outchat);
		new LongOperation(mContext, new LongOperation.Excution() {
		RequestResult<String> response = null;
						public void longExcute() {							
							Log.e(TAG, "------uploadFileToServer():" + String.valueOf(outchat));
							
							serverPath = WebServicesUtil.uploadFile(outchat.getFilePath(), mContext);
							
							Log.e(TAG, "------end uploadFileToServer():" + String.valueOf(outchat));
						}

						public void uiUpdate() {
							dosendOutgoingMessage(serverPath);
						}

						private void dosendOutgoingMessage(String serverPath) {
							//delete temp file:
							System.out.println("serverPath=" + serverPath);
							try{
							// The local audio file is deleted whether or not the upload succeeded,
							// so a failed send cannot be retried from the same file.
							File file = new File(outchat.getFilePath());
							if (file.exists())
								file.delete();
							System.out.println("Delete file OK!");
							} catch(Exception e){
								System.out.println("Delete file failed!");
							}
							
							// An empty upload path is treated as failure and reported through
							// communicationError without trying XMPP.
							if (serverPath.equals("")) {
								mServiceListener.communicationError(outchat);																
							} else {
							try {
							login();
							Log.d(TAG, "outchat=" + String.valueOf(outchat));
							
							// A bare user name is completed to user@host so receivers can reply to
							// it.
							String from = configBean.getXmppUser();
							if (from.indexOf("@")==-1) {
								from = from.concat("@").concat(configBean.getHost());
							}

							Log.d(TAG, "from=" + from);


							String uid = Preferences.getUserId(mContext);
							String receiver_role = outchat.getMsgFlag();
							List<Receiver> receivers = new ArrayList<Receiver>();
							
							// "customer" yields at most one receiver taken from the current order,
							// and "call_center" yields the operator's receiver list. Any other
							// flag leaves the list empty, so nothing is sent and no error is
							// reported. With no current order, the exception below reports
							// communicationError.
							if(outchat.getMsgFlag()!=null){
								if (outchat.getMsgFlag().equals("customer")) {
									Log.d(TAG, "add customer msg");
									Order current_order = Preferences.getCurrentOrder(mContext);
									System.out.println("current_order:"+current_order);
									if (!TextUtils.isEmpty(current_order.getUserJabberid())) {
										Receiver receiver = new Receiver();
										receiver.setUid(current_order.getUid());
										receivers.add(receiver);
										String jabberid = current_order.getUserJabberid();
										receiver.setJabber_id(jabberid);										
										receiver.setOrderid(current_order.getId());
									}
								} else if (outchat.getMsgFlag().equals("call_center")) {
									Log.d(TAG, "add call center msg");
									JabberInfo opinfo = configBean.getOperatorJabberInfo();
									if (opinfo!=null ) {
										if (opinfo.getReceiver()!=null) {
											receivers = opinfo.getReceiver();
										}
									}
								}
							} 
							
							Log.d(TAG, "receivers:" + receivers);

								String receiver_uid = "";
								String receiver_jabber_id = "";
								String orderid = "";
								String duration = "";
								
								for (final Receiver receive : receivers) {
								receiver_uid = receive.getUid();
								receiver_jabber_id = receive.getJabber_id();
								if (receiver_jabber_id.indexOf("@")==-1) {
									receiver_jabber_id = receiver_jabber_id.concat("@").concat(configBean.getHost());
								}
								orderid = receive.getOrderid();
								duration = outchat.getDuration();
								
								// Each message carries sender_role "driver", which the incoming
								// filter uses to drop it, and a msg_id made of uid, "_" and the
								// current milliseconds.
								StringBuffer bodyBuff = new StringBuffer();
								bodyBuff.append("{\"sender_id\":")
										.append("\"").append(uid).append("\"")
										.append(",\"order_id\":")
										.append("\"").append(orderid).append("\"")
										.append(",\"sender_jabber_id\":")
										.append("\"").append(from).append("\"")
										.append(",\"sender_role\":")
										.append("\"").append("driver").append("\"")
										.append(",\"receiver_uid\":")
										.append("\"").append(receiver_uid).append("\"")
										.append(",\"receiver_jabber_id\":")
										.append("\"").append(receiver_jabber_id).append("\"")
										.append(",\"receiver_role\":")
										.append("\"").append(receiver_role).append("\"")
										.append(",\"msg_id\":")
										.append("\"").append(new StringBuilder().append(uid).append("_").append(System.currentTimeMillis()).toString()).append("\"")
										.append(",\"audio_duration\":")
										.append("\"").append(duration).append("\"")
										.append(",\"audio_file_url\":")
										.append("\"").append(serverPath).append("\"}");							
																
								// One message is sent per receiver; an exception stops the
								// remaining receivers and reports a single communicationError.
								ConnectionManager.newInstance().sendMessage(bodyBuff.toString(), receiver_jabber_id); 
								} 
							} catch (XMPPConnectionException e) {
								mServiceListener.communicationError(outchat);
								e.printStackTrace();							
							} 
							catch (XMPPLoginException e) {
								mServiceListener.communicationError(outchat);
								e.printStackTrace();							
							} 
							catch (Exception e) {
								mServiceListener.communicationError(outchat);
								e.printStackTrace();
							}
						}
		}

		}).setShowDialog(false).execute();
	}
	
	/**
	 * Audio cache rooted at TaxiDriver/Media/TaxiAudio on external storage, with the directory
	 * created on construction if it is missing.
	 */
	class FileCache
	{
		private File cacheDir;
		public FileCache(Context context)
		{
			cacheDir =new File(Environment.getExternalStorageDirectory(), "TaxiDriver/Media/TaxiAudio");
			Log.d("FileCache", "cacheDir:" + cacheDir);
			if(!cacheDir.exists())
				cacheDir.mkdirs();
		}
		/**
		 * Only builds the path; the file itself is created later by the download.
		 */
		public File getFile(String filename)
		{
			File f=new File(cacheDir,filename);
			return f;			
		}
		
		/**
		 * Deletes only the directory's direct entries, and a subdirectory that still holds files
		 * is not removed.
		 */
		public void clear()
		{
			File[] files = cacheDir.listFiles();
			// listFiles() returns null when the directory is missing or unreadable
			if(files == null)
				return;
			for(File f: files)
				f.delete();
		}
	}
	 
}
