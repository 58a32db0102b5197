/*
 * Tracks which promo features are unlocked and keeps that record across launches. A lazily created
 * singleton loads state once, in its constructor. It first makes sure a random app id exists in
 * the default preferences. It then decrypts per-feature keys from "security_prefs", using a key
 * derived from the app id, the first Google account after sorting and the feature name, and fills
 * the shared unlockedFeatures set. Redeem, restore and unlock-listener callbacks from Warden pass
 * features through storeFeatures, which adds them to the set and saves a key through
 * PromoKeyService, while queries and describeUnlockedFeatures read only the in-memory set.
 */
package com.ls.iris.apps.recorder.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calveria.core.Content;
import com.calveria.core.ErrorDetails;
import com.calveria.core.ErrorType;
import com.calveria.core.Feature;
import com.calveria.core.Resource;
import com.calveria.core.RestoreCallback;
import com.calveria.core.UnlockCallback;
import com.calveria.core.UnlockListener;
import com.calveria.core.Warden;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.gson.GsonBuilder;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.promo.PromoKey;
import com.ls.iris.apps.recorder.promo.PromoKeyService;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public final class PromoHelper {

    private static final String TAG = "PromoHelper";

    /**
     * Set once by the synchronized getInstance; requireInstance reads it without locking and
     * throws until getInstance has run.
     */
    private static PromoHelper instance;

    /**
     * Always the application context, taken in getInstance, so the static singleton does not hold
     * on to an activity.
     */
    private final Context context;

    /**
     * In-memory record shared by loadState, storeFeatures and every query. Listener and callback
     * results copy it, so they always report all unlocked features, not just newly added ones.
     */
    final Set<PromoFeature> unlockedFeatures = new HashSet<>(5);

    /**
     * Assigned in loadState before any key is read; loadFeatureNew needs it to be non-null.
     */
    private SharedPreferences prefs;

    /**
     * Runs loadState right away, so the first getInstance call does preference, file and account
     * work on the calling thread.
     */
    private PromoHelper(final Context context) {
        this.context = context;
        loadState();
    }

    public static PromoHelper requireInstance() {
        if (instance == null) {
            throw new IllegalStateException("Use getInstance(Context) for the first time.");
        }
        return instance;
    }

    /**
     * Both API key errors share the server error text. Any value without its own case falls to the
     * unexpected error text.
     */
    public static CharSequence getErrorMessage(final Context context, final LicenseError errorId) {
        final CharSequence message;
        switch (errorId) {

            case UNEXPECTED_ERROR:
                message = context.getText(R.string.Unexpected_error);
                break;
            case NETWORK_ERROR:
                message = context.getText(R.string.Network_error_);
                break;
            case INVALID_CODE:
                message = context.getText(R.string.Invalid_promo_code);
                break;
            case MISMATCH_CONDITIONS:
                message = context.getText(R.string.Sorry_your_promocode_is_expired_or_not_yet_activated_);
                break;
            case DEACTIVATED_API_KEY:
                message = context.getText(R.string.Server_error);
                break;
            case INVALID_API_KEY:
                message = context.getText(R.string.Server_error);
                break;
            default:
                message = context.getText(R.string.Unexpected_error);
                break;

        }
        return ObjectUtils.requireNonNull(message);
    }

    /**
     * Warden is started for the activity here and stopped in disposeBilling; activity results are
     * forwarded to it through handleBillingResult.
     */
    public void initBilling(Activity activity) {
        Warden.start(activity);
    }

    public void handleBillingResult(Activity activity, Intent data) {
        Warden.handleIntent(activity, data);
    }

    /**
     * Registers a listener rather than fetching now. When Warden reports unlocked content, the
     * features are stored and the callback gets the "provider" parameter as the market name, plus
     * a copy of the whole unlocked set.
     */
    public void redeemOffer(final Activity activity, final PromoResultListener callback) {
        Warden.setUnlockListener(activity, new UnlockListener() {
            @Override
            public void onContentUnlocked(Content content) {
                LogUtils.debug(TAG, "OnRedeemOffer (activity: " + activity + ", " + content.getFeatures().size() + " features)");
                final List<Feature> features = ObjectUtils.requireNonNull(content.getFeatures());
                storeFeatures(features);
                final String marketName = (String) content.getParameters().get("provider");
                // A copy, so later changes to unlockedFeatures do not change the list the callback
                // holds.
                final ArrayList<PromoFeature> arrayList = new ArrayList<>(unlockedFeatures);
                if (callback != null) {
                    callback.onPromoFetched(marketName, arrayList);
                }
            }
        });
    }

    /**
     * Maps each server reference to a PromoFeature by enum name, e.g. reference "FEATURE_TAGS"
     * becomes PromoFeature.FEATURE_TAGS. An unknown reference makes valueOf throw
     * IllegalArgumentException, which is caught and logged so the rest of the list is still
     * stored.
     */
    private void storeFeatures(List<Feature> features) {
        for (final Feature feature : features) {
            try {
                final PromoFeature promoFeature = ObjectUtils.requireNonNull(PromoFeature.valueOf(feature.getReference()));
                // The first value comes from the same buildPrefsKey derivation that loadState uses
                // when reading keys back; the second value is a fixed string.
                PromoKey key = new PromoKey(buildPrefsKey(promoFeature), "whatever");
                unlockedFeatures.add(promoFeature);
                PromoKeyService.savePromoKey(context, promoFeature, key);
            } catch (IllegalArgumentException e) {
                String warning = "Feature " + feature.getReference() + " has been added on server, but app doesn't know about it. " +
                        "Please, update the app!";
                LogUtils.logWarning(TAG, warning);
            }
        }
    }

    /**
     * On success, stores the restored features and reports a copy of the full unlocked set. On
     * failure the ErrorType is dropped and only onPromoFailed is called; with a null callback the
     * features are still stored.
     */
    public void restorePurchases(final PromoCallback callback) {
        Warden.restore(new RestoreCallback() {
            @Override
            public void onRestored(final List<Feature> features, List<Resource> resources) {
                LogUtils.debug(TAG, "Restore Success (features:" + features.size() + ")");
                storeFeatures(features);
                if (callback != null) {
                    final ArrayList<PromoFeature> arrayList = new ArrayList<>(unlockedFeatures);
                    callback.onPromosReceived(arrayList);
                }
            }

            @Override
            public void onRestoreFailed(ErrorType errorType) {
                if (callback != null) {
                    callback.onPromoFailed();
                }
            }
        });
    }

    /**
     * On success, stores the content's features and reports the code with a copy of the full set.
     * On failure, each known ErrorType maps to the LicenseError of the same name and any other
     * maps to UNEXPECTED_ERROR. The failure is logged only when a callback exists.
     */
    public void redeemCode(final String code, final LicenseCallback callback) {
        Warden.unlockCode(code, new UnlockCallback() {
            @Override
            public void onUnlocked(String code, Content content) {
                LogUtils.debug(TAG, "Redeem Success (code:" + code + ", offer: " + content.getOfferId() + ")");
                storeFeatures(ObjectUtils.requireNonNull(content.getFeatures()));
                if (callback != null) {
                    final ArrayList<PromoFeature> arrayList = new ArrayList<>(unlockedFeatures);
                    callback.onPromosLoaded(code, arrayList);
                }
            }

            @Override
            public void onUnlockFailed(String code, ErrorType error, ErrorDetails errorDetails) {
                if (callback != null) {
                    LogUtils.logWarning(TAG, "Redeem Failed (code:" + code + ", reson: " + error.name() + ")");
                    final LicenseError licenseError;
                    switch (error) {
                        case INVALID_CODE:
                            licenseError = LicenseError.INVALID_CODE;
                            break;
                        case NETWORK_ERROR:
                            licenseError = LicenseError.NETWORK_ERROR;
                            break;
                        case DEACTIVATED_API_KEY:
                            licenseError = LicenseError.DEACTIVATED_API_KEY;
                            break;
                        case INVALID_API_KEY:
                            licenseError = LicenseError.INVALID_API_KEY;
                            break;
                        case MISMATCH_CONDITIONS:
                            licenseError = LicenseError.MISMATCH_CONDITIONS;
                            break;
                        default:
                            licenseError = LicenseError.UNEXPECTED_ERROR;
                            break;
                    }
                    callback.onLicenseError(code, licenseError);
                }
            }
        });
    }

    /**
     * Reflects the keys read by loadState plus everything stored since, in this process.
     */
    public boolean isFeatureUnlocked(final PromoFeature feature) {
        return unlockedFeatures.contains(feature);
    }

    public void disposeBilling(Activity activity) {
        Warden.stop(activity);
    }

    /**
     * Counts distinct entries in the set, so reaching five entries counts as everything unlocked.
     */
    public boolean hasAllFeatures() {
        return unlockedFeatures.size() >= 5;
    }

    public boolean hasAnyFeature() {
        return !unlockedFeatures.isEmpty();
    }

    /**
     * Returns either the all-unlocked text or the names of the unlocked features, in enum
     * declaration order and joined by ", ", inserted into Unlocked_features_s.
     */
    public String describeUnlockedFeatures() {
        final String result;
        if (hasAllFeatures()) {
            result = context.getString(R.string.All_PRO_Features_are_unlocked);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            String featureEol = ", ";
            for (PromoFeature f : PromoFeature.values()) {
                if (isFeatureUnlocked(f)) {
                    switch (f) {
                        case FEATURE_NO_ADS:
                            stringBuilder.append(context.getString(R.string.no_ads));
                            break;
                        case FEATURE_SDCARD:
                            stringBuilder.append(context.getString(R.string.sd_card_support));
                            break;
                        case FEATURE_TAGS:
                            stringBuilder.append(context.getString(R.string.unlimited_tags));
                            break;
                        case FEATURE_CATEGORIES:
                            stringBuilder.append(context.getString(R.string.more_categories));
                            break;
                        case FEATURE_API:
                            stringBuilder.append(context.getString(R.string.API));
                            break;
                    }
                    stringBuilder.append(featureEol);
                }
            }
            // drop the trailing comma; the trailing space is trimmed below
            stringBuilder.deleteCharAt(stringBuilder.length() - featureEol.length());


            // Worked example: with names "X" and "Y" the builder holds "X, Y, "; deleting the
            // comma two characters from the end gives "X, Y " and trim gives "X, Y".
            final String features = stringBuilder.toString().trim();
            result = context.getString(R.string.Unlocked_features_s, features);
        }
        return result;
    }

    /**
     * Synchronized so two first calls cannot create two instances; later calls ignore the context
     * passed in.
     */
    public static synchronized PromoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PromoHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Same behavior as getInstance(Context).
     */
    public static PromoHelper getInstance2(Context context) {
        return getInstance(context);
    }

    /**
     * FEATURE_ALL uses the app id alone. Any other feature uses the first account name, then the
     * app id, then the enum name: account "alpha" and app id "id1" give "alphaid1FEATURE_SDCARD",
     * and with no account it is "id1FEATURE_SDCARD". A different first account or app id gives a
     * different key.
     */
    private String buildPrefsKey(final PromoFeature feature) {
        final String result;
        if (feature == PromoFeature.FEATURE_ALL) {
            result = getAppId(context);
        } else {
            AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccountsByType("com.google");
            // Sorting with AccountNameComparator makes the choice of account independent of the
            // order AccountManager returns them in.
            Arrays.sort(accounts, new AccountNameComparator());

            // first account (after sorting) is prepended to the app id when present
            String accountsStr;
            if (accounts.length > 0) {
                accountsStr = accounts[0].name + getAppId(context);
            } else {
                accountsStr = getAppId(context);
            }

            result = accountsStr + feature.name();
        }
        return result;
    }

    /**
     * The order matters. The app id must exist before buildPrefsKey calls getAppId, which throws
     * otherwise, and prefs must be set before loadFeatureNew reads it. The set is cleared and then
     * rebuilt from storage.
     */
    private void loadState() {
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains("app_id")) {
            final UUID uuid = UUID.randomUUID();
            setAppId(context, ObjectUtils.requireNonNull(uuid.toString()));
            LogUtils.debug(TAG, "Generated new app id");
        }

        prefs = context.getSharedPreferences("security_prefs", 0);
        unlockedFeatures.clear();
        for (final PromoFeature feature : PromoFeature.values()) {
            // The legacy FEATURE_ALL key, if it decrypts, is turned into the five individual
            // features, each saved with a new key, and the old key is then deleted.
            if (feature == PromoFeature.FEATURE_ALL) {
                // migrate FEATURE_ALL into individual features if possible
                PromoKey oldKey = loadFeatureKey(feature, buildPrefsKey(feature));
                if (oldKey != null) {
                    unlockedFeatures.addAll(Arrays.asList(PromoFeature.FEATURE_NO_ADS, PromoFeature.FEATURE_SDCARD, PromoFeature.FEATURE_TAGS,
                            PromoFeature.FEATURE_CATEGORIES, PromoFeature.FEATURE_API));
                    // Iterates the whole set, so features already loaded earlier in this loop are
                    // saved again as well.
                    for (final PromoFeature f : unlockedFeatures) {
                        PromoKey newKey = new PromoKey(buildPrefsKey(ObjectUtils.requireNonNull(f)), "whatever");
                        PromoKeyService.savePromoKey(context, ObjectUtils.requireNonNull(f), newKey);
                    }
                    PromoKeyService.deletePromoKey(context, feature);
                }
            } else {
                PromoKey key = loadFeatureKey(ObjectUtils.requireNonNull(feature), buildPrefsKey(ObjectUtils.requireNonNull(feature)));
                if (key != null) {
                    LogUtils.debug(TAG, "Key for feature " + feature.name() + " loaded successfully");
                    unlockedFeatures.add(feature);
                } else {
                    // deletePromoKey is called whenever no key is returned, including when a
                    // stored value exists but does not decrypt or parse.
                    PromoKeyService.deletePromoKey(context, feature);
                }
            }
        }
    }

    /**
     * FEATURE_ALL is read from the legacy snapshot file with LegacyAesCipher; every other feature
     * is read from security_prefs with AesCipher.
     */
    private PromoKey loadFeatureKey(final PromoFeature feature, final String key) {
        final PromoKey result;
        if (feature.equals(PromoFeature.FEATURE_ALL)) {
            result = loadLegacySnapshot(feature, key);
        } else {
            result = loadFeatureNew(feature, key);
        }
        return result;
    }

    /**
     * Reads the entry named by the enum name, decrypts it with the derived key and parses the JSON
     * into a PromoKey. A missing entry, a null decrypt result, or an IOException or
     * IllegalStateException all give null.
     */
    private PromoKey loadFeatureNew(PromoFeature feature, String key) {
        PromoKey promoKey = null;
        try {
            final String keyToFind = feature.name();
            final String encrypted = prefs.getString(keyToFind, null);
            if (encrypted != null) {
                byte[] bytes = AesCipher.decrypt(key, ObjectUtils.requireNonNull(encrypted.getBytes("UTF-8")));
                if(bytes == null) {
                    LogUtils.logWarning(TAG, "Key for feature " + feature.name() +  " exists but is invalid.");
                } else {
                    String payload = new String(bytes, Charset.forName("UTF-8"));
                    promoKey = new GsonBuilder().create().fromJson(payload, PromoKey.class);
                }
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        return promoKey;
    }

    /**
     * Reads the whole "recordings_cache_snapshot" file into memory before decrypting. A missing
     * file raises an IOException that is swallowed, giving null, and the Closer closes both
     * registered streams in finally.
     */
    @Deprecated
    private PromoKey loadLegacySnapshot(final PromoFeature feature, final String key) {
        PromoKey result = null;
        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(context.openFileInput("recordings_cache_snapshot"));
            ByteArrayOutputStream out = closer.register(new ByteArrayOutputStream());
            ByteStreams.copy(in, out);
            byte[] bytes = LegacyAesCipher.decrypt(key, ObjectUtils.requireNonNull(out.toByteArray()));
            if(bytes == null) {
                LogUtils.logWarning(TAG, "File exists but decryption failed.");
            } else {
                String payload = new String(bytes, Charset.forName("UTF-8"));
                result = new GsonBuilder().create().fromJson(payload, PromoKey.class);
            }
        } catch (IOException e) {
            // error handled silently
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
                // close error handled silently
            }
        }
        return result;
    }

    /**
     * Throws instead of returning null; loadState sets the id before anything here can call this.
     */
    public static String getAppId(Context context) {
        final String appId = PreferenceManager.getDefaultSharedPreferences(context).getString("app_id", null);
        if(appId == null) {
            throw new IllegalStateException("app_id was not set");
        }
        return appId;
    }

    public static void setAppId(Context context, final String appId) {
        // commit writes synchronously, so loadState can read the id right away; dataChanged asks
        // the Android backup service to schedule a backup of the app's data.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_id", appId).commit();
        new BackupManager(context).dataChanged();
    }
}
