/*
 * Holds the XMPP server settings and caches contact details for the chat peers. initXmppParameters
 * fetches host, port and provider from a web service and stores them in Preferences. If the fetch
 * fails, it falls back to the stored copy. The operator's JabberInfo and a per-order map of driver
 * JabberInfo are fetched lazily, with up to three attempts each. The XMPP user and password are
 * read from the user stored in Preferences.
 */
package com.sollanix.core.xmpp;

import android.content.Context;
import android.util.Log;

import com.sollanix.phonetaxi.bean.CommomBean;
import com.sollanix.phonetaxi.bean.JabberInfo;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBean
{

	private static final String TAG = "ConfigBean";
	private String host;
	private int port;
	private String service_provider;
	
	/**
	 * Entries are only added, never removed, so each order is fetched at most once after a
	 * successful request.
	 */
	private Map<Integer, JabberInfo> orderDriverMap;//<order_request_id, JabberInfo> 
	private JabberInfo operatorJabberInfo;
	
	private Context mContext;
	
	public ConfigBean(Context context)
	{
		mContext = context;
		orderDriverMap =  new HashMap<Integer, JabberInfo>();
	}
	

	public void initXmppParameters() throws Exception
	{
		Log.d(TAG, "initXmppParameters()");
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", "YOUR_API_TOKEN");
		RequestResult<CommomBean> requestResult = HttpClientUtil.performWEBSERVICEOneRow("get_xmpp_config_info", map, CommomBean.class, mContext);
		// A successful fetch replaces the stored config. A failure throws only when no config was
		// ever stored, and otherwise the last stored copy is used.
		if (requestResult.isSuccess()) 
		{
			ConfigBean configBean = requestResult.getResult().toConfigBean(mContext);
			Preferences.setConfigBean(mContext, configBean);
		} else {
			if (Preferences.getConfigBean(mContext) == null)
				throw new Exception();
		}
		
		// The fields are always copied from the Preferences copy, so the fresh and the fallback
		// paths end up the same.
		ConfigBean configBean = Preferences.getConfigBean(mContext);
		host = configBean.getHost();
		port = configBean.getPort();
		service_provider = configBean.getService_provider();
	}
	
	public void initUserParameters() throws Exception
	{
		// The operator lookup runs only until it succeeds. After that, later calls do nothing.
		if (operatorJabberInfo == null)
			setOperatorJabberInfo();
	}

	public void setOperatorJabberInfo()
	{
		Log.d(TAG, "setOperatorJabberInfo()");
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", Preferences.getUserId(mContext));
		
		int tried = 0;
		// If all three requests fail, operatorJabberInfo keeps its previous value, which may be
		// null, and no exception is raised.
		while (tried < 3) //try up to 3 times
		{
			tried ++;
			RequestResult<JabberInfo> requestResult = HttpClientUtil.performWEBSERVICEWithGoogleObject("get_online_operator_jabber_info_modification", map, JabberInfo.class, mContext);
			
			if (requestResult.isSuccess()) 
			{
				operatorJabberInfo = requestResult.getResult();
				return;
			}
		}
	}
	
	private void setDriverJabberInfo(List<Order> orderList)  throws Exception
	{
		Log.d(TAG, "setDriverJabberInfo()");
		for (Order order : orderList) 
		{
			int orderRequestId = order.getOrder_request_id();
			setDriverJabberInfo(orderRequestId);
		}
	}
	
	public void setDriverJabberInfo(int orderRequestId)  throws Exception
	{
		// An order already in the map is not fetched again. After three failed requests nothing is
		// stored, so the next call retries.
		if (orderDriverMap.get(orderRequestId) == null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", Preferences.getUserId(mContext));
			map.put("order_request_id", orderRequestId + "");
			
			int tried = 0;
			while (tried < 3) //try up to 3 times
			{
				tried ++;
				RequestResult<JabberInfo> requestResult = HttpClientUtil.performWEBSERVICEWithGoogleObject("get_online_driver_customer_jabber_info", map, JabberInfo.class, mContext);
				if (requestResult.isSuccess()) 
				{
					orderDriverMap.put(orderRequestId, requestResult.getResult());
					return;
				}
			}
		}
	}
	
	/**
	 * get the driver's Xmpp info of the order
	 */
	public JabberInfo getDriverJabberInfo(int orderRequestId) throws Exception
	{
		if (orderDriverMap.get(orderRequestId) == null)
		{
			setDriverJabberInfo(orderRequestId);
		}
		// This can still return null when every request in setDriverJabberInfo failed.
		return orderDriverMap.get(orderRequestId);
	}
	
	/**
	 * get the operator's Xmpp info
	 */
	public JabberInfo getOperatorJabberInfo()
	{
		return operatorJabberInfo;
	}
	
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
	public String getService_provider() {
		return service_provider;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setService_provider(String service_provider) {
		this.service_provider = service_provider;
	}

	public String getXmppUser() {
		// These come from the user saved in Preferences, not from any field of this bean.
		return Preferences.getUser(mContext).getJabber_id();
	}

	public String getXmppPassword() {
		return Preferences.getUser(mContext).getJabber_password();
	}
}
