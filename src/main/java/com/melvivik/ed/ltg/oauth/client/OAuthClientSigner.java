/*
 * Adds OAuth 1.0 parameters and a signature to a request's parameters, then returns them as a map,
 * an Authorization header or a query-string URL. Each output path goes through
 * addOauthToParameters, which stamps a fresh timestamp and nonce, signs with OAuthMessageSigner
 * and appends the signature. Instance methods delegate to the static ones using the stored secret,
 * algorithm and token, which stay null unless the constructor or setters supply them.
 */
package com.melvivik.ed.ltg.oauth.client;

import com.melvivik.ed.ltg.oauth.util.OAuthMessageSigner;
import com.melvivik.ed.ltg.oauth.util.OAuthUtil;

import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class OAuthClientSigner {


    /**
     * Sent as oauth_version with every signed request.
     */
    private static final String OAUTH_VERSION="1.0";
    private String secret=null;
    private String algorithm=null;
    private String token=null;

    public OAuthClientSigner(){

    }

    public OAuthClientSigner(String secret, String algorithm, String token){
        this.secret = secret;
        this.algorithm = algorithm;
        this.token = token;
    }

    public static final String constructSignedAuthorizationHeader(String secret,String algorithm,String method,String url,Map<String, String> parameters,String token,String consumerKey) throws Exception{
        Map<String, String> orderedParams =addOauthToParameters(secret,algorithm,method,url,parameters,token,consumerKey);
        return OAuthUtil.constructAuthorizationHeader(url,orderedParams);
    }

    public String constructSignedAuthorizationHeader(String method,String url,Map<String, String> parameters,String consumerKey) throws Exception{
        return OAuthClientSigner.constructSignedAuthorizationHeader(this.secret, this.algorithm, method, url, parameters, this.token, consumerKey);
    }

    /**
     * The TreeMap copy leaves the caller's map untouched and keeps keys in lexicographic order for
     * signing and output; caller entries with the same oauth_* keys are overwritten.
     */
    public static Map<String, String> addOauthToParameters(String secret,String algorithm,String method,String url,Map<String, String> parameters,String token,String consumerKey) throws Exception{
        SortedMap<String, String> orderedParams = null;
        if(parameters!=null){
            orderedParams= new TreeMap<String, String>(parameters);
        }
        else{
            orderedParams= new TreeMap<String, String>();
        }
        // consumer key (identifies the app/consumer)
        orderedParams.put("oauth_consumer_key", consumerKey);

        orderedParams.put("oauth_token", token);
        orderedParams.put("oauth_signature_method", algorithm);
        // Seconds, not milliseconds: for example 1700000000123 ms becomes 1700000000.
        orderedParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000L));
        orderedParams.put("oauth_nonce", OAuthUtil.generateNonce());
        orderedParams.put("oauth_version", OAUTH_VERSION);


        OAuthMessageSigner signer = new OAuthMessageSigner();
        // Signing happens before oauth_signature is added, so the signature is never part of its
        // own input.
        String signature = signer.sign(secret, OAuthUtil.mapToJava(algorithm), method, url, orderedParams);

        orderedParams.put("oauth_signature", signature);
        return orderedParams;
    }

    public Map<String, String> addOauthToParameters(String method,String url,Map<String, String> parameters,String consumerKey)  throws Exception{
        return OAuthClientSigner.addOauthToParameters(this.secret, this.algorithm, method, url, parameters, this.token, consumerKey);
    }

    /**
     * Each call signs again with a new nonce and timestamp; keys are appended unencoded, while
     * values are URL-encoded in UTF-8, so {a="x y"} gives url?a=x+y&oauth_consumer_key=...
     */
    public static String makeUrl(String secret,String algorithm,String method,String url,Map<String, String> parameters,String token,String consumerKey)  throws Exception{
        // Marks the first pair so that no '&' precedes it.
        boolean first =true;
        Map<String, String> paramsWithOauth = addOauthToParameters(secret,algorithm,method,url,parameters,token,consumerKey);
        StringBuilder sb = new StringBuilder();
        sb.append(url).append("?");
        for (Map.Entry<String, String> entry: paramsWithOauth.entrySet()) {
            if(!first){
                sb.append("&");
            }
            else{
                first=false;
            }
            sb.append(entry.getKey());
            // Null or empty values emit the bare key with no '='.
            if(entry.getValue()!=null&&entry.getValue().length()>0){
                sb.append("=").append(URLEncoder.encode(entry.getValue(),"UTF-8"));
            }
        }
        return sb.toString();
    }

    public String makeUrl(String method,String url,Map<String, String> parameters,String consumerKey)  throws Exception{
        return OAuthClientSigner.makeUrl(this.secret, this.algorithm, method, url, parameters, this.token, consumerKey);
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
