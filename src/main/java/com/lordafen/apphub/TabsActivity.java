/*
 * Shows the device's non-system apps as a grid of launch buttons in swipeable category tabs, with
 * ads and a settings menu entry. On create, setUpUi builds the categories from preference
 * switches, wires the tabs to the pager and starts InitAppsTask. That task loads the app list from
 * saved JSON or a package scan, computes the icon size, then hides the progress bar and shows the
 * other views. State is shared through static fields that the nested fragment reads as each page
 * builds. Each resume starts RefreshAppsTask, which rescans and rebinds the pager on a change, and
 * a stored refresh flag triggers an interstitial and a recreate.
 */
package com.lordafen.apphub;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TabsActivity extends AppCompatActivity {

    /**
     * Loaded once in setUpUi; onResume shows it only if loading has finished.
     */
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * These fields are static so the static nested fragment can read them without a reference to
     * the activity. They also outlive recreate() within the same process, which onCreate relies on
     * when it decides whether to keep saved state.
     */
    static ActivityManager activityManager;
    static int iconSize;
    private SectionPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * allApps is the full name-sorted list, shownApps is rewritten by filterTable for whichever
     * page is building, and freshApps holds the latest background scan for comparison.
     */
    static List<AppInfo> allApps;
    static List<AppInfo> shownApps;
    static List<AppInfo> freshApps;
    /**
     * Assigned in InitAppsTask's background step; RefreshAppsTask writes through it later.
     */
    static SharedPreferences prefs;
    /**
     * categories holds all eight candidate tabs. enabledCategories keeps the switched-on ones in
     * the same order and defines both the tabs and the pager pages.
     */
    static List<Category> categories;
    static List<Category> enabledCategories;

    /**
     * Case-sensitive ordering by String.compareTo, so "Zoo" sorts before "apple" because uppercase
     * letters have lower code points.
     */
    private static int compareByName(AppInfo a, AppInfo b) {
        return a.getName().compareTo(b.getName());
    }

    /**
     * Clears the table so the caller can refill it, and rebuilds shownApps from allApps for the
     * given category ids. CATEGORY_UNDEFINED in the list stands for the All tab and keeps every
     * app. Otherwise an app is kept only when its category is in the list, so ids [IMAGE, VIDEO]
     * keep apps of either category.
     */
    private static void filterTable(TableLayout appTable, List<Integer> categories) {
        appTable.removeAllViews();
        shownApps = new ArrayList<>();
        if (categories.contains(ApplicationInfo.CATEGORY_UNDEFINED)) {
            for (AppInfo appInfo : allApps) {
                shownApps.add(appInfo);
            }
        } else {
            for (AppInfo appInfo : allApps) {
                if (categories.contains(appInfo.getCategory())) {
                    shownApps.add(appInfo);
                }
            }
        }
    }

    /**
     * Builds the categories and tabs before any app data exists. The app list arrives later
     * through InitAppsTask, and the ad views are set up last.
     */
    private void setUpUi() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        categories = new ArrayList<>();
        enabledCategories = new ArrayList<>();

        // All uses CATEGORY_UNDEFINED as its id and defaults to off, while every other tab
        // defaults to on when no switch value has been saved.
        categories.add(new Category(ApplicationInfo.CATEGORY_UNDEFINED,
                "All",
                preferences.getBoolean("category_all_switch", false),
                1));
        categories.add(new Category(ApplicationInfo.CATEGORY_GAME,
                "Games",
                preferences.getBoolean("category_games_switch", true),
                2));
        categories.add(new Category(ApplicationInfo.CATEGORY_SOCIAL,
                "Social",
                preferences.getBoolean("category_social_switch", true),
                3));
        categories.add(new Category(ApplicationInfo.CATEGORY_AUDIO,
                "Audio",
                preferences.getBoolean("category_audio_switch", true),
                4));
        categories.add(new Category(ApplicationInfo.CATEGORY_IMAGE,
                "Visual",
                preferences.getBoolean("category_visual_switch", true),
                5));
        categories.add(new Category(ApplicationInfo.CATEGORY_MAPS,
                "Maps",
                preferences.getBoolean("category_maps_switch", true),
                7));
        categories.add(new Category(ApplicationInfo.CATEGORY_NEWS,
                "News",
                preferences.getBoolean("category_news_switch", true),
                8));
        categories.add(new Category(ApplicationInfo.CATEGORY_PRODUCTIVITY,
                "Productivity",
                preferences.getBoolean("category_productivity_switch", true),
                9));
        // Filtering keeps list order, so with All off and the rest on, Games becomes tab 0 and
        // page 0.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getEnabled()) {
                enabledCategories.add(categories.get(i));
            }
        }


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_tabs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each section
        pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);

        // The adapter takes its page count from enabledCategories, so that list must be filled
        // before the adapter is attached.
        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = findViewById(R.id.tabs);

        // The two listeners keep the tab selection and the pager position in step in both
        // directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // Tabs are added by hand in enabledCategories order, the same order the adapter uses for
        // pages, so tab i and page i show the same category.
        for (int i = 0; i < enabledCategories.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(enabledCategories.get(i).getName()));
        }

        // Loading runs off the main thread; the views stay in their layout state until the task's
        // onPostExecute makes them visible.
        new InitAppsTask().execute();

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest interstitialAdRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(interstitialAdRequest);
    }

    /**
     * Scans installed packages and returns the non-system ones sorted by name, each with its
     * label, encoded icon, package name and category. It loads a label and an icon for every kept
     * package, so both tasks call it from their background step.
     */
    private List<AppInfo> loadInstalledApps() {
        List<AppInfo> apps = new ArrayList<>();
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            if (!PackageFilter.isSystemApp(p)) {
                Log.i("isGame(p): ", "" + PackageFilter.isGame(p));
                AppInfo app = new AppInfo();
                app.setName(p.applicationInfo.loadLabel(getPackageManager()).toString());
                app.setIconEncoded(BitmapCodec.encode(BitmapCodec.toBitmap(p.applicationInfo.loadIcon(getPackageManager()))));
                app.setPackageName(p.packageName);
                // The platform's declared category is stored first; the game-flag check below can
                // then override it.
                app.setCategory(p.applicationInfo.category);
                // Apps flagged as games go into the games category
                if ((p.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) ==
                        ApplicationInfo.FLAG_IS_GAME) {
                    app.setCategory(ApplicationInfo.CATEGORY_GAME);
                }
                apps.add(app);
            }
        }
        // Sorting by name gives a fixed order, which RefreshAppsTask relies on when it compares
        // two lists position by position.
        Collections.sort(apps, (a, b) -> TabsActivity.compareByName(a, b));
        return apps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored pages would be built before InitAppsTask has loaded allApps, so in a new process
        // they are dropped and the pager makes them once the list is there.
        super.onCreate(allApps == null ? null : savedInstanceState);
        setUpUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tabs, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning from this screen runs onResume, which checks the stored refresh flag.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A fragment showing the apps of one category tab.
     */
    public static class AppsSectionFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";


        /**
         * The empty public constructor lets the framework recreate the fragment; its section
         * number travels in the arguments bundle set by newInstance.
         */
        public AppsSectionFragment() {
        }

        /**
         * Builds one grid cell: an icon button of iconSize on a dark background, with the app name
         * underneath, that launches the app on click. iconSize must already have been set by
         * InitAppsTask.
         */
        private LinearLayout createAppView(Context context, AppInfo app) {
            LinearLayout linearLayout = new LinearLayout(context);
            TextView appName = new TextView(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            ImageButton iconImageView = new ImageButton(context);
            // Paddings scale with iconSize: for an iconSize of 240, the icon gets 20 px below it
            // and the label gets 80 px.
            iconImageView.setPadding(0, 0, 0, iconSize / 12);
            iconImageView.setBackgroundColor(0xFF131313);
            iconImageView.setImageBitmap(BitmapCodec.decode(app.getIconEncoded()));
            iconImageView.setMinimumWidth(iconSize);
            iconImageView.setMaxWidth(iconSize);
            iconImageView.setMinimumHeight(iconSize);
            iconImageView.setMaxHeight(iconSize);
            iconImageView.setAdjustViewBounds(true);
            iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            iconImageView.setOnClickListener((view) -> launchApp(context, app, view));

            // Names longer than 15 characters are cut to 12 plus an ellipsis, so a 20-character
            // name shows as 15 characters, while a name of exactly 15 is kept whole.
            appName.setText((app.getName().length() > 15) ?
                    app.getName().substring(0, 12) + "..." :
                    app.getName());
            appName.setTextColor(Color.WHITE);
            appName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            appName.setTextSize(10);
            appName.setPadding(0, 0, 0, iconSize / 3);
            linearLayout.addView(iconImageView);
            linearLayout.addView(appName);
            return linearLayout;
        }

        /**
         * Launches an app
         *
         * @param context the current context
         * @param app     the app to launch, holding its package name
         * @param view    the view where the launch was requested
         */
        private void launchApp(Context context, AppInfo app, View view) {
            // Builds the package's launcher intent and starts it after a half-second pause. A
            // package without a launch intent is turned into NameNotFoundException, which is only
            // logged.
            PackageManager pm = context.getPackageManager();
            Intent launchIntent;
            try {
                launchIntent = pm.getLaunchIntentForPackage(app.getPackageName());
                // getLaunchIntentForPackage returns null when the package has no launcher activity
                // or is no longer installed.
                if (launchIntent == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startActivity(launchIntent);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ERROR: ", "error intent");
            }
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static AppsSectionFragment newInstance(int sectionNumber) {
            // The 1-based section number is stored in the arguments so that onCreateView can still
            // find its category after the framework recreates the fragment.
            AppsSectionFragment fragment = new AppsSectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "swipeTabs");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "swipeTabs");

            return fragment;
        }

        /**
         * Picks the enabled category for this section, fills shownApps for it through filterTable,
         * then lays the apps out four to a row.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
            TableLayout tableLayout = rootView.findViewById(R.id.appTableLayout);
            Log.i("ARG_SECTION_NUMBER", ": " + getArguments().getInt(ARG_SECTION_NUMBER));
            for (int i = 0; i < enabledCategories.size(); i++) {
                // Section numbers start at 1, so section 1 matches index 0.
                if ((getArguments().getInt(ARG_SECTION_NUMBER) - 1) == i) {
                    List<Integer> categories = new ArrayList<>();
                    // The visual tab shows both image and video apps
                    if (enabledCategories.get(i).getId() == ApplicationInfo.CATEGORY_IMAGE || enabledCategories.get(i).getId() == ApplicationInfo.CATEGORY_VIDEO) {
                        categories.add(ApplicationInfo.CATEGORY_IMAGE);
                        categories.add(ApplicationInfo.CATEGORY_VIDEO);
                    } else {
                        categories.add(enabledCategories.get(i).getId());
                    }
                    filterTable(tableLayout, categories);
                    break;
                }
            }
            // Cells fill the last row up to four. A new row starts when the table is empty or the
            // last row is full, so 10 apps give rows of 4, 4 and 2.
            for (AppInfo app : shownApps) {
                TableRow tableRow;
                if (tableLayout.getChildCount() == 0) {
                    tableRow = new TableRow(rootView.getContext());
                    tableRow.addView(createAppView(rootView.getContext(), app));
                    tableLayout.addView(tableRow);
                } else {
                    tableRow = (TableRow) tableLayout.getChildAt(tableLayout.getChildCount() - 1);
                    if (tableRow.getChildCount() != 4) {
                        tableRow.addView(createAppView(rootView.getContext(), app));
                    } else {
                        tableRow = new TableRow(rootView.getContext());
                        tableRow.addView(createAppView(rootView.getContext(), app));
                        tableLayout.addView(tableRow);
                    }
                }
            }
            return rootView;
        }
    }

    // Refreshes the installed apps list
    private class RefreshAppsTask extends AsyncTask<String, Void, Void> {
        /**
         * Rescans packages in the background, then compares the result with allApps on the main
         * thread. Only a difference replaces the list, saves it and rebinds the pager.
         */
        protected void onPreExecute() {
        }

        protected Void doInBackground(String... strings) {
            freshApps = loadInstalledApps();
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Both lists are sorted by name, so a size mismatch, or a different package name at
            // any position, means the set has changed. Two identical lists of 30 apps compare all
            // 30 pairs and report no change.
            boolean changed = freshApps.size() != allApps.size();
            for (int i = 0; !changed && i < freshApps.size(); i++) {
                changed = !freshApps.get(i).getPackageName().equals(allApps.get(i).getPackageName());
            }
            if (changed) {
                Type listOfAppsType = new TypeToken<List<AppInfo>>() {
                }.getType();
                Gson gson = new GsonBuilder().create();
                allApps = loadInstalledApps();
                shownApps = (ArrayList) ((ArrayList) allApps).clone();
                // The saved JSON is what InitAppsTask reads on the next start, letting it skip the
                // package scan.
                prefs.edit().putString("appsString", gson.toJson(allApps, listOfAppsType)).apply();

                viewPager = findViewById(R.id.container);
                // Setting the adapter again makes the pager rebuild its page views, which read the
                // updated static lists.
                viewPager.setAdapter(pagerAdapter);
                final TabLayout tabLayout = findViewById(R.id.tabs);
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
                Toast.makeText(getApplicationContext(), "App list updated", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Loads apps from shared preferences on startup and updates UI
    private class InitAppsTask extends AsyncTask<String, Void, Void> {
        /**
         * Reads the saved app list, or scans packages when none parses, saves it back and computes
         * iconSize in the background. It then hides the progress bar and shows the rest of the
         * screen on the main thread.
         */
        protected void onPreExecute() {
        }

        protected Void doInBackground(String... strings) {
            Type listOfAppsType = new TypeToken<List<AppInfo>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            prefs = getApplicationContext().getSharedPreferences("com.apps4everyday.apphub", Context.MODE_PRIVATE);
            // Parsing yields null when nothing usable is stored, which sends the run to the full
            // package scan.
            allApps = gson.fromJson(prefs.getString("appsString", ""), listOfAppsType);
            if (allApps == null) {
                allApps = loadInstalledApps();
            }
            shownApps = (ArrayList) ((ArrayList) allApps).clone();
            // Saving right away lets a freshly scanned list be reused on the next launch.
            prefs.edit().putString("appsString", gson.toJson(allApps, listOfAppsType)).apply();
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Icons are drawn at 1.25 times the launcher's large icon size, rounded, so 192
            // becomes 240.
            iconSize = Math.round(activityManager.getLauncherLargeIconSize() * 1.25f);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ProgressBar progressBar = findViewById(R.id.progressBar);
            AppBarLayout appBarLayout = findViewById(R.id.appbar);
            Toolbar toolbar = findViewById(R.id.toolbar);
            TabLayout tabLayout = findViewById(R.id.tabs);
            ViewPager viewPager = findViewById(R.id.container);
            ConstraintLayout constraintLayoutAds = findViewById(R.id.constraintLayoutAds);
            progressBar.setVisibility(View.GONE);
            appBarLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            constraintLayoutAds.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sections adapter tracks the pages to be shown by swiping
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments number sections from 1, so pager position 0 becomes section 1.
            return AppsSectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // The page count follows enabledCategories, matching the tabs added in setUpUi.
            return enabledCategories.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is cleared before recreate() so that the recreated activity's own onResume does
        // not recreate again.
        if (preferences.getBoolean("refreshTabsActivity", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("refreshTabsActivity", false);
            editor.apply();
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            recreate();
        }
        // AsyncTask.execute runs tasks one at a time in submission order. InitAppsTask, queued in
        // onCreate, therefore finishes its background step before this task compares against
        // allApps and writes through prefs.
        new RefreshAppsTask().execute();
    }
}
