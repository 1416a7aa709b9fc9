package com.melvivik.ed.ltg.oauth.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OAuth 1.0 (RFC 5849) helpers used by OAuthClientSigner and OAuthSecurityFilter.
 */
public class OAuthUtil
{
	public static final String[] REQUIRED_OAUTH_PARAMETERS = { "oauth_consumer_key", "oauth_signature_method", "oauth_timestamp", "oauth_nonce", "oauth_signature" };

	private static final Pattern HEADER_PARAMETER = Pattern.compile("([^\\s,=]+)\\s*=\\s*\"([^\"]*)\"");

	/**
	 * Writes the Authorization header: OAuth realm="url", oauth_k="v", ... (the oauth_ parameters only, percent-encoded).
	 */
	public static String constructAuthorizationHeader(String url, Map<String, String> parameters)
	{
		StringBuilder header = new StringBuilder("OAuth realm=\"").append(encode(url)).append("\"");
		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			if (entry.getKey().startsWith("oauth_"))
			{
				header.append(", ").append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append("\"");
			}
		}
		return header.toString();
	}

	/**
	 * Reads the k="v" pairs of an OAuth Authorization header back, percent-decoded (realm included).
	 */
	public static Map<String, String> decodeAuthorization(String authorization)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		Matcher m = HEADER_PARAMETER.matcher(authorization);
		while (m.find())
		{
			parameters.put(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return parameters;
	}

	public static String generateNonce()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Maps an OAuth signature method (HMAC-SHA1, HMAC-SHA256) to its javax.crypto.Mac name (HmacSHA1, HmacSHA256).
	 */
	public static String mapToJava(String algorithm)
	{
		return algorithm.startsWith("HMAC-") ? "Hmac" + algorithm.substring("HMAC-".length()) : algorithm;
	}

	/**
	 * Throws if the oauth_timestamp (seconds) is more than window milliseconds away from now.
	 */
	public static void validateTimestamp(String timestamp, Long window)
	{
		long difference = System.currentTimeMillis() - Long.parseLong(timestamp) * 1000L;
		if (Math.abs(difference) > window)
		{
			throw new IllegalArgumentException("oauth_timestamp " + timestamp + " is outside the window of " + window + " ms");
		}
	}

	/**
	 * RFC 3986 percent-encoding as RFC 5849 3.6 asks for; a null value is encoded as the empty string.
	 */
	static String encode(String value)
	{
		if (value == null)
		{
			return "";
		}
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
