/*
 * An abstract overlay window that subclasses attach through the WindowManager to show notices: a
 * vertical column of side icons that can expand into a notice-info panel. The constructor loads
 * display settings from shared preferences once and adds the side-icon column; subclasses supply
 * setupNoticeLayout and loadPosition and must assign windowPr, lytNoticeInfo,
 * lytNoticeInfoContent, imgShowMoreMsg and infoApp before the helpers that read them run. Window
 * positions are saved in portrait-based coordinates under separate expand and collapse keys. User
 * actions such as open, reply and dismiss become broadcasts with a "noticeCommand" extra,
 * addressed to the action named by the package name plus ".mNOTICE_LISTENER_SERVICE".
 */
package com.quasatec.notice;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.quasatec.notice.utils.AppHandler;
import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.InfoAppsSelection;
import com.quasatec.notice.utils.MyNoticeLayout;
import com.quasatec.notice.utils.NoticeListHandler;

import java.util.ArrayList;

import org.jsoup.internal.StringUtil;

/**
 * Subclasses build the actual notice views; this class supplies shared positioning, broadcasting,
 * action-row and keyboard helpers that act on the fields below.
 */
public abstract class BaseFloating extends LinearLayout {

    protected Context context;

    protected AppHandler appHandler;

    protected WindowManager windowManager;

    /**
     * Layout params of this overlay; x and y are the window position in pixels. This class assigns
     * it only in handleKeyBoard, so savePosition, autoPosition and updateLayout depend on a
     * subclass setting it first.
     */
    protected WindowManager.LayoutParams windowPr;

    protected boolean isWindowMoved = false;

    protected SharedPreferences prefs;

    protected SharedPreferences.Editor editor;

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the view must be
     * built on a thread with a Looper, normally the main thread; startRunnable and stopRunnable
     * both use this one instance.
     */
    protected Handler handler = new Handler();

    protected static final int TOUCH_GAP = 2;   //2 pixel

    protected float STARTING_X, STARTING_Y;

    protected float STARTING_RAW_X, STARTING_RAW_Y;

    /**
     * Last orientation seen, kept so onConfigurationChanged reloads the position only on a real
     * rotation and not on other configuration changes.
     */
    protected int orientation;

    /*UI Components*/
    protected CardView cardView;

    protected LinearLayout lytSideIcons;

    protected ImageView imgMoveIcon;

    protected LinearLayout lytNoticeInfo, lytNoticeInfoContent;

    protected ImageView imgShowMoreMsg;

    protected MyNoticeLayout lytNotice;

    protected InfoAppsSelection infoApp;

    protected ArrayList<InfoAppsSelection> mPendingNoticeList;

    protected NoticeListHandler noticeListHandler;

    /*Settings*/
    protected boolean cBoxAutoPosition = false, cBoxDisplayPopupWindow = false,
            cBoxDirectOpenApp = false, cBoxHorizontalView = false, cBoxActionIcon = false;

    /**
     * Read once in loadSettings. In setAlphaView an eTextAutoVisibilityTime of 0 or an
     * sBarAutoVisibilityOpacity of 10 disables fading, and an opacity of 0 hides the window
     * instead of fading it.
     */
    protected int eTextAutoVisibilityTime, sBarAutoVisibilityOpacity, iconSize;

    public BaseFloating(Context context, WindowManager windowManager) {
        super(context);

        this.context = context;
        this.appHandler = new AppHandler(context);
        this.windowManager = windowManager;

        // Both calls name the same preferences file, so values written through editor are the ones
        // prefs reads back.
        this.prefs = context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
        this.editor = context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE).edit();

        // Captured at construction so the first rotation afterwards is detected by comparison in
        // onConfigurationChanged.
        orientation = getResources().getConfiguration().orientation;
        loadSettings();

        //Setup floating notice Layout
        setOrientation(LinearLayout.VERTICAL);

        lytNotice = new MyNoticeLayout(context);
        noticeListHandler = new NoticeListHandler(context);

        // Animates children being added to or removed from the side-icon column.
        LayoutTransition layoutTransition = new LayoutTransition();

