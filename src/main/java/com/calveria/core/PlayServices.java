/*
 * Uses reflection so the app builds and runs without Play services. lookup returns the client
 * class or null, isUpToDate only tests for that, and fetchAdvertisingId reads the id and the
 * tracking flag through the same class.
 */
package com.calveria.core;

import android.content.Context;

/**
 * Looks up the Play-services advertising-id client by reflection; without it nothing is fetched.
 */
final class PlayServices {
    private static final String CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private PlayServices() {
    }

    static Object lookup(Context context) {
        try {
            return Class.forName(CLIENT);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    static boolean isUpToDate(Context context) {
        return lookup(context) != null;
    }

    static void fetchAdvertisingId(final Context context, final AdvertisingIdListener listener) {
        // A new thread is started for each call, because the Play services call blocks; the
        // listener is called on that thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object info = Class.forName(CLIENT).getMethod("getAdvertisingIdInfo", Context.class)
                            .invoke(null, context);
                    String id = (String) info.getClass().getMethod("getId").invoke(info);
                    Boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
                    listener.onSuccess(id, limited);
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        }).start();
    }
}
