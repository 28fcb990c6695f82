/*
 * A settings screen that shows the app's preferences as checkboxes, radio buttons, text fields and
 * seek bars, and writes them back to the private preferences file "com.quasatec.notice.Pref".
 * onActivityCreated finds every widget and wires its listeners. onResume fills the widgets from
 * preferences, and onPause (plus a few listeners and activity results) writes them back, so the
 * widgets are the working copy between those two points. Radio buttons are grouped by hand: each
 * click listener unchecks its siblings. Notification-listener settings, device admin and the app
 * list selector are opened with request codes and answered in onActivityResult.
 */
package com.quasatec.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quasatec.notice.utils.AppHandler;
import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.DeviceAdminHandler;
import com.quasatec.notice.utils.MyAlertDialog;

/**
 * Fragment for the settings screen; it also receives the yes/no answer of the enable-notice dialog
 * through onDialogClickListener.
 */
public class FragmentSettings extends Fragment implements MyAlertDialog.OnDialogClickListener {
    /**
     * Request codes passed to startActivityForResult; their distinct values let onActivityResult
     * tell which screen returned.
     */
    private static final int ENABLE_STATUSBAR_NOTICES = 1;
    private static final int PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW = 2;
    private static final int APPLIST_SELECTOR = 3;
    private static final int DEVICE_ADMIN = 4;

    private Context context;
    private View viewMain;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private DeviceAdminHandler deviceAdminHandler;
    /**
     * The host activity cast to ActivityMain in onAttach; it is called as listOnClick(0, 0) after
     * an "upgradePrime" result and is handed to dialogPrime.
     */
    private MyAlertDialog.ListOnClickListener listener;
    private MyAlertDialog myAlertDialog;
    private LinearLayout lytSelectNoticeApps, lytTurnScreenOn, lytAutoPosition, lytGroupApps, lyt3DotsIcon, lytActionIcon, lytDisplayPopupWindow, lytEnableNotification, lytHorizontalView, lytClockerHide, lytRoundedAppIcon, lytDirectOpenApp, lytShowOngoingApps;
    private RadioButton rBtnIconSizeSmall, rBtnIconSizeMidium, rBtnIconSizeLarge;
    private RadioButton rBtnNoticeListIcon, rBtnNoticeIndividualIcon;
    private RadioButton rBtnCountPositionLeft, rBtnCountPositionRight;
    private RadioButton rBtnLightTheme, rBtnDarkTheme, rBtnSystemTheme;
    private CheckBox cBoxEnableNotification, cBoxTurnScreenOn, cBoxAutoPosition, cBoxGroupApps, cBox3DotsIcon, cBoxActionIcon, cBoxDisplayPopupWindow, cBoxHorizontalView, cBoxClockerHide, cBoxRoundedAppIcon, cBoxDirectOpenApp, cBoxShowOngoingApps;
    private EditText eTextScreenTimeOut, eTextAutoVisibilityTime;
    private SeekBar sBarAutoVisibilityOpacity, sBarWindowOpacity;
    /**
     * Copy of the "cNoticeOk" preference, re-read on every click of the individual-icon radio
     * button rather than loaded once.
     */
    private boolean cBoxFloatingOk;


