/*
 * A floating window for one app's pending notice that shows a draggable side icon and can open
 * into a popup card with actions. Touches on the icon go through onIconTouchEvent: a tap toggles a
 * shared expand flag, opens the app or shows the popup, and a drag moves the window, with the drop
 * spot saved under a per-notice key. While attached, mReceiver listens for two package-scoped
 * broadcasts that every such window sends and receives, and uses them to dim the other icons and
 * re-apply visibility. windowPr is only set in onAttachedToWindow, so positioning and dragging
 * depend on that having run first.
 */
package com.quasatec.notice;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.DataAppsSelection;
import com.quasatec.notice.utils.InfoAppsSelection;

import java.util.ArrayList;

/**
 * One window per notice (infoApp); the shared pending list only sets the stacking order of the
 * default collapsed position.
 */
public class FloatingNoticeIcon extends BaseFloating {

    /**
     * Set on each move while the finger is inside the bottom-centre drop zone and read on
     * ACTION_UP to clear the notice instead of saving the position; reset on ACTION_DOWN.
     */
    private boolean isIconRemoved;

    /**
     * Brings the window back to full opacity; it is scheduled eTextAutoVisibilityTime seconds
     * after a dim.
     */
    protected Runnable autoVisibility = new Runnable() {
        @Override
        public void run() {

            setAlphaView(FloatingNoticeIcon.this, 1.0f);
        }
    };

