/*
 * Orders Android accounts alphabetically by name with case-sensitive String.compareTo; the raw
 * compare casts both arguments to Account.
 */
package com.ls.iris.apps.recorder.utils;

import android.accounts.Account;

import java.util.Comparator;

class AccountNameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareAccountNames((Account) o1, (Account) o2);
    }

    public int compareAccountNames(Account a1, Account a2) {
        return a1.name.compareTo(a2.name);
    }
}
