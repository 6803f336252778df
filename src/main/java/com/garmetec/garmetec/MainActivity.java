/*
 * Runs the app's main screen. It holds the action-bar tabs (earthquake list, map, news, and
 * volcanoes when volcano data is enabled), a navigation drawer and, in the wide layout, a
 * two-panel split whose left width persists under "split_left_px". Earthquake, volcano and
 * felt-report details are FeedFragment instances placed into the tech or sheet containers and
 * removed after a fade. onCreate builds the UI and handles the launch intent, while each onResume
 * defers data reloading and intent extras to applyIntentExtras through StartupHelper. App events
 * from MyApplication arrive in onAppEvent and refresh the visible fragments on the UI thread. Back
 * presses unwind, in order, the collapsed panel, the detail panels, in-tab state and then tab
 * history.
 */
package com.garmetec.garmetec;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeArea;
import app.data.QuakeDownloadPlanner;
import app.data.QuakeLists;
import app.data.QuakeReport;
import app.data.Volcano;
import app.data.VolcanoCache;
import app.data.VolcanoInfo;
import app.location.AppConstants;
import app.location.DataCleaner;
import app.location.DateFilterDialog;
import app.location.DetachableClickListener;
import app.location.FeedFragment;
import app.location.StartupHelper;
import app.location.LocationHelper;
import app.location.NotificationHelper;

import drawer.DrawerAdapter;
import drawer.DrawerItem;

import net.HttpClient;
import net.ReceiverHolder;

import util.Logger;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleObserver;

import com.garmetec.garmetec.aq_widget.ActivityWidgets;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;

import me.pushy.sdk.Pushy;

import u12b.ueduec.bi;

import u12bi.uefi.pk;

/**
 * Main activity hosting the earthquake list/map tabs and drawer navigation.
 *
 * <p>This activity implements {@link DatabaseHelper.NavigationListener} and the Date picker
 * callback, for processing the user's interaction within the activity view.</p>
 *
 */
public class MainActivity extends LocationPermissionActivity implements DatabaseHelper.NavigationListener, DatePickerDialog.OnDateSetListener, LifecycleObserver {

    /** True while the instance state is being saved */
    private boolean savingState;

    public DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    public ListView navList;
    boolean panelCollapsed = false;
    private ArrayList drawerItems;
    private DrawerAdapter drawerAdapter;
    /**
     * Each *ItemIndex holds the drawer position that buildDrawerItems gave its entry.
     * onDrawerItemSelected tests a clicked position against them in a fixed order, so the first
     * equal index wins.
     */
    private int shakingItemIndex;
    private int infoItemIndex;
    private int iapItemIndex;
    private int notifySettingsItemIndex;
    private int tsunamiItemIndex;
    private int locationsItemIndex;
    private int settingsItemIndex;
    private int legendItemIndex;
    private int resetItemIndex;
    private int webcamsItemIndex;
    private int adventuresItemIndex;
    private int dialogItemIndex;
    private int shareItemIndex;
    private int websiteItemIndex;
    private int helpItemIndex;
    private int changelogItemIndex;
    private int versionItemIndex = 0;
    /**
     * Country filter value last applied. applyIntentExtras compares it with the stored
     * "filterByCountry" setting to detect a change and then updates it, so the date action is
     * re-sent only once per change.
     */
    private String filterCountry;
    /**
     * Assigned by tag lookup in updateFragmentVisibility and null until then, so every user here
     * null-checks it first.
     */
    private EqListFragment eqListFragment;
    /**
     * True while a date filter chosen in the date dialog is in force. onDateSet with day 0, the
     * reset drawer item and the refresh menu item clear it.
     */
    boolean dateFilterSet;

    /** Tab indexes are stored here for backpress support */
    private final ArrayDeque tabBackStack = new ArrayDeque<>();

    /** Back-stack for states inside tabs**/
    public final ArrayDeque sheetBackStack = new ArrayDeque<>();

    public long lastActivityTime = 0L;
    /** Earthquake selected for the map (when coming from other type of view or a notification) */
    public int selectedEqId = 0;
    /**
     * selectedEqId, selectedVolcanoId and selectedLocation act as one selection for the map: every
     * code path that sets one of them zeroes or nulls the other two.
     */
    public int selectedVolcanoId = 0;
    public QuakeArea selectedLocation = null;
    /** Set when a new selection is pending for the map */
    public boolean pendingRefresh = false;
    /**
     * Set in onResume and cleared in onPause. Together with isStateSafe it gates every fragment
     * transaction made through isFragmentReady.
     */
    private boolean resumed;
    /**
     * Load state given to the earthquake list: LOADING while a date filter is applied, and ACTIVE
     * or IDLE after refresh events depending on dateFilterSet.
     */
    public enum LoadState {
        IDLE,
        LOADING,
        ACTIVE
    }
    /**
     * Bundle key under which onSaveInstanceState stores the current tab and handleIntent reads it
     * back.
     */
    private String selectedTabKey = "sel_tab";
    /**
     * Time of the last refresh started by onNavigationRequest, used for its 3000 ms debounce.
     */
    private long lastNavigationTime = 0;
    /**
     * Earthquake uids reported by app event 4. It is cleared in onStop and released in onDestroy.
     */
    public SparseBooleanArray seenEqIds = new SparseBooleanArray();
    /**
     * Set in onStop and cleared in onPause, so during onResume it is true only if the activity was
     * stopped since its last pause. The dialog, permission and interstitial checks rely on this.
     */
    public boolean inBackground = false;

    /**
     * Posts to the main looper, for the delayed list refresh and the deferred map-tab selection in
     * the wide layout.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field because the consent callbacks and loadConsentForm read its status after
     * requestConsent returns.
     */
    private ConsentInformation consentInfo;

    /**
     * Fragment transactions are made only when the state can be changed and the activity is
     * between onResume and onPause.
     */
    private boolean isFragmentReady() {
        return isStateSafe() && resumed;
    }

    // Set up the split panels and the drag handle of the wide layout
    private void applySplitWidthsPost() {
        // Runs only in the wide layout and only when all four split views exist.
        if (!wideLayout) return;
        View left = findViewById(R.id.panelLeft);
        View right = findViewById(R.id.panelRight);
        View handle = findViewById(R.id.splitHandle);
        View container = findViewById(R.id.splitContainer);

        if (left == null || right == null || handle == null || container == null) return;

        final int minLeft  = dpToPx(320); // min for left panel
        final int minRight = dpToPx(320); // min for right panel

        // Apply the widths after the container is laid out
        container.post(() -> applySplitLayout());
        // The drag listener gets the same 320 dp minimums that applySplitLayout uses for clamping,
        // so dragging and restoring agree on the limits.
        handle.setOnTouchListener(new SplitDragListener(this, left, container, minLeft, minRight, right));
    }

    /**
     * Computes the left panel width from the saved pixel width or a 50/50 default, clamps it, and
     * then sizes both panels. It needs measured widths, so it is always reached through a posted
     * runnable.
     */
    private void applySplitLayout() {
        View left = findViewById(R.id.panelLeft);
        View right = findViewById(R.id.panelRight);
        View container = findViewById(R.id.splitContainer);
        View divider = findViewById(R.id.splitDivider);

        if (left == null || right == null || container == null || divider == null) return;

        final int minLeft  = dpToPx(320); // min for left panel
        final int minRight = dpToPx(320); // min for right panel

        // previously saved left width
        int savedLeft = MyApplication.getInt("split_left_px", -1);

        // Both widths are 0 before layout, which is why callers post this method.
        int containerWidth = container.getWidth();
        int dividerWidth = divider.getWidth();

        int defaultLeft = (int) (containerWidth * 0.50f); // default 50/50

        // A saved value of -1 or 0 falls back to the default. For example, a 2000 px container
        // with a 20 px divider at density 2 gives min 640 and max 2000-20-640=1340: the default
        // 1000 is kept, while a saved 1500 becomes 1340.
        int targetLeft = (savedLeft > 0) ? savedLeft : defaultLeft;

        // Clamp within safe ranges
        int clampedLeft = clamp(
                targetLeft,
                minLeft,
                containerWidth - dividerWidth - minRight
        );

        // Collapsed, the right panel keeps the full width that setPanelCollapsed gave it.
        if (!panelCollapsed) applySplitWidths(left, right, dividerWidth, containerWidth, clampedLeft);

        // While collapsed the handle is moved to the edge; otherwise it is centred over the
        // divider.
        if (panelCollapsed) moveDividerRight();
        else
            alignDivider();

        // The handle's hit rectangle changes after resizing, so the enlarged touch area is
        // rebuilt.
        postTouchDelegate();
    }

