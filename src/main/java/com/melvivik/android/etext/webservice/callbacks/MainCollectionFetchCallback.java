package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Basket;

public abstract class MainCollectionFetchCallback
{
    /**
     * Notifies user call was completed. Collection may be empty.
     */
    public abstract void mainCollectionFetchCompleted(Basket.BasketCollection mainCollection);
}
