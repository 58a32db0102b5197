package com.calveria.core;

import android.accounts.Account;
import android.content.Context;

import com.unlock.core.util.Logger;
import com.unlock.core.util.Preferences;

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
	// Keeps the application context so that a passed-in Activity is not retained.
	this.context = context.getApplicationContext();
	// A failed load is only logged; accounts then stays null and getAccounts returns null, not an
	// empty list.
	try {
	    accounts = AccountLister.loadAccounts(context.getApplicationContext());
	} catch (Exception e) {
	    Logger.warn("Error while retreiving account list", e);
	}
    }

    public final List<Account> getAccounts() {
	// Read-only view, so later changes to the underlying list still show through.
	return accounts == null ? null : Collections.unmodifiableList(accounts);
    }

    /**
     * Stores the custom app id, or removes it when null.
     */
    public final void setCustomAppId(String appId) {
	if (appId != null) {
	    Preferences.getInstance(context).saveString("app.id.custom", appId, true);
	} else {
	    Preferences.getInstance(context).remove("app.id.custom");
	}
    }

    public final String getCustomAppId() {
	return Preferences.getInstance(context).getString("app.id.custom");
    }

}
