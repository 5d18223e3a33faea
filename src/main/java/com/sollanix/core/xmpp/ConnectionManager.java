/*
 * Process-wide singleton that owns one Smack XMPPConnection. init stores the host, port, provider
 * and the packet listener, and it must run before getConnection first builds the connection and
 * configuration. getConnection replaces any missing or unauthenticated connection with a new one.
 * On that connection the listener receives every Message packet, and a connection listener logs
 * state changes. closeConnection, disconnect and destroy take the connection down to different
 * degrees, and sendMessage opens a chat per call.
 */
package com.sollanix.core.xmpp;

import android.content.Context;
import android.util.Log;

import com.sollanix.core.lazy.LongOperation;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/*
 * Classe de gestion de la connexion
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    static
    {
        try
        {
            // Class.forName loads the class and runs its static initialization before any
            // connection is created.
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch(Exception e)
        {
            e.printStackTrace();
       }
    }

    private String host;
    private int port;
    private String service_provider;
    
    private XMPPConnection connection;
    private ConnectionConfiguration config;
    private PacketListener packetListener; 


    private static ConnectionManager instance = null;

    private ConnectionManager() {

    }
    public static synchronized ConnectionManager newInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void init(String host, int port, String service_provider, PacketListener packetListener ) {
        this.host = host;
        this.port = port;
        this.service_provider = service_provider;
        this.packetListener = packetListener;
    }


    //Obtenir une connection XMPP

    public XMPPConnection getConnection() throws XMPPException {
        // A connection that exists but is not authenticated is replaced by a newly created and
        // connected one.
        if (connection == null || !connection.isAuthenticated()) {
            createConnection();
        }
        return connection;
    }

    //Creating connection

    private void createConnection()  throws XMPPException {
        // DEBUG_ENABLED is a static flag, so setting it affects every XMPPConnection in the
        // process.
        XMPPConnection.DEBUG_ENABLED = true;
        this.connection = new XMPPConnection(getConfiguration());
        this.connection.connect();

    	// Only Message packets reach packetListener. Presence and IQ packets are filtered out.
    	PacketTypeFilter filter = new PacketTypeFilter(Message.class);
        this.connection.addPacketListener(packetListener, filter);

        this.connection.addConnectionListener(new ConnectionListener(){

			@Override
			public void connectionClosed() {
				Log.d(TAG, "---connectionClosed()");
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				Log.d(TAG, "---connectionClosedOnError()");
		    	//close the connection
		        if (e.getMessage().contains("conflict")) 
		        {
		        	closeConnection();
		        } else if (e.getMessage().contains("Connection timed out")) 
		        {
		        	//auto reconnect
		        }
			}

			@Override
			public void reconnectingIn(int seconds) {
				Log.d(TAG, "---reconnectingIn()");
			}

			@Override
			public void reconnectionFailed(Exception e) {
				Log.d(TAG, "---reconnectionFailed()");
			}

			@Override
			public void reconnectionSuccessful() {
				Log.d(TAG, "---reconnectionSuccessful()");
			}

       });
    }
    
    public void closeConnection()
    {
    	Log.d(TAG, "closeConnection()");
    	// packetListener itself is kept, so a later getConnection registers it again on the new
    	// connection.
    	if (connection != null)
    	{
    		//remove the packet listener
    		if (packetListener != null) {
    			connection.removePacketListener(packetListener);
			}
    		if (connection.isConnected()) 
    	    	{
    	    		connection.disconnect();
    	    	}
    		connection = null;
    	}
    }
    
    public void disconnect()
    {
    	// Unlike closeConnection, this keeps the connection reference. getConnection will then
    	// find it unauthenticated and build a new one.
    	if (connection != null && connection.isConnected()) 
    	{
    		connection.disconnect();
    	}
    }

    private ConnectionConfiguration getConfiguration() {
       // The configuration is built once. Calling init later with a different host or port does
       // not change it.
       if (this.config == null) 
       {
    	   this.config = new ConnectionConfiguration(host, port, service_provider);
    	   this.config.setReconnectionAllowed(true);
    	   // With SASL disabled, Smack falls back to its non-SASL login when logging in.
    	   this.config.setSASLAuthenticationEnabled(false);
       }

        return this.config;
    }

    //Destroying the XMPP connection
    public void destroy(Context context) {
        if (connection != null) {
        	//remove the packet listener
    		if (packetListener != null) {
    			connection.removePacketListener(packetListener);
    			// Clearing packetListener means a connection created later would get no listener
    			// unless init is called again.
    			packetListener = null;
			}
    		if (connection.isConnected()) 
    		{
    			// Disconnecting runs in longExcute. uiUpdate then clears the field, so the
    			// reference is still valid while disconnect is running. A connection that is
    			// already disconnected is left referenced.
    			new LongOperation(context, new LongOperation.Excution() {
					
					@Override
					public void uiUpdate() {
						 connection = null;
					}
					
					@Override
					public void longExcute() {
						connection.disconnect();
					}
				})
				.setShowDialog(false)
				.execute();
    		}
        }
    }

    /**
     * Sending message
     *
     * @param message -the message
     * @param buddyJID - in format xxx@xxx aso
     *
     * sending message to a buddy with its jabber ID
     */
    public void sendMessage(String message, String buddyJID) {
        System.out.println(String.format("Sending mesage '%1$s' to user %2$s", message, buddyJID));

        try {
            XMPPConnection connection = this.getConnection();
            ChatManager chatmanager = connection.getChatManager();
            // Each send creates a new Chat. An XMPPException from connecting or sending is printed
            // and not rethrown, so the caller cannot tell whether the message failed.
            Chat newChat = chatmanager.createChat(buddyJID, messageListener);

            newChat.sendMessage(message);

        } catch (XMPPException e) {
            e.printStackTrace();
        } 
    }

	/**
	 * Replies on chats opened by sendMessage only print a line. Incoming messages are handled by
	 * packetListener.
	 */
	private MessageListener messageListener = new MessageListener(){

		@Override
		public void processMessage(Chat chat, Message message) {
			System.out.println("processMessage....");
		}};
}
