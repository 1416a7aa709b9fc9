/*
 * Runs the signer and the security filter together without a servlet container. It builds a signed
 * Authorization header and passes it, with the signed parameters, through the filter using proxy
 * request and response objects. It then sends the same header with a changed parameter, and prints
 * the status each request reaches.
 */
package com.melvivik.ed.ltg.oauth.example;

import com.melvivik.ed.ltg.oauth.client.OAuthClientSigner;
import com.melvivik.ed.ltg.oauth.model.SharedSecret;
import com.melvivik.ed.ltg.oauth.servlet.OAuthSecurityFilter;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs a request with OAuthClientSigner and passes it through OAuthSecurityFilter, then a tampered copy of it.
 */
public class OAuthExample
{
	public static void main(String[] args) throws Exception
	{
		OAuthSecurityFilter filter = new OAuthSecurityFilter();
		// The filter gets its secret only through this lookup, keyed by consumer key.
		filter.setSharedSecret(secret("example-consumer", "example-secret"));

		String url = "http://localhost:8080/api/books";
		Map<String, String> parameters = Collections.singletonMap("book", "42");
		OAuthClientSigner signer = new OAuthClientSigner("example-secret", "HMAC-SHA1", "example-token");
		String authorization = signer.constructSignedAuthorizationHeader("GET", url, parameters, "example-consumer");

		System.out.println("Authorization: " + authorization);
		System.out.println("signed request:   HTTP " + send(filter, "GET", url, parameters, authorization));
		// The same header is sent with book=43, so the signature was computed over different
		// parameters from those sent.
		System.out.println("tampered request: HTTP " + send(filter, "GET", url, Collections.singletonMap("book", "43"), authorization));
	}

	/**
	 * A SharedSecret that knows one consumer.
	 */
	public static SharedSecret secret(final String consumerKey, final String secret)
	{
		return new SharedSecret()
		{
			public String retrieveSharedSecret(String key)
			{
				// Any other consumer key yields null.
				return consumerKey.equals(key) ? secret : null;
			}

			public String retrieveSharedSecret(String key, Map<String, String> oauthParams)
			{
				return retrieveSharedSecret(key);
			}
		};
	}

	/**
	 * Passes a request through the filter; returns 200 if it reached the chain, else the status the filter sent.
	 * The request and response answer only the calls the filter makes.
	 */
	public static int send(Filter filter, final String method, final String url, Map<String, String> parameters, final String authorization) throws Exception
	{
		// Servlet parameter maps hold an array of values for each name; here each name gets a
		// single value.
		final Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			parameterMap.put(entry.getKey(), new String[] { entry.getValue() });
		}
		// A one-element array, so the lambdas can write to it; it stays 0 if the filter neither
		// passes the request on nor sends an error.
		final int[] status = { 0 };
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(OAuthExample.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, m, a) ->
		{
			switch (m.getName())
			{
				case "getRequestURL": return new StringBuffer(url);
				// Header names match case-insensitively; every header other than Authorization is
				// absent.
				case "getHeader": return "Authorization".equalsIgnoreCase((String) a[0]) ? authorization : null;
				case "getParameterMap": return parameterMap;
				case "getMethod": return method;
				// Any other call throws, which exposes a call this stub does not cover.
				default: throw new UnsupportedOperationException(m.getName());
			}
		});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(OAuthExample.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, m, a) ->
		{
			if (!m.getName().equals("sendError"))
			{
				throw new UnsupportedOperationException(m.getName());
			}
			// Both forms of sendError take the status as their first argument.
			status[0] = (Integer) a[0];
			return null;
		});
		// The chain only records 200; the filter decides whether the chain is reached.
		filter.doFilter(request, response, (req, res) -> status[0] = HttpServletResponse.SC_OK);
		return status[0];
	}
}
