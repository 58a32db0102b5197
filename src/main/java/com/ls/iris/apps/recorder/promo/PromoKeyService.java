/*
 * Saves or deletes per-feature promo keys on a background worker thread. Callers use the static
 * savePromoKey and deletePromoKey helpers, which pack the feature and key into an intent and start
 * the service; onHandleIntent then reads the action, checks the extras and calls saveFeatureKey or
 * deleteFeatureKey. A saved key is serialized to JSON, encrypted with AesCipher using the key's
 * own getKey value, and written to the private preference file "security_prefs" under the
 * feature's name. FEATURE_ALL is a special case in both directions.
 */
package com.ls.iris.apps.recorder.promo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.gson.GsonBuilder;
import com.ls.iris.apps.recorder.utils.AesCipher;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.io.IOException;
import java.nio.charset.Charset;

public final class PromoKeyService extends IntentService {

    private static final String TAG = LogUtils.getTag(PromoKeyService.class);

    public PromoKeyService() {
        super("UnlockInfoService");
    }

    /**
     * Returns at once; the deletion happens later on the service's worker thread.
     */
    public static void deletePromoKey(final Context context, final PromoFeature feature) {
        final Intent intent = new Intent(context, PromoKeyService.class);
        intent.setAction("UnlockInfoService.actions.ACTION_DELETE_PROMO_KEY");
        intent.putExtra("UnlockInfoService.extras.EXTRA_FEATURE", feature);
        context.startService(intent);
    }

    /**
     * The feature goes in as a Serializable extra and the key as a Parcelable extra, matching how
     * onHandleIntent reads them back.
     */
    public static void savePromoKey(final Context context, final PromoFeature feature, final PromoKey promoKey) {
        final Intent intent = new Intent(context, PromoKeyService.class);
        intent.setAction("UnlockInfoService.actions.ACTION_SAVE_PROMO_KEY");
        intent.putExtra("UnlockInfoService.extras.EXTRA_PROMO_KEY", promoKey);
        intent.putExtra("UnlockInfoService.extras.EXTRA_FEATURE", feature);
        context.startService(intent);
    }

    private void deleteFeatureKey(final PromoFeature feature) {
        LogUtils.debug(TAG, "Deleting promo key for feature "+feature.name());
        // Unlike other features, FEATURE_ALL removes nothing from the preferences; it deletes the
        // app-private file "recordings_cache_snapshot" instead.
        if (feature.equals(PromoFeature.FEATURE_ALL)) {
            deleteFile("recordings_cache_snapshot");
        }
        else {
            final SharedPreferences prefs = getSharedPreferences("security_prefs", 0);
            // commit() writes synchronously, which is acceptable here because this runs on the
            // worker thread.
            prefs.edit().remove(featureKey(feature)).commit();
        }
    }

    private void saveFeatureKey(final PromoFeature feature, final PromoKey promoKey) {
        LogUtils.debug(TAG, "Saving promo key for feature "+feature.name());
        final String serializedValue;
        // The encryption key is taken from the promo key itself.
        final String aesKey = promoKey.getKey();

        try {
            serializedValue = new GsonBuilder().create().toJson(promoKey, PromoKey.class);
            // Nothing is stored for FEATURE_ALL; only a warning is logged.
            if (feature == PromoFeature.FEATURE_ALL) {
                LogUtils.logWarning(TAG, "Unfortunately saving key to unlock ALL features is not supported anymore");
            }
            else {
                // The JSON is encoded as UTF-8 bytes before encryption; the encrypted bytes are
                // then turned back into a String so they can be kept as a preference value.
                final byte[] encryptedValue = AesCipher.encrypt(aesKey, ObjectUtils.requireNonNull(serializedValue.getBytes("UTF-8")));
                final String base64encryptedValue = new String(encryptedValue, Charset.forName("UTF-8"));
                final SharedPreferences prefs = getSharedPreferences("security_prefs", 0);
                prefs.edit().putString(featureKey(feature), base64encryptedValue).commit();
            }
        } catch (IOException e) {
            LogUtils.logWarning(TAG, "Failed to save promo key for feature " + feature.name() + ": " + e);
        }
    }

    /**
     * The preference key is simply the enum constant's name, for example "FEATURE_TAGS".
     */
    private static String featureKey(final PromoFeature feature) {
        return feature.name();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("UnlockInfoService.actions.ACTION_SAVE_PROMO_KEY".equals(action)) {
            final PromoFeature feature = (PromoFeature) intent.getSerializableExtra("UnlockInfoService.extras.EXTRA_FEATURE");
            // A missing feature or key fails fast with an exception instead of being silently
            // skipped.
            if (feature == null) throw new IllegalArgumentException("Should have non-null EXTRA_FEATURE set");
            final PromoKey key = intent.getParcelableExtra("UnlockInfoService.extras.EXTRA_PROMO_KEY");
            if (key == null) throw new IllegalArgumentException("Should have non-null EXTRA_PROMO_KEY set");
            saveFeatureKey(feature, key);
        }
        else if ("UnlockInfoService.actions.ACTION_DELETE_PROMO_KEY".equals(action)) {
            final PromoFeature feature = (PromoFeature) intent.getSerializableExtra("UnlockInfoService.extras.EXTRA_FEATURE");
            if (feature == null) throw new IllegalArgumentException("Should have non-null EXTRA_FEATURE set");
            deleteFeatureKey(feature);
        }
    }
}
