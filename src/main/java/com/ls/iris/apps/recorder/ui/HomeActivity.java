/*
 * Hosts the recordings library with the categories drawer and, while sync is active, a source
 * dropdown in the action bar. The chosen drawer entry and source filter are kept in fields.
 * applyFilter pushes them to the library fragment, and updateActionBar rebuilds the bar from the
 * same state after each change. Billing and offer redemption are set up in onCreate and released
 * in onDestroy.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.utils.CategoriesHelper;
import com.ls.iris.apps.recorder.utils.CategoryKind;
import com.ls.iris.apps.recorder.utils.DrawerEntry;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.PromoResultListener;
import com.ls.iris.common.util.LogUtils;

import java.util.List;

/**
 * The launcher: the library grid with the categories drawer and the source dropdown. The licence
 * is checked on every start.
 */
public class HomeActivity extends BaseActivity implements DrawerCallbacks, ActionBar.OnNavigationListener,
        PromoResultListener {

    public static final String TAG = LogUtils.getTag(HomeActivity.class);

    /**
     * Kept so onDestroy can release it.
     */
    private LicenseChecker licenseChecker;

    private DrawerLayout drawerLayout;

    private HomeDropdownAdapter dropdownAdapter;

    /**
     * Null until a drawer entry is picked. While it is null, applyFilter does nothing and the bar
     * shows the activity's own title.
     */
    private DrawerEntry entry;

    /**
     * Read from CategoriesHelper in onCreate, and written back through setLocationFilter whenever
     * the dropdown changes it.
     */
    private SourceFilter sourceFilter;

    private RecordLibraryFragment getLibraryFragment() {
        return (RecordLibraryFragment) getFragmentManager().findFragmentById(R.id.activity_home_fragment_library);
    }

    /**
     * Starts a recording in the record screen (its save dialog asks for the title and category).
     */
    public void onRecordSelected(View view) {
        Intent intent = new Intent(this, RecordActivity.class);
        intent.setAction(RecordActivity.ACTION_START_RECORD);
        startActivity(intent);
    }

    private void applyFilter() {
        if (entry != null) {
            // getLibraryFragment finds the fragment only after setContentView has inflated the
            // layout, so this must not run earlier.
            getLibraryFragment().setFilter(sourceFilter, entry.kind, entry.category.getId());
        }
    }

    /**
     * The source dropdown is shown only while sync is active; the library ignores the source
     * otherwise.
     */
    private void updateActionBar() {
        ActionBar actionBar = getActionBar();
        CharSequence title = entry == null ? getTitle() : entry.category.getName();
        if (SyncSettings.getInstance(this).isSyncActive()) {
            dropdownAdapter.setHeaderText(title);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(dropdownAdapter, this);
            // Setting the selection can call back into onNavigationItemSelected. That call sees an
            // unchanged filter and does nothing.
            actionBar.setSelectedNavigationItem(dropdownAdapter.indexOfItem(sourceFilter));
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onEntrySelected(DrawerEntry entry) {
        // The CATEGORIES entry only heads the user categories.
        if (entry.kind == CategoryKind.CATEGORY && entry.category.getId() == -98) {
            return;
        }
        // Stored first because applyFilter and updateActionBar both read this field rather than
        // the argument.
        this.entry = entry;
        applyFilter();
        updateActionBar();
        drawerLayout.closeDrawers();
    }

    @Override
    public void onAddCategory() {
        drawerLayout.closeDrawers();
        // ACTION_INSERT on the categories URI opens whichever activity handles creating a
        // category.
        startActivity(new Intent(Intent.ACTION_INSERT, CategoriesContract.contentUri));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        SourceFilter filter = dropdownAdapter.getItemAt(itemPosition);
        // Picking the source already selected skips both the store and the library reload.
        if (filter != sourceFilter) {
            sourceFilter = filter;
            CategoriesHelper.setLocationFilter(this, filter);
            applyFilter();
        }
        return true;
    }

    /**
     * An offer of the unlock service has unlocked features.
     */
    @Override
    public void onPromoFetched(String promoName, List<PromoFeature> features) {
        Toast.makeText(this, getString(R.string.activity_home_features_unlocked, promoName), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the library's banner asks which features are unlocked.
        PromoHelper promoHelper = PromoHelper.getInstance(this);
        promoHelper.initBilling(this);
        promoHelper.redeemOffer(this, this);
        promoHelper.handleBillingResult(this, getIntent());
        // Must be read before updateActionBar below, which selects the dropdown row matching it.
        sourceFilter = CategoriesHelper.getLocationFilter(this);
        dropdownAdapter = new HomeDropdownAdapter(getLayoutInflater());
        setContentView(R.layout.activity_home);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_home_drawerlayout);
        // The home arrow toggles the drawer; see android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        updateActionBar();

        // The store's public key is not part of the project: the check is refused either way.
        licenseChecker = new LicenseChecker(this, new StrictPolicy(), null);
        licenseChecker.checkAccess(new LicenseCallback(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the checker and billing that onCreate set up.
        licenseChecker.onDestroy();
        PromoHelper.getInstance(this).disposeBilling(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A billing result can also arrive on an intent delivered to the running activity, so it
        // is handled here as well as in onCreate.
        PromoHelper.getInstance(this).handleBillingResult(this, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                return true;
            case R.id.action_record:
                // The view argument is not read, so null is passed.
                onRecordSelected(null);
                return true;
            case R.id.action_settings:
                SettingsActivity.start(this);
                return true;
            case R.id.action_categories:
                startActivity(new Intent(Intent.ACTION_VIEW, CategoriesContract.contentUri));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is shut.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
