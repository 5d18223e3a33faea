/*
 * Mutable holder for two coordinate pairs; ok starts false until a caller sets it.
 */
package com.sollanix.phonetaxi.bean;

public class BaiduLocation 
{

	public boolean ok = false;
	public double gpsx;
	public double gpsy;
	public double baidux;
	public double baiduy;

}
