/*
 * Stand-in for the old Google Maps add-on's OverlayItem (com.google.android.maps.OverlayItem),
 * which no reachable registry serves. The only caller (wrapper/MyItemizedOverlay) holds and
 * passes items without reading anything from them, so the item carries nothing.
 */
package com.google.android.maps;

public class OverlayItem {
}