    /**
     * Makes sure mREMOVE_ICON_ADD is sent at most once per drag gesture.
     */
    private boolean isRemoveWindowShown;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                // onIconTouchEvent stores its package in isMainViewActivePkg before sending this
                // action, so the pressed window returns early and stays opaque. Every other window
                // dims to sBarAutoVisibilityOpacity / 10, so an opacity of 5 gives 0.5.
                if (action.equals(context.getPackageName() + ".mNOTICE_ICON_LISTENER")) {
                    if (prefs.getString("isMainViewActivePkg", "").equals(infoApp.getAppPkg())) {
                        return;
                    }
                    setAlphaView(FloatingNoticeIcon.this, sBarAutoVisibilityOpacity / 10f);
                    // The pending restore is stopped before a new one is started, so the delay
                    // counts from the latest broadcast.
                    stopRunnable(autoVisibility);
                    startRunnable(autoVisibility, eTextAutoVisibilityTime * 1000);
                } else if (action.equals(context.getPackageName() + ".mNOTICE_INDIVIDUAL_ICON_VISIBILITY")) {
                    handleIconVisibility();
                }
            } catch (Exception e) {
                // An intent without an action makes action.equals throw, and that exception ends
                // up here with the others.
                appHandler.saveErrorLog(null, e);
            }
        }
    };

    /**
     * The layout is built here, but the window is positioned only once it is attached and windowPr
     * exists.
     */
    public FloatingNoticeIcon(Context ctx, WindowManager wm, InfoAppsSelection app, ArrayList<InfoAppsSelection> list) {
        super(ctx, wm);

        mPendingNoticeList = list;
        infoApp = app;
        setupNoticeLayout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Later writes to windowPr.x and windowPr.y in loadPosition and the touch handlers go into
        // these parameters and are pushed to the window by updateLayout.
        windowPr = (WindowManager.LayoutParams) getLayoutParams();

        // Registration here is paired with the unregister in onDetachedFromWindow, so the receiver
        // only runs while the view is in a window.
        loadReceiver(true);

        // With cBoxDisplayPopupWindow the card opens at once and positions itself. Otherwise the
        // collapsed icon is placed at its saved or default spot.
        if (cBoxDisplayPopupWindow) {
            displayPopupWindow();
        } else {
            loadPosition("");
        }

        autoPosition(cBoxAutoPosition);
    }

    @Override
    public void onDetachedFromWindow() {
        loadReceiver(false);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * true registers both actions and false unregisters them. Failures such as unregistering a
     * receiver that was never registered are logged, not thrown.
     */
    private void loadReceiver(boolean set) {
        try {
            if (set) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(context.getPackageName() + ".mNOTICE_ICON_LISTENER");
                intentFilter.addAction(context.getPackageName() + ".mNOTICE_INDIVIDUAL_ICON_VISIBILITY");
                context.registerReceiver(mReceiver, intentFilter);
            } else {
                context.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
    }

    /**
     * Receives touches on the window that no child listener consumed. It drags the window the same
     * way the icon handler does, but has no drop zone and no tap action.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int dragThreshold;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                context.sendBroadcast(new Intent(context.getPackageName() + "stopScreenOffRunnable"));

                setAlphaView(FloatingNoticeIcon.this, 1.0f);
                // getX and getY are offsets inside the view, so raw minus offset keeps the grab
                // point under the finger: grabbing at (30,40) with the finger at (500,800) puts
                // the window at (470,760).
                STARTING_X = (int) event.getX();
                STARTING_Y = (int) event.getY();
                STARTING_RAW_X = (int) event.getRawX();
                STARTING_RAW_Y = (int) event.getRawY();
                isWindowMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture counts as a drag only after it moves more than the threshold on either
                // axis. A move of exactly the threshold still leaves isWindowMoved false.
                dragThreshold = C.dpToPx(context, 2);
                int x = (int) (STARTING_RAW_X - event.getRawX());
                if (x > dragThreshold || x < -dragThreshold) {
                    isWindowMoved = true;
                }
                int y = (int) (STARTING_RAW_Y - event.getRawY());
                if (y > dragThreshold || y < -dragThreshold) {
                    isWindowMoved = true;
                }

                windowPr.x = (int) (event.getRawX() - STARTING_X);
                windowPr.y = (int) (event.getRawY() - STARTING_Y);
                updateLayout();
                break;
            // A touch outside the window dims it and schedules the restore, just as the receiver
            // does for the other icons.
            case MotionEvent.ACTION_OUTSIDE:
                setAlphaView(FloatingNoticeIcon.this, sBarAutoVisibilityOpacity / 10f);
                stopRunnable(autoVisibility);
                startRunnable(autoVisibility, eTextAutoVisibilityTime * 1000);
                break;
            case MotionEvent.ACTION_UP:
                savePosition(mergeString());

                autoPosition(cBoxAutoPosition);
                break;

        }

        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void loadPosition(String loadFrom) {
        // Only the expanded default position uses this, so it stays 0 when the card is not a
        // child.
        int screenHeightHalf = 0;
        int x, y;
        // Whether the popup card is a child picks the key set: Expand when it is shown, Collapse
        // when it is not. A -1 default means nothing was saved.
        if (indexOfChild(lytNoticeInfo) != -1) {
            x = prefs.getInt("FloatingNoticeExpand" + mergeString() + "X", -1);
            y = prefs.getInt("FloatingNoticeExpand" + mergeString() + "Y", -1);

            screenHeightHalf = C.getDisplayHeight(context) / 2;
        } else {
            x = prefs.getInt("FloatingNoticeCollapse" + mergeString() + "X", -1);
            y = prefs.getInt("FloatingNoticeCollapse" + mergeString() + "Y", -1);
        }

        if (!C.isWindowPortrait(context)) {
            // Only a positive x or y is rescaled, so the -1 and 0 values stay as they are. With
            // 2000x1000, a view width of 100 and saved x 400: (400+100)*2-100 = 900. y 300 becomes
            // 150.
            if (x > 0) {
                x = (int) ((x + getWidth()) *
                        ((float) (C.getDisplayWidth(context)) / (float) C.getDisplayHeight(context)))
                        - getWidth();
            }
            if (y > 0) {
                y = (int) (y * ((float) C.getDisplayHeight(context) / (float) C.getDisplayWidth(context)));
            }
        }

        // The default applies only when both coordinates are -1. If only one is saved, the other
        // -1 is used as a coordinate as it is.
        if (x == -1 && y == -1) {
            if (indexOfChild(lytNoticeInfo) != -1) {
                // Expanded default: with C.dpToPx(context, iconSize) at 48 and a display height of
                // 2000, x is 48 and y is 1000 - 96 = 904.
                windowPr.x = C.dpToPx(context, iconSize);
                windowPr.y = screenHeightHalf - C.dpToPx(context, iconSize) * 2;
            } else {
                // Position in the pending list; equals the list size when the app is not found
                int pos = 0;
                while (pos < mPendingNoticeList.size()
                        && !mPendingNoticeList.get(pos).getAppPkg().equals(infoApp.getAppPkg())) {
                    pos++;
                }

                // Collapsed default sits at the right edge and stacks by list position: with
                // height 2000, icon 48 and pos 2, y is 500 - 48 + 96 = 548.
                windowPr.x = C.getDisplayWidth(context) - getWidth();
                windowPr.y = C.getDisplayHeight(context) / 4 - C.dpToPx(context, iconSize) + pos * C.dpToPx(context, iconSize);
            }
        } else {
            windowPr.x = x;
            windowPr.y = y;
        }

        updateLayout();
    }

    protected void autoPosition(boolean loadFrom) {
        // When the base overload returns true, the last child added to this layout is removed 100
        // ms later.
        if (autoPosition(loadFrom, mergeString())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeViewAt(getChildCount() - 1);
                }
            }, 100);
        }
    }

    @Override
    protected void setupNoticeLayout() {
        try {
            // The card is removed before loadPosition runs, so indexOfChild returns -1 and the
            // Collapse position is loaded.
            if (indexOfChild(lytNoticeInfo) != -1) {
                removeView(lytNoticeInfo);

                loadPosition("");
            }

            // Clearing first keeps repeated calls from stacking duplicate icons.
            lytSideIcons.removeAllViews();
            lytSideIcons.setVisibility(GONE);

            // The individual collapse icon is built with imgMoveIcon, and handleIconVisibility
            // only uses that field in this case. Other notices use the app side icon, and if it is
            // null the container is shown empty.
            if (isIndividualCollapseIcon()) {
                imgMoveIcon = imgMoveIcon();

                // Both icon kinds send their touches to onIconTouchEvent and return true, so a
                // drag is never passed to the parent's onTouchEvent.
                imgMoveIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        onIconTouchEvent(view, event);
                        return true;
                    }
                });

                lytSideIcons.addView(imgMoveIcon);
            } else {
                RelativeLayout lytNoticeSideIcon = lytNotice.lytNoticeSideIcon(infoApp);

                if (lytNoticeSideIcon != null) {
                    lytNoticeSideIcon.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            onIconTouchEvent(view, event);
                            return true;
                        }
                    });

                    lytSideIcons.addView(lytNoticeSideIcon);
                }
            }

            lytSideIcons.setVisibility(VISIBLE);

            // Applies the current shared expand flag to the icon that was just built.
            handleIconVisibility();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a new popup card on each call. In portrait the width is the screen width minus two
     * icon sizes (1080 - 96 = 984). In landscape the height is used, so the card keeps its
     * portrait width.
     */
    private LinearLayout lytNoticeInfo() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int width = (context.getResources().getDisplayMetrics().widthPixels
                - (C.dpToPx(context, iconSize) * 2));

        if (!C.isWindowPortrait(context)) {
            width = (context.getResources().getDisplayMetrics().heightPixels
                    - (C.dpToPx(context, iconSize) * 2));
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout lytNoticeInfo = (LinearLayout) inflater.inflate(R.layout.layout_notice_info, null, false);
        lytNoticeInfo.setLayoutParams(layoutParams);
        lytNoticeInfo.setBackgroundColor(Color.TRANSPARENT);
        // Animates child changes inside the card, such as the direct-input row appearing.
        lytNoticeInfo.setLayoutTransition(new LayoutTransition());

        LinearLayout lytActionBar = actionLayout();

        LinearLayout lytDirectInput = directInputLayout(infoApp);

        LinearLayout mainLyt = lytNoticeInfo.findViewById(R.id.mainLyt);
        cardView = lytNoticeInfo.findViewById(R.id.cardView);
        mainLyt.addView(lytActionBar);
        mainLyt.addView(lytDirectInput);
        mainLyt.setBackground(C.getMainBackgroundColor(context, false));

        LinearLayout lytHeader = mainLyt.findViewById(R.id.lytHeader);
        lytNoticeInfoContent = mainLyt.findViewById(R.id.lytNoticeInfoContent);
        LinearLayout lytNoticeAction = mainLyt.findViewById(R.id.lytNoticeAction);
        imgShowMoreMsg = mainLyt.findViewById(R.id.imgShowMoreMsg);
        ImageView imgRemove = mainLyt.findViewById(R.id.imgRemove);
        ImageView imgBlock = mainLyt.findViewById(R.id.imgBlock);
        ImageView imgCollapse = mainLyt.findViewById(R.id.imgCollapse);

        // The dark-variant drawables are used when the system theme is followed and dark mode is
        // off, or when the light theme is chosen explicitly. Otherwise the layout's own images
        // stay.
        boolean lightTheme = prefs.getBoolean("rBtnLightTheme", false);
        if (prefs.getBoolean("rBtnSystemTheme", true)) {
            if (!C.isDarkMode(context)) {
                imgShowMoreMsg.setImageResource(R.drawable.app_icon_arrow_down_dark);
                imgRemove.setImageResource(R.drawable.app_icon_remove_dark);
                imgBlock.setImageResource(R.drawable.app_icon_block_dark);
                imgCollapse.setImageResource(R.drawable.app_icon_collapse_dark);
            }
        } else {
            if (lightTheme) {
                imgShowMoreMsg.setImageResource(R.drawable.app_icon_arrow_down_dark);
                imgRemove.setImageResource(R.drawable.app_icon_remove_dark);
                imgBlock.setImageResource(R.drawable.app_icon_block_dark);
                imgCollapse.setImageResource(R.drawable.app_icon_collapse_dark);
            }
        }

        // Ongoing notices cannot be removed from the card.
        if(infoApp.isOnGoingNotice()) {
            imgRemove.setVisibility(GONE);
        }

        C.setBackgroundRipple(context, imgShowMoreMsg);
        C.setBackgroundRipple(context, imgRemove);
        C.setBackgroundRipple(context, imgBlock);
        C.setBackgroundRipple(context, imgCollapse);

        resetActionTitles(infoApp, lytNoticeAction, lytActionBar);

        TextView txtPostAppName = mainLyt.findViewById(R.id.txtPostAppName);
        txtPostAppName.setEllipsize(TextUtils.TruncateAt.END);
        txtPostAppName.setMaxLines(1);
        txtPostAppName.setText(getAppName(infoApp.getAppPkg()));

        // The opacity and colour strings are joined into one value for Color.parseColor.
        lytHeader.setBackgroundColor(Color.parseColor(C.getOpacity(context) + C.getHeaderColor(context, infoApp.getAppPkg())));

        imgShowMoreMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow's current rotation decides the argument passed on each tap.
                openNoticeInfo(imgShowMoreMsg.getRotation() == 0);
            }
        });

        imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearNoticeSingle(infoApp);
                C.removeEditText(context, infoApp);
            }
        });

        // Blocking clears the notice like remove does and then adds the app to DataAppsSelection
        // only if it is not already stored, so no duplicates are written.
        imgBlock.setOnClickListener(view1 -> {
                    clearNoticeSingle(infoApp);
                    C.removeEditText(context, infoApp);

                    DataAppsSelection db = new DataAppsSelection(context);
                    if (!db.hasApp(infoApp.getAppPkg())) {
                        db.addApp(infoApp);
                    }
                }
        );

        imgCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local variable lytNoticeInfo in this method hides the field, so the field is
                // named explicitly. Removing the card before loadPosition makes the Collapse
                // position load.
                if (indexOfChild(FloatingNoticeIcon.this.lytNoticeInfo) != -1) {
                    removeView(FloatingNoticeIcon.this.lytNoticeInfo);

                    lytSideIcons.setVisibility(View.VISIBLE);

                    loadPosition("");
                }
            }
        });

        return lytNoticeInfo;
    }

    private void onIconTouchEvent(View view, MotionEvent event) {
        try {
            int dragThreshold;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // commit writes synchronously, so the package is stored before the broadcast
                    // lets the other windows compare against it.
                    editor.putString("isMainViewActivePkg", infoApp.getAppPkg());
                    editor.commit();
                    context.sendBroadcast(new Intent(context.getPackageName() + ".mNOTICE_ICON_LISTENER"));

                    context.sendBroadcast(new Intent(context.getPackageName() + "stopScreenOffRunnable"));

                    setAlphaView(FloatingNoticeIcon.this, 1.0f);
                    STARTING_X = (int) event.getX();
                    STARTING_Y = (int) event.getY();
                    STARTING_RAW_X = (int) event.getRawX();
                    STARTING_RAW_Y = (int) event.getRawY();
                    isWindowMoved = false;
                    // Clears the per-gesture drag and drop-zone flags.
                    isRemoveWindowShown = false;
                    isIconRemoved = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing the active package and sending REMOVE lets every window dim
                    // normally again and ends the drop-zone display.
                    editor.putString("isMainViewActivePkg", "");
                    editor.commit();

                    context.sendBroadcast(new Intent(context.getPackageName() + ".mREMOVE_ICON_REMOVE"));

                    // A drop inside the zone never saves the spot. If clearNoticeSingle returns
                    // false, the icon goes back to its saved or default position.
                    if (isIconRemoved) {
                        if (!clearNoticeSingle(infoApp)) {
                            loadPosition("action up");
                        }
                        return;
                    }

                    savePosition(mergeString());

                    // A tap without a drag on the individual icon flips the shared expand flag and
                    // broadcasts, so every window re-runs handleIconVisibility. Any other icon
                    // opens the app directly or shows the card if it is not already a child.
                    if (!isWindowMoved) {
                        if (isIndividualCollapseIcon()) {
                            boolean isExpand = C.isExpandIconsIndividual(context);
                            C.setExpandIconIndividual(context, !isExpand);

                            context.sendBroadcast(new Intent(context.getPackageName() + ".mNOTICE_INDIVIDUAL_ICON_VISIBILITY"));
                        } else {
                            if (cBoxDirectOpenApp) {
                                runPendingIntent(infoApp);
                            } else {
                                if (indexOfChild(lytNoticeInfo) == -1) {
                                    displayPopupWindow();
                                }
                            }
                        }
                    }

                    autoPosition(cBoxAutoPosition);
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragThreshold = C.dpToPx(context, 2);
                    int x = (int) (STARTING_RAW_X - event.getRawX());
                    if (x > dragThreshold || x < -dragThreshold) {
                        isWindowMoved = true;
                    }
                    int y = (int) (STARTING_RAW_Y - event.getRawY());
                    if (y > dragThreshold || y < -dragThreshold) {
                        isWindowMoved = true;
                    }

                    windowPr.x = (int) (event.getRawX() - STARTING_X);
                    windowPr.y = (int) (event.getRawY() - STARTING_Y);
                    updateLayout();

                    // Ongoing and individual icons can be dragged but never dropped for removal,
                    // so the zone logic is skipped for them.
                    if (infoApp.isOnGoingNotice() || isIndividualCollapseIcon()) {
                       return;
                    }

                    if (isWindowMoved && !isRemoveWindowShown) {
                        isRemoveWindowShown = true;
                        context.sendBroadcast(new Intent(context.getPackageName() + ".mREMOVE_ICON_ADD"));
                    }
                    // With width 1080, height 2000 and 240 for the 80 value: the zone is y > 2000
                    // - 240 - 240 = 1520 and x between 300 and 780. The local iconSize here hides
                    // the field.
                    int widthHalf = C.getDisplayWidth(context) / 2;
                    int navBarHeight = C.getDisplayHeight(context) - C.dpToPx(context, 80);
                    int iconSize = C.dpToPx(context, 80);
                    if (event.getRawY() > navBarHeight - iconSize) {
                        if (event.getRawX() > widthHalf - iconSize && event.getRawX() < widthHalf + iconSize) {
                            isIconRemoved = true;

                            // ENTER or EXIT is sent on every move event, not only when the zone
                            // state changes.
                            context.sendBroadcast(new Intent(context.getPackageName() + ".mREMOVE_ICON_ENTER"));
                        } else {
                            isIconRemoved = false;

                            context.sendBroadcast(new Intent(context.getPackageName() + ".mREMOVE_ICON_EXIT"));
                        }
                    } else {
                        isIconRemoved = false;

                        context.sendBroadcast(new Intent(context.getPackageName() + ".mREMOVE_ICON_EXIT"));
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure in the handler shows a toast instead of being thrown.
            Toast.makeText(context, context.getString(R.string.error) + ": onIconTouchEvent", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The card is added before loadPosition, so the Expand position is loaded. Side icons are
     * hidden while the card is shown, and imgCollapse shows them again.
     */
    private void displayPopupWindow() {
        lytSideIcons.setVisibility(View.GONE);
        lytNoticeInfo = lytNoticeInfo();
        addView(lytNoticeInfo);

        openNoticeInfo(false);

        loadPosition("");
    }

    /**
     * Key for the saved positions of each notice, used by both save and load. A different title
     * for the same package reads and writes a separate position.
     */
    private String mergeString() {
        return infoApp.getAppPkg() + infoApp.getNoticeTitle();
    }

    /**
     * The individual icon only changes its image to show the shared flag. Every other window shows
     * or hides itself, so tapping the individual icon expands or collapses all the others
     * together.
     */
    private void handleIconVisibility() {
        if (isIndividualCollapseIcon()) {
            boolean isExpand = C.isExpandIconsIndividual(context);
            if (isExpand) {
                imgMoveIcon.setImageResource(R.drawable.app_icon_3_dots);
            } else {
                imgMoveIcon.setImageResource(R.drawable.app_icon);
            }
        } else {
            if (C.isExpandIconsIndividual(context)) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    }

}
