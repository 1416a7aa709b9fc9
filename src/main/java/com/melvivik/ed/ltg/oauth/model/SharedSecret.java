/*
 * Looks up the shared secret for a consumer key, optionally using OAuth parameters.
 */
package com.melvivik.ed.ltg.oauth.model;

import java.util.Map;

public interface SharedSecret
{
	public String retrieveSharedSecret(String consumerKey);
	public String retrieveSharedSecret(String consumerKey, Map<String,String> oauthParams);
}
