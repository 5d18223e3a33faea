/*
 * Serializable record of one taxi trip: pickup, drop-off and return positions and times, order id,
 * distance, waiting time, fare, and the driver's rating and comment for the customer. Every value
 * except the fare is a string, coordinates included, so callers parse them before doing
 * arithmetic. A few fields start with non-null defaults, so a new trip reports those values before
 * any setter runs; the rest start as null.
 */
package com.sollanix.phonetaxi.bean;

import com.sollanix.phonetaxi.communication.TaxiEntity;

public class TripEntity implements TaxiEntity {

    private static final long serialVersionUID = 7275908036972477049L;
    private String id;
    private String serverid;
    private String taxinumber;
    private String driveruid;
    /**
     * Coordinates and times are strings, and the setters store whatever they are given with no
     * range or format check.
     */
    private String pickup_lat;
    private String pickup_lng;
    private String pickup_time;
    private String dropoff_lat;
    private String dropoff_lng;
    private String dropoff_time;
    private String order_id;
    private String trip_distance;
    private String waiting_time;
    /**
     * Holds "N" until it is set; setIsok accepts any string without validation.
     */
    private String isok = "N";
    /**
     * The only non-string field; a FareEntity stored here must itself be serializable, or
     * serializing the trip fails with NotSerializableException.
     */
    private FareEntity fare;
    /**
     * Starts as "-1" rather than null, so a trip with no rating still yields a string that parses
     * to the number -1.
     */
    private String rating_for_cust = "-1";
    /**
     * Empty string rather than null, so it can be appended or sent without a null check.
     */
    private String comment_for_cust = "";
    /**
     * Return position and time form a third coordinate set besides pickup and drop-off, and all
     * three fields stay null until set.
     */
    private String return_lat;
    private String return_lng;
    private String return_time;
    /**
     * Defaults to "Y", the opposite of the isok default.
     */
    private String needcheckconfirmed = "Y";

    /**
     * The accessors below are plain field reads and writes with no checks or side effects.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerid() {
        return serverid;
    }

    public void setServerid(String serverid) {
        this.serverid = serverid;
    }

    public String getTaxinumber() {
        return taxinumber;
    }

    public void setTaxinumber(String taxinumber) {
        this.taxinumber = taxinumber;
    }

    public String getDriveruid() {
        return driveruid;
    }

    public void setDriveruid(String driveruid) {
        this.driveruid = driveruid;
    }

    public String getPickup_lat() {
        return pickup_lat;
    }

    public void setPickup_lat(String pickup_lat) {
        this.pickup_lat = pickup_lat;
    }

    public String getPickup_lng() {
        return pickup_lng;
    }

    public void setPickup_lng(String pickup_lng) {
        this.pickup_lng = pickup_lng;
    }

    public String getPickup_time() {
        return pickup_time;
    }

    public void setPickup_time(String pickup_time) {
        this.pickup_time = pickup_time;
    }

    public String getDropoff_lat() {
        return dropoff_lat;
    }

    public void setDropoff_lat(String dropoff_lat) {
        this.dropoff_lat = dropoff_lat;
    }

    public String getDropoff_lng() {
        return dropoff_lng;
    }

    public void setDropoff_lng(String dropoff_lng) {
        this.dropoff_lng = dropoff_lng;
    }

    public String getDropoff_time() {
        return dropoff_time;
    }

    public void setDropoff_time(String dropoff_time) {
        this.dropoff_time = dropoff_time;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getTrip_distance() {
        return trip_distance;
    }

    public void setTrip_distance(String trip_distance) {
        this.trip_distance = trip_distance;
    }

    public String getWaiting_time() {
        return waiting_time;
    }

    public void setWaiting_time(String waiting_time) {
        this.waiting_time = waiting_time;
    }

    public String getIsok() {
        return isok;
    }

    public void setIsok(String isok) {
        this.isok = isok;
    }

    public FareEntity getFare() {
        return fare;
    }

    public void setFare(FareEntity fare) {
        this.fare = fare;
    }

    public String getRating_for_cust() {
        return rating_for_cust;
    }

    public void setRating_for_cust(String rating_for_cust) {
        this.rating_for_cust = rating_for_cust;
    }

    public String getComment_for_cust() {
        return comment_for_cust;
    }

    public void setComment_for_cust(String comment_for_cust) {
        this.comment_for_cust = comment_for_cust;
    }

    public String getReturn_lat() {
        return return_lat;
    }

    public void setReturn_lat(String return_lat) {
        this.return_lat = return_lat;
    }

    public String getReturn_lng() {
        return return_lng;
    }

    public void setReturn_lng(String return_lng) {
        this.return_lng = return_lng;
    }

    public String getReturn_time() {
        return return_time;
    }

    public void setReturn_time(String return_time) {
        this.return_time = return_time;
    }

    public String getNeedcheckconfirmed() {
        return needcheckconfirmed;
    }

    public void setNeedcheckconfirmed(String needcheckconfirmed) {
        this.needcheckconfirmed = needcheckconfirmed;
    }
}
