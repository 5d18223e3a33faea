/*
 * Static string helpers: format checks for email, letters-only and digits-only input, masking text
 * with asterisks, and splitting on a literal separator.
 */
package com.sollanix.phonetaxi.util;

import android.text.TextUtils;

import com.sollanix.phonetaxi.communication.RequestResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunUtils {	
	static RequestResult<String> responses;
	static boolean returnBooleanForInvite = true;

	public static boolean isEmailAdressFormat(String email) {
		// check email address format
		Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@(\\w+\\.)+[a-z]{2,3}");
		return p.matcher(email).matches();
	}
	
	/**
	 * Masks every character, for example "abc" becomes "***".
	 */
	public static String showText(String result) {
		String str = "";
		for (int i = 0; i < result.length(); i++) {
			str += "*";
		}
		return str;
	}
	
	/**
	 * Keeps the last length characters and masks the rest, for example "12345678" with length 4
	 * gives "****5678". Text no longer than length comes back unchanged, and empty text gives "".
	 */
	public static String showText(String result, int length) {
		System.out.println("Fun result " + result);
		System.out.println("Fun result length " + result.length());
		String str = "";
		if (!TextUtils.isEmpty(result)) {
			if (result.length() > length) {
				for (int i = 0; i < result.length() - length; i++) {
					str += "*";
				}
				str += result.substring(result.length() - length);
			} else
				return result;
		}
		return str;
	}
	
	// check that every character is a letter
	public static boolean isString(String str){
           String reg ="[a-zA-Z]";
		boolean result = true;
		  for (int i = 0; i < str.length(); i++) {
			result = str.substring(i, i + 1).matches(reg);
			if (!result)
				break;
		}
		return result;  
	}

	// check the value consists only of digits
    public static  boolean isNumeric(String str){
        // The * lets the empty string match, and signs or decimal points make it fail.
        Pattern pattern = Pattern.compile("[0-9]*"); 
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
   }
    
    /**
     * Splits orgStr at every occurrence of findStr.
     */
    public static String[] split(String orgStr, String findStr) {
		// findStr is taken literally, not as a regex, and empty pieces are kept, including a
		// trailing one: split("a,,b,", ",") gives ["a", "", "b", ""].
		List<String> list = new ArrayList<String>();
		int index = orgStr.indexOf(findStr);
		while (index > -1) {
			list.add(orgStr.substring(0, index));
			orgStr = orgStr.substring(index + findStr.length(),
					orgStr.length());
			index = orgStr.indexOf(findStr);
		}
		// add the last sub string
		list.add(orgStr);
		String[] strs = new String[0];
		return list.toArray(strs);
	}
    
    
}
