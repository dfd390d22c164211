/*
 * Tests Billing against StandInBillingStore, registered in Robolectric as the service the billing
 * bind intent resolves to, and also tests SignatureVerifier and EncryptedStreams. One RSA key pair
 * per class signs purchase data and supplies the public key handed to Billing, so tests can build
 * both valid and wrong signatures. purchaseResult builds the Intent a purchase activity would
 * return, and the tests feed it straight into handleActivityResult because the store never starts
 * a flow. The purchase tests call installStore, build a Billing, connect and then idle, in that
 * order, before using it.
 */
package lib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.android.vending.billing.StandInBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.common.EncryptedStreams;

import static com.torlavia.always_on_display.AodHost.app;
import static com.torlavia.always_on_display.AodHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * This key pair is shared by every test, so publicKey() and sign() always belong to the same
     * pair.
     */
    private static final KeyPair keys = keyPair();

    /**
     * Any failure while generating becomes an AssertionError. The class then fails to load rather
     * than running with no keys.
     */
    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * The public key is X.509-encoded, then Base64 without line breaks. This is the key string
     * that Billing and SignatureVerifier are given.
     */
    private static String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and returns Base64 without wrapping. The signature
     * test shows SignatureVerifier accepts this pairing.
     */
    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * The store's answer to a purchase flow.
     */
    private static Intent purchaseResult(String sku, String signature) throws Exception {
        // productId is the sku, purchaseState is 0 and the token is "token-" followed by the sku,
        // so "premium" gives "token-premium". A null signature means the data is signed with the
        // class key. A non-null one lets a test pass a signature made over other data.
        String data = "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}";
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature != null ? signature : sign(data));
    }

    /**
     * The device has the stand-in store where Play's billing service would be.
     */
    private static void installStore() {
        // The bind action is limited to com.android.vending. The ResolveInfo makes the intent
        // resolvable, and the bind registration hands a new StandInBillingStore to bindService, so
        // Billing.connect reaches it in-process.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInBillingStore.class.getName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new StandInBillingStore());
    }

    @Test
    public void purchaseFlowThroughTheStandInStore() throws Exception {
        installStore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Boolean> results = new ArrayList<>();
        // The callback appends to the list in order, so the list shows which outcomes were
        // reported and how many.
        Purchase premium = new Purchase("premium", false, results::add);
        // 7 is the request code that handleActivityResult must match, so the result sent below
        // with code 8 is ignored.
        Billing billing = new Billing(activity, publicKey(), new Purchase[] { premium }, 7);

        billing.connect();
        idle();
        // isReady(false) checks readiness without showing anything. In the offline test, only
        // isReady(true) shows a dialog.
        assertTrue(billing.isReady(false));
        assertTrue(results.isEmpty());

        // Buying is unavailable: no flow starts and nothing is reported.
        billing.launchPurchaseFlow("premium");
        // The store answers getBuyIntent with code 3, so no activity is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(results.isEmpty());

        // Code 8 and RESULT_CANCELED report nothing. A signature made over "forged" fails
        // verification and reports false. The properly signed result reports true, which gives
        // [false, true].
        billing.handleActivityResult(8, Activity.RESULT_OK, purchaseResult("premium", null));
        billing.handleActivityResult(7, Activity.RESULT_CANCELED, purchaseResult("premium", null));
        assertTrue(results.isEmpty());
        billing.handleActivityResult(7, Activity.RESULT_OK, purchaseResult("premium", sign("forged")));
        billing.handleActivityResult(7, Activity.RESULT_OK, purchaseResult("premium", null));
        assertEquals(Arrays.asList(false, true), results);

        // A consumable item is consumed at the store, which owns nothing to consume.
        final List<Boolean> consumed = new ArrayList<>();
        // This second Billing uses request code 9, and the result below is sent with 9 to match.
        Billing coins = new Billing(activity, publicKey(), new Purchase[] { new Purchase("coins", true, consumed::add) }, 9);
        coins.connect();
        idle();
        coins.handleActivityResult(9, Activity.RESULT_OK, purchaseResult("coins", null));
        // The consume outcome arrives asynchronously, so the test polls up to 100 times at 20 ms,
        // about two seconds, before checking.
        for (int i = 0; i < 100 && consumed.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The store's consumePurchase returns 8, item not owned, so the callback receives false
        // exactly once.
        assertEquals(Arrays.asList(false), consumed);
        // One made without a callback finishes consuming quietly.
        new Purchase("coins", true, null).finishConsume(false);

        billing.disconnect();
        assertFalse(billing.isReady(false));
    }

    @Test
    public void offlineBillingIsNotReadyAndSaysWhy() {
        installStore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Billing billing = new Billing(activity, publicKey(), new Purchase[] { new Purchase("offline", false, null) }, 7);
        billing.connect();
        idle();
        // The active network is cleared only after connecting, so Billing is connected but sees no
        // network when asked about readiness.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Without the dialog flag nothing appears. With true, an AlertDialog reading "Network
        // error" is shown.
        assertFalse(billing.isReady(false));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(billing.isReady(true));
        assertEquals("Network error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void signatureVerifierAcceptsOnlyTheKeysSignature() throws Exception {
        // Each case changes one input from the valid one: a trailing space in the data, another
        // pair's public key, a signature that is not Base64, an empty key, and a null signature.
        // Every one must give false rather than throw.
        String data = "{\"productId\":\"premium\"}";
        assertTrue(SignatureVerifier.verifyPurchase(publicKey(), data, sign(data)));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey(), data + " ", sign(data)));
        assertFalse(SignatureVerifier.verifyPurchase(
                Base64.encodeToString(keyPair().getPublic().getEncoded(), Base64.NO_WRAP), data, sign(data)));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey(), data, "not base64!"));
        assertFalse(SignatureVerifier.verifyPurchase("", data, sign(data)));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey(), data, null));
    }

    @Test
    public void purchasesFileIsEncryptedAndReadsBack() throws Exception {
        // Reading the output as ISO-8859-1 maps each byte to one char, so contains() checks that
        // the plaintext bytes do not appear.
        byte[] plain = "purchases".getBytes("UTF-8");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources before file is read, so everything written
        // has gone through it.
        try (OutputStream out = EncryptedStreams.encryptStream(app(), file)) {
            out.write(plain);
        }
        assertFalse(new String(file.toByteArray(), "ISO-8859-1").contains("purchases"));

        InputStream in = EncryptedStreams.decryptStream(app(), new ByteArrayInputStream(file.toByteArray()));
        byte[] read = new byte[plain.length];
        // A single read is expected to return all nine bytes.
        assertEquals(plain.length, in.read(read));
        assertArrayEquals(plain, read);
    }
}
