/*
 * Drives TabsActivity under Robolectric: each test installs fake packages through the shadow
 * package manager, launches the activity from the app's own launch intent, then reads back tabs,
 * grid labels, icons, the cached JSON list, toasts and started intents. AsyncTasks are queued on a
 * paused executor, so background loading only finishes when settle() runs it and then drains the
 * main looper. The activity, SettingsActivity and the tests share state through the default shared
 * preferences, the cache file and the static app lists on TabsActivity. Packages must be installed
 * before start(), and settle() must follow every lifecycle step or tab selection before views are
 * read.
 */
package com.lordafen.apphub;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Each job of the main screen and of the settings screen, through TabsActivity as it is launched.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each submitted AsyncTask until runAll(), so no loading finishes behind a test's back.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * The same store SettingsActivity writes "refreshTabsActivity" into, and where tests preset
     * tab switches before launch.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Must run before any activity is built; tasks submitted earlier would not go to the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Finishes the AsyncTasks and what they post to the main thread. */
    private void settle() {
        // Background work first, then the main looper, so results the tasks post to the UI thread
        // are applied; the reverse order would leave them queued.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only package metadata is registered, with the label as a plain string and flags such as
     * FLAG_SYSTEM or FLAG_IS_GAME; no launcher activity exists for it unless a test adds a
     * ResolveInfo.
     */
    private void install(String packageName, String label, int category, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = category;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ActivityController<TabsActivity> start() {
        return start(null);
    }

    private ActivityController<TabsActivity> start(Bundle savedState) {
        // Checks that the manifest's launcher entry is TabsActivity; getLaunchIntentForPackage
        // returns null if none is declared, and the next line would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TabsActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class, launch);
        // setup(savedState) runs create through resume with the bundle restored, as after the
        // process is killed.
        controller = savedState == null ? controller.setup() : controller.setup(savedState);
        settle();
        return controller;
    }

    private List<String> tabNames(TabsActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    /** Selects a tab and gives the grid of its page. */
    private TableLayout grid(TabsActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        // The page fragment may be created only once its tab is selected, so the looper is drained
        // before looking it up.
        settle();
        // FragmentPagerAdapter tags its pages "android:switcher:<container id>:<position>", so
        // position 1 finds the second tab's page.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position)
                .getView().findViewById(R.id.appTableLayout);
    }

    /** The labels of a grid, one list a row. */
    private List<List<String>> labels(TableLayout table) {
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                // Each cell is a ViewGroup whose child 0 is the icon (see icon()) and child 1 the
                // label TextView.
                cells.add(((TextView) ((ViewGroup) row.getChildAt(c)).getChildAt(1)).getText().toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    private View icon(TableLayout table, int row, int cell) {
        return ((ViewGroup) ((ViewGroup) table.getChildAt(row)).getChildAt(cell)).getChildAt(0);
    }

    private List<AppInfo> cachedApps() {
        // The file and key where TabsActivity stores the app list as JSON.
        String json = app.getSharedPreferences("com.apps4everyday.apphub", Context.MODE_PRIVATE)
                .getString("appsString", "");
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds AppInfo objects
        // instead of maps.
        return new Gson().fromJson(json, new TypeToken<List<AppInfo>>() {
        }.getType());
    }

    @Test
    public void startShowsEnabledTabsOnceAppsAreLoaded() {
        install("com.example.game", "Game", ApplicationInfo.CATEGORY_GAME, 0);
        ActivityController<TabsActivity> controller = start();
        TabsActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(activity.findViewById(R.id.container).isShown());
        assertTrue(activity.findViewById(R.id.container).getHeight() > 0);
        // Seven tabs, because the "All" switch defaults to off (see the settings test).
        assertEquals(asList("Games", "Social", "Audio", "Visual", "Maps", "News", "Productivity"),
                tabNames(activity));

        // Restored in a new process, where the app list is not loaded yet.
        Bundle state = new Bundle();
        // Saving state and clearing both static lists mimics a new process; the restored activity
        // must reload before its first grid shows "Game".
        controller.saveInstanceState(state);
        TabsActivity.allApps = null;
        TabsActivity.shownApps = null;
        assertEquals(asList(asList("Game")), labels(grid(start(state).get(), 0)));
    }

    @Test
    public void appListSkipsSystemAppsMovesGamesSortsByNameAndIsCached() {
        install("com.example.beta", "beta", ApplicationInfo.CATEGORY_SOCIAL, 0);
        install("com.example.zed", "Zed", ApplicationInfo.CATEGORY_SOCIAL, ApplicationInfo.FLAG_IS_GAME);
        install("com.example.system", "System", ApplicationInfo.CATEGORY_SOCIAL, ApplicationInfo.FLAG_SYSTEM);
        install("com.example.alpha", "alpha", ApplicationInfo.CATEGORY_SOCIAL, 0);
        TabsActivity activity = start().get();

        List<String> names = new ArrayList<>();
        for (AppInfo cached : cachedApps()) {
            names.add(cached.getName());
        }
        // The cache begins with an "Apps" entry, then the rest in name order, where "Zed" comes
        // before "alpha" as capitals sort first in String order; the FLAG_SYSTEM package is
        // absent.
        assertEquals(asList("Apps", "Zed", "alpha", "beta"), names);
        // Zed is in the social category but flagged FLAG_IS_GAME, so it shows on Games (tab 0) and
        // not on Social (tab 1).
        assertEquals(asList(asList("Zed")), labels(grid(activity, 0)));
        assertEquals(asList(asList("alpha", "beta")), labels(grid(activity, 1)));
    }

    @Test
    public void laterStartReadsTheCachedList() {
        // The cache holds the installed packages, so the refresh on resume keeps it.
        install("com.example.cached", "Installed", ApplicationInfo.CATEGORY_GAME, 0);
        // Category 0 is CATEGORY_GAME; the grid shows "Cached" rather than the installed label
        // "Installed", proving names come from the stored list.
        app.getSharedPreferences("com.apps4everyday.apphub", Context.MODE_PRIVATE).edit()
                .putString("appsString", "[{\"name\":\"Apps\",\"packageName\":\"com.lordafen.apphub\","
                        + "\"iconEncoded\":\"\",\"category\":-1},"
                        + "{\"name\":\"Cached\",\"packageName\":\"com.example.cached\","
                        + "\"iconEncoded\":\"\",\"category\":0}]").commit();
        TabsActivity activity = start().get();
        assertEquals(asList(asList("Cached")), labels(grid(activity, 0)));
    }

    @Test
    public void gridShowsTheTabsAppsFourToARowWithShortLabels() {
        // With "All" on, tab 0 is All and the rest shift by one: 1 is Games and 4 is Visual.
        settings.edit().putBoolean("category_all_switch", true).commit();
        install("com.example.camera", "Camera", ApplicationInfo.CATEGORY_IMAGE, 0);
        install("com.example.video", "Video", ApplicationInfo.CATEGORY_VIDEO, 0);
        install("com.example.music", "Music", ApplicationInfo.CATEGORY_AUDIO, 0);
        install("com.example.fifteen", "Fifteen letters", ApplicationInfo.CATEGORY_GAME, 0);
        install("com.example.sixteen", "Sixteen letters!", ApplicationInfo.CATEGORY_GAME, 0);
        install("com.example.g1", "G1", ApplicationInfo.CATEGORY_GAME, 0);
        install("com.example.g2", "G2", ApplicationInfo.CATEGORY_GAME, 0);
        install("com.example.g3", "G3", ApplicationInfo.CATEGORY_GAME, 0);
        TabsActivity activity = start().get();

        // Nine apps at four per row give rows of 4, 4 and 1; "Fifteen letters" (15 characters)
        // stays whole, while "Sixteen letters!" (16) becomes its first 12 characters plus "...".
        assertEquals(asList(asList("Apps", "Camera", "Fifteen letters", "G1"),
                asList("G2", "G3", "Music", "Sixteen lett..."), asList("Video")),
                labels(grid(activity, 0)));
        assertEquals(asList(asList("Fifteen letters", "G1", "G2", "G3"), asList("Sixteen lett...")),
                labels(grid(activity, 1)));
        // Both CATEGORY_IMAGE and CATEGORY_VIDEO apps land on the Visual tab.
        assertEquals(asList(asList("Camera", "Video")), labels(grid(activity, 4)));
    }

    @Test
    public void tappingAnIconStartsThatAppsLaunchIntent() {
        install("com.example.game", "Game", ApplicationInfo.CATEGORY_GAME, 0);
        install("com.example.nolaunch", "No launch", ApplicationInfo.CATEGORY_GAME, 0);
        // Only the game gets a MAIN/LAUNCHER activity; "No launch" has none, so tapping it must
        // start nothing and leave the activity open.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.game";
        main.activityInfo.name = "com.example.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), main);
        TabsActivity activity = start().get();
        TableLayout games = grid(activity, 0);

        // Cell 0 is "Game" and cell 1 "No launch", in name order.
        icon(games, 0, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));

        icon(games, 0, 1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumeRebuildsTheListOnlyWhenTheInstalledAppsChanged() {
        install("com.example.first", "First", ApplicationInfo.CATEGORY_GAME, 0);
        ActivityController<TabsActivity> controller = start();
        // A resume with the same packages installed must not rebuild or announce anything.
        controller.pause().resume();
        settle();
        assertEquals(0, ShadowToast.shownToastCount());

        install("com.example.second", "Second", ApplicationInfo.CATEGORY_GAME, 0);
        controller.pause().resume();
        settle();
        assertEquals("App list updated", ShadowToast.getTextOfLatestToast());
        // Three entries: the "Apps" entry plus both installed games.
        assertEquals(3, cachedApps().size());
        assertEquals(asList(asList("First", "Second")), labels(grid(controller.get(), 0)));
    }

    @Test
    public void settingsItemOpensTheSwitchesWithTheTabsDefaults() {
        TabsActivity activity = start().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fires the toolbar's settings item as a tap would.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("Settings", settingsActivity.getSupportActionBar().getTitle().toString());
        PreferenceScreen screen = settingsActivity.getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
            checked.add(((SwitchPreference) screen.getPreference(i)).isChecked());
        }
        assertEquals(asList("All", "Games", "Social", "Audio", "Visual", "Maps", "News", "Productivity"), titles);
        // Only "All" is off by default; the other seven switches are on.
        assertEquals(asList(false, true, true, true, true, true, true, true), checked);
        // Opening settings without touching a switch must not ask TabsActivity to rebuild.
        assertFalse(settings.contains("refreshTabsActivity"));
    }

    @Test
    public void switchesChangeTheTabsWhenTabsActivityResumes() {
        ActivityController<TabsActivity> controller = start();
        controller.pause();
        // SettingsActivity is built while TabsActivity is paused, as when the user opens it from
        // the toolbar.
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getPreferenceScreen();
        // Clicking positions 0 and 1 flips the first two switches, turning "All" on and "Games"
        // off, as the final tab list shows.
        screen.onItemClick(null, null, 0, 0);
        screen.onItemClick(null, null, 1, 0);
        assertTrue(settings.getBoolean("refreshTabsActivity", false));

        controller.resume();
        settle();
        // The default of true in this lookup shows the flag was written back as false, not
        // removed, once the tabs were rebuilt.
        assertFalse(settings.getBoolean("refreshTabsActivity", true));
        assertEquals(asList("All", "Social", "Audio", "Visual", "Maps", "News", "Productivity"),
                tabNames(controller.get()));
    }
}