    /**
     * The state is re-read after a system screen returns, because the user may have changed it
     * there; each checkbox is set before saveSettings so the saved values match the screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ENABLE_STATUSBAR_NOTICES:
                // Enabled: the box is kept checked and saved, and a toast asks for the overlay
                // permission when checkSystemWindowPermission returns false.
                if(C.isNoticeEnabled(getActivity())){
                    cBoxEnableNotification.setChecked(true);
                    saveSettings();
                    if(!checkSystemWindowPermission())
                        Toast.makeText(context, R.string.system_window_permission_need, Toast.LENGTH_LONG).show();
                }else{
                    // Not enabled: the screen-on option is cleared too and device admin is
                    // removed, so no admin stays active for a feature that is off.
                    cBoxEnableNotification.setChecked(false);
                    cBoxTurnScreenOn.setChecked(false);
                    deviceAdminHandler.removeAdmin();
                    saveSettings();
                }

                break;
            case PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW:
                if(!checkSystemWindowPermission())
                    Toast.makeText(context, R.string.system_window_permission_need, Toast.LENGTH_LONG).show();

                break;
            case APPLIST_SELECTOR:
                // A result with "upgradePrime" set to true forwards to the host as listOnClick(0,
                // 0); a null intent, as when the selector closes without setting a result, shows
                // the usage tips instead.
                if(data != null) {
                    if(data.getBooleanExtra("upgradePrime", false))
                        listener.listOnClick(0, 0);
                }else{
                    showAlertUsage();
                }

                break;
            case DEVICE_ADMIN:
                // Only RESULT_OK keeps the screen-on box checked and shows the follow-up
                // explanation; any other result unchecks it, and that state is saved on the next
                // pause.
                if(resultCode == Activity.RESULT_OK) {
                    myAlertDialog.alert(context.getString(R.string.device_admin_desc2));
                }else {
                    cBoxTurnScreenOn.setChecked(false);
                }

                break;
        }
    }

    /**
     * Fails with ClassCastException when the host is not an ActivityMain, because listener is
     * called later and must be set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            listener = (ActivityMain)activity;
        }catch (ClassCastException e) {
            new AppHandler(context).saveErrorLog(null, e);
            throw new ClassCastException(activity.toString() +" must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity is kept as the context used by every later method, including the
        // cast to Activity in onActivityCreated.
        context = getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewMain = inflater.inflate(R.layout.fragment_settings, container, false);

        return viewMain;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // Reads and writes go to the same file name, so keys written by saveSettings are the
            // ones loadSettings reads back.
            prefs = context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
            editor = context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE).edit();
            deviceAdminHandler = new DeviceAdminHandler(context);
            myAlertDialog = new MyAlertDialog(context);

            lytEnableNotification = viewMain.findViewById(R.id.lytEnableNotification);
            lytSelectNoticeApps = viewMain.findViewById(R.id.lytSelectNoticeApps);
            lytTurnScreenOn = viewMain.findViewById(R.id.lytTurnScreenOn);
            lytAutoPosition = viewMain.findViewById(R.id.lytAutoPosition);
            lytGroupApps = viewMain.findViewById(R.id.lytGroupApps);
            lyt3DotsIcon = viewMain.findViewById(R.id.lyt3DotsIcon);
            lytActionIcon = viewMain.findViewById(R.id.lytActionIcon);
            lytDisplayPopupWindow = viewMain.findViewById(R.id.lytDisplayPopupWindow);
            lytShowOngoingApps = viewMain.findViewById(R.id.lytShowOngoingApps);
            lytDirectOpenApp = viewMain.findViewById(R.id.lytDirectOpenApp);
            lytHorizontalView = viewMain.findViewById(R.id.lytHorizontalView);
            lytRoundedAppIcon = viewMain.findViewById(R.id.lytRoundedAppIcon);
            lytClockerHide = viewMain.findViewById(R.id.lytClockerHide);
            cBoxEnableNotification = viewMain.findViewById(R.id.cBoxEnableNotification);
            cBoxTurnScreenOn = viewMain.findViewById(R.id.cBoxTurnScreenOn);
            cBoxAutoPosition = viewMain.findViewById(R.id.cBoxAutoPosition);
            cBoxGroupApps = viewMain.findViewById(R.id.cBoxGroupApps);
            cBox3DotsIcon = viewMain.findViewById(R.id.cBox3DotsIcon);
            cBoxActionIcon = viewMain.findViewById(R.id.cBoxActionIcon);
            cBoxDisplayPopupWindow = viewMain.findViewById(R.id.cBoxDisplayPopupWindow);
            cBoxShowOngoingApps = viewMain.findViewById(R.id.cBoxShowOngoingApps);
            cBoxDirectOpenApp = viewMain.findViewById(R.id.cBoxDirectOpenApp);
            cBoxHorizontalView = viewMain.findViewById(R.id.cBoxHorizontalView);
            cBoxRoundedAppIcon = viewMain.findViewById(R.id.cBoxRoundedAppIcon);
            cBoxClockerHide = viewMain.findViewById(R.id.cBoxClockerHide);
            rBtnLightTheme = viewMain.findViewById(R.id.rBtnLightTheme);
            rBtnDarkTheme = viewMain.findViewById(R.id.rBtnDarkTheme);
            rBtnSystemTheme = viewMain.findViewById(R.id.rBtnSystemTheme);
            rBtnIconSizeSmall = viewMain.findViewById(R.id.rBtnIconSizeSmall);
            rBtnIconSizeMidium = viewMain.findViewById(R.id.rBtnIconSizeMidium);
            rBtnIconSizeLarge = viewMain.findViewById(R.id.rBtnIconSizeLarge);
            rBtnNoticeListIcon = viewMain.findViewById(R.id.rBtnNoticeListIcon);
            rBtnNoticeIndividualIcon = viewMain.findViewById(R.id.rBtnNoticeIndividualIcon);
            rBtnCountPositionLeft = viewMain.findViewById(R.id.rBtnCountPositionLeft);
            rBtnCountPositionRight = viewMain.findViewById(R.id.rBtnCountPositionRight);
            eTextScreenTimeOut = viewMain.findViewById(R.id.eTextScreenTimeOut);
            eTextAutoVisibilityTime = viewMain.findViewById(R.id.eTextAutoVisibilityTime);
            sBarAutoVisibilityOpacity = viewMain.findViewById(R.id.sBarAutoVisibilityOpacity);
            sBarWindowOpacity = viewMain.findViewById(R.id.sBarWindowOpacity);

            // Listeners are wired only after every findViewById above, because the anonymous
            // listeners read these fields when they fire.
            onClick();

            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Runs after prefs and myAlertDialog are set, since promoteRating reads a preference
            // and shows its prompt through the dialog.
            promoteRating();

            // The group-apps row is hidden when C.isAndroid(Build.VERSION_CODES.N) returns false.
            if(!C.isAndroid(Build.VERSION_CODES.N)) lytGroupApps.setVisibility(View.GONE);

        }catch (Exception e) {
            new AppHandler(context).saveErrorLog(null, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the widgets after a return from the settings, device
        // admin or selector screens.
        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are committed before C.setExpandIconList is called and before the dialog is
        // closed.
        saveSettings();
        C.setExpandIconList(context, true);
        myAlertDialog.close();
    }

    private void loadSettings(){
        // When the key is absent, as on first run, the enable box falls back to the value of
        // C.isNoticeEnabled.
        cBoxEnableNotification.setChecked( prefs.getBoolean("cBoxEnableNotification", C.isNoticeEnabled(getActivity())) );
        // In each radio group exactly one default is true: system theme, small icons, list icon
        // and left count. A first run therefore shows one selection per group.
        rBtnLightTheme.setChecked( prefs.getBoolean("rBtnLightTheme", false) );
        rBtnDarkTheme.setChecked( prefs.getBoolean("rBtnDarkTheme", false) );
        rBtnSystemTheme.setChecked( prefs.getBoolean("rBtnSystemTheme", true) );
        rBtnIconSizeSmall.setChecked( prefs.getBoolean("rBtnIconSizeSmall", true) );
        rBtnIconSizeMidium.setChecked( prefs.getBoolean("rBtnIconSizeMidium", false) );
        rBtnIconSizeLarge.setChecked( prefs.getBoolean("rBtnIconSizeLarge", false) );
        rBtnNoticeListIcon.setChecked( prefs.getBoolean("rBtnNoticeListIcon", true) );
        rBtnNoticeIndividualIcon.setChecked( prefs.getBoolean("rBtnNoticeIndividualIcon", false) );
        rBtnCountPositionLeft.setChecked( prefs.getBoolean("rBtnCountPositionLeft", true) );
        rBtnCountPositionRight.setChecked( prefs.getBoolean("rBtnCountPositionRight", false) );
        cBoxTurnScreenOn.setChecked( prefs.getBoolean("cBoxTurnScreenOn", false) );
        cBoxAutoPosition.setChecked( prefs.getBoolean("cBoxAutoPosition", true) );
        cBoxGroupApps.setChecked( prefs.getBoolean("cBoxGroupApps", true) );
        cBox3DotsIcon.setChecked( prefs.getBoolean("cBox3DotsIcon", false) );
        cBoxActionIcon.setChecked( prefs.getBoolean("cBoxActionIcon", false) );
        cBoxDisplayPopupWindow.setChecked( prefs.getBoolean("cBoxDisplayPopupWindow", false) );
        cBoxShowOngoingApps.setChecked( prefs.getBoolean("cBoxShowOngoingApps", false) );
        cBoxDirectOpenApp.setChecked( prefs.getBoolean("cBoxDirectOpenApp", false) );
        cBoxRoundedAppIcon.setChecked( prefs.getBoolean("cBoxRoundedAppIcon", false) );
        cBoxHorizontalView.setChecked( prefs.getBoolean("cBoxHorizontalView", false) );
        cBoxClockerHide.setChecked( prefs.getBoolean("cBoxClockerHide", false) );

        // The stored screen-on value is used only while device admin is still active, so admin
        // revoked elsewhere shows the box unchecked.
        if(deviceAdminHandler.isDeviceAdminActive())
            cBoxTurnScreenOn.setChecked(prefs.getBoolean("cBoxTurnScreenOn", false));
        else
            cBoxTurnScreenOn.setChecked(false);

        // Stored ints become text through string concatenation; the defaults are 5 for screen
        // timeout and 10 for auto visibility.
        eTextScreenTimeOut.setText(prefs.getInt("eTextScreenTimeOut", 5) +"");
        eTextAutoVisibilityTime.setText(prefs.getInt("eTextAutoVisibilityTime", 10) +"");
        // Progress is in steps of ten percent, as the release toasts show: the default 2 reads as
        // 20% and 8 as 80%.
        sBarAutoVisibilityOpacity.setProgress(prefs.getInt("sBarAutoVisibilityOpacity", 2));
        sBarWindowOpacity.setProgress(prefs.getInt("sBarWindowOpacity", 8));
    }

    private void onClick(){
        // Each row forwards taps to its checkbox with performClick, which toggles the box and also
        // runs the box's own listener, so a row tap and a box tap behave the same.
        lytEnableNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxEnableNotification.performClick();
            }
        });

        lytSelectNoticeApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Apps can be picked only once the enable box is checked; otherwise the tap is
                // turned into a click on that box, which checks it and shows its dialog.
                if(cBoxEnableNotification.isChecked())
                    openAppListSelector();
                else
                    cBoxEnableNotification.performClick();
            }
        });

        lytTurnScreenOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxTurnScreenOn.performClick();
            }
        });

        lytAutoPosition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxAutoPosition.performClick();
            }
        });

        lytGroupApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxGroupApps.performClick();
            }
        });

        lyt3DotsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBox3DotsIcon.performClick();
            }
        });

        lytActionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxActionIcon.performClick();
            }
        });

        lytDisplayPopupWindow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxDisplayPopupWindow.performClick();
            }
        });

        lytShowOngoingApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxShowOngoingApps.performClick();
            }
        });

        lytDirectOpenApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxDirectOpenApp.performClick();
            }
        });

        lytRoundedAppIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxRoundedAppIcon.performClick();
            }
        });

        lytHorizontalView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxHorizontalView.performClick();
            }
        });

        lytClockerHide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cBoxClockerHide.performClick();
            }
        });

        cBoxEnableNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isChecked already holds the new state here. Checked shows the usage dialog with
                // this fragment as callback; unchecked opens listener settings only while notices
                // are still enabled, and saves at once.
                if (cBoxEnableNotification.isChecked())
                    myAlertDialog.alertUsage("cBoxEnableNotificationDialog", R.drawable.reminder_notice, context.getString(R.string.enable_notice_desc), FragmentSettings.this);
                else {
                    //Turn OFF
                    if (C.isNoticeEnabled(getActivity())) {
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivityForResult(intent, ENABLE_STATUSBAR_NOTICES);
                    }
                    saveSettings();
                }
            }
        });

        // Manual grouping: the clicked button is checked by the widget itself, and its listener
        // clears the other two. For example, Dark clears Light and System.
        rBtnLightTheme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnDarkTheme.setChecked(false);
                rBtnSystemTheme.setChecked(false);
            }
        });

        rBtnDarkTheme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnLightTheme.setChecked(false);
                rBtnSystemTheme.setChecked(false);
            }
        });

        rBtnSystemTheme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnLightTheme.setChecked(false);
                rBtnDarkTheme.setChecked(false);
            }
        });

        rBtnIconSizeSmall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnIconSizeMidium.setChecked(false);
                rBtnIconSizeLarge.setChecked(false);
            }
        });

        rBtnIconSizeMidium.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnIconSizeSmall.setChecked(false);
                rBtnIconSizeLarge.setChecked(false);
            }
        });

        rBtnIconSizeLarge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnIconSizeSmall.setChecked(false);
                rBtnIconSizeMidium.setChecked(false);
            }
        });

        // Choosing list mode also shows the tips for that mode through showAlertUsage.
        rBtnNoticeListIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnNoticeIndividualIcon.setChecked(false);
                showAlertUsage();
            }
        });

        rBtnNoticeIndividualIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Individual mode is allowed only when "cNoticeOk" is true. Otherwise the check is
                // undone and dialogPrime is shown, leaving list mode as the selection.
                cBoxFloatingOk = prefs.getBoolean("cNoticeOk", false);
                if (cBoxFloatingOk) {
                    rBtnNoticeListIcon.setChecked(false);
                    showAlertUsage();
                } else {
                    rBtnNoticeIndividualIcon.setChecked(false);
                    myAlertDialog.dialogPrime(listener);
                }
            }
        });

        rBtnCountPositionLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnCountPositionRight.setChecked(false);
            }
        });

        rBtnCountPositionRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rBtnCountPositionLeft.setChecked(false);
            }
        });

        cBoxTurnScreenOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checking asks for device admin with DEVICE_ADMIN only when it is not already
                // active, and the answer arrives in onActivityResult; unchecking removes admin at
                // once.
                if(cBoxTurnScreenOn.isChecked()) {
                    if(!deviceAdminHandler.isDeviceAdminActive())
                        deviceAdminHandler.activateAdmin(FragmentSettings.this, DEVICE_ADMIN);
                } else
                    deviceAdminHandler.removeAdmin();
            }
        });

        eTextScreenTimeOut.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

            // Each edit is checked against a 30-second maximum. For example, typing "45" shows a
            // toast and clears the field.
            public void afterTextChanged(Editable s) {
                checkMaxTime(eTextScreenTimeOut, 5, 30);
            }
        });

        eTextAutoVisibilityTime.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

            public void afterTextChanged(Editable s) {
                // Same check with a lower bound of 0, which only saveMaxTime applies when saving.
                checkMaxTime(eTextAutoVisibilityTime, 0, 30);
            }
        });

        sBarAutoVisibilityOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seek) {

            }

            // The percentage is shown only when the thumb is released; a progress of 3 reads
            // "30%". Nothing is saved here, since the bar is read in saveSettings.
            public void onStopTrackingTouch(SeekBar seek) {
                Toast.makeText(context, seek.getProgress()*10 +"%", Toast.LENGTH_SHORT).show();
            }
        });

        sBarWindowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seek) {

            }

            public void onStopTrackingTouch(SeekBar seek) {
                Toast.makeText(context, seek.getProgress()*10 +"%", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when the rating prompt was shown; false means the "promoteRating" flag is
     * set or the grace period has not passed.
     */
    private boolean promoteRating() {
        if(prefs.getBoolean("promoteRating", false)) return false;

        long currentTime = System.currentTimeMillis();

        try {
            // The time since the last install or update decides the wait: 48*60*60*1000L is
            // 172,800,000 ms. If the package lookup fails, the wait check is skipped and the
            // prompt is shown.
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            // wait 48 hours after the last install or update
            if((currentTime - lastUpdateTime) < 48*60*60*1000L) return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        myAlertDialog.usage("promoteRating", 0, "Please Rate Me", "If you are enjoying C Notice, please consider to put your RATE and REVIEW in Play Store :)\n\nYour support is a very important motivation for me keep C Notice development moving..\n\nThank you very much!", new MyAlertDialog.OnDialogListener() {
            @Override
            public void onDialogClickListener(int id, int whichButton) {
                // Only the OK button opens the store page.
                if (whichButton == MyAlertDialog.OK) {
                    // A market: URI built from this package name opens the app's store page.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    startActivity(intent);
                }
            }
        });

        return true;
    }

    /**
     * Only the upper bound is enforced while typing. Empty text is skipped, and text that is not a
     * number is logged instead of thrown.
     */
    private void checkMaxTime(EditText eTextMaxTime, int iMin, int iMax) {
        try {
            if (!eTextMaxTime.getText().toString().equals("")) {
                if (Integer.parseInt(eTextMaxTime.getText().toString()) > iMax) {
                    Toast.makeText(context, getString(R.string.maximum) + " " + iMax + " " + getString(R.string.sec), Toast.LENGTH_SHORT).show();
                    // Clearing the field fires afterTextChanged again with empty text, which
                    // returns at once, so the watcher does not loop.
                    eTextMaxTime.setText("");
                }
            }
        }catch (NumberFormatException e) {
            new AppHandler(context).saveErrorLog(null, e);
        }
    }

    /**
     * Writes every widget to preferences; commit writes synchronously, so the values are stored
     * before onPause returns or before a result is handled further.
     */
    private void saveSettings() {
        editor.putBoolean("cBoxEnableNotification", cBoxEnableNotification.isChecked());
        editor.putBoolean("cBoxTurnScreenOn", cBoxTurnScreenOn.isChecked());
        editor.putBoolean("cBoxAutoPosition", cBoxAutoPosition.isChecked());
        editor.putBoolean("cBoxGroupApps", cBoxGroupApps.isChecked());
        editor.putBoolean("cBox3DotsIcon", cBox3DotsIcon.isChecked());
        editor.putBoolean("cBoxActionIcon", cBoxActionIcon.isChecked());
        editor.putBoolean("cBoxDisplayPopupWindow", cBoxDisplayPopupWindow.isChecked());
        editor.putBoolean("cBoxShowOngoingApps", cBoxShowOngoingApps.isChecked());
        editor.putBoolean("cBoxDirectOpenApp", cBoxDirectOpenApp.isChecked());
        editor.putBoolean("cBoxRoundedAppIcon", cBoxRoundedAppIcon.isChecked());
        editor.putBoolean("cBoxHorizontalView", cBoxHorizontalView.isChecked());
        editor.putBoolean("cBoxClockerHide", cBoxClockerHide.isChecked());
        editor.putBoolean("rBtnLightTheme", rBtnLightTheme.isChecked());
        editor.putBoolean("rBtnDarkTheme", rBtnDarkTheme.isChecked());
        editor.putBoolean("rBtnSystemTheme", rBtnSystemTheme.isChecked());
        editor.putBoolean("rBtnIconSizeSmall", rBtnIconSizeSmall.isChecked());
        editor.putBoolean("rBtnIconSizeMidium", rBtnIconSizeMidium.isChecked());
        editor.putBoolean("rBtnIconSizeLarge", rBtnIconSizeLarge.isChecked());
        editor.putBoolean("rBtnNoticeListIcon", rBtnNoticeListIcon.isChecked());
        editor.putBoolean("rBtnNoticeIndividualIcon", rBtnNoticeIndividualIcon.isChecked());
        editor.putBoolean("rBtnCountPositionLeft", rBtnCountPositionLeft.isChecked());
        editor.putBoolean("rBtnCountPositionRight", rBtnCountPositionRight.isChecked());
        // The stored size is derived from the radio group by getIconSize, alongside the raw button
        // states.
        editor.putInt("iconSize", getIconSize());
        // Values below the default are raised to it: screen timeout "3" saves 5, and an empty
        // field saves the default 5.
        editor.putInt("eTextScreenTimeOut", saveMaxTime(eTextScreenTimeOut, 5));
        editor.putInt("eTextAutoVisibilityTime", saveMaxTime(eTextAutoVisibilityTime, 0));
        editor.putInt("sBarAutoVisibilityOpacity", sBarAutoVisibilityOpacity.getProgress());
        editor.putInt("sBarWindowOpacity", sBarWindowOpacity.getProgress());

        editor.commit();
    }

    /**
     * Returns true unless C.isAndroid(Build.VERSION_CODES.M) is true and Settings.canDrawOverlays
     * reports the permission missing.
     */
    private boolean checkSystemWindowPermission() {
        boolean canDrawOverlays = true;

        // Before API 23 overlays are granted at install, so canDrawOverlays stays true.
        if(C.isAndroid(Build.VERSION_CODES.M))
            canDrawOverlays = Settings.canDrawOverlays(context);

        return canDrawOverlays;
    }

    private void requestSystemWindowPermission(String cause) {
        Log.e("requestSystemWindowPermission", cause);
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW);
    }

