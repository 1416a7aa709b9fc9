package com.melvivik.android.etext.global;

import com.melvivik.android.etext.controller.PearsonApplication;

/**
 * The client's implementation of the base {@link com.melvivik.android.etext.controller.PearsonApplication PearsonApplication}.
 * <p>
 * The value {@code rumba} is set to {@code true} here.
 * 
 */
public class PearsonEtextAndroidGlobal extends PearsonApplication
{

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        setRumba(true);
    }
    
}
