/*
 * Data holder for assorted server values: taxi-related strings, an order id and timestamp, a
 * driver accept code, connection settings, document version numbers, a fixed-fare update time, a
 * pricing flag and a currency symbol. Apart from getters and setters it has one conversion,
 * toConfigBean, which copies host, port and service_provider into a new ConfigBean for the given
 * Context; no other field is copied.
 */
package com.sollanix.phonetaxi.bean;

import android.content.Context;

import com.sollanix.core.xmpp.ConfigBean;
import com.sollanix.phonetaxi.communication.TaxiEntity;

public class CommomBean implements TaxiEntity {

	private static final long serialVersionUID = -4521230166402072319L;
	private Integer has_bank_info;
	private String availabletaxi;
	private String logintaxi;
	private String systemtrytaxi;
	private String nearby_min;
	/**
	 * orderid is a String here, while the order beans hold numeric ids, so comparing the two needs
	 * a conversion.
	 */
	private String orderid;
	private Long timestamp;
	private Integer driver_accept;
	private Integer id;
	private String typename;
	/**
	 * host, port and service_provider are the only fields toConfigBean reads.
	 */
	private String host;
	private Integer port;
	private String service_provider;
	private Long last_fixed_fare_update_time;
	/**
	 * The two version numbers are stored separately; nothing in this class compares
	 * last_document_version with read_document_version.
	 */
	private Integer last_document_version;
	private Integer read_document_version;
	private String district_price_only;
	private String currency_symbol;
	public Integer getHas_bank_info() {
		return has_bank_info;
	}
	public void setHas_bank_info(Integer has_bank_info) {
		this.has_bank_info = has_bank_info;
	}
	public String getAvailabletaxi() {
		return availabletaxi;
	}
	public void setAvailabletaxi(String availabletaxi) {
		this.availabletaxi = availabletaxi;
	}
	public String getLogintaxi() {
		return logintaxi;
	}
	public void setLogintaxi(String logintaxi) {
		this.logintaxi = logintaxi;
	}
	public String getSystemtrytaxi() {
		return systemtrytaxi;
	}
	public void setSystemtrytaxi(String systemtrytaxi) {
		this.systemtrytaxi = systemtrytaxi;
	}
	public String getNearby_min() {
		return nearby_min;
	}
	public void setNearby_min(String nearby_min) {
		this.nearby_min = nearby_min;
	}
	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	public Integer getDriver_accept() {
		return driver_accept;
	}
	public void setDriver_accept(Integer driver_accept) {
		this.driver_accept = driver_accept;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getTypename() {
		return typename;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public String getService_provider() {
		return service_provider;
	}
	public void setService_provider(String service_provider) {
		this.service_provider = service_provider;
	}
	
	/**
	 * Builds a new ConfigBean on each call, so later changes to this bean do not reach a
	 * ConfigBean already returned.
	 */
	public ConfigBean toConfigBean(Context context){
		ConfigBean config=new ConfigBean(context);
		config.setHost(getHost());
		config.setPort(getPort());
		config.setService_provider(getService_provider());
		return config;
	}
	public Long getLast_fixed_fare_update_time() {
		return last_fixed_fare_update_time;
	}
	public void setLast_fixed_fare_update_time(Long last_fixed_fare_update_time) {
		this.last_fixed_fare_update_time = last_fixed_fare_update_time;
	}
	public Integer getRead_document_version() {
		return read_document_version;
	}
	public void setRead_document_version(Integer read_document_version) {
		this.read_document_version = read_document_version;
	}
	public Integer getLast_document_version() {
		return last_document_version;
	}
	public void setLast_document_version(Integer last_document_version) {
		this.last_document_version = last_document_version;
	}
	public String getDistrict_price_only() {
		return district_price_only;
	}
	public void setDistrict_price_only(String district_price_only) {
		this.district_price_only = district_price_only;
	}
	public String getCurrency_symbol() {
		return currency_symbol;
	}
	public void setCurrency_symbol(String currency_symbol) {
		this.currency_symbol = currency_symbol;
	}
    
}