    private void openAppListSelector() {
        // The selector's reply is handled in the APPLIST_SELECTOR case of onActivityResult.
        Intent intent = new Intent(context, ListAppsSelector.class);
        startActivityForResult(intent, APPLIST_SELECTOR);
    }

    private void showAlertUsage() {
        // The tips follow the checked mode: five numbered tips for list mode, two for individual
        // mode, each under its own dialog id.
        if(rBtnNoticeListIcon.isChecked()){
            String desc = "1) "+ context.getString(R.string.tips00) +"\n"
                    +"2) "+ context.getString(R.string.tips01) +"\n"
                    +"3) "+ context.getString(R.string.tips02) +"\n"
                    +"4) "+ context.getString(R.string.tips03) +"\n"
                    +"5) "+ context.getString(R.string.tips04);
            myAlertDialog.alertUsage("rBtnNoticeListIcon", R.drawable.wondow_use2, desc);
        } else {
            String desc = "1) " + context.getString(R.string.tips10) + "\n"
                    + "2) " + context.getString(R.string.tips11);
            myAlertDialog.alertUsage("rBtnNoticeIndividualIcon", R.drawable.wondow_use1, desc);
        }
    }

    private int getIconSize() {
        // Falls back to the large height when neither small nor medium is checked; for example,
        // medium checked gives C.NOTICE_ICON_HEIGHT_MIDIUM.
        int iconSize = C.NOTICE_ICON_HEIGHT_LARGE;

        if(rBtnIconSizeSmall.isChecked())
            iconSize = C.NOTICE_ICON_HEIGHT_SMALL;
        else if(rBtnIconSizeMidium.isChecked())
            iconSize = C.NOTICE_ICON_HEIGHT_MIDIUM;

        return iconSize;
    }

