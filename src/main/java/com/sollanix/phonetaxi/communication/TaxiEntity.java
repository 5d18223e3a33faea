/*
 * Marker type for app entities; it adds nothing beyond Serializable.
 */
package com.sollanix.phonetaxi.communication;

import java.io.Serializable;

public interface TaxiEntity extends Serializable {

}
