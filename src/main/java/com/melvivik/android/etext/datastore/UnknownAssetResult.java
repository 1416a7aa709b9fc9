package com.melvivik.android.etext.datastore;

/**
 * Receives the result of a requested but unknown asset.
 * 
 */
public class UnknownAssetResult
{

    public UnknownAssetResult()
    {
        super();
    }
    
    public void processResult(String result)
    {
        // Does nothing by default; subclasses may override it
    }

}