    private int saveMaxTime(EditText eTextMaxTime, int iDefaultMaxTime) {
        // A parse failure keeps the default. For example, auto visibility "-4" saves 0, "abc" is
        // logged and saves 0, and "12" saves 12.
        int iNewMaxTime = iDefaultMaxTime;

        try {
            iNewMaxTime = Integer.parseInt(eTextMaxTime.getText().toString());
            iNewMaxTime = iNewMaxTime < iDefaultMaxTime ? iDefaultMaxTime : iNewMaxTime;
        }catch (NumberFormatException e) {
            new AppHandler(context).saveErrorLog(null, e);
        }

        return iNewMaxTime;
    }

    /**
     * Answer from the enable-notice dialog. Yes opens listener settings if access is missing. No
     * unchecks the box while access is missing, which is saved on the next pause.
     */
    public void onDialogClickListener(boolean positive) {
        if(positive)
            enableNoticeDialog();
        else if (!C.isNoticeEnabled(getActivity()))
            cBoxEnableNotification.setChecked(false);
    }

    /**
     * Does nothing when notices are already enabled, leaving the box checked without opening
     * settings.
     */
    private void enableNoticeDialog() {
        if (!C.isNoticeEnabled(getActivity())) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivityForResult(intent, ENABLE_STATUSBAR_NOTICES);
        }
    }
}
