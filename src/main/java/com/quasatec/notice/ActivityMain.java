/*
 * Runs the app's main screen, which is a navigation drawer whose rows either swap a fragment into
 * the content frame or start an action: the prime purchase dialog, sending device info, or opening
 * the store page. On creation it reads persisted flags from the "com.quasatec.notice.Pref"
 * preferences, creates the AppHandler, deletes old log files once per app version and starts a
 * license check while the retry flag is set. It then initializes the ads SDK, and the SDK's
 * completion callback loads ads. The license, inventory, purchase and dialog callbacks all end in
 * enablePrimeUpgrade, which keeps the cBoxNoticeOk and cBoxNoticeOkReTry fields and their
 * preference keys in step and removes the banner once the upgrade is unlocked. Each pause
 * broadcasts a refresh command to the notice listener service.
 */
package com.quasatec.notice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quasatec.notice.utils.AppHandler;
import com.quasatec.notice.utils.BaseActivity;
import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.Inventory;
import com.quasatec.notice.utils.MyAlertDialog;
import com.quasatec.notice.utils.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own listener for AppHandler's license, inventory and purchase results and for
 * MyAlertDialog list clicks, so every billing outcome lands back in this activity.
 */
public class ActivityMain extends BaseActivity implements AppHandler.OnLicenseCheckFinishedListener, AppHandler.OnQueryInventoryFinishedListener, AppHandler.OnPurchaseFinishedListener, MyAlertDialog.ListOnClickListener {
    /**
     * Assigned only in onAdLoaded and cleared on a load failure; showInterstitialAd runs right
     * after the assignment.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Created with the activity, so delayed runnables such as the drawer close in onResume run on
     * the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Drawer labels in display order; an index here is also the row position, the index into
     * drawerNavItems and the index into the adapter's icon list.
     */
    private String[] titles;
    /**
     * Parallel to titles; selectDrawerItem instantiates an entry's fragment class only for the
     * settings and about rows, and the other entries carry a null class.
     */
    private ArrayList<FragmentNavItem> drawerNavItems;
    private DrawerLayout mDrawerLayout;
    /**
     * Last tapped drawer row, set on every click including action rows; the adapter highlights
     * this row, and a fresh activity starts at row 0.
     */
    private int currentPosition = 0;
    private ListView lvDrawer;
    private AdView adView;
    /**
     * Container that the banner is added to; closeAds needs it to detach the banner again.
     */
    private LinearLayout layoutAds;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Mirrors the "cNoticeOk" preference; while true, loadAds returns at once and no ads are
     * requested.
     */
    private boolean cBoxNoticeOk;
    /**
     * Mirrors "cNoticeOkCheckReTry", which defaults to true; it decides whether onCreate and the
     * permission callback rerun the license check.
     */
    private boolean cBoxNoticeOkReTry;
    private MyAlertDialog myAlertDialog;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_DATA_STORAGE = 1;
    private AppHandler appHandler;
    /**
     * The one SKU this screen handles; it is looked up in the inventory, compared with a finished
     * purchase's SKU, and passed to launchPurchaseFlow.
     */
    private static final String SKU_PRIME_UPDATE = "prime_features";

