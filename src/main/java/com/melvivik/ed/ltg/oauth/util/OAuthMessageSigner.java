package com.melvivik.ed.ltg.oauth.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 (RFC 5849 3.4) request signing.
 */
public class OAuthMessageSigner
{
	/**
	 * Signs METHOD&base-url&sorted-parameters (each part percent-encoded) with the javax.crypto.Mac algorithm
	 * (see OAuthUtil.mapToJava) and the key secret&, and returns the signature in Base64.
	 */
	public String sign(String secret, String algorithm, String method, String url, Map<String, String> parameters) throws Exception
	{
		String baseString = method.toUpperCase(Locale.ENGLISH) + "&" + OAuthUtil.encode(baseUrl(url)) + "&" + OAuthUtil.encode(normalizeParameters(parameters));
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec((OAuthUtil.encode(secret) + "&").getBytes(StandardCharsets.UTF_8), algorithm));
		return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * RFC 5849 3.4.1.2: lower-case scheme and host, no default port, no query or fragment.
	 */
	private static String baseUrl(String url) throws Exception
	{
		URI uri = new URI(url);
		String scheme = uri.getScheme().toLowerCase(Locale.ENGLISH);
		String authority = uri.getHost().toLowerCase(Locale.ENGLISH);
		int port = uri.getPort();
		if (port != -1 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme)))
		{
			authority += ":" + port;
		}
		String path = uri.getRawPath();
		return scheme + "://" + authority + (path == null || path.isEmpty() ? "/" : path);
	}

	/**
	 * RFC 5849 3.4.1.3.2: name=value pairs, percent-encoded, sorted by name, joined with '&'.
	 */
	private static String normalizeParameters(Map<String, String> parameters)
	{
		SortedMap<String, String> encoded = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			encoded.put(OAuthUtil.encode(entry.getKey()), OAuthUtil.encode(entry.getValue()));
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> entry : encoded.entrySet())
		{
			if (normalized.length() > 0)
			{
				normalized.append("&");
			}
			normalized.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return normalized.toString();
	}
}
