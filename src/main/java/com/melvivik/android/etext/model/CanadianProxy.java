/*
 * Static lookup tables pair viewer hosts with proxy hosts in both directions, and a third table
 * pairs registration hosts. MappedUrls lists every proxy target. The constructor is private, and
 * the maps are public and mutable, so any caller's change is seen by every other caller.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CanadianProxy {

	public static HashMap<String, String> UrlMapping = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			// Two viewer hosts share the same proxy target in this map, so that target appears
			// twice among its values.
			put("http://view-cert1.reader.example","http://proxy1-dev.reader.example");
			put("http://view-cert2.reader.example","http://proxy2-dev.reader.example");
			put("http://view-cert3.reader.example","http://proxy3-dev.reader.example");
			put("http://view-home1.reader.example","http://proxy1.regional.example");
			put("http://view-home2.reader.example","http://proxy2.regional.example");
			put("http://view-home3.reader.example","http://proxy3.regional.example");			
			put("http://view.reader.example","http://proxy1.regional.example");			
		}
	};
	
	public static HashMap<String, String> ReverseUrlMapping = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("http://proxy1-dev.reader.example","http://view-cert1.reader.example");
			put("http://proxy2-dev.reader.example","http://view-cert2.reader.example");
			put("http://proxy3-dev.reader.example","http://view-cert3.reader.example");
			put("http://proxy1.regional.example","http://view-home1.reader.example");
			put("http://proxy2.regional.example","http://view-home2.reader.example");
			put("http://proxy3.regional.example","http://view-home3.reader.example");			
			// This key repeats one put four entries above; HashMap keeps the later put, so reverse
			// lookup of that proxy yields this entry's value.
			put("http://proxy1.regional.example","http://view.reader.example");			
		}
	};	
	
	public static HashMap<String, String> SubscriptionUrlMapping = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("http://register-cert.reader.example","http://register-proxy-dev.reader.example");
			put("http://register.reader.example","http://register.regional.example");
		}
	};	
	
	
	/**
	 * Copies the current UrlMapping values into a new list, duplicates included: the seven entries
	 * above give seven strings, one of them twice, in HashMap iteration order.
	 */
	public static  ArrayList<String> MappedUrls(){
		Collection<String> values = UrlMapping.values(); 
		ArrayList<String> arrayListValues= new ArrayList<String>(); 
		arrayListValues.addAll(values);
		return arrayListValues;
	}
	
	private CanadianProxy() {
	}
}
