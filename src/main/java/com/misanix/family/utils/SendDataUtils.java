/*
 * Holds one instance, created lazily through a nested holder class; getInstance returns it without
 * using the Context argument.
 */
package com.misanix.family.utils;

import android.content.Context;

public class SendDataUtils {
	 public static final SendDataUtils getInstance(Context context) {  
	      return LazyHolder.instance;  
	 }   
	 private static class LazyHolder {    
	        private static final SendDataUtils instance = new SendDataUtils();    
	 }
	 public void SendPhoto(){
	 }
}
