package com.melvivik.ed.ltg.oauth;

import static com.melvivik.ed.ltg.oauth.example.OAuthExample.send;
import static org.junit.Assert.assertEquals;

import com.melvivik.ed.ltg.oauth.client.OAuthClientSigner;
import com.melvivik.ed.ltg.oauth.example.OAuthExample;
import com.melvivik.ed.ltg.oauth.servlet.OAuthSecurityFilter;
import com.melvivik.ed.ltg.oauth.util.OAuthMessageSigner;
import com.melvivik.ed.ltg.oauth.util.OAuthUtil;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.FilterConfig;

import org.junit.Before;
import org.junit.Test;

public class OAuthSecurityFilterTest
{
	private static final String URL = "http://localhost:8080/api/books";
	private static final Map<String, String> PARAMS = Collections.singletonMap("book", "42");

	private OAuthSecurityFilter filter;

	@Before
	public void setUp() throws Exception
	{
		filter = new OAuthSecurityFilter();
		// The filter and the signing below use the same consumer key and secret.
		filter.setSharedSecret(OAuthExample.secret("consumer", "secret"));
		// The only init parameter this config answers is enableTimestampCheck, as "true"; any
		// other reads as null.
		filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FilterConfig.class },
				(proxy, m, a) -> "enableTimestampCheck".equals(a[0]) ? "true" : null));
	}

	private static String header(String secret, String algorithm) throws Exception
	{
		return OAuthClientSigner.constructSignedAuthorizationHeader(secret, algorithm, "POST", URL, PARAMS, null, "consumer");
	}

	@Test
	public void signedRequestPasses() throws Exception
	{
		// Both signature methods are accepted.
		assertEquals(200, send(filter, "POST", URL, PARAMS, header("secret", "HMAC-SHA1")));
		assertEquals(200, send(filter, "POST", URL, PARAMS, header("secret", "HMAC-SHA256")));
	}

	@Test
	public void changedParameterIsRefused() throws Exception
	{
		// Signed for book 42 but sent with 43, so the signature no longer matches and the answer
		// is 401.
		assertEquals(401, send(filter, "POST", URL, Collections.singletonMap("book", "43"), header("secret", "HMAC-SHA1")));
	}

	@Test
	public void staleTimestampIsRefused() throws Exception
	{
		Map<String, String> signed = OAuthClientSigner.addOauthToParameters("secret", "HMAC-SHA1", "POST", URL, PARAMS, null, "consumer");
		// Removed first, so the old signature is not part of what gets signed again.
		signed.remove("oauth_signature");
		// Set one hour in the past.
		signed.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L - 3600));
		// Signed again over the changed timestamp, so the signature is valid and only the age
		// fails; HmacSHA1 is the Java name for HMAC-SHA1.
		signed.put("oauth_signature", new OAuthMessageSigner().sign("secret", "HmacSHA1", "POST", URL, signed));
		// A stale timestamp is refused with 400, not with the 401 of a bad signature.
		assertEquals(400, send(filter, "POST", URL, PARAMS, OAuthUtil.constructAuthorizationHeader(URL, signed)));
	}
}