    /**
     * At most one spinner is kept, because startProgressbar dismisses any showing dialog before it
     * makes a new one.
     */
    private ProgressDialog progressBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        appHandler.writeToFile("ActivityMain>onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (appHandler == null) {
            return;
        }
        // A false return from handleActivityResult passes the result to the superclass so other
        // receivers still get it; a true return is only logged. The purchase flow started in
        // listOnClick with request code 10001 comes back through this method.
        if (!appHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            appHandler.writeToFile("ActivityMain>onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The license check deferred from onCreate runs here when the permission dialog
            // returns, whatever grantResults holds, and only while the retry flag is still set.
            case PERMISSIONS_REQUEST_DATA_STORAGE: {
                if (cBoxNoticeOkReTry) {
                    appHandler.checkLicense(this);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_name);
        // Get preferences
        try {
            // prefs and editor point at the same preference file; every editor.commit() in this
            // class writes to disk synchronously.
            prefs = this.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
            editor = this.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE).edit();
            // The defaults describe a first install: no prime purchase, and the license check
            // still to be tried.
            cBoxNoticeOk = prefs.getBoolean("cNoticeOk", false);
            cBoxNoticeOkReTry = prefs.getBoolean("cNoticeOkCheckReTry", true);
            myAlertDialog = new MyAlertDialog(ActivityMain.this);

            // Device Admin
            boolean cBoxTurnScreenOn = prefs.getBoolean("cBoxTurnScreenOn", false);
            // While cBoxTurnScreenOn is stored as true, this reminder dialog is shown on every
            // creation of the activity.
            if (cBoxTurnScreenOn) {
                String msg = getString(R.string.device_admin_desc3);
                myAlertDialog.alertUsage("cBoxTurnScreenOnDialog", R.drawable.reminder_device_admin, msg);
            }

            // Must come before deleteOldLogs and checkLicense, because both of those use
            // appHandler.
            appHandler = new AppHandler(ActivityMain.this);

            deleteOldLogs();

            //notice permission
            if (checkStoragePermission() && cBoxNoticeOkReTry) {
                appHandler.checkLicense(this);
            }

            // loadAds runs only after the SDK reports that initialization has finished, and it
            // reads cBoxNoticeOk at that moment, so a license result that unlocks prime before
            // then suppresses the ads.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    loadAds();
                }
            });

            // The views must be looked up before loadDrawer binds the adapter to lvDrawer, and the
            // drawer must be set up before selectDrawerItem uses lvDrawer and drawerNavItems.
            loadViewIds();
            loadDrawer();

            // After recreation the FragmentManager restores the earlier fragment, so no new
            // transaction is made here.
            if (savedInstanceState == null) {
                selectDrawerItem(currentPosition);
            }

