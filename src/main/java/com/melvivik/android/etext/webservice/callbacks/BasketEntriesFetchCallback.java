package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Basket;

public abstract class BasketEntriesFetchCallback
{
    /**
     * Notifies user call was completed. Collection may be empty.
     */
    public abstract void basketCollectionFetchCompleted(Basket.BasketCollection basketCollection);
}
