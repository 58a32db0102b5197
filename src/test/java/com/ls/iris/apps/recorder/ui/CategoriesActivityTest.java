/*
 * Drives CategoriesActivity under Robolectric against the app's real categories provider. Each
 * test inserts rows through the ContentResolver and opens the screen with an INSERT or VIEW
 * intent. It then acts on the screen's list, add row, popup menus and dialogs. Last, it compares
 * the adapter's names with the provider's rows read back in category_order. The helpers share the
 * app, resolver and controller fields; setUp and tearDown reset PromoHelper's singletons so
 * feature ownership granted in one test does not reach the next. Waiting goes through
 * HomeActivityTest.await, which idles the main looper until the list holds a given number of rows.
 */
package com.ls.iris.apps.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calveria.stub.BastionServer;
import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.ui.view.NewItemView;
import com.ls.iris.apps.recorder.utils.CategoriesHelper;
import com.ls.iris.apps.recorder.utils.PromoCallback;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.PromoHelperTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The categories screen over the provider's rows: add (with its limits), rename, recolour, delete
 * and reorder, as the screen's views and dialogs do them.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

    private Application app;
    private ContentResolver resolver;
    /**
     * Set by start, and tearDown destroys the activity only when a test opened one. Because start
     * overwrites this field, a test that opens the screen twice destroys the first activity
     * itself.
     */
    private ActivityController<CategoriesActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Clears the singletons left by any earlier test, then creates a fresh PromoHelper bound
        // to this test's application before any screen asks for one.
        PromoHelperTest.resetSingletons();
        PromoHelper.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // setup left the activity resumed, so it is taken down through pause, stop and destroy
            // in lifecycle order.
            controller.pause().stop().destroy();
        }
        PromoHelperTest.resetSingletons();
    }

    /**
     * Inserts one row through the provider and returns the id parsed from the returned URI; the
     * order argument alone decides where the row sorts in stored().
     */
    private long insertCategory(String name, int color, int order) {
        ContentValues values = new ContentValues();
        values.put("category_name", name);
        values.put("category_color", color);
        values.put("category_order", order);
        return ContentUris.parseId(resolver.insert(CategoriesContract.contentUri, values));
    }

    /** Opens the screen as the drawer's footer and the library's chooser do, once it has loaded. */
    private CategoriesActivity start(String action, int rows) throws Exception {
        // The screen is built from this untyped intent, carrying only the action and the
        // categories URI.
        Intent intent = new Intent(action, CategoriesContract.contentUri);
        // The system resolves the type through the provider, as startActivity does.
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
        // Fails the test if the manifest's intent filters stop sending the typed intent to this
        // screen.
        assertEquals(CategoriesActivity.class.getName(),
                app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        // setup runs create, start and resume. The list loads asynchronously, so start returns
        // only once the adapter holds the expected rows, for example 1 after a single insert.
        controller = Robolectric.buildActivity(CategoriesActivity.class, intent).setup();
        CategoriesActivity activity = controller.get();
        awaitNames(activity, rows);
        return activity;
    }

    private static AbsListView list(Activity activity) {
        return (AbsListView) activity.findViewById(R.id.fragment_categories_dragcollection_categories);
    }

    private static NewItemView newItemView(Activity activity) {
        return (NewItemView) activity.findViewById(R.id.fragment_categories_newitemview);
    }

    /**
     * Reads names from the adapter, not from child views, so rows scrolled off screen still count.
     * While the adapter is null, before the first load, the result is empty.
     */
    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        AbsListView list = list(activity);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Category) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Waits on the row count only, so callers that care about order check the returned list
     * afterwards. If the count is not reached within 10 s, await throws an AssertionError.
     */
    private static List<String> awaitNames(final Activity activity, final int count) throws Exception {
        HomeActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(activity).size() == count;
            }
        });
        return names(activity);
    }

    /** The rows' names in the provider's order. */
    private List<String> stored() {
        List<String> names = new ArrayList<>();
        // Sorted by category_order ascending, the same order the screen is expected to show.
        Cursor cursor = resolver.query(CategoriesContract.contentUri, new String[] { "category_name" }, null, null,
                "category_order ASC");
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    private int storedColor(long id) {
        Cursor cursor = resolver.query(CategoriesContract.contentUri, new String[] { "category_color" }, "_id=?",
                new String[] { String.valueOf(id) }, null);
        // The id is assumed to exist: the result of moveToFirst is not checked, so a missing row
        // fails at getInt.
        cursor.moveToFirst();
        int color = cursor.getInt(0);
        cursor.close();
        return color;
    }

    /**
     * Depth-first search that returns the first view of the type, the starting view included, or
     * null. EditText is itself a TextView, so a TextView search returns whichever of the two comes
     * first in child order.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types a name into the add row and confirms it with the keyboard's action. */
    private static void type(Activity activity, String name) {
        EditText input = find(newItemView(activity), EditText.class);
        // isShown fails the test unless the add row is in text-entry mode and visible.
        assertTrue(input.isShown());
        input.setText(name);
        // IME_ACTION_DONE goes through the EditText's editor-action listener, as the keyboard's
        // Done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an entry of the row's overflow menu. */
    private static void chooseFromMenu(Activity activity, int row, int itemId) {
        // getChildAt counts the children on screen. The row argument therefore matches the adapter
        // position only while the list is scrolled to the top.
        list(activity).getChildAt(row).findViewById(R.id.list_item_fragment_category_imageview_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric keeps the last shown popup; its click listener is called directly with the
        // chosen item, in place of a tap on the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantCategories(Application app) throws Exception {
        PromoHelperTest.own(app, "FEATURE_CATEGORIES");
        // Confirms the grant took effect before the test relies on the twenty-row limit.
        assertTrue(PromoHelper.getInstance(app).isFeatureUnlocked(PromoFeature.FEATURE_CATEGORIES));
    }

    @Test
    public void insertOpensTheTextEntryAndAddsACategoryInAnUnusedColour() throws Exception {
        int[] palette = app.getResources().getIntArray(R.array.color_categories);
        // Work takes the first palette colour, so the next unused colour is palette[1].
        insertCategory("Work", palette[0], 0);
        CategoriesActivity activity = start(Intent.ACTION_INSERT, 1);
        assertTrue(newItemView(activity).isEditTextMode());

        // The surrounding spaces are trimmed before storing, which is why the provider holds
        // "Home".
        type(activity, "  Home ");
        assertEquals(2, awaitNames(activity, 2).size());
        // Home sorts ahead of Work, so the new category is given an order before the existing row.
        assertEquals(List.of("Home", "Work"), stored());
        Cursor cursor = resolver.query(CategoriesContract.contentUri, new String[] { "category_color" },
                "category_name='Home'", null, null);
        cursor.moveToFirst();
        assertEquals(palette[1], cursor.getInt(0));
        cursor.close();
        // After a successful add, the row leaves text-entry mode.
        assertFalse(newItemView(activity).isEditTextMode());

        // Back leaves the text entry before it leaves the screen.
        find(newItemView(activity), TextView.class).performClick();
        // The click on the label reopened text entry. The first back press closes it and the
        // screen stays; only the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(newItemView(activity).isEditTextMode());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Viewing the list does not open the text entry.
        controller.pause().stop().destroy();
        // The previous activity was destroyed before start replaced controller. Opened with VIEW
        // and both rows stored, the screen starts without text entry.
        assertFalse(newItemView(start(Intent.ACTION_VIEW, 2)).isEditTextMode());
    }

    @Test
    public void addingStopsAtTwoWithoutTheCategoriesFeatureAndAtTwentyWithIt() throws Exception {
        // Two rows is where adding stops without the categories feature.
        insertCategory("Work", 1, 0);
        insertCategory("Home", 2, 1);
        CategoriesActivity activity = start(Intent.ACTION_INSERT, 2);
        type(activity, "Travel");
        // Typing a third name opens the full-version dialog, and the provider still holds only the
        // first two rows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.full_version_required), shadowOf((AlertDialog) dialog).getTitle().toString());
        assertEquals(List.of("Work", "Home"), stored());

        grantCategories(app);
        // Rows C2 to C18 bring the total to 19, one under the limit of twenty. The open screen
        // picks them up without a restart.
        for (int i = 2; i < 19; i++) {
            insertCategory("C" + i, 3, i);
        }
        awaitNames(activity, 19);
        assertTrue(newItemView(activity).isEnabled());
        // A click on the label reopens text entry, which type then checks with isShown.
        find(newItemView(activity), TextView.class).performClick();
        type(activity, "Travel");
        awaitNames(activity, 20);
        assertEquals(20, stored().size());
        // At twenty rows the add row is disabled and its label shows the limit message.
        assertFalse(newItemView(activity).isEnabled());
        assertEquals(app.getString(R.string.maximum_amount_of_categories_reached),
                find(newItemView(activity), TextView.class).getText().toString());
        // A click on the disabled label leaves the row out of text-entry mode.
        find(newItemView(activity), TextView.class).performClick();
        assertFalse(newItemView(activity).isEditTextMode());
    }

    @Test
    public void renameFromTheRowMenu() throws Exception {
        insertCategory("Work", 1, 0);
        insertCategory("Home", 2, 1);
        CategoriesActivity activity = start(Intent.ACTION_VIEW, 2);
        // Row 1 is Home, the second by order.
        chooseFromMenu(activity, 1, R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        // The rename dialog opens filled with the current name.
        assertEquals("Home", input.getText().toString());
        input.setText("Family");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The provider already holds the new name once the looper has been idled. The list is then
        // awaited, since it reloads separately.
        assertEquals(List.of("Work", "Family"), stored());
        HomeActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(activity).equals(List.of("Work", "Family"));
            }
        });
    }

    @Test
    public void colourChosenFromTheSwatchIsStored() throws Exception {
        int[] palette = app.getResources().getIntArray(R.array.color_categories);
        long work = insertCategory("Work", palette[0], 0);
        CategoriesActivity activity = start(Intent.ACTION_VIEW, 1);
        // A click on the colour swatch of the only row opens the palette dialog.
        list(activity).getChildAt(0).findViewById(R.id.list_item_fragment_category_view_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = find(dialog.getWindow().getDecorView(), GridView.class);
        // The grid marks the row's current colour, palette[0], at position 0.
        assertEquals(0, grid.getCheckedItemPosition());
        // Choosing cell 3 stores palette[3] and closes the dialog at once, with no confirm button;
        // the provider is read without idling.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(palette[3], storedColor(work));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deletedCategoryLeavesItsRecordingsUncategorised() throws Exception {
        long work = insertCategory("Work", 1, 0);
        insertCategory("Home", 2, 1);
        // A minimal recording row, filed under Work.
        ContentValues values = new ContentValues();
        values.put("recording_title", "Meeting");
        values.put("_display_name", "meeting.wav");
        values.put("_data", "file:///sdcard/meeting.wav");
        values.put("recording_date_added", 1L);
        values.put("recording_category_id", work);
        long recording = ContentUris.parseId(resolver.insert(RecordingsContract.contentUri, values));
        // Work is also the remembered category, so deleting it must change that setting too.
        CategoriesHelper.setLastUsedId(app, work);

        CategoriesActivity activity = start(Intent.ACTION_VIEW, 2);
        // Row 0 is Work.
        chooseFromMenu(activity, 0, R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(List.of("Home"), awaitNames(activity, 1));
        assertEquals(List.of("Home"), stored());
        Cursor cursor = resolver.query(ContentUris.withAppendedId(RecordingsContract.contentUri, recording),
                new String[] { "recording_category_id" }, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The recording survives the delete with a NULL category id.
        assertTrue(cursor.isNull(0));
        cursor.close();
        // The remembered id is no longer Work's; the expected value is the same -100 that
        // HomeActivityTest reads after the drawer's first entry was chosen last.
        assertEquals(-100, CategoriesHelper.getLastUsedId(app));
    }

    /**
     * Presses the first child, holds it past a long press, moves it step by step onto the second
     * and lets go there: the events enter at the window's root in its coordinates, as a touch does.
     */
    private static void drag(AbsListView list, View from, View to) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        View root = list.getRootView();
        // Each point is a third of the way across its cell and 5 px below its top, offset by the
        // list's place in the window. For example, with the list at (0, 100) and a 300 px wide
        // cell whose top is 0, the press lands at (100, 105).
        float x = at[0] + from.getLeft() + from.getWidth() / 3f;
        float y = at[1] + from.getTop() + 5;
        float toX = at[0] + to.getLeft() + to.getWidth() / 3f;
        float toY = at[1] + to.getTop() + 5;
        // Every event shares this down time, so together they form one gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for twice the long-press timeout lets the long-press callback fire, which starts
        // the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        // Ten moves, each a tenth of the way: step 5 lands halfway between the two points, with 20
        // ms of looper time between moves.
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        // The list animates the row into place, posting one frame after another until its time is
        // up, and then reports the drop: the clock moves on between frames as it does on a device.
        for (int frame = 0; frame < 100; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // After 100 frames of 10 ms (one second of clock), a final idle runs whatever the drop
        // left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowDraggedAndDroppedTakesItsNewPlace() throws Exception {
        insertCategory("Work", 1, 0);
        insertCategory("Home", 2, 1);
        insertCategory("Travel", 3, 2);
        CategoriesActivity activity = start(Intent.ACTION_VIEW, 3);
        AbsListView list = list(activity);
        // On the default screen size the collection is a ListView.
        assertTrue(list instanceof ListView);
        // Travel, third, is dropped onto Work, first. It goes to the top and the other two move
        // down one place.
        drag(list, list.getChildAt(2), list.getChildAt(0));

        // Read without waiting, because drag has already drained the looper.
        assertEquals(List.of("Travel", "Work", "Home"), names(activity));
        assertEquals(List.of("Travel", "Work", "Home"), stored());
    }

    /** On a large screen the grid's cells move while dragged, and the drop stores the new order. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void cellDraggedInTheGridTakesItsNewPlace() throws Exception {
        insertCategory("Work", 1, 0);
        insertCategory("Home", 2, 1);
        insertCategory("Travel", 3, 2);
        CategoriesActivity activity = start(Intent.ACTION_VIEW, 3);
        AbsListView grid = list(activity);
        // With the sw600dp qualifier the same view id is a GridView.
        assertTrue(grid instanceof GridView);
        drag(grid, grid.getChildAt(2), grid.getChildAt(0));

        assertEquals(List.of("Travel", "Work", "Home"), names(activity));
        assertEquals(List.of("Travel", "Work", "Home"), stored());
        // No dialog opened at any point, so the long press led only to the drag.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