            // On a fresh launch selectDrawerItem(0) closes the drawer and this line reopens it;
            // onResume then sees it open and closes it 800 ms later, so the user briefly sees the
            // menu.
            if (mDrawerLayout != null && savedInstanceState == null) {
                mDrawerLayout.openDrawer(Gravity.START);
            }

        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
    }

    @Override
    public void onDestroy() {
        // The banner is torn down first, while adView and layoutAds are still set.
        closeAds();
        try {
            if (appHandler != null) {
                appHandler.close();
                // Once this is null, onQueryInventoryFinished and onActivityResult take their
                // early-return branches.
                appHandler = null;
            }
            // Exceptions here, including one from myAlertDialog, are printed and swallowed so the
            // rest of the teardown still runs.
            myAlertDialog.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The spinner is dismissed before super.onDestroy so it is not left on a window that is
        // going away.
        closeProgressbar();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.e("ActivityMain", "onPause");
        // Sent on every pause, so the listener service is asked to refresh its apps window each
        // time this screen leaves the foreground.
        requestNoticeBroadcast();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The close is posted 800 ms late instead of run at once, so the open drawer is visible
        // for a moment when the activity resumes.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(lvDrawer)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
            }, 800);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is consumed in this case: the dialog is shown and the activity stays
        // until the condition no longer holds.
        if (!C.checkSystemWindowPermission(this) && C.isNoticeEnabled(this)) {
            // If you have granted this permission, this method returns true.
            myAlertDialog.alert(getString(R.string.system_window_permission_need), (dialogInterface, i) -> C.requestSystemWindowPermission(ActivityMain.this, "onBackPressed"));
            return;
        }
        //notice permission
        if (!checkStoragePermission()) {
            return;
        }
        super.onBackPressed();
    }

    private void loadViewIds() {
        // The code checks mDrawerLayout for null throughout, but uses lvDrawer unguarded, so the
        // layout must contain left_drawer.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        lvDrawer = findViewById(R.id.left_drawer);
    }

    private void deleteOldLogs() {
        // If the package lookup fails, versionName stays empty and the preference key becomes just
        // "isNewVersion".
        String versionName = "";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appHandler.saveErrorLog(null, e);
        }

        // One flag is kept per version name, so the deletion below runs once after each install of
        // a new version.
        if (prefs.getBoolean("isNewVersion" + versionName, true)) {
            // Delete old logs file:
            try {
                File file = new File(C.getExternalBackupFileDir(ActivityMain.this), "/CNoticeLog.txt");
                // Each file is deleted only if it exists, so a missing log is not an error.
                if (file.getAbsoluteFile().exists()) {
                    file.getAbsoluteFile().delete();
                }
                file = new File(C.getExternalBackupFileDir(ActivityMain.this), "/BackupRecord.txt");
                if (file.getAbsoluteFile().exists()) {
                    file.getAbsoluteFile().delete();
                }
                appHandler.writeToFile("Old files deleted");

                // The flag is written only after both deletions succeed; an exception skips it, so
                // the deletion is tried again on the next launch.
                editor.putBoolean("isNewVersion" + versionName, false);
                editor.commit();
            } catch (Exception e) {
                appHandler.saveErrorLog(null, e);
            }
        }
    }


    private void loadDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }
            };
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            // syncState sets the toolbar indicator to match the drawer's current open or closed
            // state.
            mDrawerToggle.syncState();

        } else {
            // Layouts without a drawer get no home or up affordance in the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        // Drawer items and click listener
        titles = new String[]{getString(R.string.settings), getString(R.string.update_prime), getString(R.string.email), getString(R.string.rate), getString(R.string.about_app)};
        drawerNavItems = new ArrayList<>();

        ListNaviAdapter adapter = new ListNaviAdapter(this, R.layout.list_navi, titles);

        // addNavItem appends, while selectDrawerItem reads by position, so items must be appended
        // in the order of the constants' values for the indices to line up.
        addNavItem(C.LIST_SETTINGS, FragmentSettings.class);
        // Action rows get a null fragment class; selectDrawerItem returns before it would
        // instantiate them.
        addNavItem(C.LIST_PRIME_UPGRADE, null);
        addNavItem(C.LIST_EMAIL_ME, null);
        addNavItem(C.LIST_RATE_ME, null);
        addNavItem(C.LIST_ABOUT_ME, FragmentAboutMe.class);

        lvDrawer.setAdapter(adapter);

        // A row tap passes the row index straight to selectDrawerItem.
        lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDrawerItem(position);
            }
        });

    }

    /**
     * Called from onDestroy and from enablePrimeUpgrade(true); it does nothing when no banner was
     * created, and it prints and swallows any teardown exception.
     */
    private void closeAds() {
        try {
            if (adView != null) {
                adView.removeAllViews();
                adView.destroy();
                layoutAds.removeView(adView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Communicate with Notice Service
    private void requestNoticeBroadcast() {
        // The action string is the package name plus a fixed suffix, so only receivers registered
        // for exactly this action get the command.
        Intent intent = new Intent(getPackageName() + ".mNOTICE_LISTENER_SERVICE");
        intent.putExtra("noticeCommand", "showNoticeAppsList");
        intent.putExtra("noticeRequestFrom", 1);
        intent.putExtra("noticeRefreshWindow", true);
        sendBroadcast(intent);
    }

    private void addNavItem(int position, Class<? extends Fragment> fragmentClass) {
        // titles must already be filled, since the label is read from it by the same position
        // index.
        FragmentNavItem navItem = new FragmentNavItem(titles[position], fragmentClass);
        drawerNavItems.add(navItem);
    }

    /**
     * Renders the drawer rows, pairing each title with an icon by index and highlighting the row
     * at currentPosition.
     */
    private class ListNaviAdapter extends ArrayAdapter<String> {
        private ArrayList<Integer> mIcons;
        private String[] titles;
        private final int layoutId;

        /**
         * mIcons holds five entries in the same order as titles; getView reads both by position,
         * so adding a title also needs a matching icon.
         */
        private ListNaviAdapter(Context context, int resource,
                                String[] objects) {
            super(context, resource, objects);
            this.layoutId = resource;
            this.titles = objects;
            mIcons = new ArrayList<>();
            mIcons.add(R.drawable.menu_settings);//settings
            mIcons.add(R.drawable.menu_prime_upgrade);//upgrade
            mIcons.add(R.drawable.menu_email_me);//email
            mIcons.add(R.drawable.menu_rate_me);//rate
            mIcons.add(R.drawable.menu_about);//about
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            try {
                // A view holder is created only for a new inflation; recycled rows reuse the
                // cached lookups stored in the tag.
                if (rowView == null) {
                    rowView = newView(parent);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.lyt = rowView.findViewById(R.id.lyt_navi);
                    viewHolder.label = rowView.findViewById(R.id.label);
                    viewHolder.icon = rowView.findViewById(R.id.icon);
                    rowView.setTag(viewHolder);
                }

                ViewHolder holder = (ViewHolder) rowView.getTag();
                holder.label.setText(titles[position]);
                holder.icon.setImageResource(mIcons.get(position));
                // Only the row equal to currentPosition gets the translucent white background;
                // every other row is reset to transparent because recycled views keep their old
                // color.
                if (position == currentPosition) {
                    holder.lyt.setBackgroundColor(Color.parseColor("#88ffffff"));
                } else {
                    holder.lyt.setBackgroundColor(Color.TRANSPARENT);
                }

                return rowView;
            } catch (Exception e) {
                appHandler.saveErrorLog(null, e);
            }
            // If binding throws, the row is returned as far as it got, or null if inflation itself
            // failed.
            return rowView;
        }

        private View newView(ViewGroup parent) {
            // Inflates with attachToRoot false, because the ListView adds the row itself.
            return getLayoutInflater().inflate(layoutId, parent, false);
        }

    }

    private static class ViewHolder {
        TextView label;
        public ImageView icon;
        RelativeLayout lyt;
    }

    // Navigation Drawer Item
    private static class FragmentNavItem {
        private final Class<? extends Fragment> fragmentClass;
        private final Bundle fragmentArgs;
        private final String title;

        FragmentNavItem(String title, Class<? extends Fragment> fragmentClass) {
            this(title, fragmentClass, null);
        }

        FragmentNavItem(String title, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs) {
            this.fragmentClass = fragmentClass;
            this.fragmentArgs = fragmentArgs;
            this.title = title;
        }

        Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        public String getTitle() {
            return title;
        }

        Bundle getFragmentArgs() {
            return fragmentArgs;
        }
    }

    private void loadAds() {
        try {
            // Prime users get no ads of any kind.
            if (cBoxNoticeOk) {
                return;
            }
            // Two flags rotate the ad type, one step per call: call 1 shows a banner and clears
            // isFisttimeAds; call 2 shows a banner and clears isBannerAds; call 3 loads an
            // interstitial and sets isBannerAds again. From then on banner and interstitial
            // alternate.
            boolean isFisttimeAds = prefs.getBoolean("isFisttimeAds", true);
            boolean isBannerAds = prefs.getBoolean("isBannerAds", true);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (isFisttimeAds) {
                Log.e("loadAds", "isFisttimeAds");
                // A spinner that cannot be cancelled covers the screen for one second while the
                // banner request starts.
                startProgressbar();
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                // The banner is added to the main_settings container, which closeAds later
                // detaches it from.
                layoutAds = findViewById(R.id.main_settings);
                layoutAds.addView(adView);
                adView.loadAd(adRequest);
                new Handler().postDelayed(new Runnable() {//keep it show and then removed
                    @Override
                    public void run() {
                        closeProgressbar();
                    }
                }, 1000);
                editor.putBoolean("isFisttimeAds", false);
                editor.commit();
            } else if (isBannerAds) {
                Log.e("loadAds", "isBannerAds");
                startProgressbar();
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                layoutAds = findViewById(R.id.main_settings);
                layoutAds.addView(adView);
                adView.loadAd(adRequest);
                new Handler().postDelayed(new Runnable() {//keep it show and then removed
                    @Override
                    public void run() {
                        closeProgressbar();
                    }
                }, 1000);
                editor.putBoolean("isBannerAds", false);
                editor.commit();
            } else {
                Log.e("loadAds", "mInterstitialAd");
                startProgressbar();
                // The load is asynchronous; the spinner stays up until one of the two callbacks
                // dismisses it.
                InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111", adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                Log.e("loadAds", "onAdLoaded");
                                mInterstitialAd = interstitialAd;
                                closeProgressbar();

                                // The interstitial is shown as soon as it loads, not held for a
                                // later moment.
                                showInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.e("loadAds", "onAdFailedToLoad: " + loadAdError.getMessage());
                                closeProgressbar();
                                mInterstitialAd = null;
                            }
                        });

                // Sets the banner flag again, so the next call shows a banner.
                editor.putBoolean("isBannerAds", true);
                editor.commit();
            }

        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
    }


    /**
     * Swaps fragments based on its position in the drawer menu
     *
     * @param position drawer menu position
     */
    private void selectDrawerItem(int position) {
        try {
            // Set before branching, so action rows also move the highlight even though they change
            // no fragment.
            currentPosition = position;
            if (position == C.LIST_PRIME_UPGRADE) {
                myAlertDialog.dialogPrime(ActivityMain.this);
                return;
            } else if (position == C.LIST_EMAIL_ME) {
                appHandler.sentDeviceInfo("C Notice Logs", null, true);
                return;
            } else if (position == C.LIST_RATE_ME) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/apps/details?id=com.quasatec.notice")));
                return;
            } else if (position != C.LIST_SETTINGS && position != C.LIST_ABOUT_ME) {
                return;
            }

            FragmentNavItem destItem = drawerNavItems.get(currentPosition);
            Fragment fragment;
            // newInstance needs a public no-argument constructor; a failure here is caught and
            // logged through appHandler.
            fragment = destItem.getFragmentClass().newInstance();
            Bundle args = destItem.getFragmentArgs();
            if (args != null) {
                fragment.setArguments(args);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The fragment is tagged with its simple class name; onKeyDown finds the settings
            // screen by the tag "FragmentSettings".
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName()).commit();
            // update selected item and title, then close the drawer
            lvDrawer.setItemChecked(currentPosition, true);
            // The title change and drawer close apply only when a drawer layout exists.
            if (mDrawerLayout != null) {
                setTitle(destItem.getTitle());
                mDrawerLayout.closeDrawer(lvDrawer);
            }
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
    }

    private void startProgressbar() {
        // Dismisses any spinner that is still showing, so overlapping ad loads leave at most one
        // dialog on screen.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        progressBar.setMessage("Loading..");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);//show a progress spinner.
        progressBar.show();//display it
    }

    private void closeProgressbar() {
        try {
            // Any exception from dismiss is printed instead of thrown, so callers in onDestroy and
            // ad callbacks are not interrupted.
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInterstitialAd() {
        // Called only from onAdLoaded right after mInterstitialAd is assigned, so the field is
        // non-null at this point.
        mInterstitialAd.show(this);
    }


    @Override
    public void onLicenseCheckFinished(int responseCode, String info) {
        // Codes 3 and 199 show the error text; 199 also clears the prime flags so the check is
        // retried. Code 99 unlocks prime at once, and any other code goes on to an inventory
        // query.
        if (responseCode == 3) {
            appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: " + responseCode + "/" + info);
            myAlertDialog.alert("In-App Purchase checking error: " + info);
        } else if (responseCode == 199) {
            appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: " + responseCode + "/" + info);
            enablePrimeUpgrade(false);
            myAlertDialog.alert("In-App Purchase checking error: " + info);
        } else if (responseCode == 99) {
            appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: PRIME_USER");
            myAlertDialog.alert(getString(R.string.prime_purchase_verified) + ", " + getString(R.string.all_feature_unlocked));
            enablePrimeUpgrade(true);
        } else {
            appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: Setup successful");
            // The inventory result comes back asynchronously in onQueryInventoryFinished.
            appHandler.queryInventoryAsync(true, null, this);
        }
    }

    /**
     * true marks the user as prime, stops further license checks and removes the banner; false
     * clears prime and turns retries back on. Both fields are persisted together through a fresh
     * editor with a synchronous commit.
     */
    private void enablePrimeUpgrade(boolean enable) {
        if (enable) {
            cBoxNoticeOk = true;
            cBoxNoticeOkReTry = false;
            closeAds();
        } else {
            cBoxNoticeOk = false;
            cBoxNoticeOkReTry = true;
        }
        SharedPreferences.Editor editor = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE).edit();
        editor.putBoolean("cNoticeOk", cBoxNoticeOk);
        editor.putBoolean("cNoticeOkCheckReTry", cBoxNoticeOkReTry);
        editor.commit();
    }

    @Override
    public void onQueryInventoryFinished(int responseCode, Inventory inventory) {
        // A null appHandler means the activity has already been destroyed; this is treated like a
        // failed query.
        if (appHandler == null) {
            enablePrimeUpgrade(false);
            return;
        }
        if (responseCode == 0) {
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory != null ? inventory.getPurchase(SKU_PRIME_UPDATE) : null;
            if (premiumPurchase != null) {
                appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: SKU_PRIME_UPDATE found");
                myAlertDialog.alert(getString(R.string.prime_purchase_verified) + ", " + getString(R.string.all_feature_unlocked));
                enablePrimeUpgrade(true);
            } else {
                // A successful query without the purchase leaves the stored flags as they are.
                appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: Query inventory was successful");
            }
        } else {
            appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: Failed to query inventory: " + responseCode);
            enablePrimeUpgrade(false);
        }
    }

    @Override
    public void onPurchaseFinished(int responseCode, Purchase purchase) {
        appHandler.writeToFile("ActivityMain>onPurchaseFinished: " + responseCode + ", purchase: " + purchase);
        // After onDestroy the purchase result is dropped.
        if (appHandler == null) {
            return;
        }

        // 7: item already owned
        if (responseCode == 7) {
            appHandler.writeToFile("ActivityMain>onPurchaseFinished: Error purchasing: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
            myAlertDialog.alert(getString(R.string.prime_purchase_verified) + ", " + getString(R.string.all_feature_unlocked));
            enablePrimeUpgrade(true);
            return;
        }

        // Any other non-zero code is reported as a cancelled purchase and leaves the flags
        // unchanged.
        if (responseCode != 0) {
            appHandler.writeToFile("ActivityMain>onPurchaseFinished: Error purchasing: " + responseCode);
            myAlertDialog.alert(getString(R.string.purchase_cancel) + ": " + responseCode);
            return;
        }
        appHandler.writeToFile("ActivityMain>onPurchaseFinished: Purchase successful.");

        // A successful purchase of any other SKU is only logged.
        if (purchase.getSku().equals(SKU_PRIME_UPDATE)) {
            // Do we have the premium upgrade?
            appHandler.writeToFile("ActivityMain>onPurchaseFinished: SKU_PRIME_UPDATE");
            myAlertDialog.alert(getString(R.string.purchase_successful_msg) + ", " + getString(R.string.all_feature_unlocked));
            enablePrimeUpgrade(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer first; otherwise it returns to the first drawer row unless
        // the settings fragment is already showing, and only then does default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout != null) {
                if (mDrawerLayout.isDrawerOpen(lvDrawer)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    return true;
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment currentFragmentSettings = fm.findFragmentByTag("FragmentSettings");
                    if (currentFragmentSettings == null) {
                        selectDrawerItem(0);
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout != null) {
                if (mDrawerLayout.isDrawerOpen(lvDrawer)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void listOnClick(int item, int current) {
        if (cBoxNoticeOk) {
            appHandler.writeToFile("ActivityMain>dialogPrime: SKU_PRIME_UPDATE");
            myAlertDialog.alert(getString(R.string.item_already_owned));
            enablePrimeUpgrade(true);
        } else {
            appHandler.launchPurchaseFlow(this, SKU_PRIME_UPDATE, "inapp", 10001, this, "Prime Purchase");
        }
    }


    private boolean isNoticeEnabled() {
        try {
            // The setting lists enabled listener components as package/class entries, so matching
            // the package name followed by "/" finds any of this app's listeners; a null setting
            // throws, is logged, and yields false.
            String notificationListenerString = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
            return notificationListenerString.contains(this.getPackageName() + "/");
        } catch (Exception e) {
            AppHandler appHandler = new AppHandler(this);
            appHandler.saveErrorLog(null, e);
            return false;
        }
    }

    // Check permission at runtime
    private boolean checkPermission(final String permission) {
        final int result = ContextCompat.checkSelfPermission(this, permission);
        // true only when the permission is granted at the moment of the call.
        return result == PackageManager.PERMISSION_GRANTED;
    }

    // Trigger new permission
    private void requestPermission(final String permission) {
        // Request the permission. The result will be received in onRequestPermissionResult().
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST_DATA_STORAGE);
    }

    /**
     * Returns true unconditionally, so the checks in onCreate and onBackPressed never block.
     */
    private boolean checkStoragePermission() {
        return true;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main_slide;
    }
}
