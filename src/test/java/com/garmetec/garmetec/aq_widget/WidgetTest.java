/*
 * Robolectric tests of the home-screen quake widget. Before each test a DataServer serves files
 * from a temporary folder, the serverAddress pref is pointed at it, and two Greek quakes are
 * stored: 8100001 (M4.5) and 8100002 (M6.2). factory() builds WidgetListService's row factory for
 * one widget id, which is how each test counts and reads the rows it would show. The tests cover a
 * refresh that downloads a new quake through the "rf" broadcast, the config screen's magnitude,
 * region, sorting and limit settings, settings being dropped on delete, the widgets screen's add
 * button, and a row tap opening the list tab.
 */
package com.garmetec.garmetec.aq_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.location.CountryPickerDialog;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import stubs.server.DataServer;
import widget.WidgetListService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The served root: a file written here is found at the same URL path on the server.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    /**
     * In epoch seconds; line() uses it for both of its time fields.
     */
    private final long now = System.currentTimeMillis() / 1000L;
    private DataServer server;

    @Before
    public void setUp() throws Exception {
        server = DataServer.start(folder.getRoot(), 0);
        MyApplication.putStringPref("serverAddress", server.address());
        DatabaseHelper.ensureOpen();
        // Both quakes exist at the start of every test; counts below start from these two.
        Quake.parseQuakes(line(8100001, 45) + "\n" + line(8100002, 62), ctx, false, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        app.data.QuakeDownloadPlanner.reset(false);   // the "rf" download recorded its feed
    }

    /**
     * One '$'-separated quake line dated now, with mag10 the magnitude times ten (62 is M6.2),
     * placed in Crete with country GR.
     */
    private String line(int uid, int mag10) {
        return uid + "$0$" + now + "$0$" + (now - 600) + "$" + mag10 + "$mb$100$1$USGS$38.5$23.1$Crete#$$GR$3$1$10$0$0";
    }

    /**
     * A new service and factory are made on every call, and onDataSetChanged loads the rows before
     * any count is read, so the result follows the current config and stored quakes. max_items 8
     * caps the rows.
     */
    private RemoteViewsService.RemoteViewsFactory factory(int id) {
        WidgetListService svc = Robolectric.setupService(WidgetListService.class);
        RemoteViewsService.RemoteViewsFactory f = svc.onGetViewFactory(new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("max_items", 8));
        f.onDataSetChanged();
        return f;
    }

    @Test
    public void placedWidgetListsQuakesAndRefreshesOnRf() throws Exception {
        int id = shadowOf(mgr).createWidget(QuakeWidget.class, R.layout.widget_quakes);
        assertEquals(2, factory(id).getCount());

        // "rf" downloads the widget's quakes (task 16) from the server
        String path = new java.net.URL(app.data.QuakeDownloadPlanner.urlFor(6, 31622400, false)).getPath();
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), line(8100003, 70).getBytes(StandardCharsets.UTF_8));
        ctx.sendBroadcast(new Intent("rf").setClass(ctx, QuakeWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The download runs off the main thread, so this polls in real time for up to 20 s,
        // draining the main looper and sleeping 20 ms per turn. It stops once 8100003 is stored;
        // if it never is, the assertion below sees 2.
        for (long end = System.currentTimeMillis() + 20000; Quake.getById(8100003) == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, factory(id).getCount());
    }

    @Test
    public void configScreenSavesSettingsAndTheWidgetFollows() {
        int id = shadowOf(mgr).createWidget(QuakeWidget.class, R.layout.widget_quakes);
        QuakeWidgetConfigActivity a = Robolectric.buildActivity(QuakeWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        Spinner mag = a.findViewById(R.id.widgetMinMag);
        a.onItemSelected(mag, null, 5, 5);   // M5+
        a.findViewById(R.id.widgetSave).performClick();
        // Min magnitude 5 leaves only the M6.2, hence the one row that follows.
        assertEquals(5f, WidgetConfigs.load(ctx, id, 0).minMag, 0f);
        assertEquals(1, factory(id).getCount());

        // a removed widget frees its slot: its settings are gone
        new QuakeWidget().onDeleted(ctx, new int[]{id});
        assertEquals(WidgetConfigs.DEFAULT_MIN_MAG, WidgetConfigs.load(ctx, id, 0).minMag, 0f);
    }

    @Test
    public void configScreenSavesRegionOrderAndLimitAndTheRowsFollow() {
        // A third quake, M7.0, with its country code changed to IT.
        Quake.parseQuakes(line(8100003, 70).replace("$GR$", "$IT$"), ctx, false, 0);
        int id = shadowOf(mgr).createWidget(QuakeWidget.class, R.layout.widget_quakes);
        QuakeWidgetConfigActivity a = Robolectric.buildActivity(QuakeWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        a.onItemSelected(a.findViewById(R.id.widgetRegion), null, 2, 2);   // country
        a.findViewById(R.id.widgetCountry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker only exists after the click's posted work runs, hence the idle before this
        // lookup.
        CountryPickerDialog picker = (CountryPickerDialog) a.getFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView countries = ((AlertDialog) picker.getDialog()).getListView();
        int i = 0;
        while (!"Greece".equals(countries.getAdapter().getItem(i))) i++;
        countries.performItemClick(null, i, i);
        a.onItemSelected(a.findViewById(R.id.widgetSorting), null, 1, 1);   // strongest first
        ((EditText) a.findViewById(R.id.widgetMaxNum)).setText("1");
        a.findViewById(R.id.widgetSave).performClick();
        // the Italian M7.0 is left out, the Greek M6.2 comes before the M4.5, one row at most
        RemoteViewsService.RemoteViewsFactory f = factory(id);
        // Trace: the country filter drops the Italian M7.0, the Greek rows sort as M6.2 then M4.5,
        // and a limit of 1 keeps 8100002.
        assertEquals(1, f.getCount());
        assertEquals(8100002, f.getItemId(0));
    }

    @Test
    public void widgetScreenListsPlacedWidgetsAndAFreeUserGetsOne() {
        shadowOf(mgr).setRequestPinAppWidgetSupported(true);
        // Pin requests are supported, so the first add pins the widget directly instead of showing
        // a dialog.
        ActivityWidgets a = Robolectric.buildActivity(ActivityWidgets.class).setup().get();
        a.findViewById(R.id.btnAdd).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // the first one is pinned
        // The dismiss callback is what makes the list reload; after it the one placed widget
        // shows.
        a.onDismiss(null);
        assertEquals(1, ((ListView) a.findViewById(R.id.widgetAlv)).getAdapter().getCount());
        a.findViewById(R.id.btnAdd).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());   // a second needs premium
    }

    @Test
    public void tappingARowOpensTheListTab() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // past the provider's debounce
        int id = shadowOf(mgr).createWidget(QuakeWidget.class, R.layout.widget_quakes);
        ListView list = shadowOf(mgr).getViewFor(id).findViewById(R.id.lvAllEqItems);
        // a row tap starts the list's template: the PendingIntent the provider built
        Intent open = shadowOf((android.app.PendingIntent) list.getTag()).getSavedIntent();
        // Tab 2 is stored as the last one used, yet the widget's intent must still open tab 0.
        MyApplication.putInt("startTabIndex", 2);   // the tab the user left last
        ActivityController<com.garmetec.garmetec.MainActivity> c =
                Robolectric.buildActivity(com.garmetec.garmetec.MainActivity.class, open).setup();
        assertEquals(0, c.get().getActionBar().getSelectedNavigationIndex());
        // the same tap while the app is open on another tab
        c.get().getActionBar().setSelectedNavigationItem(2);
        // newIntent delivers the tap to the running activity, which must switch from tab 2 back to
        // tab 0.
        c.newIntent(open);
        assertEquals(0, c.get().getActionBar().getSelectedNavigationIndex());
    }
}
