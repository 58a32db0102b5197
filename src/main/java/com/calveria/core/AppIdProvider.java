/*
 * Exposes the device accounts, loaded once when the object is built, and reads and writes the
 * custom app id kept in Config under one key. Every Config call goes through the stored
 * application context. If loading the accounts fails, the error is logged and the account list
 * stays null.
 */
package com.calveria.core;

import android.accounts.Account;
import android.content.Context;

import com.calveria.core.common.Logger;
import com.calveria.core.common.Config;

import java.util.Collections;
import java.util.List;

/**
 * Provides the custom app id and the device accounts.
 */
final class AppIdProvider {

    private List<Account> accounts;

    private Context context;

    protected AppIdProvider(Context context) {
	if (context == null) {
	    throw new NullPointerException("Null context");
	}
	this.context = context.getApplicationContext();
	try {
	    accounts = AccountLister.loadAccounts(context.getApplicationContext());
	} catch (Exception e) {
	    // After this failure accounts stays null, so getAccounts returns null instead of an empty
	    // list.
	    Logger.warn("Error while retreiving account list", e);
	}
    }

    public final List<Account> getAccounts() {
	// Callers get a read-only view and cannot change the stored list.
	return accounts == null ? null : Collections.unmodifiableList(accounts);
    }

    /**
     * Stores the custom app id, or removes it when null.
     */
    public final void setCustomAppId(String appId) {
	if (appId != null) {
	    Config.getInstance(context).set("app.id.custom", appId, true);
	} else {
	    Config.getInstance(context).set("app.id.custom", null, true);
	}
    }

    public final String getCustomAppId() {
	return Config.getInstance(context).getString("app.id.custom");
    }

}
