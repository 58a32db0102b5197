package com.ls.iris.apps.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calveria.core.common.Config;
import com.calveria.stub.BastionServer;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.promo.PromoKeyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PromoHelperTest {
    private Application app;
    private BastionServer server;
    private Activity activity;

    /** The SDK, its settings and PromoHelper are process singletons: each test starts a new process. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{PromoHelper.class, Config.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The stand-in set to paid by test code alone: this install owns the given features. */
    public static BastionServer grantingServer(Application app, final String... features) throws Exception {
        // Key and secret come from the app's own Config, so the server accepts the SDK's signed
        // requests. ownedFeatures is overridden so that a restore returns every name passed in,
        // known or not.
        Config config = Config.getInstance(app);
        return BastionServer.start(app, new BastionServer(config.getString("ws.api.key"), config.getString("ws.api.secret")) {
            @Override
            protected List<String> ownedFeatures(String installId) {
                return Arrays.asList(features);
            }
        });
    }

    /** Restores purchases from the stand-in set to paid by test code: the install then owns the features. */
    public static void own(Application app, String... features) throws Exception {
        // Starts its own server, restores through a freshly set-up activity, and stops the server
        // in finally even when await fails.
        BastionServer server = grantingServer(app, features);
        try {
            PromoHelper.getInstance(app).initBilling(Robolectric.buildActivity(Activity.class).setup().get());
            // Holds the feature list on success or the string failed, so await stops on either
            // outcome. own does not check which one arrived.
            final AtomicReference<Object> restored = new AtomicReference<>();
            PromoHelper.getInstance(app).restorePurchases(new PromoCallback() {
                @Override
                public void onPromosReceived(List<PromoFeature> owned) {
                    restored.set(owned);
                }

                @Override
                public void onPromoFailed() {
                    restored.set("failed");
                }
            });
            await(restored);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the SDK's answer has arrived on it. */
    public static void await(AtomicReference<?> result) throws InterruptedException {
        // Fifteen seconds from now. Past that, assertTrue fails the test instead of looping
        // forever.
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null) {
            assertTrue("no answer from the unlock service", System.currentTimeMillis() < end);
            // Idling delivers callbacks posted to the main looper. The short sleep lets work on
            // other threads, such as the HTTP server's, progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the PromoKeyService intents PromoHelper started (Robolectric only records them). */
    public static void runPromoKeyService(Application app) {
        Intent intent;
        // Each recorded intent is passed straight to onHandleIntent on a freshly set-up
        // PromoKeyService. The loop ends only when the queue is empty, so intents started during
        // handling are run as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.setupService(PromoKeyService.class).onHandleIntent(intent);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before anything else, so Config and PromoHelper state from an earlier test does
        // not carry over.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // server stays null in tests that never start one, hence the check.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void restoredFeatureIsStoredEncryptedAndSurvivesARestart() throws Exception {
        // FEATURE_UNKNOWN is granted too, but the restored list holds only FEATURE_TAGS. Names
        // that match no PromoFeature are therefore dropped.
        server = grantingServer(app, "FEATURE_TAGS", "FEATURE_UNKNOWN");
        PromoHelper helper = PromoHelper.getInstance(app);
        helper.initBilling(activity);
        final AtomicReference<List<PromoFeature>> restored = new AtomicReference<>();
        helper.restorePurchases(new PromoCallback() {
            @Override public void onPromosReceived(List<PromoFeature> promoList) {
                restored.set(promoList);
            }

            @Override public void onPromoFailed() {
                // A failure becomes an empty list, so await still returns and the equals check
                // then fails with a visible mismatch.
                restored.set(new ArrayList<PromoFeature>());
            }
        });
        await(restored);
        assertEquals(Arrays.asList(PromoFeature.FEATURE_TAGS), restored.get());
        // security_prefs is read only after the PromoKeyService intents have run.
        runPromoKeyService(app);
        String stored = app.getSharedPreferences("security_prefs", 0).getString("FEATURE_TAGS", null);
        assertNotNull(stored);
        assertFalse(stored.contains("whatever"));

        // Clearing the singletons again imitates a restart. The new PromoHelper must report
        // FEATURE_TAGS unlocked without the test calling restore again, while FEATURE_NO_ADS,
        // never granted, stays locked.
        resetSingletons();
        PromoHelper restarted = PromoHelper.getInstance(app);
        assertTrue(restarted.isFeatureUnlocked(PromoFeature.FEATURE_TAGS));
        assertFalse(restarted.isFeatureUnlocked(PromoFeature.FEATURE_NO_ADS));
        // Running the service intents again after the restart must leave the stored FEATURE_TAGS
        // entry in place.
        runPromoKeyService(app);
        assertNotNull(app.getSharedPreferences("security_prefs", 0).getString("FEATURE_TAGS", null));
    }

    @Test
    public void codeInAnIntentReachesTheOfferListenerWithItsProvider() throws Exception {
        Config config = Config.getInstance(app);
        // This server overrides offerFor. Only the code GIFT yields an offer, whose data names the
        // provider shop and whose feat list grants FEATURE_SDCARD; any other code is answered as
        // invalid.
        server = BastionServer.start(app, new BastionServer(config.getString("ws.api.key"), config.getString("ws.api.secret")) {
            @Override
            protected JSONObject offerFor(String code, String installId) throws JSONException {
                return !"GIFT".equals(code) ? null : new JSONObject().put("id", "1").put("r", "gift").put("tok", "t1")
                        .put("data", new JSONArray().put(new JSONObject().put("n", "provider").put("v", "shop")))
                        .put("feat", new JSONArray().put(new JSONObject().put("r", "FEATURE_SDCARD")))
                        .put("res", new JSONArray());
            }
        });
        PromoHelper helper = PromoHelper.getInstance(app);
        helper.initBilling(activity);
        final AtomicReference<String> provider = new AtomicReference<>();
        // The listener is registered before the intent is handled. It joins promoName and the
        // feature list so both are checked in one assertion.
        helper.redeemOffer(activity, new PromoResultListener() {
            @Override public void onPromoFetched(String promoName, List<PromoFeature> features) {
                provider.set(promoName + " " + features);
            }
        });
        helper.handleBillingResult(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("recorder://unlock?code=GIFT")));
        await(provider);
        // promoName is the provider value shop, and the one-element list prints as
        // [FEATURE_SDCARD].
        assertEquals("shop [FEATURE_SDCARD]", provider.get());
        assertTrue(helper.isFeatureUnlocked(PromoFeature.FEATURE_SDCARD));
    }
}