    // int clamp helper
    final int clamp(int v, int min, int max) {
        // If max is below min (a very narrow container), Math.min yields max and Math.max then
        // returns min, so the left minimum wins. For example, clamp(700, 640, 340) gives 640.
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pk.process(this);
        bi.b(this);
        super.onCreate(savedInstanceState);

        // wideLayout comes from the parent activity and selects the split layout. Everything
        // split-related below returns early when it is false.
        setContentView(wideLayout ? R.layout.activity_main_wide : R.layout.activity_main);

        if (wideLayout) {
            applySplitWidthsPost();

        }
        // Consent is requested only once StartupHelper reports the app ready, not during onCreate
        // itself.
        StartupHelper.runWhenReady(this, () -> {
            requestConsent();
        });

        // Initialize early setting vars default
        dateFilterSet = false;
        // Snapshot of the country filter that applyIntentExtras later compares against.
        filterCountry = MyApplication.getString("filterByCountry");

        // Init location
        LocationHelper.initLocation(getApplicationContext());

        // Init and register pushy notifications if required
        if (MyApplication.getBoolean("showNotifications")) {
            // Notifications are initialized only when the user enabled them, and Pushy listens
            // only if MyApplication also selects Pushy.
            NotificationHelper.initNotifications();
            if (MyApplication.usePushy()) {
                Pushy.listen(getApplicationContext());
            }
        }

        // Tabs must exist before handleIntent below selects one by index.
        setupTabs(actionBar);

        // Restore the tab that was open last
        listMode = MyApplication.getIntValue("startTabIndex");
        // The wide layout always shows the map, so a stored map tab (1) is turned into the list
        // tab (0).
        if (wideLayout && listMode == 1) {
            listMode = 0;
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        navList = findViewById(R.id.left_drawer);

        // Navigation list
        drawerItems = new ArrayList<DrawerItem>();
        drawerAdapter = new DrawerAdapter(this, drawerItems);
        navList.setAdapter(drawerAdapter);
        // Show the Up button in the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        /** Create drawer indicator toggle between action bar back button and hamburger menu icon **/
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                // The toggle itself gives the button its close description.
                super.onDrawerOpened(drawerView);
                MainActivity.this.invalidateOptionsMenu();
                // The banner gap view is hidden while the drawer is open and shown again on close,
                // but only when an ad is visible.
                if (adVisible) {
                    findViewById(R.id.bannerAdGaps).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                MainActivity.this.invalidateOptionsMenu();
                if (adVisible) {
                    findViewById(R.id.bannerAdGaps).setVisibility(View.VISIBLE);
                }

            }
        };

        // The toggle receives drawer events so it can animate the icon. syncState aligns the icon
        // with the drawer's current open state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Setup click listeners
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                onDrawerItemSelected(position);
            }
        });
        // Drawer items are built before handleIntent, and handleIntent runs after setupTabs
        // because it selects tabs by index.
        buildDrawerItems();
        handleIntent(savedInstanceState);
    }

    private void setupTabs(ActionBar ac) {

        // Without an action bar there are no tabs; listMode then serves as the tab index, as
        // getCurrentTabIndex shows.
        if (ac == null) return;

        // Use tabs
        ac.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Existing tabs are removed first so that a second call cannot add duplicates.
        ac.removeAllTabs();

        // Shared tab listener for all tabs including volcanoes.
        TabController tl = new TabController(this);

        int[] tabTitles;

        // The order of titles fixes the tab indexes used throughout: 0 list, 1 map, 2 news, 3
        // volcanoes. tabTag maps the same indexes to fragment tags.
        if (MyApplication.hasVolcanoes()) {
            tabTitles = new int[]{
                    R.string.tab_earthquakelist,
                    R.string.tab_map,
                    R.string.tab_news,
                    R.string.tab_volcanoes
            };
        } else {
            tabTitles = new int[]{
                    R.string.tab_earthquakelist,
                    R.string.tab_map,
                    R.string.tab_news
            };
        }

        for (int resId : tabTitles) {
            ac.addTab(ac.newTab()
                    .setText(getString(resId))
                    .setTabListener(tl));
        }
    }

    private static void centerViewOver(View small, View big) {

        // Horizontal centring only. For example, a small view at x=500 and 20 px wide has its
        // centre at 510, so a 60 px big view moves to x=480.
        float centerX = small.getX() + small.getWidth() / 2f;

        big.setX(centerX - big.getWidth() / 2f);
    }

    private void moveDividerToEdge(View divider) {

        // Puts the handle 8 dp from the container's left edge so it can still be grabbed when the
        // left panel is gone. The touch area is then rebuilt because the handle moved.
        divider.setX(dpToPx(8));

        postTouchDelegate();
    }

    private void moveDividerRight() {

        // Posted so the move happens after the collapse has been laid out.
        View container = findViewById(R.id.splitContainer);
        View handle = findViewById(R.id.splitHandle);

        if (container == null || handle == null) return;

        container.post(() -> moveDividerToEdge(handle));
    }

    /**
     * Collapsing saves the left width, hides the left panel and divider, and lets the right panel
     * fill the row. Expanding shows them again and lets applySplitLayout restore the saved width.
     */
    void setPanelCollapsed(boolean collapsed) {
        if (!wideLayout) return;

        View left = findViewById(R.id.panelLeft);
        View right = findViewById(R.id.panelRight);
        View container = findViewById(R.id.splitContainer);
        View divider = findViewById(R.id.splitDivider);

        if (left == null || right == null || container == null || divider == null) return;

        // A repeated call with the same state returns before the saved width could be overwritten.
        if (panelCollapsed == collapsed)
            return;

        if (collapsed) {

            // Stored under the same key that applySplitLayout reads, so expanding returns to this
            // width.
            MyApplication.putInt("split_left_px", left.getWidth());

            left.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);

            LinearLayout.LayoutParams rp =
                    (LinearLayout.LayoutParams) right.getLayoutParams();

            // A fixed MATCH_PARENT width with weight 0 stops the LinearLayout from sharing space
            // with the hidden left panel.
            rp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rp.weight = 0f;

            right.setLayoutParams(rp);

            moveDividerRight();
            updateDividerAlpha();

            panelCollapsed = true;

        } else {

            left.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);

            // Posted so the now-visible panels are measured before widths are computed and the
            // handle is centred.
            container.post(() -> {
                applySplitLayout();
                alignDivider();
                updateDividerAlpha();
            });

            // Set at once, before the posted runnable runs, so applySplitLayout and alignDivider
            // already see the expanded state.
            panelCollapsed = false;
        }
    }

    private void updateDividerAlpha() {

        View handle = findViewById(R.id.splitHandle);

        if (handle == null) return;

        // The handle is drawn more opaque (0.90) when panelCollapsed is true and 0.60 otherwise.
        handle.setAlpha(panelCollapsed ? 0.90f : 0.60f);
    }

    /**
     * Sets both panels to fixed pixel widths with weight 0, so their weights cannot override the
     * computed split.
     */
    final void applySplitWidths(View left, View right, int dividerWidth, int containerWidth, int clampedLeft) {
        // Force left width exactly
        LinearLayout.LayoutParams lpLeft =
                (LinearLayout.LayoutParams) left.getLayoutParams();

        lpLeft.width = clampedLeft;
        lpLeft.weight = 0f; // stop weight recalculation
        left.setLayoutParams(lpLeft);

        // Force right width exactly complementary
        LinearLayout.LayoutParams lpRight =
                (LinearLayout.LayoutParams) right.getLayoutParams();

        // The right panel takes the rest. For example, 2000 - 20 - 1000 = 980 px.
        lpRight.width = (containerWidth - dividerWidth - clampedLeft);
        lpRight.weight = 0f;
        right.setLayoutParams(lpRight);

        alignDivider();
    }

    // Enlarge the touch area of the split handle
    private void postTouchDelegate() {
        View handle = findViewById(R.id.splitHandle);
        if (handle == null) return;

        // The handle's parent receives the delegate, because a TouchDelegate enlarges a child's
        // area on its parent.
        View parent = (View) handle.getParent();
        handle.post(() -> setTouchDelegate(handle, parent));

    }

    // Center the handle over the divider
    private void alignDivider() {

        // Not needed while the panel is collapsed
        if (panelCollapsed)
            return;

        View divider = findViewById(R.id.splitDivider);
        View handle = findViewById(R.id.splitHandle);

        if (divider == null || handle == null)
            return;

        // Posted so the divider's final x and width are known before the handle is moved.
        divider.post(() -> centerViewOver(divider, handle));
    }

    private void refreshEqListDelayed() {
        // Target of the 2000 ms delay in applyDateFilter. It refreshes without resetting the list
        // page.
        refreshFragments(false);
    }

    private void onSinglePanelAdded(View scrollView) {

        // Runs after the fragment transaction in showSinglePanelIn. It fades the panel in only if
        // the fragment is actually attached to that container.
        if (!isFragmentReady()) return;

        Fragment fFragment = getFragmentManager().findFragmentById(scrollView.getId());
        if (fFragment != null && fFragment.isAdded()) {
            SettingsUtils.fadeIn(scrollView);
        }
    }

    private void setTouchDelegate(View handle, View parent) {

        Rect r = new Rect();
        handle.getHitRect(r);
        // A negative inset grows the rectangle by 20 dp on every side. For example, a 10 dp wide
        // handle gets a touch strip about 50 dp wide.
        int padding = -dpToPx(20);
        r.inset(padding, padding);
        // A View holds a single TouchDelegate, so each call replaces the previous one.
        parent.setTouchDelegate(new TouchDelegate(r, handle));
    }

    // Request the consent information update
    private void requestConsent() {

        // The consent update and the interstitial load happen only for non-pro users. The five
        // sendAction calls below run for everyone.
        if (!MyApplication.isPro()) {

            ConsentRequestParameters cr = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .setAdMobAppId("ca-app-pub-0000000000000000~0000000000")
                    .build();

            // Request consent info update
            consentInfo = UserMessagingPlatform.getConsentInformation(this);
            // The form is loaded only after a successful update that reports a form as available.
            // Failures are ignored.
            consentInfo.requestConsentInfoUpdate(this, cr,

                    () -> {
                        // Consent info updated successfully
                        if (consentInfo.isConsentFormAvailable()) loadConsentForm();
                    },

                    e -> {
                        // Handle failure
                    });

            loadInterstitialAd();
        }
        MyApplication.sendAction(13, 0);
        MyApplication.sendAction(5, 0);
        MyApplication.sendAction(11, 0);
        MyApplication.sendAction(2, 0);
        MyApplication.sendAction(19, 0);
    }

    // Load and display the consent form if required
    public void loadConsentForm() {
        // After the form is dismissed, this method calls itself again. The form is shown again
        // while the status stays REQUIRED and stops appearing once it changes.
        UserMessagingPlatform.loadConsentForm(this,
                form -> {
                    // Check if consent is required
                    if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        form.show(MainActivity.this, error -> {
                            // Form dismissed, check if consent status has changed
                            runOnUiThread(MainActivity.this::loadConsentForm);
                        });
                    }
                },

                error -> {
                    // Handle form load failure
                });
    }

    /**
     * Downloads the data of a volcano and then shows its panel.
     */
    public static final class VolcanoDataFetcher extends Thread {
        /**
         * Weak references keep the activity and the placeholder from being held by the thread
         * after the screen is gone.
         */
        final WeakReference activityRef;
        final int volcanoId;
        final WeakReference viewRef;

        /**
         * Container to show the volcano in. When it is null, the volcano opens in the tech panel
         * instead.
         */
        final View placeholderView;

        VolcanoDataFetcher(Activity activity, View placeholder, int id, View placeholderView) {

            activityRef = new WeakReference<>(activity);
            volcanoId = id;
            viewRef = new WeakReference<>(placeholder);
            this.placeholderView = placeholderView;
        }

        @Override
        public void run() {

            String url = "https://www.content.example/app/data/vlData-" + volcanoId + ".dat";
            try {
                // Fetches the volcano's data file. Any exception skips all UI work.
                BaseBundle resb = HttpClient.fetch(url, 3600);

                String result = resb.getString("response");
                int statusCode = resb.getInt("code");
                // Only a 200 response with a body is imported. Any other outcome just hides the
                // placeholder on the UI thread.
                if (statusCode == 200 && result != null) {
                    Volcano.importVolcanoes(result);
                    //run in uithread for the case
                    if (activityRef.get() != null) {
                        ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Hide placeholder
                                    if (viewRef.get() != null)
                                        ((View) viewRef.get()).setVisibility(View.GONE);


                                    // The activity is cast to MainActivity. Any failure in this UI
                                    // block is swallowed.
                                    if (placeholderView != null) {
                                        ((MainActivity) activityRef.get()).showVolcanoInView(volcanoId, placeholderView);
                                    } else {
                                        ((MainActivity) activityRef.get()).showEqById(volcanoId, 1);
                                    }

                                } catch (Exception ignored) {

                                }
                            }
                        });
                    }
                }
                // error, hide the placeholder
                else if (activityRef.get() != null) {
                    ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (viewRef.get() != null) ((View) viewRef.get()).setVisibility(View.GONE);
                        }
                    });
                }

            } catch (Exception ignored) {

            }

            // close thread
            interrupt();
        }
    }

    /**
     * Replaces the bottom sheet with a FeedFragment for the volcano. Unknown ids or a missing
     * container leave the sheet closed.
     */
    public void onVolcanoClicked(View anchorView, int id) {

        // Closed first, so a previous sheet's fade-out runs before the new panel is added.
        closeSheetPanel();
        Volcano volcano = Volcano.getByUid(id);
        if (volcano == null) return;
        MyApplication.setSelectedVolcano(volcano);

        View container = findViewById(R.id.sheetContainer);
        if (container == null) return;
        FeedFragment pn = new FeedFragment();
        pn.selectItem(1, id);
        // No scroll view is passed, so only the sheet itself is resized and faded.
        showSinglePanelIn(pn, container, null, "volcano");
    }

    /*-------------------------------------------------------------------------------------------------
                                        On intent related
    --------------------------------------------------------------------------------------------------
    */

    private void handleIntent(Bundle savedInstanceState) {
        // Runs on every call, from onCreate and onNewIntent alike, so each new intent counts as a
        // use.
        updateUsageStats();

        // Widget intent parsing
        Intent widgetIntent = getIntent();
        if (MyApplication.isAllquakes()) {
            if (widgetIntent != null && widgetIntent.getBooleanExtra("open_widgets", false)) {
                // The extra is removed so later handling of the same intent does not reopen the
                // widgets screen.
                widgetIntent.removeExtra("open_widgets");
                launchIntent(new Intent(MainActivity.this, ActivityWidgets.class));
            }
        }
        // Opening the list from outside also empties the tab history, so back does not return to
        // earlier tabs.
        if ("eq_list".equals(widgetIntent.getStringExtra("open_tab"))) {
            selectTab(0);
            tabBackStack.clear();
        }
        //-------------
        if (savedInstanceState != null) {

            listMode = savedInstanceState.getInt(selectedTabKey, listMode);
            if (wideLayout && listMode == 1) {
                listMode = 0;
            }
            // Saved in the deque's head-first order, so pushing from the last element to the first
            // rebuilds the same order. For example, a saved [2, 0] pushes 0 then 2, leaving 2 at
            // the head.
            ArrayList<Integer> backList = savedInstanceState.getIntegerArrayList("tabBackStack");
            if (backList != null) {
                tabBackStack.clear();
                for (int i = backList.size() - 1; i >= 0; i--) {
                    tabBackStack.push(backList.get(i));
                }
            }
        }

        // First select the tab.
        if (wideLayout) {
            // Wide layout always has map tab
            selectTab(1);

            // Intercept any selected tab other than map
            if (listMode > 0 && listMode != 1) {
                // After the adjustments above, listMode here can only be 2 or 3.
                selectTab(listMode);

            }
        } else if (listMode > 0) {
            // The list tab is index 0 and is not selected explicitly here.
            selectTab(listMode);
        }
        if (savedInstanceState != null) {

            // Restore single panel.
            boolean singleIsVisible = savedInstanceState.getBoolean("singleIsVisible");
            // The detail panel is restored only for a map tab in the narrow layout, since a wide
            // layout never keeps listMode at 1.
            if (singleIsVisible && listMode == 1) {
                int fragmentID = R.id.techContainer;

                // Load technical panel
                FeedFragment pn = (FeedFragment) getFragmentManager().findFragmentById(fragmentID);
                // An existing panel is reused unless it is being removed.
                if (pn == null || pn.isRemoving()) pn = new FeedFragment();

                // An earthquake selection takes precedence over a volcano selection.
                if (selectedEqId > 0)
                    pn.selectItem(0, selectedEqId);
                else if (selectedVolcanoId > 0) {
                    pn.selectItem(1, selectedVolcanoId);
                }

                showSinglePanel(pn);
            }
        }
    }

    /*
   --------------------------------------------------------------------------------------------------
   Methods to show a fragment in a detail panel
   --------------------------------------------------------------------------------------------------
    */
    public void showSinglePanel(Fragment fragment) {

        // Targets the tech container and its scroll view. Nothing happens if either is missing
        // from the current layout.
        View sheet = findViewById(R.id.techContainer);
        ScrollView scrollView = findViewById(R.id.techScroll);

        if (scrollView != null && sheet != null)
            showSinglePanelIn(fragment, sheet, scrollView, "single");
    }

    public void showSinglePanelIn(Fragment fragment, View sheet, ScrollView technicalScrollView, String tag) {
        if (sheet == null || fragment == null)
            return;

        // Returns without change when the activity is not resumed or its state is already saved.
        if (!isFragmentReady()) return;
        // Reset animation
        sheet.clearAnimation();

        if (technicalScrollView != null) {
            technicalScrollView.setVisibility(View.VISIBLE);
            technicalScrollView.bringToFront();

        }
        // Reset the panel height before the fragment is added
        ViewGroup.LayoutParams subLayout = sheet.getLayoutParams();
        // The height is set to 0 before the fragment is added. The post below then fades the panel
        // in once the fragment is attached.
        subLayout.height = 0;
        sheet.setLayoutParams(subLayout);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(sheet.getId(), fragment, tag);
        // State loss is allowed because this can run late, for example from the fetcher thread's
        // UI callback.
        transaction.commitAllowingStateLoss();

        // Posted so the check in onSinglePanelAdded runs after the transaction has been applied.
        sheet.post(() -> onSinglePanelAdded(sheet));
    }

    /*
    --------------------------------------------------------------------------------------------------
    Apply the selected date range to the earthquake list.
    --------------------------------------------------------------------------------------------------
     */
    public void applyDateFilter() {
        // Update quake default dates
        MyApplication.sendDateAction(8, dateMode, startYear, startMonth, startDay, "");

        //-----------------------------------------------------------
        filterActive = true;

        // Keep country filter in sync
        int filtermode = MyApplication.getIntValue("filterMode");
        // Filter modes 2 and 3 also carry the stored country, so the date action is sent again
        // with it when it is non-empty.
        if ((filtermode == 2 || filtermode == 3)) {
            String country = MyApplication.getString("filterByCountry");
            if (!country.isEmpty()) {
                MyApplication.sendDateAction(8, dateMode, startYear, startMonth, startDay, country);
            }
        }

        // The list shows LOADING until an app event sets it to ACTIVE or IDLE.
        if (eqListFragment != null) {
            eqListFragment.setLoadState(LoadState.LOADING);
        }

        // A map selection from before the filter is dropped, since it may fall outside the new
        // range.
        selectedLocation = null;
        selectedEqId = 0;
        selectedVolcanoId = 0;
        // The list is refreshed 2000 ms later instead of at once.
        uiHandler.postDelayed(MainActivity.this::refreshEqListDelayed, 2000);
    }

    // Show earthquake note if selected
    public void showEqById(int uid, int overlayId) {
        // overlayId is passed on to FeedFragment.selectItem. Shown callers use 0 for earthquakes
        // and 1 for volcanoes. Any exception, including a ClassCastException when the container
        // holds another fragment type, is swallowed.
        try {
            FeedFragment pn = (FeedFragment) getFragmentManager().findFragmentById(R.id.techContainer);
            if (pn != null && !pn.isRemoving()) {

                // If the panel already shows this uid, nothing is rebuilt.
                int currentUid = pn.getSelectedId();
                if (uid == currentUid)
                    return;
            }

            // The current panel fades out and is removed. A fresh FeedFragment is then placed in
            // the tech container.
            hideEqPanel();
            pn = new FeedFragment();
            pn.selectItem(overlayId, uid);
            showSinglePanel(pn);

        } catch (Exception ignored) {

        }
    }

    /**
     * Works like showEqById with overlay 0, taking the uid from the Quake.
     */
    public void showEarthquake(Quake quake) {
        int uid = quake.id;

        try {
            FeedFragment pn =
                    (FeedFragment) getFragmentManager().findFragmentById(R.id.techContainer);

            if (pn != null && !pn.isRemoving()) {

                int currentUid = pn.getSelectedId();

                if (uid == currentUid)
                    return;
            }

            hideEqPanel();
            pn = new FeedFragment();
            pn.selectItem(0, uid);

            showSinglePanel(pn);

        } catch (Exception ignored) {

        }
    }

    /**
     * Works like showEqById with overlay 1, taking the uid from the VolcanoInfo.
     */
    public void showVolcano(VolcanoInfo volcano) {
        int uid = volcano.id;

        try {
            FeedFragment pn =
                    (FeedFragment) getFragmentManager().findFragmentById(R.id.techContainer);

            if (pn != null && !pn.isRemoving()) {

                int currentUid = pn.getSelectedId();

                if (uid == currentUid)
                    return;
            }

            hideEqPanel();
            pn = new FeedFragment();
            pn.selectItem(1, uid);

            showSinglePanel(pn);

        } catch (Exception ignored) {

        }
    }

    /**
     * With more than one page the title gets an index suffix. For example, ("List", 2, 5) gives
     * "List 2/5", while a total of 0 or 1 shows the plain title.
     */
    public void setTabTitle(int pos, String defTilte, int idx, int total) {
        if (actionBar == null)
            return;
        if (total > 1) {
            actionBar.getTabAt(pos).setText(defTilte + " " + idx + "/" + total);
        } else {
            actionBar.getTabAt(pos).setText(defTilte);
        }
    }

    /**
     * The felt report's uid is compared with the shown panel's selected id. A match leaves the
     * panel as it is.
     */
    public void showLocation(QuakeReport qr) {
        int uid = qr.uid;

        try {
            FeedFragment pn =
                    (FeedFragment) getFragmentManager().findFragmentById(R.id.techContainer);

            if (pn != null && !pn.isRemoving()) {
                if (uid == pn.getSelectedId())
                    return;
            }
            hideEqPanel();
            pn = new FeedFragment();
            pn.showFeltReport(qr);

            showSinglePanel(pn);

        } catch (Exception ignored) {
        }
    }

    /**
     * Like showVolcano, but the target container is the given placeholder and no scroll view is
     * involved.
     */
    public void showVolcanoInView(int uid, View placeholder) {
        if (placeholder == null)
            return;
        try {
            FeedFragment pn = (FeedFragment) getFragmentManager().findFragmentById(placeholder.getId());

            if (pn != null && !pn.isRemoving()) {
                int currentUid = pn.getSelectedId();
                if (uid == currentUid) return;
            }
            hideEqPanel();
            pn = new FeedFragment();
            pn.selectItem(1, uid);
            showSinglePanelIn(pn, placeholder, null, "volcano");

        } catch (Exception ignored) {

        }
    }

    /**
     * Returns isStateSafe only; it does not check whether the activity is resumed.
     */
    public boolean isActivityAlive() {
        return isStateSafe();
    }

    /**
     * Returns true only when a sheet fragment existed and its fade-out started. onBackPressed uses
     * this to consume the press.
     */
    public boolean closeSheetPanel() {
        return hidePanel(null, findViewById(R.id.sheetContainer));
    }

    public boolean hideEqPanel() {
        return hidePanel(findViewById(R.id.techScroll), findViewById(R.id.techContainer));
    }

    /**
     * Returns false without change when the sheet is missing or the activity is not ready.
     * Otherwise, when a fragment is present, it fades the sheet out and removes the fragment
     * afterwards.
     */
    public boolean hidePanel(ScrollView scroll, View sheet) {
        if (sheet == null)
            return false;

        if (!isFragmentReady()) return false;

        final Fragment f = getFragmentManager().findFragmentById(sheet.getId());

        // With no fragment, a leftover visible scroll view is still hidden, but false is returned.
        if (f == null) {
            if (scroll != null && scroll.getVisibility() != View.GONE)
                scroll.setVisibility(View.GONE);
            return false;
        }

        // Runnable for fade animation
        SettingsUtils.fadeOut(sheet, () ->
                removeSinglePanel(f, scroll));
        // The removal itself happens later, in the fade's end callback.
        return true;
    }

    /**
     * Uses commitAllowingStateLoss because the fade may end after onSaveInstanceState.
     */
    private void removeSinglePanel(Fragment f, ScrollView scroll) {
        // Remove fragment. The fade may end after the state was saved (the app left meanwhile).
        getFragmentManager()
                .beginTransaction()
                .remove(f)
                .commitAllowingStateLoss();

        // Hide scroll if exists
        if (scroll != null)
            scroll.setVisibility(View.GONE);
    }

    /*
    --------------------------------------------------------------------------------------------------
    Navigation request; refreshes the earthquake list if it is shown.
    --------------------------------------------------------------------------------------------------
    */
    @Override
    public boolean onNavigationRequest(int mode, int selectedId) {

        // When the parent's throttle rejects the request, false is returned and nothing is
        // refreshed.
        if (!super.refreshThrottled(mode))
            return false;

        // Debounce rapid navigation attempts
        if (System.currentTimeMillis() - lastNavigationTime < 3000)
            return true;

        // Only mode 0 refreshes, and only when the list fragment is visible. lastNavigationTime
        // advances only when a refresh was actually posted.
        if (mode == 0) {
            if (eqListFragment != null && eqListFragment.isVisible()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        eqListFragment.refresh();
                    }
                });
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        return true;
    }

    /**
     * Marks the earthquake as pending for the map. The narrow layout switches tabs and records
     * history; the wide layout only reveals or adds the map on the next loop turn.
     */
    public void showEqOnMap(int uid) {
        selectedEqId = uid;
        selectedVolcanoId = 0;
        pendingRefresh = true;

        if (!wideLayout) {
            switchTab(1);
        } else {
            uiHandler.post(this::selectMapTabPost);
        }
    }

    private void selectMapTabPost() {
        selectTab(1);
    }

    /**
     * Works like showEqOnMap but selects a volcano and clears the earthquake selection.
     */
    public void showVolcanoOnMap(int volcanoUid) {
        selectedEqId = 0;
        selectedVolcanoId = volcanoUid;
        pendingRefresh = true;

        if (!wideLayout) {
            switchTab(1);
        } else {
            uiHandler.post(this::selectMapTabDelayed);
        }
    }

    private void selectMapTabDelayed() {
        selectTab(1);
    }

    /**
     * May be called off the main thread, so all fragment work is posted to the UI thread and runs
     * there with the captured reason and args.
     */
    @Override
    public void onAppEvent(int reason, Bundle args) {
        super.onAppEvent(reason, args);

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (reason) {
                        case 1:
                        case 7:
                        case 12:
                        case 13: {
                            if (eqListFragment != null) {
                                // The list refreshes only when its tab is current, but its load
                                // state is updated on every event in this group.
                                if (getCurrentTabIndex() == 0) eqListFragment.refresh();
                                if (dateFilterSet) {
                                    eqListFragment.setLoadState(LoadState.ACTIVE);
                                } else {
                                    eqListFragment.setLoadState(LoadState.IDLE);
                                }
                            }
                            // In the wide layout the map is always on screen; otherwise it needs
                            // tab 1.
                            if (wideLayout || getCurrentTabIndex() == 1) {
                                MapFragment mapFragment =
                                        (MapFragment) getFragmentManager().findFragmentByTag("map");
                                if (mapFragment != null && !mapFragment.isDetached()) {
                                    // Reason 13 calls refreshMarkers(true); the other reasons in
                                    // this group call the map's full refresh.
                                    if (reason == 13) {
                                        mapFragment.refreshMarkers(true);
                                    } else {
                                        mapFragment.refresh();
                                    }
                                }
                            }
                            break;
                        }
                        case 2:
                            if (eqListFragment != null) eqListFragment.setLoadState(LoadState.IDLE);
                            break;

                        case 4: {
                            // A missing "uidValue" reads as 0 and is not recorded.
                            int uid = args.getInt("uidValue", 0);

                            // record for next full refresh
                            if (uid > 0) seenEqIds.put(uid, true);

                            // lightweight update if map tab is open
                            if (!wideLayout && getCurrentTabIndex() != 1) {
                                break;
                            }
                            // Only the currently selected earthquake is shown on the map. The
                            // selection is cleared first so it is shown once.
                            if (selectedEqId == uid) {
                                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");

                                if (mapFragment != null && !mapFragment.isDetached()) {
                                    selectedEqId = 0;
                                    mapFragment.showEq(uid, false, false);

                                }
                            }
                            break;
                        }

                        case 6:
                        case 10: {
                            // Volcano-related events do nothing unless volcano data is enabled.
                            // The list refreshes only on tab 3, while the map refreshes whenever
                            // it is visible.
                            if (MyApplication.hasVolcanoes()) {
                                VolcanoListFragment vlF = (VolcanoListFragment) getFragmentManager().findFragmentByTag("volcanoes");
                                if (vlF != null && vlF.isVisible() && getCurrentTabIndex() == 3) {
                                    vlF.refresh();
                                }
                                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");
                                if (mapFragment != null && (wideLayout || getCurrentTabIndex() == 1)) {
                                    mapFragment.refreshMarkers(true);
                                }
                            }
                            break;
                        }

                        // the news download has ended
                        case 9: {
                            NewsFragment newsFragment = (NewsFragment) getFragmentManager().findFragmentByTag("news");
                            if (newsFragment != null && newsFragment.isVisible()) newsFragment.refresh();
                            break;
                        }

                        case 11: {
                            // The list must be attached and report inView before it refreshes.
                            if (eqListFragment != null && !eqListFragment.isDetached() &&
                                    eqListFragment.inView)
                                eqListFragment.refresh();
                            break;
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Only exceptions from posting the runnable are caught here. Exceptions inside the
            // runnable are not.
            e.printStackTrace();
        }
    }

    /*
    --------------------------------------------------------------------------------------------------
    Fill the drawer menu. All current items are removed first.
    --------------------------------------------------------------------------------------------------
    */
    private void buildDrawerItems() {

        // Clears the list first, so the indexes below always describe the current contents.
        drawerItems.clear();

        drawerItems.add(new DrawerItem(getString(R.string.drawer_info), R.drawable.ic_baseline_info_24));
        // Each index is read as size-1 right after its add, so it stays correct when optional
        // items are skipped.
        infoItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.drawer_shaking), R.drawable.vector_drawable_report));
        shakingItemIndex = drawerItems.size() - 1;

        // Pro users see the manage entry and others the purchase entry, at the same position.
        if (MyApplication.isPro()) {
            drawerItems.add(new DrawerItem(getString(R.string.tools_iap_pro_manage), R.drawable.ic_baseline_inapp_24));
        } else {
            drawerItems.add(new DrawerItem(getString(R.string.tools_iap_title), R.drawable.ic_baseline_inapp_24));
        }
        iapItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.settings_title), R.drawable.ic_baseline_settings_24x));
        settingsItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.notifications_title), R.drawable.ic_notifications_24x));
        notifySettingsItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.tsunami_alerts_title), R.drawable.ic_baseline_titanic_24));
        tsunamiItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.drawer_locations), R.drawable.ic_settings_input_component_24x));
        locationsItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.help_title), R.drawable.ic_map_locationicon_24x));
        legendItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.drawer_reset), R.drawable.ic_loop_24x));
        resetItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.tools_splash), R.drawable.ic_heart));
        dialogItemIndex = drawerItems.size() - 1;

        long timSinceInstallation = System.currentTimeMillis() - MyApplication.getLong("installTime");
        // 604800000 ms is 7 days since "installTime". The item also needs at least 50 recorded
        // uses.
        boolean firewallMenuAllowed = timSinceInstallation >= 604800000L;
        boolean sufficientUseCount = MyApplication.getIntValue("useCount") >= 50;

        if (firewallMenuAllowed && sufficientUseCount) {
            drawerItems.add(new DrawerItem(getString(R.string.tools_firewall), R.drawable.ic_bug_report_24x));
            // When this item is skipped, shareItemIndex keeps its default 0, the info item's
            // position. onDrawerItemSelected tests infoItemIndex first, so position 0 still opens
            // the info page.
            shareItemIndex = drawerItems.size() - 1;
        }

        drawerItems.add(new DrawerItem(getString(R.string.drawer_share), R.drawable.ic_baseline_share_24));
        websiteItemIndex = drawerItems.size() - 1;

        if (MyApplication.hasVolcanoes()) {
            drawerItems.add(new DrawerItem(getString(R.string.drawer_webcams), R.drawable.ic_baseline_photo_camera_24));
            webcamsItemIndex = drawerItems.size() - 1;

            drawerItems.add(new DrawerItem(getString(R.string.drawer_adventures), R.drawable.ic_baseline_filter_hdr1_24));
            adventuresItemIndex = drawerItems.size() - 1;
        } else {
            // A position of -1 never matches a click, so these branches cannot fire without
            // volcano data.
            webcamsItemIndex = -1;
            adventuresItemIndex = -1;
        }

        drawerItems.add(new DrawerItem(getString(R.string.tools_tutorial), R.drawable.ic_baseline_help_24));
        helpItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.notes_title), R.drawable.ic_baseline_assignment_24));
        changelogItemIndex = drawerItems.size() - 1;

        drawerItems.add(new DrawerItem(getString(R.string.tools_version), R.drawable.ic_baseline_system_update_24));
        // Without the optional items the list ends at position 13; with both it ends at 16.
        versionItemIndex = drawerItems.size() - 1;
    }

    // Manage back and front tab navigation
    public void selectTab(int position) {

        // Used for restoring state and going back, so nothing is pushed onto tabBackStack.
        sheetBackStack.clear();

        // In the wide layout the map is always shown, so selecting it only reveals or adds the map
        // fragment and leaves listMode and the action-bar tab as they are.
        if (wideLayout && position == 1) {
            MapFragment m = (MapFragment) getFragmentManager().findFragmentByTag("map");
            if (m != null && m.isAdded() && !m.isRemoving()) {
                m.reveal();
            } else {
                ensureMapFragment();
            }
            return;
        }

        // listMode is updated before the action-bar selection.
        listMode = position;
        if (actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    /**
     * Handles user-driven tab changes: the current tab is pushed for back navigation, and the same
     * tab twice is ignored.
     */
    public void switchTab(int position) {
        // If user clicks same tab as before do nothing
        if (position == listMode) {
            return;
        }

        sheetBackStack.clear();

        if (wideLayout && position == 1) {
            MapFragment m = (MapFragment) getFragmentManager().findFragmentByTag("map");
            if (m != null && m.isAdded() && !m.isRemoving()) {
                m.reveal();
            } else {
                ensureMapFragment();
            }
            return;
        }

        // onBackPressed pops this and calls selectTab, which pushes nothing, so going back never
        // grows the history.
        tabBackStack.push(listMode);
        // listMode is set first, so the TabController call this selection makes finds it current
        listMode = position;
        // Otherwise switch tab
        if (actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    /**
     * In the wide layout the action bar's map tab stands for the map plus the side content, so the
     * side tab in listMode is reported. For example, selected 1 with listMode 2 gives 2.
     */
    private int getCurrentTabIndex() {
        if (actionBar == null) return listMode;

        int sel = actionBar.getSelectedNavigationIndex();

        if (!wideLayout) return sel;

        if (sel == 1) return listMode;

        return sel;
    }

    /**
     * Uses the same index-to-tag mapping that fragments are registered under. Unknown indexes give
     * null.
     */
    private String tabTag(int i) {
        if (i == 0) return "eqList";
        if (i == 1) return "map";
        if (i == 2) return "news";
        if (i == 3) return "volcanoes";
        return null;
    }

    /*
--------------------------------------------------------------------------------------------------
Count app uses, active days and the streak of consecutive active days
--------------------------------------------------------------------------------------------------
*/
    private void updateUsageStats() {
        // Increments useCount on every call. Active days and the streak change only on the first
        // call of a calendar day.
        int usages = MyApplication.getInt("useCount", 0);
        MyApplication.putInt("useCount", usages + 1);
        Calendar calendar = Calendar.getInstance();
        // Packs the day as YYYYMMDD. Calendar.MONTH is zero-based, hence the +1.
        int today = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        int lastDay = MyApplication.getInt("lastActiveDay", 0);
        if (today != lastDay) {
            MyApplication.putInt("activeDays", MyApplication.getInt("activeDays", 0) + 1);
            int streak = 1;
            // Yesterday is computed by Calendar arithmetic, so month and year boundaries roll over
            // correctly. A gap of more than one day, or no stored day, resets the streak to 1.
            if (lastDay != 0) {
                Calendar yesterdayCal = (Calendar) calendar.clone();
                yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
                int yesterday = yesterdayCal.get(Calendar.YEAR) * 10000 + (yesterdayCal.get(Calendar.MONTH) + 1) * 100 + yesterdayCal.get(Calendar.DAY_OF_MONTH);
                if (lastDay == yesterday) {
                    // The streak grows by one per consecutive day, up to 3650.
                    streak = Math.min(MyApplication.getInt("internals_active_streak_days", 0) + 1, 3650);
                }
            }
            MyApplication.putInt("internals_active_streak_days", streak);
            MyApplication.putInt("lastActiveDay", today);
        }
    }

    /*
--------------------------------------------------------------------------------------------------
Refresh the earthquake list and the map if they are shown
--------------------------------------------------------------------------------------------------
*/
    private void refreshFragments(boolean resetPage) {

        // Refresh active tab content (no blocking popup)
        if (eqListFragment != null && eqListFragment.isVisible() && getCurrentTabIndex() == 0) {
            // A page reset sends the list back to its first page and adapter position 0.
            if (resetPage) {
                eqListFragment.pageIndex = 0;
                eqListFragment.listAdapter.setPosition(0);
            }
            eqListFragment.refresh();
        }
        Fragment fr = getFragmentManager().findFragmentByTag("map");
        // The map is refreshed whenever it exists and is on screen.
        if ((fr != null) && (wideLayout || getCurrentTabIndex() == 1)) {
            ((MapFragment) getFragmentManager().findFragmentByTag("map")).refresh();
        }
    }

    /*
 --------------------------------------------------------------------------------------------------
 Add the map fragment if it is not there yet
 --------------------------------------------------------------------------------------------------
  */
    private void ensureMapFragment() {

        // Adds a MapFragment tagged "map" unless a live one already exists.
        if (!isFragmentReady()) return;

        FragmentManager fm = getFragmentManager();

        Fragment existing = fm.findFragmentByTag("map");
        // A map that is being removed does not count, so a new one is added.
        if (existing instanceof MapFragment) {
            MapFragment mf = (MapFragment) existing;
            if (mf.isAdded() && !mf.isRemoving()) {
                return;
            }
        }

        // The wide layout uses its dedicated map container; the narrow one uses the map tab's
        // container.
        int containerId = wideLayout ? R.id.mapContainer : R.id.tab_1;

        View container = findViewById(containerId);
        if (container == null) return;
        FragmentTransaction ft = fm.beginTransaction();
        MapFragment mf = new MapFragment();
        ft.add(containerId, mf, "map");

        // Plain commit, which isFragmentReady above allows only before state is saved.
        ft.commit();
    }

    private void showOptionsDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_option, null);
        CheckBox checkBox = view.findViewById(R.id.checkbox);

        // The Yes button passes the checkbox state to SettingsUtils.applyOption. No does nothing.
        DetachableClickListener actions =
                DetachableClickListener.wrap((dialog, which) ->
                        SettingsUtils.applyOption(MainActivity.this, checkBox.isChecked()));

        Dialog dialog = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                .setTitle(R.string.dialog_option_title)
                .setView(view)
                .setPositiveButton(R.string.action_yes, actions)
                .setNegativeButton(R.string.action_no, null)
                .create();

        dialog.show();
        // Called after show so the listener can be detached together with the dialog.
        actions.clearOnDetach(dialog);
    }

    private void checkForUpdate() {

        // The build's own version depends on which app variant isAllquakes reports.
        String targetVersion =
                MyApplication.isAllquakes()
                        ? "1.2.2"
                        : "2.23.3";

        // An exact string match counts as latest without parsing.
        boolean isLatest = targetVersion.equals(MyApplication.latestVersion);

        // compare the version numbers part by part
        if (!isLatest) {

            int[] aa = new int[4];
            int[] bb = new int[4];

            // Up to four dot-separated parts are compared. Missing parts stay 0, and a null
            // latestVersion gives all zeros, so the own version then counts as latest.
            String[] sa = targetVersion.trim().split("\\.");
            String[] sb = (MyApplication.latestVersion == null ? new String[0] : MyApplication.latestVersion.trim().split("\\."));

            for (int i = 0; i < 4; i++) {
                if (i < sa.length)
                    try {
                        // Non-digits are stripped, so "3-beta" parses as 3. A part with no digits
                        // throws, is caught, and stays 0.
                        aa[i] = Integer.parseInt(sa[i].replaceAll("[^0-9]", ""));
                    } catch (Throwable ignored) {
                    }

                if (i < sb.length)
                    try {
                        bb[i] = Integer.parseInt(sb[i].replaceAll("[^0-9]", ""));
                    } catch (Throwable ignored) {
                    }
            }

            // The first differing part decides. For example, 2.23.3 against 2.24.0 differs at part
            // 1 (23 < 24), so an update is offered.
            for (int i = 0; i < 4; i++) {
                if (aa[i] < bb[i]) {
                    isLatest = false;
                    break;
                } else if (aa[i] > bb[i]) {
                    isLatest = true;
                    break;
                }
            }
        }

        String dialogTitle =
                getString(R.string.message_latest_version)
                        .replace("###VERSION###",
                                MyApplication.isAllquakes()
                                        ? "1.2.2"
                                        : "2.23.3");

        // When already current, an information dialog naming the version is shown and the method
        // returns.
        if (isLatest) {
            new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                    .setTitle(dialogTitle)
                    .setIcon(R.drawable.ic_info_24)
                    .setPositiveButton(R.string.btn_okay, null)
                    .show();
            return;
        }

        // The store offer names the newer version in the title and the own version in the message.
        String title = getString(R.string.message_new_version)
                .replace("###V###", MyApplication.latestVersion);

        String msg = getString(R.string.message_upgrade)
                .replace("###VERSION###",
                        MyApplication.isAllquakes()
                                ? "1.2.2"
                                : "2.23.3");

        DetachableClickListener actions =
                DetachableClickListener.wrap((dialog, which) -> {
                    Intent storeIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.garmetec.garmetec"));
                    // Yes opens the app's store page through launchIntent.
                    launchIntent(storeIntent);
                });

        Dialog dialog = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.ic_error_24)
                .setPositiveButton(R.string.action_yes, actions)
                .setNegativeButton(R.string.action_no, null)
                .create();

        dialog.show();
        actions.clearOnDetach(dialog);
    }

    /*
--------------------------------------------------------------------------------------------------
Handle the selected drawer item
--------------------------------------------------------------------------------------------------
*/
    private void onDrawerItemSelected(int pos) {

        // Action items do their work directly. Items that set intent are launched at the end, and
        // closeDrawer decides whether the drawer shuts first.
        Intent intent = null;
        boolean closeDrawer = true;

        // ---[] ACTIONS
        if (pos == shakingItemIndex) {
            // The shaking report opens only when the location checks in ensureReadyForLocation
            // pass.
            if (ensureReadyForLocation())
                openShakingReport();

        } else if (pos == infoItemIndex) {
            intent = new Intent(this, ActivityWebview.class);
            if (MyApplication.isAllquakes())
                intent.putExtra("URL", "https://www.content.example/" + MyApplication.getLanguagePath() + "app/allquakes.html");
            else
                intent.putExtra("URL", "https://www.content.example/" + MyApplication.getLanguagePath() + "app/info.html");
            intent.putExtra("title", getString(R.string.drawer_about) + " " + getString(R.string.drawer_open));


        } else if (pos == iapItemIndex) {
            intent = new Intent(this, ActivityIAP.class);

        } else if (pos == settingsItemIndex) {
            intent = new Intent(this, ActivitySettings.class);
            intent.putExtra("title", getString(R.string.title_activity_settings));

        } else if (pos == notifySettingsItemIndex) {
            intent = new Intent(this, ActivitySettingsNotify.class);
            intent.putExtra("title", getString(R.string.title_activity_notify));

        } else if (pos == tsunamiItemIndex) {
            intent = new Intent(this, ActivityTsunamiAlerts.class);
            intent.putExtra("title", getString(R.string.tsunami_alerts_title));

        } else if (pos == locationsItemIndex) {
            intent = new Intent(this, ActivityLocations.class);
            intent.putExtra("title", getString(R.string.drawer_locations));

        } else if (pos == legendItemIndex) {
            intent = new Intent(this, ActivityWebviewLegend.class);

        } else if (pos == resetItemIndex) {
            // Reset clears the date filter, resets the download planner, restarts location updates
            // and cleans stored data, then asks MyApplication to reload.
            dateFilterSet = false;
            filterActive = false;
            QuakeDownloadPlanner.reset(false);

            LocationHelper.startLocationUpdates();
            DataCleaner.clean(getApplicationContext());
            MyApplication.sendAction(11, 0);

            // Records the time of this cleanup under "lClean".
            MyApplication.putLong("lClean", System.currentTimeMillis());
            if (MyApplication.needsLocationRefresh()) {
                MyApplication.runTask(16);
            }

            MyApplication.runTask(18);

            MyApplication.sendAction(3, 0);
            MyApplication.showToast(getString(R.string.message_reset), Toast.LENGTH_SHORT);

            // This branch sets no intent, so the drawer is closed here.
            drawerLayout.closeDrawer(navList);

            // A web view present in the layout is reloaded so it drops old content.
            WebView webView = findViewById(R.id.webview);
            if (webView != null)
                webView.reload();

        } else if (pos == dialogItemIndex) {
            showOptionsDialog();

        } else if (pos == shareItemIndex) {
            SettingsUtils.shareApp(this);

        } else if (pos == websiteItemIndex) {
            String url = MyApplication.isAllquakes() ? "https://www.portal-a.example/" : "https://www.portal-b.example/";
            if (MyApplication.isPro()) {
                // Pro users get a query marker added to the website address.
                url += "?openedFromPro";
            }
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

        } else if (pos == webcamsItemIndex) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://webcams.portal-b.example/m"));

        } else if (pos == adventuresItemIndex) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.tours.example"));

        } else if (pos == helpItemIndex) {
            // This item launches the intent from createShareIntent and leaves the drawer open.
            intent = createShareIntent();
            closeDrawer = false;

        } else if (pos == changelogItemIndex) {
            intent = new Intent(this, ActivityWebview.class);
            if (MyApplication.isAllquakes())
                intent.putExtra("URL", "https://www.content.example/" + MyApplication.getLanguagePath() + "app/changelog-aq.html");
            else
                intent.putExtra("URL", "https://www.content.example/" + MyApplication.getLanguagePath() + "app/changelog.html");
            intent.putExtra("title", getString(R.string.notes_title));

        } else if (pos == versionItemIndex) {
            checkForUpdate();
        }

        // --------
        if (intent != null) {
            // The launched item is highlighted and scrolled into view before the drawer closes.
            navList.setItemChecked(pos, true);
            navList.setSelection(pos);
            if (closeDrawer)
                drawerLayout.closeDrawer(navList);
            try {
                launchIntent(intent);

            } catch (ActivityNotFoundException ex) {
                // A missing handling activity is logged and otherwise ignored.
                Logger.log(0,
                        "ActivityNFEx " + ex);
            }
        }
    }

    final int dpToPx(int dp) {

        // Rounds to the nearest pixel. For example, 320 dp at density 2.625 gives 840 px.
        return Math.round(
                dp * getResources().getDisplayMetrics().density
        );
    }

    /*
     --------------------------------------------------------------------------------------------------
   Hide the fragments that do not belong to the current tab.
   --------------------------------------------------------------------------------------------------
   */
   private void updateFragmentVisibility() {
        // Only hides fragments that should not be visible for the current tab, in one transaction.
        // It never shows any, and it commits only when at least one hide was added.
        if (actionBar == null) return;

       if (!isFragmentReady()) return;

        // FragmentManager
        FragmentManager manager = getFragmentManager();

        final int tab = getCurrentTabIndex();

        FragmentTransaction ft = manager.beginTransaction();
        boolean changed = false;

        // ---- EQ LIST ----
        eqListFragment = (EqListFragment) manager.findFragmentByTag("eqList");

        // This lookup also refreshes the eqListFragment field used elsewhere.
        if (eqListFragment != null) {
            boolean shouldShow;

            // In the wide layout the list sits beside the map, so it stays shown for tab 0 and for
            // the map tab.
            if (wideLayout)
                shouldShow = tab == 0 || tab == 1;
            else
                shouldShow = tab == 0;

            if (!eqListFragment.isHidden() && !shouldShow) {
                ft.hide(eqListFragment);
                changed = true;
            }
        }

        // ---- MAP ----
        MapFragment mapFragment =
                (MapFragment) manager.findFragmentByTag("map");

        // The map is never hidden in the wide layout.
        if (!wideLayout && mapFragment != null && !mapFragment.isHidden() &&
                tab != 1) {
            ft.hide(mapFragment);
            changed = true;
        }

        // ---- NEWS ----
        NewsFragment newsFragment =
                (NewsFragment) manager.findFragmentByTag("news");
        boolean shouldShowNews;

        // The same rule as the list: the wide layout keeps the news for its own tab and for the
        // map tab.
        if (wideLayout)
            shouldShowNews = tab == 2 || tab == 1;
        else
            shouldShowNews = tab == 2;

        if (newsFragment != null && !newsFragment.isHidden() &&
                !shouldShowNews) {
            ft.hide(newsFragment);
            changed = true;
        }

        // ---- VOLCANOES ----
        if (MyApplication.hasVolcanoes()) {
            // Only looked up when volcano data is enabled, since the tab exists only then.
            VolcanoListFragment volcanoListFragment = (VolcanoListFragment) manager.findFragmentByTag("volcanoes");
            boolean shouldShow;

            if (wideLayout)
                shouldShow = tab == 3 || tab == 1;
            else
                shouldShow = tab == 3;

            if (volcanoListFragment != null && !volcanoListFragment.isHidden() && !shouldShow) {
                ft.hide(volcanoListFragment);
                changed = true;
            }
        }

        // ---- COMMIT ----
        if (!changed) return;

        // An IllegalArgumentException from the commit is ignored.
        try {
            ft.commitAllowingStateLoss();

        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Let the drawer toggle handle its own item first
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // The drawer toggle handles the home button first, above.
        switch (item.getItemId()) {
            // The dialog gets startMonth - 1 because months are stored 1-based (onDateSet adds 1)
            // while the picker counts from 0.
            case R.id.menu_date:
                // Get date from current date
                new DateFilterDialog(this, this, dateMode, startYear, startMonth - 1, startDay).show();
                return true;

            case R.id.shaking_report:
                if (ensureReadyForLocation()) openShakingReport();
                return true;

            // With an active date filter, a refresh first clears it the way day 0 does in
            // onDateSet; view is null there but is never used on that path.
            case R.id.action_refresh:
                // A refresh leaves the archive the way the date filter's Clear does
                if (dateFilterSet) onDateSet(null, 0, 0, 0);
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears listeners, drawer references, the seen-uid set and the volcano cache before the
        // parent teardown.
        MyApplication.onMainDestroy();

        ReceiverHolder.getInstance().setListener(null);

        if (LocationHelper.hasGoogleLocation) {
            LocationHelper.stopLocationUpdates();
        }

        drawerLayout.setDrawerListener(null);
        drawerToggle = null;

        // Release references
        drawerLayout = null;
        navList.setOnItemClickListener(null);
        navList.setAdapter(null);
        navList = null;
        drawerItems.clear();
        drawerItems = null;
        drawerAdapter = null;

        seenEqIds.clear();
        seenEqIds = null;

        // Emptied so a new activity instance rebuilds it.
        VolcanoCache.entries.clear();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so the getIntent calls in handleIntent and applyIntentExtras read the new extras.
        setIntent(intent);
        // A null bundle skips the saved-state restore paths.
        handleIntent(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on isFragmentReady is false, so panel changes are refused until the next
        // resume.
        resumed = false;
        // onStop sets it to true after this, so only a full stop marks the activity as having been
        // in the background.
        inBackground = false;
        if (bannerAd != null) {
            bannerAd.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Deferred to StartupHelper, so data reload and intent handling wait until the app is
        // ready.
        StartupHelper.runWhenReady(this, this::applyIntentExtras);

        LocationHelper.startLocationUpdates();
        MyApplication.setPaused(false);

        // An upgrade dialog needs an initialized app started more than 30 s ago, a return from the
        // background, a non-pro user and dialogIntervalMs elapsed since the last dialog.
        boolean dialogOk =
                MyApplication.isInitialized() && MyApplication.getStartTime() < System.currentTimeMillis() - 30000L &&
                        inBackground &&
                        !MyApplication.isPro() &&
                        System.currentTimeMillis() - MyApplication.lastDialogTime > MyApplication.dialogIntervalMs;
        // A permission prompt needs an initialized app started more than 20 s ago, a return from
        // the background, and LocationHelper asking for it.
        boolean locOk =
                MyApplication.isInitialized() &&
                        MyApplication.getStartTime() < System.currentTimeMillis() - 20000L &&
                        inBackground && LocationHelper.shouldAskPermission();

        // At most one of the upgrade dialog, the permission request and the interstitial is
        // attempted per resume, in that order.
        if (dialogOk) {
            showUpgradeDialog(3);
        } else {
            if (locOk) {
                requestLocationPermission();
            } else {
                maybeShowInterstitial();
            }
        }
        // For non-pro users, magnitude and scale settings are raised to their floors or capped to
        // their maximums, and ageColorScale is forced to 0.
        if (!MyApplication.isPro()) {
            // Keep the magnitude and scale settings within their allowed ranges
            if (MyApplication.getDouble("defaultMinMagWorld") < AppConstants.minMagWorldFloor)
                MyApplication.putDouble("defaultMinMagWorld", AppConstants.minMagWorldFloor);

            if (MyApplication.getDouble("minMagLoc") < AppConstants.minMagLocFloor)
                MyApplication.putDouble("minMagLoc", AppConstants.minMagLocFloor);

            // The world notification minimum has a fixed floor of 4.0 instead of an AppConstants
            // value.
            if (MyApplication.getDouble("notifyMinMagWorld") < 4.0)
                MyApplication.putDouble("notifyMinMagWorld", 4.0);

            if (MyApplication.getDouble(
                    "notifyMinMagLoc"
            ) < AppConstants.notifyMinMagLocFloor)
                MyApplication.putDouble("notifyMinMagLoc", AppConstants.notifyMinMagLocFloor);

            if (MyApplication.getDouble("scaleOfVolcanoIcons") < AppConstants.volcScaleMin)
                MyApplication.putDouble("scaleOfVolcanoIcons", AppConstants.volcScaleMin);

            else if (MyApplication.getDouble("scaleOfVolcanoIcons") > AppConstants.volcScaleMax)
                MyApplication.putDouble("scaleOfVolcanoIcons", AppConstants.volcScaleMax);

            if (MyApplication.getDouble("scaleOfEQCircles") < AppConstants.eqScaleMin)
                MyApplication.putDouble("scaleOfEQCircles", AppConstants.eqScaleMin);

            else if (MyApplication.getDouble("scaleOfEQCircles") > AppConstants.eqScaleMax)
                MyApplication.putDouble("scaleOfEQCircles", AppConstants.eqScaleMax);

            // Reset ageColorScale to 0
            if (MyApplication.getIntValue("ageColorScale") != 0)
                MyApplication.putInt("ageColorScale", 0);
        }
        //------------------------------------------------------------------------------
        MyApplication.sendAction(12, 0);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Cleared once the resume has finished; onSaveInstanceState sets it again.
        savingState = false;
    }

    /*
    --------------------------------------------------------------------------------------------------
    Show an interstitial ad when enough time has passed since the last one.
    --------------------------------------------------------------------------------------------------
    */
    public void maybeShowInterstitial() {
        // Never shown for pro users.
        if (MyApplication.isPro()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Needs 300000 ms (5 minutes) since the last showing, an app started more than 20 s ago, a
        // return from the background and a loaded ad. interstitialChance is compared with a random
        // number in 0–10, so a chance of 3 passes about 30% of the time.
        if (now - MyApplication.getLong("lastInterstitialShown") > 300000L && MyApplication.isInitialized()
                && MyApplication.getStartTime() < now - 20000L && inBackground && interstitialAd != null
                && MyApplication.interstitialChance > Math.random() * 10.0) {
            long loadedTime = MyApplication.interstitialLoadedTime;
            // The ad must also have been loaded more than interstitialDelaySeconds ago; a load
            // time of 0 means not loaded.
            if (loadedTime > 0L && now - loadedTime > MyApplication.interstitialDelaySeconds * 1000L) {
                interstitialAd.show(this);
                MyApplication.putLong("lastInterstitialShown", now);
            }
        }
    }

    private void applyIntentExtras() {
        // Reloads prepared data, the volcano cache and both top-level earthquake lists
        // (parentid=0) from the database on every resume.
        MyApplication.prepareData(false, false);
        VolcanoCache.reload();
        QuakeLists.recentQuakes = DatabaseHelper.queryRows("earthquakes", "parentid=0");
        QuakeLists.archiveQuakes = DatabaseHelper.queryRows("earthquakes_archive", "parentid=0");

        if (MyApplication.getBoolean("showTsunamiAlerts")) {
            VolcanoCache.loadArchive();
        }
        // Re-apply the date filter when the country filter has changed
        if (dateFilterSet) {
            int filtermode = MyApplication.getIntValue("filterMode");
            String country;
            boolean countryChanged;
            // The date action is re-sent only in filter modes 2 or 3 when the country changed. For
            // example, with filterCountry "A" and the setting "B", "B" is sent and stored, so the
            // next resume finds no change.
            if ((filtermode != 2 && filtermode != 3) || filterCountry.equals(MyApplication.getString("filterByCountry"))) {
                country = "";
                countryChanged = false;
            } else {
                country = filterCountry = MyApplication.getString("filterByCountry");
                countryChanged = true;
            }
            if (countryChanged) {
                MyApplication.sendDateAction(8, dateMode, startYear, startMonth, startDay, country);
                filterActive = true;
            }
            selectedLocation = null;
            selectedEqId = 0;
            selectedVolcanoId = 0;
            // Even without a country change, an active date filter drops the map selection and
            // refreshes.
            refreshFragments(false);
        }
        //-------------
        boolean showing = false;

        // Each extra below is set to false in the intent once read, so a later resume does not
        // replay it.
        if (getIntent().getBooleanExtra("eqNote", false)) {
            int pushId = getIntent().getIntExtra("uid", 0);
            Intent intent = getIntent();
            intent.putExtra("eqNote", false);
            setIntent(intent);

            // showEqById runs even for uid 0, but the selection and the map switch only happen for
            // a positive uid.
            showEqById(pushId, 0);
            if (pushId > 0) {
                selectedEqId = pushId;
                selectedVolcanoId = 0;
                selectedLocation = null;
                showing = true;
            }
        } else if (getIntent().getBooleanExtra("showVolcano", false)) {
            int volcanoId = getIntent().getIntExtra("volcanoId", 0);
            Intent intent = getIntent();
            intent.putExtra("showVolcano", false);
            setIntent(intent);

            if (volcanoId > 0) {
                selectedVolcanoId = volcanoId;
                selectedEqId = 0;
                selectedLocation = null;
                showing = true;
            }
        } else if (getIntent().getBooleanExtra("gotoLocation", false)) {
            long locationId = getIntent().getLongExtra("locationId", 0);
            Intent intent = getIntent();
            intent.putExtra("gotoLocation", false);
            setIntent(intent);

            // An unknown id leaves selectedLocation null and nothing is shown.
            selectedLocation = QuakeArea.findById(locationId);
            if (selectedLocation != null) {
                selectedVolcanoId = 0;
                selectedEqId = 0;
                showing = true;
            }
        }
        // Always set, so the map applies the current selection, or its absence, on its next
        // refresh.
        pendingRefresh = true;
        // A selection coming from an intent moves the user to the map unless the map is already
        // current.
        if (showing && actionBar != null && getCurrentTabIndex() != 1) {
            switchTab(1);
        }
        updateBannerAd();

        if (MyApplication.getBoolean("showNewsWeb")) {

            MyApplication.sendAction(
                    23,
                    0);

        }

        // Hide/show fragments based on the current tab
        updateFragmentVisibility();

        // Listeners are registered on each resume. onStop clears the navigation listener and
        // onDestroy clears the receiver listener.
        ReceiverHolder.getInstance().setListener(this);
        DatabaseHelper.getInstance().setNavigationListener(this);
        refreshAlerts(false);
    }

    @Override
    public void onBackPressed() {

        // A collapsed split is expanded first, before any panel or tab is touched.
        if (wideLayout && panelCollapsed) {
            setPanelCollapsed(false);
            return;
        }
        if (hideEqPanel()) return;
        if (closeSheetPanel()) return;

        // One in-tab step is undone by the visible tab fragment if it supports BackHandler. If
        // popBack returns false, handling falls through to tab history.
        if (!sheetBackStack.isEmpty()) {
            sheetBackStack.pop();

            String tag = tabTag(getCurrentTabIndex());

            if (tag != null) {
                Fragment f =
                        getFragmentManager().findFragmentByTag(tag);

                if (f != null && f.isVisible()
                        && f instanceof TabController.BackHandler) {

                    TabController.BackHandler h =
                            (TabController.BackHandler) f;

                    // On success the fragment clears its own back state and refreshes, and the
                    // press is consumed.
                    if (h.popBack(false)) {
                        h.clearBack();
                        h.refresh();
                        return;
                    }
                }
            }
        }
        // Uses selectTab, so going back does not push another entry.
        if (!tabBackStack.isEmpty()) {
            int prev = (Integer) tabBackStack.pop();
            selectTab(prev);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No navigation callbacks while stopped. inBackground marks the stop for the checks in
        // onResume.
        DatabaseHelper.getInstance().setNavigationListener(null);
        inBackground = true;
        seenEqIds.clear();
        int currentTab = getCurrentTabIndex();
        // The wide layout does not store the map tab, since handleIntent would turn it into 0
        // anyway.
        if (currentTab != 1 || !wideLayout) {
            MyApplication.putInt("startTabIndex", currentTab);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before the parent saves, so it is already true while fragments save their state.
        savingState = true;
        super.onSaveInstanceState(outState);
        if (actionBar != null) {
            int currentTab = getCurrentTabIndex();
            outState.putInt(selectedTabKey, currentTab);
        }
        // The detail panel counts as visible only when its fragment exists and reports isInLayout.
        boolean singleVisible = (getFragmentManager().findFragmentById(R.id.techContainer) != null)
                && (getFragmentManager().findFragmentById(R.id.techContainer).isInLayout());
        outState.putBoolean("singleIsVisible", singleVisible);
        // Copied in the deque's head-first iteration order, which handleIntent reverses when
        // pushing to rebuild the same stack.
        outState.putIntegerArrayList("tabBackStack", new ArrayList<Integer>(tabBackStack));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);

        // Re-applies the split, including the saved width, after a configuration change.
        if (wideLayout) {
            applySplitWidthsPost();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int mode, int month, int day) {
        // A zero day clears the date filter
        if (day == 0) {
            // Day 0 is the clear signal from the dialog and from action_refresh. It returns before
            // view is read, so view may be null on this path.
            dateFilterSet = false;
            filterActive = false;

            if (eqListFragment != null) {
                eqListFragment.setLoadState(LoadState.IDLE);
            }


            MyApplication.sendAction(0, 0);
            // Clearing also resets the list to its first page.
            refreshFragments(true);

            return;
        }
        dateFilterSet = true;
        // Save new date values
        dateMode = mode;
        startYear = view.getYear();
        // DatePicker months are zero-based, so the stored month is 1-based. applyDateFilter sends
        // these values.
        startMonth = view.getMonth() + 1;
        startDay = view.getDayOfMonth();
        applyDateFilter();
        // Applying a date filter is also a point where an interstitial may be shown, subject to
        // the checks in maybeShowInterstitial.
        maybeShowInterstitial();
    }

}
