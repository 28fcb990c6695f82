/*
 * Builds and shows Android AlertDialogs for one Context: a plain message box, an upgrade prompt
 * with an image, and two usage dialogs that a "don't show again" checkbox can suppress through a
 * private SharedPreferences file. Each method that shows a dialog stores it in alert, so close()
 * acts only on the most recently shown one. Results reach callers through three small callback
 * interfaces. Errors while building the upgrade prompt or reading the app version are written to
 * AppHandler's error log instead of being thrown.
 */
package com.quasatec.notice.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quasatec.notice.R;

public class MyAlertDialog {
    /**
     * Passed as the callNum argument to OnDialogListener by usage().
     */
    public static final int SIMPLE_DIALOG = 0;

    /**
     * OK and CANCEL equal DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2), and are
     * sent as keyCode by usage().
     */
    public static final int OK = -1;
    public static final int CANCEL = -2;

    /**
     * Only the last dialog created is kept here; showing a new one drops the reference to the
     * previous one.
     */
    private AlertDialog alert;
    private Context context;

    public MyAlertDialog(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when no dialog has been shown yet or the last one is already dismissed.
     */
    public final void close() {
        if (alert != null && alert.isShowing())
            alert.dismiss();
    }

    // Dialog 생성하고 보여주는 메소드
    public final void alert(String message) {
        alert(message, null);
    }

    /**
     * A null ls still leaves a working OK button, which just dismisses the dialog.
     */
    public final void alert(String message, OnClickListener ls) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(android.R.string.ok), ls);
        alert = builder.create();
        alert.show();
    }

    /**
     * optionlistener must not be null, since OK calls listOnClick(0, 0) on it; "later" only closes
     * the dialog. Any exception while building is logged and no dialog appears.
     */
    public final void dialogPrime(final ListOnClickListener optionlistener) {
        try {
            final ScrollView scrollView = new ScrollView(context);
            LinearLayout mainLayout = new LinearLayout(context);
            ImageView img = new ImageView(context);
            // Ten dp converted to pixels, used as equal padding on all four sides.
            int width = C.dpToPx(context, 10);
            // The image spans the full width at a fixed 300dp height; the ScrollView lets it
            // scroll on short screens.
            img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, C.dpToPx(context, 300)));
            img.setImageResource(R.drawable.menu_prime_desc);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setPadding(width, width, width, width);
            mainLayout.addView(img);

            scrollView.addView(mainLayout);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.update_prime));
            builder.setMessage(context.getString(R.string.update_prime_desc));
            builder.setView(scrollView);
            builder.setNegativeButton(context.getString(R.string.later), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(context.getString(android.R.string.ok), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    optionlistener.listOnClick(0, 0);
                }
            });
            alert = builder.create();
            alert.show();
        } catch (Exception e) {
            new AppHandler(context).saveErrorLog(null, e);
        }
    }

    public final void usage(final String prefWindow, final int imageRes, String title, String message, final OnDialogListener l) {
        // Uses the same preferences file as alertUsage, but the key is prefWindow alone, so a
        // ticked box suppresses this dialog across app updates too.
        final SharedPreferences pref = context.getSharedPreferences("com.quasatec.notice.Pref", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        // When the flag is already true, nothing is shown and l is never called.
        if (!pref.getBoolean(prefWindow, false)) {
            final ScrollView scrollView = new ScrollView(context);
            LinearLayout mainLayout = new LinearLayout(context);
            ImageView img = new ImageView(context);
            TextView textView = new TextView(context);
            final CheckBox cBox = new CheckBox(context);
            int width = C.dpToPx(context, 10);

            // The trailing newline leaves a blank line below the message.
            textView.setText(message + "\n");
            textView.setPadding(width, width, 0, 0);

            cBox.setText(context.getString(R.string.don_t_show_again));
            cBox.setPadding(width, 0, 0, 0);

            mainLayout.setGravity(Gravity.CENTER);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setPadding(width, width, width, width);
            // Here the checkbox sits above the image and text, unlike in alertUsage.
            mainLayout.addView(cBox);
            // An imageRes of 0 means no image is added.
            if (imageRes != 0) {
                img.setLayoutParams(new LinearLayout.LayoutParams(C.dpToPx(context, 250), C.dpToPx(context, 200)));
                img.setImageResource(imageRes);
                mainLayout.addView(img);
            }
            mainLayout.addView(textView);

            scrollView.addView(mainLayout);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // A null title falls back to the rate string.
            if (title == null) {
                builder.setTitle(context.getString(R.string.rate));
            } else {
                builder.setTitle(title);
            }
            builder.setView(scrollView);
            builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons save the checkbox state, so the dialog returns next time unless
                    // the box was ticked when a button was pressed.
                    editor.putBoolean(prefWindow, cBox.isChecked());
                    editor.apply();
                    if (l != null) {
                        l.onDialogClickListener(SIMPLE_DIALOG, OK);
                    }
                }
            });
            builder.setNegativeButton(R.string.later, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editor.putBoolean(prefWindow, cBox.isChecked());
                    // commit() writes synchronously, while the OK path uses apply(), which writes
                    // in the background; both persist the same flag.
                    editor.commit();
                    if (l != null) {
                        l.onDialogClickListener(SIMPLE_DIALOG, CANCEL);
                    }
                }
            });
            alert = builder.create();
            alert.show();
        }
    }

    public final void alertUsage(String prefWindow, int imageRes, String message) {
        alertUsage(prefWindow, imageRes, message, null);
    }

    /**
     * The preference key joins prefWindow and the version name. For example, "main" with version
     * "1.2" gives "main1.2", so a ticked box hides the dialog only until versionName changes.
     */
    public final void alertUsage(final String prefWindow, final int imageRes, final String message, final OnDialogClickListener listener) {
        final SharedPreferences pref = context.getSharedPreferences("com.quasatec.notice.Pref", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        final String version = getAppVersion();
        // If the version lookup failed, version is "" and the key is prefWindow alone.
        if (!pref.getBoolean(prefWindow + version, false)) {
            final ScrollView scrollView = new ScrollView(context);
            LinearLayout mainLayout = new LinearLayout(context);
            ImageView img = new ImageView(context);
            TextView textView = new TextView(context);
            final CheckBox cBox = new CheckBox(context);
            int width = C.dpToPx(context, 10);

            img.setLayoutParams(new LinearLayout.LayoutParams(C.dpToPx(context, 250), C.dpToPx(context, 200)));
            img.setImageResource(imageRes);

            textView.setText(message);
            textView.setPadding(width, width, 0, 0);

            cBox.setText(R.string.don_t_show_again);
            cBox.setPadding(width, 0, 0, 0);

            mainLayout.setGravity(Gravity.CENTER);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setPadding(width, width, width, width);
            mainLayout.addView(img);
            mainLayout.addView(textView);
            // Here the checkbox comes last, after the image and message.
            mainLayout.addView(cBox);

            scrollView.addView(mainLayout);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Unlike usage(), the title is fixed and the image is always added, so imageRes should
            // name a real drawable.
            builder.setTitle(R.string.window_usage);
            builder.setView(scrollView);
            builder.setPositiveButton(context.getString(android.R.string.ok), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK records the checkbox; leaving through the back key or close() saves
                    // nothing, so the dialog shows again.
                    editor.putBoolean(prefWindow + version, cBox.isChecked());
                    editor.apply();
                    // The dismissal that follows OK must not answer false as well.
                    ((AlertDialog) dialog).setOnDismissListener(null);
                    if (listener != null) {
                        listener.onDialogClickListener(true);
                    }
                }
            });
            // This runs on the back key or close(), which deliver false.
            builder.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface sdialog) {
                    if (listener != null) {
                        listener.onDialogClickListener(false);
                    }
                }
            });
            alert = builder.create();
            alert.show();
        } else {
            if (listener != null) {
                listener.onDialogClickListener(true);
            }
        }
    }

    /**
     * Returns the installed versionName, or "" after logging when the package lookup throws
     * NameNotFoundException.
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            new AppHandler(context).saveErrorLog(null, e);
        }
        return version;
    }

    /**
     * Receives SIMPLE_DIALOG as callNum and OK or CANCEL as keyCode from usage().
     */
    public interface OnDialogListener {
        void onDialogClickListener(int callNum, int keyCode);
    }

    /**
     * dialogPrime always passes 0 for both arguments.
     */
    public interface ListOnClickListener {
        void listOnClick(int which, int position);
    }

    /**
     * ok is true for the OK button or a suppressed dialog, false for any other dismissal.
     */
    public interface OnDialogClickListener {
        void onDialogClickListener(boolean ok);
    }
}
