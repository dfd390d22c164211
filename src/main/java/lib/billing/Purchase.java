/*
 * Holds one product's sku, store details, token and purchased flag, and passes billing outcomes to
 * an optional ConsumeCallback. Billing creates and updates these objects and serialises them to
 * its purchases file. Because the listener and the consumable flag are transient, a restored copy
 * regains them only when mergeFrom merges it into an in-memory object. applyResult either starts
 * consumption, whose outcome returns through finishConsume, or reports to the listener directly.
 */
package lib.billing;

import java.io.Serializable;

public final class Purchase implements Serializable
{
	private static final long serialVersionUID = -3659877432709010622L;
	/* Constant fields */
	private		    final 		String      	    mSku;
	/* Simple fields */
	private         transient   ConsumeCallback     listener    = null;
	private         transient   boolean             consumable  = false;
	private			    		String				mPrice 		= null;
	private			    		String				mTitle 		= null;
	private			    		String				mDescription= null;
	private			    		String				mToken		= null;
	private			    		boolean				mIsPurchased= false;
	
	/**
	 * Used for products first seen in service details: not consumable and without a listener.
	 */
	Purchase(final String sku, final String price, final String title, final String description)
	{
		mSku = sku;
		consumable = false;
		setDetails(price, title, description);
	}
	
	public Purchase(final String sku, final boolean isConsumable, final ConsumeCallback callback)
	{
	    mSku = sku;
	    consumable = isConsumable;
	    listener = callback;
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	String getToken()
	{
	    return mToken;
	}
		
    void mergeFrom(final Purchase p)
	{
	    // Only values present in p overwrite this object's, and flags can be set but never
	    // cleared, so a merge never loses purchased or consumable state.
	    if(p.listener != null)
	        listener = p.listener;
	    
		if(p.mToken != null)
			mToken = p.mToken;
		
		if(p.mPrice != null)
			mPrice = p.mPrice;
		
		if(p.mToken != null)
			mToken = p.mToken;
		
		if(p.mTitle != null)
			mTitle = p.mTitle;
		
		if(p.mDescription != null)
			mDescription = p.mDescription;
		
		if(p.mIsPurchased)
			mIsPurchased = true;
		
		if(p.consumable)
			consumable = true;
	}
	
	void setDetails(final String price, final String title, final String description)
	{
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}
	
	void applyResult(final boolean isPurchased, final String token, final Billing billing)
	{		
		if(isPurchased)
		    mIsPurchased = true;
		if(token != null)
			mToken = token;
			
		// For consumables the listener hears only the consume outcome, which finishConsume reports
		// later from the consume thread.
		if(consumable)
		    billing.consumeAsync(this);
		else if(listener != null)
			listener.onConsumed(isPurchased);
	}
	    
    void finishConsume(final boolean isConsumed)
    {
        // A successful consume clears the purchased flag, so later notifyPurchased calls stay
        // silent for this item.
        if(isConsumed)
            mIsPurchased = false;
        if(listener != null)
            listener.onConsumed(isConsumed);
    }
    
    void notifyPurchased()
    {
        if(mIsPurchased && listener != null)
            listener.onConsumed(true);
    }
	
    public interface ConsumeCallback
    {
        void onConsumed(final boolean result);
    }
}
