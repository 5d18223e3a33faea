/*
 * Empty class with no fields, methods or declared constructor.
 */
package com.sollanix.phonetaxi.communication;

public class ToXmpp {
}
