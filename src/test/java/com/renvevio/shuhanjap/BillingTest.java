/*
 * Runs the activity's static billing calls against PlayBillingStandIn, bound as Google Play's
 * billing service, and checks each call's answer as the last message sent through SendInfo, in the
 * form code^sku or code^tag. Setup must succeed before buy, owned-item and consume calls, which
 * otherwise report negative codes ending in 51. No signature used here matches the generated key,
 * so every purchase handed back is rejected.
 */
package com.renvevio.shuhanjap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Billing as the game drives it: shuhanjap's static calls, read back from what SendInfo is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvevio.shuhanjap", shadows = ShadowJniHelperMT.class)
public class BillingTest {
    /**
     * This intent with the Play package is what IabHelper binds, so the shadow needs exactly this
     * pair to route the binding.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    // the app's public key: no test holds a private key that signs for it
    private static String publicKey;
    /**
     * Valid purchase JSON; the signatures paired with it are not made with the generated key, so
     * verification fails.
     */
    private static final String UNVERIFIED_DATA =
            "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"t1\",\"developerPayload\":\"p\"}";

    private PlayBillingStandIn billing;
    private shuhanjap activity;

    @Before
    public void start() throws Exception {
        // Generated only when null; the X.509-encoded public key in Base64 is the form IabHelper
        // decodes, and the private key is discarded.
        if (publicKey == null) {
            publicKey = Base64.getEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        }
        Application app = RuntimeEnvironment.getApplication();
        billing = new PlayBillingStandIn(app);
        // Binding with that intent now connects to billing, which reports in-app and subscription
        // support and owns nothing at first.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
        // mHelper is static, so without this reset it would carry over from one test's activity to
        // the next.
        Field helper = shuhanjap.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null); // the game's process starts anew: no helper yet
        activity = Robolectric.buildActivity(shuhanjap.class).setup().get();
        // Drops messages sent while the activity started, so lastSent sees only this test's.
        ShadowJniHelperMT.sent.clear();
    }

    private String lastSent() {
        // Runs posted work first, such as the service connection and the helper's main-thread
        // callbacks; it throws if nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowJniHelperMT.sent.get(ShadowJniHelperMT.sent.size() - 1);
    }

    private void setUp() {
        shuhanjap.setupPaymentMT(publicKey);
        assertEquals("1002^payment_setup_success_2", lastSent());
    }

    @Test
    public void setupOnceThenAgain() {
        setUp();
        shuhanjap.setupPaymentMT(publicKey);
        // A second setup call reports code 1001, not 1002.
        assertEquals("1001^payment_setup_success_1", lastSent());
    }

    @Test
    public void setupFailsWithoutBillingService() {
        // Binding now fails, so IabHelper reports response 3 and the message carries that
        // IabResult's text.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
        shuhanjap.setupPaymentMT(publicKey);
        assertTrue(lastSent().startsWith("-1051^payment_setup_failed_1^IabResult: "));
    }

    @Test
    public void callsBeforeSetupFail() {
        shuhanjap.asyncPaymentMT("gem_100");
        assertEquals("-1151^gem_100", lastSent());
        shuhanjap.buyPaymentMT("gem_100", 10001, "p");
        assertEquals("-1251^gem_100", lastSent());
        shuhanjap.consumePaymentMT("gem_100", 0);
        assertEquals("-1751^gem_100", lastSent());
    }

    /**
     * Owning a purchase with a bad signature gives the same answer as owning nothing.
     */
    @Test
    public void ownedQueryLeavesOutUnverifiedPurchase() {
        setUp();
        shuhanjap.asyncPaymentMT("gem_100");
        assertEquals("1102^gem_100", lastSent());
        billing.addOwnedPurchase(UNVERIFIED_DATA, "c2lnbmVkIGJ5IG5vYm9keQ==");
        shuhanjap.asyncPaymentMT("gem_100");
        assertEquals("1102^gem_100", lastSent());
    }

    @Test
    public void buyCancelledUnverifiedAndBusy() {
        setUp();
        shuhanjap.buyPaymentMT("gem_100", 10001, "p");
        // The buy screen was started with the caller's request code.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The result is delivered by hand as a cancelled buy screen, so it is reported with code
        // 1202.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertTrue(lastSent().startsWith("1202^gem_100^"));

        shuhanjap.buyPaymentMT("gem_100", 10001, "p");
        // A successful result whose signature fails verification is reported as -1255.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", UNVERIFIED_DATA).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ=="));
        assertTrue(lastSent().startsWith("-1255^gem_100^"));

        shuhanjap.buyPaymentMT("gem_100", 10001, "p");
        // The first buy has no result yet and still holds the in-progress flag, so the second is
        // refused with -1253.
        shuhanjap.buyPaymentMT("gem_100", 10001, "p");
        assertEquals("-1253^gem_100", lastSent());
    }

    @Test
    public void consumeNotOwned() {
        setUp();
        // With nothing owned, consume with a second argument of 0 reports 1702 and with 1 reports
        // 1802.
        shuhanjap.consumePaymentMT("gem_100", 0);
        assertEquals("1702^gem_100", lastSent());
        shuhanjap.consumePaymentMT("gem_100", 1);
        assertEquals("1802^gem_100", lastSent());
    }
}
