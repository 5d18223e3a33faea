/*
 * Serializable profile of a signed-in driver: account and driver ids, name, taxi number, chat
 * credentials, status, last order, rating, company, car type and a flag-control device name.
 * Numeric-looking fields hold strings, and most of them default to "0", so an unset profile reads
 * as zeros rather than null. The ids, name, taxi number and credentials start as null. The
 * accessors are plain reads and writes.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class User implements TaxiEntity {

    private static final long serialVersionUID = 3568124048703248507L;
    private String accountID;
    private String driverName;
    private String driverUid;
    private String taxiNumber;
    /**
     * This chat login pair also appears in Sender; here it is left out of toString.
     */
    private String jabber_id;
    private String jabber_password;
    /**
     * Starts as "0", like tid, avg_rating, compid and car_typeid, so a numeric parse succeeds
     * before the server fills these fields in.
     */
    private String status = "0";
    private String last_order_id;
    private String tid = "0";
    private String avg_rating = "0";
    private String compid = "0";
    private String car_typeid = "0";
    /**
     * Starts empty, not null, so string methods can be called on it before it is set.
     */
    private String flag_controler_device_name = "";

    /**
     * Builds a one-line summary of the ids, name, taxi number, status, tid and last order id. The
     * chat credentials, rating, company, car type and device name are left out, so the password
     * never appears in this output.
     */
    @Override
    public String toString() {
        return "accountID=" + accountID + ",driverName=" + driverName + ",driverUid=" + driverUid + ",taxiNumber=" + taxiNumber + ",status=" + status + ",tid=" + tid + ",last_order_id=" + last_order_id;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverUid() {
        return driverUid;
    }

    public void setDriverUid(String driverUid) {
        this.driverUid = driverUid;
    }

    public String getTaxiNumber() {
        return taxiNumber;
    }

    public void setTaxiNumber(String taxiNumber) {
        this.taxiNumber = taxiNumber;
    }

    public String getJabber_id() {
        return jabber_id;
    }

    public void setJabber_id(String jabber_id) {
        this.jabber_id = jabber_id;
    }

    public String getJabber_password() {
        return jabber_password;
    }

    public void setJabber_password(String jabber_password) {
        this.jabber_password = jabber_password;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLast_order_id() {
        return last_order_id;
    }

    public void setLast_order_id(String last_order_id) {
        this.last_order_id = last_order_id;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getAvg_rating() {
        return avg_rating;
    }

    public void setAvg_rating(String avg_rating) {
        this.avg_rating = avg_rating;
    }

    public String getCompid() {
        return compid;
    }

    public void setCompid(String compid) {
        this.compid = compid;
    }

    public String getCar_typeid() {
        return car_typeid;
    }

    public void setCar_typeid(String car_typeid) {
        this.car_typeid = car_typeid;
    }

    public String getFlag_controler_device_name() {
        return flag_controler_device_name;
    }

    public void setFlag_controler_device_name(String flag_controler_device_name) {
        this.flag_controler_device_name = flag_controler_device_name;
    }
}
