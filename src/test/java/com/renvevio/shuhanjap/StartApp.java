/*
 * Starts the activity once under Robolectric, with PlayBillingStandIn registered as the billing
 * service to bind, and asserts nothing, so it passes when launching throws no exception.
 */
package com.renvevio.shuhanjap;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the activity under Robolectric, its host, with the real native stand-in (README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"),
                new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        // setup() runs onCreate, onStart and onResume, so an exception in any of them fails the
        // test.
        Robolectric.buildActivity(shuhanjap.class).setup();
    }
}
