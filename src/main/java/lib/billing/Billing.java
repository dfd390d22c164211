/*
 * Runs in-app purchases over the Play billing service's AIDL interface (API version 3, item type
 * inapp) and keeps local purchase state in a static list that every Billing instance shares.
 * connect binds the service; once it is bound, queryPurchases merges in the encrypted purchases
 * file, refreshes product details and owned items from the service, saves the file and notifies
 * each Purchase. launchPurchaseFlow starts the buy screen, and its result must be passed back
 * through handleActivityResult, which verifies the signature and hands the outcome to the matching
 * Purchase; consumable items are then consumed on a background thread. disconnect unbinds and
 * disposes of the object for good.
 */
package lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.common.EncryptedStreams;
import lib.common.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class Billing
{
	/* Constant fields */
	private                 final           Activity                        activity;
	/**
	 * Key that purchase signatures are verified against in handlePurchaseData.
	 */
	private                 final           String                          publicKey;
	/**
	 * Static, so it outlives each Billing instance and is shared by all of them; it is also what
	 * the purchases file stores and restores.
	 */
	private static final    ArrayList<Purchase>                             purchases                   = new ArrayList<Purchase>(10);
	/* Simple fields */
	private                                 boolean                         disposed                    = false;
	/**
	 * Set only once the service connection succeeds and cleared on disconnect; isReady treats null
	 * as not ready.
	 */
	private                                 IInAppBillingService            billingService              = null;
	private                                 ServiceConnection               connection                  = null;
	/**
	 * Identifies this object's buy flow in handleActivityResult; results with any other code are
	 * ignored.
	 */
	private                 final           int                             requestCode;
	
	public Billing(final Activity activity, final String publicKey, final Purchase[] products, final int requestCode)
	{
		this.activity = activity;
		this.publicKey = publicKey;
		// Products are appended to the shared list, not put in place of entries added by earlier
		// instances.
		Collections.addAll(purchases, products);
		this.requestCode = requestCode;
	}
	
	public void connect()
	{
		// Disposal is permanent: after disconnect this object cannot reconnect, and a new Billing
		// must be created.
		if(disposed)
			throw new IllegalStateException("Billing was disposed of, so it cannot be used.");
		
		// While the service is bound, calling connect again does nothing.
		if(billingService == null)
		{
			connection = new ServiceConnection()
			{
				@Override
				public void onServiceDisconnected(final ComponentName name)
				{
					billingService = null;
				}
				
				@Override
				public void onServiceConnected(final ComponentName name, final IBinder service)
				{
					// A connection that completes after disconnect is ignored, so a disposed
					// object never holds a service.
					if(!disposed)
					{
						billingService = IInAppBillingService.Stub.asInterface(service);
						// Purchases are refreshed as soon as the service is available, on the main
						// thread where connection callbacks run.
						queryPurchases();
					}
				}
			};

			final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Restricting the intent to the Play Store package makes the bind reach only that
			// package's billing service.
			serviceIntent.setPackage("com.android.vending");
			final PackageManager packageManager = activity.getPackageManager();
			final List<ResolveInfo> services = packageManager.queryIntentServices(serviceIntent, 0);

			// With a null result the connection is dropped; with an empty list it is kept but
			// never bound, so billingService stays null.
			if(services == null)
				connection = null;
			else if(!services.isEmpty())
				activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);			
		}
	}
		
	public void disconnect()
	{
		if(connection != null)
		{
			// unbindService can throw, for example for a connection that was never bound; the
			// error is only printed, so disposal always completes.
			try
			{
				activity.unbindService(connection);
			}
			catch(final Throwable tr)
			{
				tr.printStackTrace();
			}
		}
		disposed = true;
		connection = null;
		billingService = null;
	}

	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data)
	{		
		// Results for other request codes, or results without data, are ignored here.
		if(requestCode != this.requestCode || data == null)
			return;
		
		final int responseCode = getIntentResponseCode(data);
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Only a successful result with response code 0 and both data and signature goes on;
		// cancelled or failed flows report nothing to the Purchase.
		if(resultCode == Activity.RESULT_OK && responseCode == 0 && purchaseData != null && signature != null)
			handlePurchaseData(purchaseData, signature);
	}
	
	public void launchPurchaseFlow(final String sku)
	{
		// Needs the network and a bound service; otherwise it returns silently without notifying
		// anyone.
		if(!isReady(false))
			return;
		
		// An unknown sku triggers a full queryPurchases first, so the local Purchase may be
		// created from the service's product details.
		final Purchase purchase = findOrQueryPurchase(sku);

		try
		{
			assert billingService != null;
			
			final String packageName = activity.getPackageName();
			// Arguments: billing API version 3, item type inapp and an empty developer payload.
			final Bundle buyBundle = billingService.getBuyIntent(3, packageName, sku, "inapp", "");
			final int responseCode = getBundleResponseCode(buyBundle);
			
			if(responseCode != 0)
			{
				// 7: item already owned
				if(responseCode == 7)
					queryPurchases();
				return;
			}
			
			// The result of this pending intent arrives in the activity's onActivityResult under
			// requestCode and must be forwarded to handleActivityResult.
			final PendingIntent pendingIntent = buyBundle.getParcelable("BUY_INTENT");
			assert pendingIntent != null;

			final IntentSender intentSender = pendingIntent.getIntentSender();

			activity.startIntentSenderForResult(intentSender, requestCode, new Intent(), 0, 0, 0);
		}
		catch(final IntentSender.SendIntentException | RemoteException ex)
		{
			ex.printStackTrace();
			// If the flow cannot be started, the Purchase is told it was not purchased.
			purchase.applyResult(false, null, this);
		}
	}
	
	public Iterable<Purchase> queryPurchases()
	{
		// SKUs are collected before the file merge, so only products already in the list are
		// queried for details.
		final int count = purchases.size();
		final ArrayList<String> skuList = new ArrayList<String>(count);
		
		for(final Purchase purchase : purchases)
			skuList.add(purchase.getSku());

		// The file is merged even without a network or service, so cached state still reaches
		// listeners offline.
		loadPurchasesFromFile();
		
		if(isReady(true))
		{
			try
			{
				// A service error is only printed; whatever was fetched before it stays in the
				// list and is still saved.
				loadProductInfo(skuList);
			}
			catch(final BillingException bex)
			{
				bex.printStackTrace();
			}
			savePurchasesToFile();
		}
			
		// Each purchase marked as purchased calls its listener with true on every query, so a
		// listener can hear the same purchase many times.
		for(final Purchase purchase : purchases)
			purchase.notifyPurchased();
		
		return purchases;
	}
	
	public boolean isReady(final boolean showDialog)
	{
		// The network check comes first, and the service must also be bound.
		boolean result = NetworkHelper.checkNetworkConnected(activity, !showDialog, null);
		result = result && billingService != null;
		return result;
	}
	
	void consumeAsync(final Purchase purchase)
	{
		// The consume call runs on a new thread, so finishConsume, and through it the listener, is
		// called on that thread rather than the main thread.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					consumeToken(purchase.getToken());
					purchase.finishConsume(true);
					savePurchasesToFile();
				}
				catch(final BillingException bex)
				{
					purchase.finishConsume(false);
					bex.printStackTrace();
				}
			}

			void consumeToken(final String token) throws BillingException
			{
				// A null or empty token fails the consume without calling the service, and the
				// listener then gets false.
				if(token == null || token.isEmpty())
					throw new BillingException("bad token");
				
				int responseCode = 0;
				try
				{
					assert billingService != null;
					final String packageName = activity.getPackageName();
					responseCode = billingService.consumePurchase(3, packageName, token);
				}
				catch(final RemoteException ex)
				{
					throw new BillingException(ex);
				}
				
				// Any nonzero service response counts as a failed consume.
				if(responseCode != 0)
					throw new BillingException("bad response: " + responseCode);
			}
		}
		.start();
	}
	
	private static int getBundleResponseCode(final Bundle bundle)
	{
		final Object responseCode = bundle.get("RESPONSE_CODE");
		
		// A missing code means OK (0), a Long is narrowed to int, and any other type is treated as
		// a protocol error.
		if(responseCode == null)
			return 0;
		else if(responseCode instanceof Integer)
			return ((Integer)responseCode).intValue();
		else if(responseCode instanceof Long)
			return (int)((Long)responseCode).longValue();
		else
			throw new IllegalStateException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
	}
	
	private static int getIntentResponseCode(final Intent intent)
	{
		// Decodes the code the same way as getBundleResponseCode, but from the result intent's
		// extras.
		final Object responseCode = intent.getExtras().get("RESPONSE_CODE");

		if(responseCode == null)
			return 0;
		else if(responseCode instanceof Integer)
			return ((Integer)responseCode).intValue();
		else if(responseCode instanceof Long)
			return (int)((Long)responseCode).longValue();
		else
			throw new IllegalStateException("Unexpected type for intent response code: " + responseCode.getClass().getName());
	}
	
	private static Purchase findPurchase(final String sku)
	{
		Purchase result = null;
		// Linear search that returns the first match, so with duplicate SKUs the later entries are
		// never found.
		for(final Purchase purchase : purchases)
		{
			if(purchase.getSku().equals(sku))
			{
				result = purchase;
				break;
			}
		}
		return result;
	}
	
	private static void parseProductDetails(final String details)
	{
		try
		{
			final JSONObject product = new JSONObject(details);
			// optString turns missing fields into empty strings instead of throwing.
			final String sku = product.optString("productId");
			final String price = product.optString("price");
			final String title = product.optString("title");
			final String description = product.optString("description");
			final Purchase purchase = findPurchase(sku);
			// Known products get their details updated; SKUs that only the service returns are
			// added as non-consumable purchases without a listener.
			if(purchase != null)
				purchase.setDetails(price, title, description);
			else
				purchases.add(new Purchase(sku, price, title, description));
		}
		catch(final JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	private void handlePurchaseData(final String purchaseData, final String dataSignature)
	{
		try
		{
			final JSONObject json = new JSONObject(purchaseData);
			final String sku = json.optString("productId");
			// purchaseState 0: purchased
			final boolean ok = json.optInt("purchaseState") == 0;
			// Uses token, or purchaseToken when token is absent.
			final String token = json.optString("token", json.optString("purchaseToken"));
			final Purchase purchase = findPurchase(sku);
			final boolean signatureOk = SignatureVerifier.verifyPurchase(publicKey, purchaseData, dataSignature);

			assert purchase != null;
			// The outcome counts as purchased only when the signature verifies and the state is 0.
			purchase.applyResult(signatureOk && ok, token, this);
		}
		catch(final JSONException ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void loadProductInfo(final ArrayList<String> skuList) throws BillingException
	{
		try
		{
			// Details are fetched first so that SKUs known only to the service are already in the
			// list when owned items are matched against it.
			fetchSkuDetails(skuList);
			restorePurchases();
		}
		catch(final RemoteException ex)
		{
			throw new BillingException(ex);
		}
	}

	private void fetchSkuDetails(final ArrayList<String> skuList) throws BillingException, RemoteException
	{
		// With no known SKUs the details query is skipped entirely.
		if(!skuList.isEmpty())
		{
			final Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			assert billingService != null;
			final String packageName = activity.getPackageName();
			final Bundle skuDetails = billingService.getSkuDetails(3, packageName, "inapp", querySkus);
					
			// Without DETAILS_LIST the response code is reported in the error instead.
			if(!skuDetails.containsKey("DETAILS_LIST"))
			{
				final int responseCode = getBundleResponseCode(skuDetails);
				throw new BillingException("Bad Response: " + responseCode);
			}

			final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					
			assert responseList != null;
					
			for(final String details : responseList)
				parseProductDetails(details);
		}
	}
	
	private void restorePurchases() throws BillingException, RemoteException
	{
		String query_sk_continue = null;
		do
		{
			assert billingService != null;
			final String packageName = activity.getPackageName();
			// Owned items arrive in pages; each call passes the previous page's continuation
			// token, starting from null, until none is returned.
			final Bundle purchaseItems = billingService.getPurchases(3, packageName, "inapp", query_sk_continue);
			int responseCode = getBundleResponseCode(purchaseItems);
			if(responseCode != 0)
				throw new BillingException("getResponseCodeFromBundle error: " + responseCode);

			if(!purchaseItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
				|| !purchaseItems.containsKey("INAPP_PURCHASE_DATA_LIST")
				|| !purchaseItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
				throw new BillingException("Bad Response");
					
			final ArrayList<String> purchaseDataList = purchaseItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			final ArrayList<String> dataSignatureList = purchaseItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				
			assert purchaseDataList != null;
			assert dataSignatureList != null;
				
			final int count = purchaseDataList.size();

			// The data and signature lists are paired by index.
			for(int i = 0; i < count; ++i)
				handlePurchaseData(purchaseDataList.get(i), dataSignatureList.get(i));

			query_sk_continue = purchaseItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while(query_sk_continue != null);
	}
	
	private Purchase findOrQueryPurchase(final String sku)
	{
		Purchase purchase = findPurchase(sku);
		if(purchase == null)
		{
			queryPurchases();
			purchase = findPurchase(sku);
		}
		return purchase;
	}
	
	private void loadPurchasesFromFile()
	{
		try
		{
			final File filesDir = this.activity.getFilesDir();
			// The file lives in the app's private files directory and is read through the
			// decrypting wrapper.
			final InputStream inStream = wrapInputStream(new FileInputStream(new File(filesDir + "/purchases")));
			final ObjectInput objIn = new ObjectInputStream(inStream);
			try
			{
				// The file holds one Object array of Purchase entries, as written by
				// savePurchasesToFile.
				final Object[] objs = (Object[])objIn.readObject();
				for(final Object obj : objs)
				{
					final Purchase p = (Purchase)obj;
					final Purchase p2 = findPurchase(p.getSku());
					// Stored entries for unknown SKUs are added; for known ones, mergeFrom copies
					// only the stored values that are non-null or true.
					if(p2 == null)
						purchases.add(p);
					else
						p2.mergeFrom(p);
				}
			}
			finally
			{
				objIn.close();
			}
		}
		catch(final IOException | ClassNotFoundException ex)
		{
		}
	}

	private void savePurchasesToFile()
	{
		try
		{
			final File filesDir = this.activity.getFilesDir();
			final OutputStream outStream = wrapOutputStream(new FileOutputStream(new File(filesDir + "/purchases")));
			final ObjectOutput objOut = new ObjectOutputStream(outStream);
			try
			{
				// Writes the whole shared list as one array over the previous file; transient
				// fields such as listener and consumable are not stored.
				objOut.writeObject(purchases.toArray());
			}
			finally
			{
				objOut.close();
			}
		}
		catch(final IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Wraps the stream the purchases file is read from.
	 */
	private InputStream wrapInputStream(final InputStream inStream)
	{
		return EncryptedStreams.decryptStream(this.activity, inStream);
	}

	/**
	 * Wraps the stream the purchases file is written to.
	 */
	private OutputStream wrapOutputStream(final OutputStream outStream)
	{
		return EncryptedStreams.encryptStream(this.activity, outStream);
	}
	
	private static final class BillingException extends Exception
	{
		private static final long serialVersionUID = 421367991133145523L;
		
		BillingException(final String reason)
		{
			super(reason);
		}

		BillingException(final Throwable cause)
		{
			super(cause);
		}
	}
}
