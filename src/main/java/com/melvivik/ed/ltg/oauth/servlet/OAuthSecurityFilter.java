/*
 * Checks an OAuth signature on each HTTP request before letting it through the filter chain.
 * doFilter first passes through any request whose URI matches an ignored pattern. Otherwise it
 * merges the Authorization-header OAuth parameters and the request parameters into one
 * alphabetically sorted map, checks required parameters and, if enabled, the timestamp. It then
 * looks up the consumer secret through the injected SharedSecret and recomputes the signature from
 * the HTTP method, URL and map. Only an exact signature match continues the chain; other outcomes
 * send an HTTP error. setSharedSecret and setIgnoredPaths must be called before requests arrive,
 * and init reads the timestamp settings.
 */
package com.melvivik.ed.ltg.oauth.servlet;

import com.melvivik.ed.ltg.oauth.model.SharedSecret;
import com.melvivik.ed.ltg.oauth.util.OAuthMessageSigner;
import com.melvivik.ed.ltg.oauth.util.OAuthUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuthSecurityFilter implements Filter 
{
    private static final String ENABLE_TIMESTAMP_CHECK = "enableTimestampCheck";
    private static final String TIMEOUT_WINDOW_KEY = "timeoutWindow";

	private static Log logger = LogFactory.getLog(OAuthSecurityFilter.class);
	/**
	 * Static, so the flag is shared by every instance of this filter; once any init sets it to
	 * true it stays true.
	 */
	private static Boolean checkTimeStamp = false;
	private SharedSecret sharedSecret;
	/**
	 * Window in milliseconds; the default 60000 is 60 seconds.
	 */
	private Long timeStampWindow = 60000l;
	/**
	 * Filled by setIgnoredPaths and read on every request in doFilter.
	 */
	private List<Pattern> ignoredPaths = new ArrayList<Pattern>();
	
	public OAuthSecurityFilter() 
	{
		super();
	}
	
	/**
	 * set the SharedSecret bean to be used for looking up consumer secrets
	 */
	public void setSharedSecret(SharedSecret sharedSecret)
	{
		this.sharedSecret = sharedSecret; 
	}
    
  /**
     * @see javax.servlet.Filter#init(FilterConfig)
     */
  	public void init(FilterConfig filterConfig) throws ServletException 
  	{
  		logger.info("init handled by IoC container");
      String ts = filterConfig.getInitParameter(ENABLE_TIMESTAMP_CHECK);

      // Only a case-insensitive "true" turns the check on; a missing or other value leaves the
      // current setting unchanged.
      if ("true".equalsIgnoreCase(ts))
      {
          checkTimeStamp = true;
      }

      String window = filterConfig.getInitParameter(TIMEOUT_WINDOW_KEY);

      if (window != null)
      {
          try
          {
              // The init parameter is given in seconds, so "120" becomes 120000 ms; an unparsable
              // value is printed and the previous window is kept.
              setTimeStampWindow(Long.parseLong(window) * 1000);
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }
  	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
	{
		try
		{
		    String url;
		    
		    if (request instanceof HttpServletRequest)
		    {
		    	HttpServletRequest httpServletRequest = (HttpServletRequest)request;
				for (Pattern path : ignoredPaths)
				{
					// find() matches anywhere in the URI unless the pattern is anchored, so
					// "/health" also lets "/api/health/x" skip verification.
					Matcher m = path.matcher(httpServletRequest.getRequestURI());
					if (m.find())
					{
						chain.doFilter(request, response);
						return;
					}					
				}
		    	url = httpServletRequest.getRequestURL().toString();
		    }
		    else
		    {
		        // Non-HTTP requests are rejected; the catch block below rethrows this as a
		        // ServletException.
		        throw new UnsupportedOperationException();
		    }
		    
		    // The TreeMap keeps keys alphabetically ordered, which is the order the signer
		    // receives them in.
		    SortedMap<String, String> alphaSortedMap = new TreeMap<String, String>();
		    String authorizationHeader = ((HttpServletRequest) request).getHeader("Authorization");
		    
	    	if (logger.isDebugEnabled())
	    	{
	    		logger.debug("Authorization: " + authorizationHeader);
	    	}
	
		    if (authorizationHeader != null && authorizationHeader.contains("OAuth"))
		    {
		    	Map<String,String> oauthParameters = OAuthUtil.decodeAuthorization(authorizationHeader);
		    	if (logger.isDebugEnabled())
		    	{
		    		logger.debug("OAuth parameters in HTTP HEADER Authorization: " + oauthParameters);
		    	}
		    	
                // the realm is dropped from the header parameters
		        oauthParameters.remove("realm");
		        // Header parameters go in first, so a request parameter with the same name
		        // overwrites the header value.
		        alphaSortedMap.putAll(oauthParameters);
		    }
		    
		    Map<String, String[]> requestParameterMap = request.getParameterMap();

		    // Multi-valued parameters are joined with commas in the order the container returns
		    // them, e.g. a=1&a=2 becomes "1,2".
		    for (String key : requestParameterMap.keySet())
		    {
		        String[] values = requestParameterMap.get(key);
		        StringBuffer buf = new StringBuffer();
		        int valueCount = 0;
		        
		        for (String value : values)
		        {
		        	valueCount++;
		            buf.append(value);
		            
		            if (valueCount < values.length)
		            {
		            	buf.append(",");
		            }
		
		        }
		
		        alphaSortedMap.put(key, buf.toString());
		    }
		
         	if (logger.isDebugEnabled())
         	{
         		logger.debug("All parameters: " + alphaSortedMap);
         		logger.debug("Base URL: " + url);
         	}

         	StringBuffer errorResponseBody = new StringBuffer();
         	boolean failedValidation = false;
		    // Every missing name is collected before replying, so one 400 response lists them all,
		    // e.g. "Missing: oauth_nonce oauth_signature".
		    for (String requiredOAuthParameter : OAuthUtil.REQUIRED_OAUTH_PARAMETERS)
		    {
		    	if (!alphaSortedMap.containsKey(requiredOAuthParameter))
		        {
		            logger.error("Missing OAuth parameter: ["+requiredOAuthParameter+"]");
		            errorResponseBody.append(" " + requiredOAuthParameter);
		            failedValidation = true;        
		    	}
		    }
		
		    if (logger.isDebugEnabled())
		    {
		    	logger.debug("failedValidation: " + failedValidation);
		    }

		    if (failedValidation)
		    {
		    	((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing:" + errorResponseBody);
		    }
		    else
		    {
		        //check time stamp.
	            if (checkTimeStamp)
	            {
	            	try
	            	{
		                String ts = alphaSortedMap.get("oauth_timestamp");
		                // Any exception thrown here is turned into a 400 response, and the method
		                // returns without calling the chain.
		                OAuthUtil.validateTimestamp(ts, timeStampWindow);
	            	}
		            catch (Exception e)
		            {
		                logger.error("Timestamp is invalid - " + alphaSortedMap.get("oauth_consumer_key"));
		                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST, "Timestamp invalid");
		                return;
		            }
		        }

	            // The signature is taken out of the map before the secret lookup and signing, so
	            // it is not part of the signed parameters.
	            String signature = alphaSortedMap.remove("oauth_signature");
	            // The consumer key and the remaining parameters are passed to the lookup; a null
	            // result gives a 401 response.
	            String secret = sharedSecret.retrieveSharedSecret(alphaSortedMap.get("oauth_consumer_key"),alphaSortedMap);
	
	            if (secret == null)
	            {
	            	logger.error("No share secret found for consumer with key = " + alphaSortedMap.get("oauth_consumer_key"));
	                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "OAuth signature error - invalid consumer?");
	            }
	            else
	            {				    
				    OAuthMessageSigner signer = new OAuthMessageSigner();
				    String calculatedSignature = signer.sign(secret, OAuthUtil.mapToJava(alphaSortedMap.get("oauth_signature_method")), ((HttpServletRequest) request).getMethod(), url, alphaSortedMap);		
				    
				    // Exact string comparison of received and recomputed signatures; only a match
				    // continues the chain.
				    if (signature.equals(calculatedSignature))
				    {
				    	chain.doFilter(request, response);
				    }
				    else
				    {
			        	if (logger.isDebugEnabled())
			        	{
			        		logger.debug("calculated signature: ["+calculatedSignature+"]");
			        		logger.debug("signature: ["+signature+"]");
			        	}
			        	((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "OAuth signature did not match");
				    }
				  }
		    }
		}
		catch (Exception e)
		{
		    // Any exception is logged and wrapped, including ones thrown downstream by
		    // chain.doFilter.
		    logger.error(e.getMessage(), e);
		    throw new ServletException(e);
		}
	}
	
	/**
	 * Set a list of paths to ignore for oauth verification
	 */
	public void setIgnoredPaths(List<String> pathPatterns)
	{
		// Patterns are compiled once here and appended, so repeated calls accumulate; an invalid
		// regex throws PatternSyntaxException.
		for (String pathPattern : pathPatterns)
		{
			ignoredPaths.add(Pattern.compile(pathPattern));
		}
	}
	
	/**
	 * Takes milliseconds directly, unlike the seconds-based init parameter.
	 */
	public void setTimeStampWindow(Long timeStampWindow)
	{
	    this.timeStampWindow = timeStampWindow;
	}
	
	public Long getTimeStampWindow()
	{
	    return this.timeStampWindow;
	}
	
	public void destroy() 
	{
		logger.info("destroy handled by IoC container");
	}
}
