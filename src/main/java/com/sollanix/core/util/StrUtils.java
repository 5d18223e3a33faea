package com.sollanix.core.util;

public class StrUtils {

	/**
	 * True for a dotted IPv4 address: four decimal parts of 0 to 255, e.g. "192.168.1.20".
	 */
	public static boolean validIP(String ip) {
		if (ip == null)
			return false;
		String[] parts = CommonUtil.split(ip.trim(), ".");
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++)
				if (part.charAt(i) < '0' || part.charAt(i) > '9')
					return false;
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}
}