        lytSideIcons = lytSideIcons();
        lytSideIcons.setLayoutTransition(layoutTransition);
        addView(lytSideIcons);

    }

    /**
     * Settings are read only here, so preference changes made later do not reach an existing
     * instance; defaults apply when a key was never written.
     */
    private void loadSettings(){

        cBoxAutoPosition = prefs.getBoolean("cBoxAutoPosition", true);
        cBoxDisplayPopupWindow = prefs.getBoolean("cBoxDisplayPopupWindow", false);
        cBoxDirectOpenApp = prefs.getBoolean("cBoxDirectOpenApp", false);
        cBoxHorizontalView = prefs.getBoolean("cBoxHorizontalView", false);
        eTextAutoVisibilityTime = prefs.getInt("eTextAutoVisibilityTime", 10);
        sBarAutoVisibilityOpacity = prefs.getInt("sBarAutoVisibilityOpacity", 2);
        iconSize = prefs.getInt("iconSize", C.NOTICE_ICON_HEIGHT_SMALL);
        cBoxActionIcon = prefs.getBoolean("cBoxActionIcon", false);

    }

    protected abstract void setupNoticeLayout();

    /**
     * Returns an empty wrap-content vertical column with a ripple background; nothing is added to
     * it here.
     */
    private LinearLayout lytSideIcons() {

        LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(mainParam);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        C.setBackgroundRipple(context, mainLayout);

        return mainLayout;
    }

    /**
     * Removing the callback first keeps a runnable queued at most once, so a repeat call restarts
     * its delay. Example: called with 3000 ms at t=0 and again at t=1000, it runs once, at t=4000.
     * A delay of 0 or less posts it for the next loop pass.
     */
    protected void startRunnable(Runnable runnable, int delayMilliSecond) {
        handler.removeCallbacks(runnable);
        if (delayMilliSecond > 0) {
            handler.postDelayed(runnable, delayMilliSecond);
        } else {
            handler.post(runnable);
        }
    }

    protected void stopRunnable(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes, such as font scale, fall through without repositioning.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            loadPosition("onConfigurationChanged");
        }
    }

    protected abstract void loadPosition(String from);

    /**
     * Stores the current window position under "FloatingNoticeExpand" or "FloatingNoticeCollapse"
     * plus from plus "X"/"Y", choosing expand when lytNoticeInfo is currently a child; commit
     * writes synchronously.
     */
    protected void savePosition(String from) {

        int xPosition = windowPr.x;
        int yPosition = windowPr.y;

        //Convert landscape position to portrait-based coordinates
        if (!C.isWindowPortrait(context)) {
            // An x of 0 means pinned to the left edge and is kept as is; any other x is scaled so
            // the window's right edge keeps its relative place. Example: display width 2000,
            // height 1000, view width 100, x=1900 gives hRatio 0.5 and x = (1900+100)*0.5-100 =
            // 900, the right edge of a 1000-wide portrait screen.
            if (xPosition > 0) {
                float hRatio = (float) C.getDisplayHeight(context) / (float) C.getDisplayWidth(context);
                xPosition = (int) ((xPosition + getWidth()) * hRatio) - getWidth();
            }

            // y is scaled by width/height, so with the same display y=300 is stored as 600.
            float wRatio = (float) C.getDisplayWidth(context) / (float) C.getDisplayHeight(context);
            yPosition = (int) (yPosition * wRatio);
        }

        if (indexOfChild(lytNoticeInfo) != -1) {
            editor.putInt("FloatingNoticeExpand" + from + "X", xPosition);
            editor.putInt("FloatingNoticeExpand" + from + "Y", yPosition);
        } else {
            editor.putInt("FloatingNoticeCollapse" + from + "X", xPosition);
            editor.putInt("FloatingNoticeCollapse" + from + "Y", yPosition);
        }
        editor.commit();

    }

    /**
     * Snaps the collapsed window to the nearer horizontal screen edge and saves that as the
     * collapse position. It returns false without changing anything when useDefaultWidth is false
     * or the info panel is showing, and true once the position has been saved.
     */
    protected boolean autoPosition(boolean useDefaultWidth, String from) {

        if (!useDefaultWidth) {
            return false; //can't run this condition
        }

        //In case lytNoticeInfo is displayed
        if (indexOfChild(lytNoticeInfo) != -1) {
            return false; //can't run this condition
        }

        //add empty view
        addView(emptyView());

        // Compares the window's centre with the screen's centre. Example: display width 1080, view
        // width 100, x=600: 600+50=650 > 540, so x becomes 980 and the window touches the right
        // edge.
        if (windowPr.x + getWidth() / 2 > C.getDisplayWidth(context) / 2) {
            windowPr.x = C.getDisplayWidth(context) - getWidth();
        } else {
            windowPr.x = 0;
        }

        updateLayout();

        // Same portrait conversion as savePosition; only collapse keys are written because the
        // expanded case returned earlier.
        int xPosition = windowPr.x;
        int yPosition = windowPr.y;

        //Convert landscape position to portrait-based coordinates
        if (!C.isWindowPortrait(context)) {
            if (xPosition > 0) {
                float hRatio = (float) C.getDisplayHeight(context) / (float) C.getDisplayWidth(context);
                xPosition = (int) ((xPosition + getWidth()) * hRatio) - getWidth();
            }

            float wRatio = (float) C.getDisplayWidth(context) / (float) C.getDisplayHeight(context);
            yPosition = (int) (yPosition * wRatio);
        }

        editor.putInt("FloatingNoticeCollapse" + from + "X", xPosition);
        editor.putInt("FloatingNoticeCollapse" + from + "Y", yPosition);
        editor.commit();
        return true;
    }

    /**
     * Offsets an id by a fixed amount; for the same input it differs by 1000 from getNoticeListId.
     */
    protected int getNoticeId(int id) {
        return id + 8000;
    }

    /**
     * Rebuilds the info panel for the current infoApp, so infoApp, lytNoticeInfoContent and
     * imgShowMoreMsg must already be set. allAppNotice shows the full content; otherwise it is
     * collapsed.
     */
    protected void openNoticeInfo(boolean allAppNotice) {

        //Clear Old View
        lytNoticeInfoContent.removeAllViews();

        //Add New View
        MyNoticeLayout.NoticeInfoContentLayout noticeInfoContentLayout = lytNotice.lytNoticeInfoContentLayout(infoApp, allAppNotice);

        noticeInfoContentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the content opens the notice through the listener service rather than
                // here.
                runPendingIntent(infoApp);
            }
        });
        lytNoticeInfoContent.addView(noticeInfoContentLayout);

        // Only custom decorated content gets the app's main background; other content keeps its
        // own look.
        if (noticeInfoContentLayout.isCustomDecoView()) {
            lytNoticeInfoContent.setBackground(C.getMainBackgroundColor(context, true));
        } else {
            lytNoticeInfoContent.setBackground(null);
        }

        if (allAppNotice) {
            lytNotice.expandContent();
        } else {
            lytNotice.collapseContent();
        }

        // A fresh Handler is used, so stopRunnable cannot cancel this check. The 100 ms delay
        // gives the new content a chance to lay out before isTextEllipsized is read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //set Show More Text Button
                if (lytNotice.isTextEllipsized() || allAppNotice) {
                    imgShowMoreMsg.setVisibility(VISIBLE);
                    if (allAppNotice) {
                        // A rotation of 180 flips the show-more arrow while the full content is
                        // showing; 0 is the collapsed state.
                        imgShowMoreMsg.setRotation(180);
                    } else {
                        imgShowMoreMsg.setRotation(0);
                    }

                } else {
                    imgShowMoreMsg.setVisibility(GONE);
                }

            }
        }, 100);

    }

    /**
     * A 1x1 pixel view used as a placeholder child by autoPosition.
     */
    protected ImageView emptyView() {

        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(1, 1);

        ImageView emptyImageView = new ImageView(context);
        emptyImageView.setLayoutParams(imageViewParams);

        return emptyImageView;
    }

    /**
     * Failures, such as the view not being attached to the window manager, are logged and not
     * rethrown.
     */
    protected void updateLayout() {
        try {
            windowManager.updateViewLayout(this, windowPr);
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
    }

    /**
     * Returns the installed app's label. If the package is not found, it falls back to
     * C.getAppName when that is not blank, and otherwise to an empty string.
     */
    protected String getAppName(String packages) {

        String sAppName = "";
        PackageManager mPm = context.getPackageManager();
        try {
            sAppName = mPm.getApplicationLabel(
                    mPm.getApplicationInfo(packages, 0))
                    .toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            String sUserName = C.getAppName(context, packages);
            if (!StringUtil.isBlank(sUserName)) {
                sAppName = sUserName;
            }
        }
        return sAppName;
    }

    /**
     * Returns an empty, centred, full-width horizontal row.
     */
    protected LinearLayout actionLayout() {

        LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(mainParam);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);

        return mainLayout;
    }

    /**
     * Builds a reply row of an EditText and a send button for notices whose getAllowDirectInput is
     * non-null; the button shows that string. The row starts GONE and is shown only once both
     * views are added, so any exception, which is logged, can leave it hidden.
     */
    protected LinearLayout directInputLayout(InfoAppsSelection infoApp) {

        LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int mainLayoutPadding = C.dpToPx(context, 8);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setPadding(mainLayoutPadding, mainLayoutPadding, mainLayoutPadding, mainLayoutPadding);
        mainLayout.setLayoutParams(mainParam);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setVisibility(GONE);

        try {

            String input = infoApp.getAllowDirectInput();
            if (input != null) {

                final EditText editText = new EditText(context);
                editText.setPadding(mainLayoutPadding, mainLayoutPadding, mainLayoutPadding, mainLayoutPadding);
                editText.setHint(R.string.input);
                editText.setHintTextColor(Color.GRAY);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // Restores any draft saved when the field last lost focus.
                editText.setText(C.loadEditText(context, infoApp));
                // Focus changes switch the overlay between focusable and not focusable so the
                // keyboard can type into it.
                editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        handleKeyBoard(infoApp, hasFocus, editText);
                    }
                });
                C.getTextStyleContent(context, editText);

                TextView tViewButton = new TextView(context);
                tViewButton.setPadding(mainLayoutPadding, mainLayoutPadding, mainLayoutPadding, mainLayoutPadding);
                tViewButton.setText(input);
                tViewButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The button label is sent as the action title, which is how the listener
                        // service is expected to pick the reply action.
                        runActionPendingIntent(infoApp, input, editText.getText().toString());

                        //reset text input
                        C.removeEditText(context, infoApp);
                    }
                });
                C.setBackgroundRipple(context, tViewButton);
                C.getTextStyleContent(context, tViewButton);

                // Short labels get a wrap-content button and the field takes the rest; longer ones
                // use 3:1 weights and are capped at two ellipsized lines. Example: "Reply" (5
                // chars) takes the first branch, "Send message" (12) the second.
                if (input.length() < 10) {
                    mainLayout.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    mainLayout.addView(tViewButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    tViewButton.setMaxLines(2);
                    tViewButton.setEllipsize(TextUtils.TruncateAt.END);
                    mainLayout.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
                    mainLayout.addView(tViewButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }

                mainLayout.setVisibility(VISIBLE);
                mainLayout.setFocusable(true);
            }
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
        return mainLayout;
    }

    //Make the overlay window focusable while typing so the EditText can receive keyboard input
    private void handleKeyBoard(InfoAppsSelection infoApp, boolean isFocus, final EditText editText) {

        // Assigns and does not OR, so these flags replace every flag the window had. Focus swaps
        // FLAG_NOT_FOCUSABLE for FLAG_NOT_TOUCH_MODAL, so the window can take input focus while
        // touches outside still pass through.
        int FLAGS = (isFocus ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // The draft is saved when focus leaves, so directInputLayout can restore it later.
        if (!isFocus) {
            //Save Input
            C.saveEditText(context, infoApp, editText.getText().toString());
        }

        // Casting the current params assumes this view has already been added through the
        // WindowManager.
        windowPr = (WindowManager.LayoutParams) getLayoutParams();
        windowPr.flags = FLAGS;

        windowManager.updateViewLayout(this, windowPr);

        // The keyboard call waits 500 ms so the window flag update can take effect first; showing
        // it on a window that is still not focusable would have no target.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (isFocus) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        }, 500);

    }

    /**
     * Hides the side icons, then asks the listener service to fire the notice's content intent,
     * identified by its unique id and post time.
     */
    protected void runPendingIntent(InfoAppsSelection infoApp) {

        //Hide side icons
        lytSideIcons.setVisibility(GONE);

        String noticeUId = C.getNoticeUniqueId(infoApp);

        Intent inOpenApp = new Intent(context.getPackageName() + ".mNOTICE_LISTENER_SERVICE");
        inOpenApp.putExtra("noticeCommand", "runPendingIntent");
        inOpenApp.putExtra("noticeUId", noticeUId);
        inOpenApp.putExtra("noticePostTime", infoApp.getNoticePostTime());
        context.sendBroadcast(inOpenApp);
    }

    /**
     * title selects which notification action to fire; replyMsg is the typed text for direct input
     * and null for plain action buttons. setPackage limits delivery to receivers in this app's
     * package.
     */
    private void runActionPendingIntent(InfoAppsSelection infoApp, String title, String replyMsg) {

        //Hide side icons
        lytSideIcons.setVisibility(GONE);

        String noticeUId = C.getNoticeUniqueId(infoApp);

        Intent inOpenApp = new Intent(context.getPackageName() + ".mNOTICE_LISTENER_SERVICE");
        inOpenApp.putExtra("noticeCommand", "runActionPendingIntent");
        inOpenApp.putExtra("noticeUId", noticeUId);
        inOpenApp.putExtra("actionPendingIntentTitle", title);
        inOpenApp.putExtra("actionPendingIntentMsg", replyMsg);
        inOpenApp.putExtra("noticePostTime", infoApp.getNoticePostTime());
        inOpenApp.setPackage(context.getPackageName());
        context.sendBroadcast(inOpenApp);
    }

    /**
     * Returns a 40 dp tall, weight-1 cell holding the action's icon, or null when the icon cannot
     * be built, which resetActionTitles uses to fall back to a text button. actionIcon is called
     * twice: once as a check and once for the view actually added.
     */
    private LinearLayout actionIconLayout(final InfoAppsSelection infoApp, final String title, int iconId) {
        try {

            if (actionIcon(infoApp, title, iconId) == null) {
                return null;
            }

            LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, C.dpToPx(context, 40), 1);

            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setLayoutParams(mainParam);
            mainLayout.setContentDescription(title);
            mainLayout.setGravity(Gravity.CENTER);
            mainLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    runActionPendingIntent(infoApp, title, null);
                }
            });
            C.setBackgroundRipple(context, mainLayout);

            mainLayout.addView(actionIcon(infoApp, title, iconId));

            return mainLayout;

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Loads iconId from the notifying app's own resources; any failure, such as a missing package
     * or resource, returns null.
     */
    private ImageView actionIcon(final InfoAppsSelection infoApp, final String title, int iconId) {

        try {

            int iconPadding = C.dpToPx(context, 6);

            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(C.dpToPx(context, 36), C.dpToPx(context, 36));

            Resources mRes = context.getPackageManager().getResourcesForApplication(infoApp.getAppPkg());

            final ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(mRes, iconId, null));

            // Read fresh on each call, so theme changes apply without rebuilding the instance;
            // this local shadows the prefs field.
            SharedPreferences prefs = context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
            boolean rBtnDarkTheme = prefs.getBoolean("rBtnDarkTheme", false);
            boolean rBtnSystemTheme = prefs.getBoolean("rBtnSystemTheme", true);
            // The circle colour contrasts with the theme: the light shape on dark mode, or on the
            // explicit dark theme, and the dark shape otherwise. The system theme setting defaults
            // to true.
            if (rBtnSystemTheme) {
                if (C.isDarkMode(context)) {
                    imageView.setBackgroundResource(R.drawable.shape_round_light);
                } else {
                    imageView.setBackgroundResource(R.drawable.shape_round_dark);
                }
            } else if (rBtnDarkTheme) {
                imageView.setBackgroundResource(R.drawable.shape_round_light);
            } else {
                imageView.setBackgroundResource(R.drawable.shape_round_dark);
            }
            imageView.setContentDescription(title);
            imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            return imageView;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Text button for an action; when the app icon cannot be loaded, the button keeps its text and
     * drops the icon. Vertical padding is twice the horizontal padding.
     */
    private TextView actionTitle(final InfoAppsSelection infoApp, final String title, int iconId) {

        LinearLayout.LayoutParams textViewParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        int textViewPadding = C.dpToPx(context, 8);

        Drawable icon = null;
        try {
            Resources resources = context.getPackageManager().getResourcesForApplication(infoApp.getAppPkg());
            icon = ResourcesCompat.getDrawable(resources, iconId, null);
        } catch (Exception ignore) {
        }

        TextView tViewButton = new TextView(context);
        tViewButton.setLayoutParams(textViewParam);
        tViewButton.setText(title);
        tViewButton.setGravity(Gravity.CENTER);
        tViewButton.setPadding(textViewPadding, textViewPadding * 2, textViewPadding, textViewPadding * 2);
        if (icon != null) {
            tViewButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        tViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                runActionPendingIntent(infoApp, title, null);
            }
        });
        C.setBackgroundRipple(context, tViewButton);
        C.getTextStyleContent(context, tViewButton);

        return tViewButton;
    }

    /**
     * Repopulates both action rows from infoApp's title and icon lists.
     */
    protected void resetActionTitles(InfoAppsSelection infoApp, LinearLayout actionIconLayout, LinearLayout actionTitleLayout) {

        try {
            actionTitleLayout.removeAllViews();
            // The text row is emptied, but the icon row keeps its first four children. Example:
            // with 6 children, indexes 5 and then 4 are removed, leaving 4.
            if (actionIconLayout.getChildCount() > 4) {
                int maxChildCount = actionIconLayout.getChildCount();
                while (maxChildCount > 4) {
                    actionIconLayout.removeViewAt(maxChildCount - 1);
                    maxChildCount--;
                }
            }

            ArrayList<String> listTitle = infoApp.getActionTitle();
            ArrayList<Integer> listIconId = infoApp.getActionIcon();
            // The icon list is indexed by the title index, so it must be at least as long as the
            // title list; otherwise the caught exception silently stops the loop with the rows
            // partly built.
            for (int i = 0; i < listTitle.size(); i++) {
                String title = listTitle.get(i);
                int iconId = listIconId.get(i);
                // Null titles are skipped, with their icon ids consumed in step.
                if (title != null) {
                    // With icon mode on, actions go to the icon row, and any whose icon fails to
                    // load fall back to the text row.
                    if (cBoxActionIcon) {
                        LinearLayout iconLayout = actionIconLayout(infoApp, title, iconId);
                        if (iconLayout != null) {
                            actionIconLayout.addView(iconLayout);
                        } else {
                            actionTitleLayout.addView(actionTitle(infoApp, title, iconId));
                        }
                    } else {
                        actionTitleLayout.addView(actionTitle(infoApp, title, iconId));
                    }
                }

            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Strips the part of currentContent that repeats prevContent and drops one leading newline
     * (char 10) from what remains. A null or empty currentContent, or no match at index 0, returns
     * currentContent itself, minus any leading newline.
     */
    protected String filterContent(String prevContent, String currentContent) {

        try {
            int maxLastChar = -1;
            if (currentContent != null && currentContent.length() > 0) {
                // maxLastChar ends one past the last index, within prevContent's length, where
                // both strings share a character; only a mismatch at index 0 stops the scan.
                // Example: prev "Hello", current "Hello\nWorld" gives maxLastChar 5, substring
                // "\nWorld", result "World".
                for (int i = 0; i < currentContent.length(); i++) {
                    if (prevContent != null && i < prevContent.length()) {
                        char previousChar = prevContent.charAt(i);
                        char currentChar = currentContent.charAt(i);
                        if (previousChar == currentChar) {
                            maxLastChar = i + 1;
                        } else {
                            if (i == 0) {
                                break;
                            }
                        }
                    }
                }
            }
            if (maxLastChar == -1) {
                if (currentContent != null && currentContent.length() > 0 && currentContent.charAt(0) == 10) {
                    currentContent = currentContent.substring(1);
                }
                return currentContent;
            } else {
                String newContent = currentContent.substring(maxLastChar);
                if (newContent.length() > 0 && newContent.charAt(0) == 10) {
                    newContent = newContent.substring(1);
                }
                return newContent;
            }
        } catch (Exception e) {
            // On any failure the user sees a short error toast, the error is logged, and the
            // content is returned unfiltered apart from a leading newline.
            Toast.makeText(context, context.getString(R.string.error) + ": " + "filterContent", Toast.LENGTH_SHORT).show();
            appHandler.saveErrorLog(null, e);
            if (currentContent.length() > 0 && currentContent.charAt(0) == 10) {
                currentContent = currentContent.substring(1);
            }
            return currentContent;
        }

    }

    /**
     * Ongoing notices are never dismissed and return false with nothing sent; true means the
     * dismiss request was broadcast, not that it succeeded.
     */
    protected boolean clearNoticeSingle(InfoAppsSelection infoApp) {

        if (infoApp.isOnGoingNotice()) {
            return false;
        }

        String noticeUId = C.getNoticeUniqueId(infoApp);
        Intent inDismiss = new Intent(context.getPackageName() + ".mNOTICE_LISTENER_SERVICE");
        inDismiss.putExtra("noticeCommand", "clearSingleNotice");
        inDismiss.putExtra("noticeUId", noticeUId);
        context.sendBroadcast(inDismiss);
        return true;
    }

    protected int getNoticeListId(int id) {
        return id + 9000;
    }

    /**
     * Hides the side icons, then asks the listener service to clear every notice.
     */
    protected void clearNoticeAll() {
        lytSideIcons.setVisibility(GONE);

        Intent inDismiss = new Intent(context.getPackageName() + ".mNOTICE_LISTENER_SERVICE");
        inDismiss.putExtra("noticeCommand", "clearAllNotice");
        context.sendBroadcast(inDismiss);
    }

    /**
     * value is the target alpha, where 1.0 means fully shown. Dimming while the info panel is open
     * first collapses it: the panel is removed, the side icons return, and the collapse position
     * is reloaded with an empty from.
     */
    protected void setAlphaView(View floatingWindow, float value) {

        if (eTextAutoVisibilityTime == 0) {
            return;
        }

        // An opacity setting of 10 means no fading at all, so nothing changes.
        if (sBarAutoVisibilityOpacity == 10) {
            return;
        }

        if (indexOfChild(lytNoticeInfo) != -1 && value != 1.0f) {
            removeView(lytNoticeInfo);

            lytSideIcons.setVisibility(VISIBLE);

            loadPosition("");
        }

        // Opacity setting 0 hides the window outright instead of fading the layouts.
        if (sBarAutoVisibilityOpacity == 0) {
            if (value == 1.0f) {
                floatingWindow.setVisibility(VISIBLE);
            } else {
                floatingWindow.setVisibility(GONE);
            }
        } else {
            // Fades both layouts; either field may still be null when this runs.
            if (lytSideIcons != null) {
                lytSideIcons.setAlpha(value);
            }

            if (lytNoticeInfo != null) {
                lytNoticeInfo.setAlpha(value);
            }
        }

    }

    /**
     * Square icon of iconSize dp with 12 dp padding; it is drawn at half opacity unless the
     * current notice is the collapse-icon placeholder.
     */
    protected ImageView imgMoveIcon() {

        //imgMoveIcon
        int imageViewPadding = C.dpToPx(context, 12);

        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(C.dpToPx(context, iconSize), C.dpToPx(context, iconSize));

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(imageViewParams);
        imageView.setPadding(imageViewPadding, imageViewPadding, imageViewPadding, imageViewPadding);
        imageView.setImageResource(R.drawable.app_icon_3_dots);
        if (!isIndividualCollapseIcon()) {
            imageView.setAlpha(0.5f);
        }
        C.setBackgroundRipple(context, imageView);

        return imageView;
    }

    /**
     * Returns false when infoApp is unset; otherwise it checks for the "NOTICE_COLLAPSE_ICON"
     * package marker.
     */
    protected boolean isIndividualCollapseIcon() {
        if (infoApp == null) {
            return false;
        }
        return infoApp.getAppPkg().equals("NOTICE_COLLAPSE_ICON");
    }
}
