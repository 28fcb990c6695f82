/*
 * Shows pending notices as a draggable overlay window, either as a strip of up to ten app icons
 * led by a move handle or as an info card for one notice that takes the strip's place. On attach
 * it takes the window's layout params, registers for the locker broadcast, places itself from
 * saved coordinates and broadcasts a request for the notice list. Both updatePendingNoticeList and
 * the locker broadcast rebuild the strip through setupNoticeLayout. Dragging moves the window and
 * saves its place, a tap toggles the strip between expanded and collapsed, and gestures on an icon
 * clear or open notices, with windowPr, infoApp, the start coordinates and isWindowMoved shared
 * between handlers and layout code.
 */
package com.quasatec.notice;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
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

public class FloatingNoticeList extends BaseFloating
{
    /**
     * Delay in milliseconds before autoHideTopBar runs; each touch cancels it and the following
     * touch-up schedules it again.
     */
    private static final int AUTO_HIDE_TOP_WINDOW = 3000;
    /**
     * Upper bound on icons added to the strip per rebuild; older entries beyond it get no icon.
     */
    private static final int MAX_LIST = 10;

    /**
     * Hides the move handle once the touch has been idle for AUTO_HIDE_TOP_WINDOW ms.
     */
    private final Runnable autoHideTopBar = new Runnable()
    {
        @Override
        public void run()
        {
            hideMoveIcon();
        }
    };

    /**
     * Restores full opacity after the dimming applied on an outside touch.
     */
    private final Runnable autoVisibility = new Runnable()
    {
        @Override
        public void run()
        {
            setAlphaView(FloatingNoticeList.this, 1.0f);
        }
    };

    private LinearLayout lytHeader;
    private LinearLayout lytNoticeAction;
    private TextView txtPostAppName, txtPage;

    /**
     * The icon strip's orientation is fixed here from cBoxHorizontalView, so a change to that
     * setting takes effect only for a newly built window.
     */
    public FloatingNoticeList(Context context, WindowManager mWindowManager, ArrayList<InfoAppsSelection> mPendingNoticeList)
    {
        super(context, mWindowManager);
        this.mPendingNoticeList = mPendingNoticeList;

        if (cBoxHorizontalView)
        {
            lytSideIcons.setOrientation(LinearLayout.HORIZONTAL);
        } else
        {
            lytSideIcons.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // windowPr must be captured before loadPosition, which writes x and y straight into it.
        windowPr = (WindowManager.LayoutParams) getLayoutParams();

        loadReceiver(true);
        loadPosition("onAttachedToWindow");
        autoPosition(cBoxAutoPosition);

        requestNoticeBroadcast();
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Cancelling the pending auto-hide keeps it from touching the move handle after the view
        // has left the window.
        loadReceiver(false);
        stopRunnable(autoHideTopBar);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        // Whenever the window reports GONE, the view's own visibility is set back to VISIBLE.
        if (visibility == GONE)
            setVisibility(VISIBLE);
    }

    /**
     * Registers mReceiver for the locker action when load is true and unregisters it otherwise;
     * Android throws IllegalArgumentException for unregistering a receiver that is not registered,
     * and any such exception is logged here instead of propagating.
     */
    private void loadReceiver(boolean load)
    {
        try
        {
            if (load)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(context.getPackageName() + ".mNOTICE_LISTENER_LOCKER");
                context.registerReceiver(mReceiver, filter);
            } else
            {
                context.unregisterReceiver(mReceiver);
            }
        } catch (Exception e)
        {
            appHandler.saveErrorLog(null, e);
        }
    }

    @Override
    protected void loadPosition(String from)
    {
        int FLOATING_X, FLOATING_Y;

        // Expanded and collapsed layouts keep separate saved coordinates, chosen by whether the
        // info card is currently a child; -1 means nothing has been saved yet.
        if (indexOfChild(lytNoticeInfo) != -1)
        {
            FLOATING_X = prefs.getInt("FloatingNoticeExpandX", -1);
            FLOATING_Y = prefs.getInt("FloatingNoticeExpandY", -1);
        } else
        {
            FLOATING_X = prefs.getInt("FloatingNoticeCollapseX", -1);
            FLOATING_Y = prefs.getInt("FloatingNoticeCollapseY", -1);
        }

        if (!C.isWindowPortrait(context))
        {
            // Scale the saved position to the landscape screen
            if (FLOATING_X > 0)
            {
                // Scales the right edge rather than the left one: with x 400, width 100 and a 2000
                // by 1000 display, (400 + 100) * 2 - 100 gives 900.
                FLOATING_X = (int) ((FLOATING_X + getWidth()) * ((float) C.getDisplayWidth(context) / C.getDisplayHeight(context))) - getWidth();
            }
            // y = height * (height_new / width_new); an unsaved -1 stays as it is
            if (FLOATING_Y > 0)
            {
                FLOATING_Y = (int) (FLOATING_Y * ((float) C.getDisplayHeight(context) / C.getDisplayWidth(context)));
            }
        }

        // A position counts as unsaved only when both coordinates are -1.
        if (FLOATING_X == -1 && FLOATING_Y == -1) // no saved position
        {
            if (indexOfChild(lytNoticeInfo) != -1) // is Expandable Layout
            {
                // With iconSize 40 dp at density 2 and a 2000 px tall display, the card sits 80 px
                // from the left and at y = 1000 - 160 = 840.
                windowPr.x = C.dpToPx(context, iconSize);
                windowPr.y = C.getDisplayHeight(context) / 2 - C.dpToPx(context, iconSize) * 2;
            } else // is Collapse Layout
            {
                windowPr.x = C.getDisplayWidth(context) - getWidth(); // auto fit to Right side of screen
                windowPr.y = C.getDisplayHeight(context) / 2 - C.dpToPx(context, iconSize);
            }
        } else // If Already Exists, use the old values from saved
        {
            windowPr.x = FLOATING_X;
            windowPr.y = FLOATING_Y;
        }

        // updateLayout applies the new windowPr values to the window.
        updateLayout();
    }

    /**
     * Runs the base class's auto-positioning; when that reports true, the last child view is
     * removed 100 ms later, unless the info card is showing by then.
     */
    protected void autoPosition(boolean auto)
    {
        if (autoPosition(auto, ""))
        {
            // A Handler built with no arguments posts to the looper of the calling thread, here
            // the UI thread from attach or touch handling.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (indexOfChild(lytNoticeInfo) != -1) // is expand layout
                    {
                        return;
                    }

                    // remove the last child view
                    removeViewAt(getChildCount() - 1);
                }
            }, 100);
        }
    }

    /**
     * Broadcasts a request on the package's listener-service action; the extras are read by
     * whatever receives that action.
     */
    private void requestNoticeBroadcast()
    {
        Intent getNoticeDataIntent = new Intent(context.getPackageName() + ".mNOTICE_LISTENER_SERVICE");
        getNoticeDataIntent.putExtra("noticeCommand", "showNoticeAppsList");
        getNoticeDataIntent.putExtra("noticeRequestFrom", 2);
        getNoticeDataIntent.putExtra("noticeRefreshWindow", false);
        context.sendBroadcast(getNoticeDataIntent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every path returns true, so the window consumes all touch events it is given.
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                context.sendBroadcast(new Intent(context.getPackageName() + "stopScreenOffRunnable")); // stop incoming screenOff runnable
                setAlphaView(FloatingNoticeList.this, 1.0f);
                // The offset inside the view is kept so that ACTION_MOVE can keep the finger over
                // the same point of the window while dragging.
                STARTING_X = (int) event.getX();
                STARTING_Y = (int) event.getY();
                STARTING_RAW_X = (int) event.getRawX();
                STARTING_RAW_Y = (int) event.getRawY();
                isWindowMoved = false;
                stopRunnable(autoHideTopBar);
                showMoveIcon();
                return true;
            }
            case MotionEvent.ACTION_UP:
            {
                // A touch that never crossed the 2 dp threshold counts as a tap and flips the
                // stored expand state; a drag saves the new place and may snap it to a screen
                // side.
                if (!isWindowMoved)
                {
                    if (C.isExpandIconsList(context))
                    {
                        collapseIcons();
                    } else
                    {
                        expandIcons();
                    }
                } else
                {
                    savePosition("");
                    autoPosition(cBoxAutoPosition); // set small window to side of screen
                }
                startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {
                int MOVEMENT_X = (int) (STARTING_RAW_X - event.getRawX());
                int MOVEMENT_Y = (int) (STARTING_RAW_Y - event.getRawY());
                // The threshold scales with density: at density 3 it is 6 px, so a 5 px jitter
                // still ends as a tap.
                int SENSITIVITY = C.dpToPx(context, 2);

                if (MOVEMENT_X > SENSITIVITY || MOVEMENT_X < -SENSITIVITY)
                    isWindowMoved = true;
                if (MOVEMENT_Y > SENSITIVITY || MOVEMENT_Y < -SENSITIVITY)
                    isWindowMoved = true;

                // With the finger 30 px into the view and a raw x of 500, the window's x becomes
                // 470; the window follows the finger even before the threshold is crossed.
                windowPr.x = (int) (event.getRawX() - STARTING_X);
                windowPr.y = (int) (event.getRawY() - STARTING_Y);
                updateLayout();
                return true;
            }
            case MotionEvent.ACTION_OUTSIDE:
            {
                // Dims the window to the opacity setting divided by 10, so a setting of 5 gives
                // 0.5, and restarts the delay so repeated outside touches push back the restore.
                setAlphaView(FloatingNoticeList.this, (float) sBarAutoVisibilityOpacity / 10);
                stopRunnable(autoVisibility);
                startRunnable(autoVisibility, eTextAutoVisibilityTime * 1000); // delay
                return true;
            }
        }
        return true;
    }

    @Override
    protected void setupNoticeLayout()
    {
        try
        {
            // Removing the card before reloading the position makes loadPosition read the
            // collapsed coordinates.
            if (indexOfChild(lytNoticeInfo) != -1)
            {
                removeView(lytNoticeInfo);
                loadPosition("setupNoticeLayout");
            }

            lytSideIcons.removeAllViews();
            lytSideIcons.setVisibility(GONE);
            // The move handle is always added first, at index 0, which expandIcons and
            // collapseIcons rely on when they skip it.
            imgMoveIcon = imgMoveIcon();
            lytSideIcons.addView(imgMoveIcon);

            // An empty list hides the whole window; a null list leaves only the hidden move handle
            // and nothing else changes.
            if (mPendingNoticeList != null && mPendingNoticeList.size() == 0)
            {
                setVisibility(GONE);
            }

            if (mPendingNoticeList != null && mPendingNoticeList.size() > 0)
            {
                // Walks the list from its end, so with 15 notices indices 14 down to 5 get icons
                // and the last notice appears first; g is pre-incremented, so the eleventh pass
                // fails the cap, and a null icon layout still uses up one of the ten slots.
                int i = mPendingNoticeList.size(), g = 0;
                while (i > 0 && ++g <= MAX_LIST)
                {
                    RelativeLayout mRelativeLayout = lytNotice.lytNoticeSideIcon(mPendingNoticeList.get(i - 1));
                    if (mRelativeLayout != null)
                    {
                        mRelativeLayout.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View view, MotionEvent event)
                            {
                                onIconTouchEvent(view, event);
                                return true;
                            }
                        });
                        lytSideIcons.addView(mRelativeLayout);
                    }
                    i--;
                }

                if (cBoxDisplayPopupWindow)
                {
                    // displayPopupWindow builds the card from infoApp, so infoApp has to be set
                    // first.
                    infoApp = mPendingNoticeList.get(mPendingNoticeList.size() - 1); // set last icon
                    displayPopupWindow();
                } else
                {
                    lytSideIcons.setVisibility(VISIBLE);
                    // When the stored state is expanded the newly added icons are already visible,
                    // so only the collapsed case needs work here.
                    if (!C.isExpandIconsList(context))
                    {
                        collapseIcons();
                    }
                }
                stopRunnable(autoHideTopBar); // stop runnable
                startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW); // start auto hide runnable
            }
        } catch (Exception e)
        {
            appHandler.saveErrorLog(null, e);
        }
    }

    private boolean isScreenOn()
    {
        PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return mPowerManager.isScreenOn();
    }

    /**
     * Replaces the list reference and rebuilds the strip from it right away.
     */
    public void updatePendingNoticeList(ArrayList<InfoAppsSelection> list)
    {
        mPendingNoticeList = list;
        setupNoticeLayout();
    }

    /**
     * Builds the info card for the current infoApp, stores its header, page and content views in
     * fields used later by setHeaderInfo and openNoticeInfo, and wires its buttons.
     */
    private LinearLayout lytNoticeInfo()
    {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a 1080 px wide screen and 50 dp as 150 px, the card is 1080 - 300 = 780 px wide.
        int width = context.getResources().getDisplayMetrics().widthPixels - C.dpToPx(context, 50) * 2; // width = screen - 50dp*2
        if (!C.isWindowPortrait(context))
        {
            // In landscape heightPixels is the shorter side, so the card keeps the width it would
            // have in portrait.
            width = context.getResources().getDisplayMetrics().heightPixels - C.dpToPx(context, 50) * 2;
        }

        LinearLayout.LayoutParams LayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Inflated with no parent, so the layout params are set by hand on the next lines.
        LinearLayout lytNoticeInfo = (LinearLayout) mInflater.inflate(R.layout.layout_notice_info, null, false);
        lytNoticeInfo.setLayoutParams(LayoutParams);
        lytNoticeInfo.setBackgroundColor(Color.TRANSPARENT);
        lytNoticeInfo.setLayoutTransition(new LayoutTransition());

        LinearLayout lytKeyboard = actionLayout();
        LinearLayout lytDirectInput = directInputLayout(infoApp);

        LinearLayout mainLyt = lytNoticeInfo.findViewById(R.id.mainLyt);
        cardView = lytNoticeInfo.findViewById(R.id.cardView);
        mainLyt.addView(lytKeyboard);
        mainLyt.addView(lytDirectInput);
        mainLyt.setBackground(C.getMainBackgroundColor(context, false));
        lytHeader = mainLyt.findViewById(R.id.lytHeader);
        txtPostAppName = mainLyt.findViewById(R.id.txtPostAppName);
        txtPage = mainLyt.findViewById(R.id.txtPostPage);
        lytNoticeInfoContent = mainLyt.findViewById(R.id.lytNoticeInfoContent);
        lytNoticeAction = mainLyt.findViewById(R.id.lytNoticeAction);

        final ImageView imgPrev = mainLyt.findViewById(R.id.imgNoticePrev);
        final ImageView imgNext = mainLyt.findViewById(R.id.imgNoticeNext);
        imgShowMoreMsg = mainLyt.findViewById(R.id.imgShowMoreMsg);
        final ImageView imgRemove = mainLyt.findViewById(R.id.imgRemove);
        final ImageView imgBlock = mainLyt.findViewById(R.id.imgBlock);
        ImageView imgCollapse = mainLyt.findViewById(R.id.imgCollapse);

        boolean isLightTheme = prefs.getBoolean("rBtnLightTheme", false);
        boolean isSystemTheme = prefs.getBoolean("rBtnSystemTheme", true);
        // The dark icon variants are used when the light theme is chosen, or when the system theme
        // is chosen and dark mode is off; in every other case the drawables from the layout stay.
        if (isSystemTheme)
        {
            if (!C.isDarkMode(context))
            {
                imgShowMoreMsg.setImageResource(R.drawable.app_icon_arrow_down_dark);
                imgRemove.setImageResource(R.drawable.app_icon_remove_dark);
                imgBlock.setImageResource(R.drawable.app_icon_block_dark);
                imgCollapse.setImageResource(R.drawable.app_icon_collapse_dark);
            }
        } else if (isLightTheme)
        {
            imgShowMoreMsg.setImageResource(R.drawable.app_icon_arrow_down_dark);
            imgRemove.setImageResource(R.drawable.app_icon_remove_dark);
            imgBlock.setImageResource(R.drawable.app_icon_block_dark);
            imgCollapse.setImageResource(R.drawable.app_icon_collapse_dark);
        }

        if (infoApp.isOnGoingNotice()) // hide clear button for ongoing notice
        {
            imgRemove.setVisibility(GONE);
        }

        C.setBackgroundRipple(context, imgPrev);
        C.setBackgroundRipple(context, imgNext);
        C.setBackgroundRipple(context, imgShowMoreMsg);
        C.setBackgroundRipple(context, imgRemove);
        C.setBackgroundRipple(context, imgBlock);
        C.setBackgroundRipple(context, imgCollapse);

        resetActionTitles(infoApp, lytNoticeAction, lytKeyboard);
        setHeaderInfo(infoApp.getAppPkg());

        // Prev and next only appear with at least two notices, and both step through the list by
        // getNoticeIndex, which has to match the notice's position in mPendingNoticeList.
        if (mPendingNoticeList.size() > 1)
        {
            imgPrev.setVisibility(VISIBLE);
            imgNext.setVisibility(VISIBLE);

            imgPrev.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int index = infoApp.getNoticeIndex();
                    lytNoticeInfoContent.setVisibility(GONE);

                    // Prev raises the index and wraps from the last entry to 0; with three
                    // notices, index 2 becomes 0, and the page label shown by openNoticeInfo
                    // counts down.
                    if (index == mPendingNoticeList.size() - 1)
                    {
                        index = 0;
                    } else
                    {
                        index++;
                    }

                    lytNoticeInfoContent.setVisibility(VISIBLE);
                    infoApp = mPendingNoticeList.get(index);
                    setHeaderInfo(infoApp.getAppPkg());
                    openNoticeInfo(false);
                    resetActionTitles(infoApp, lytNoticeAction, lytKeyboard);
                }
            });

            imgNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int index = infoApp.getNoticeIndex();
                    lytNoticeInfoContent.setVisibility(GONE);

                    // Next lowers the index and wraps from 0 to the last entry.
                    if (index == 0)
                    {
                        index = mPendingNoticeList.size() - 1;
                    } else
                    {
                        index--;
                    }

                    lytNoticeInfoContent.setVisibility(VISIBLE);
                    infoApp = mPendingNoticeList.get(index);
                    setHeaderInfo(infoApp.getAppPkg());
                    openNoticeInfo(false);
                    resetActionTitles(infoApp, lytNoticeAction, lytKeyboard);
                }
            });

        }

        // OnClick listeners
        imgShowMoreMsg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes true only while the arrow is unrotated, so the same button both opens and
                // closes the extra message text.
                openNoticeInfo(imgShowMoreMsg.getRotation() == 0);
            }
        });

        imgRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The handler reads the infoApp field at click time, so it acts on whichever
                // notice the card is showing after any paging.
                clearNoticeSingle(infoApp);

                // delete saved EditText
                C.removeEditText(context, infoApp);
            }
        });

        imgBlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearNoticeSingle(infoApp);

                // delete saved EditText
                C.removeEditText(context, infoApp);

                DataAppsSelection appsSelection = new DataAppsSelection(context);
                // The app is recorded in DataAppsSelection only once, even when it is blocked
                // again.
                if (!appsSelection.hasApp(infoApp.getAppPkg()))
                {
                    appsSelection.addApp(infoApp);
                }
            }
        });

        imgCollapse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once the card is removed the strip comes back, and loadPosition then reads the
                // collapsed coordinates.
                if (indexOfChild(FloatingNoticeList.this.lytNoticeInfo) != -1)
                {
                    removeView(FloatingNoticeList.this.lytNoticeInfo);
                    lytSideIcons.setVisibility(VISIBLE);
                    loadPosition("imgCollapse");
                }
            }
        });
        return lytNoticeInfo;
    }

    /**
     * Only classifies gestures on an icon and never moves the window; thresholds are measured from
     * the raw coordinates stored on ACTION_DOWN.
     */
    private void onIconTouchEvent(View view, MotionEvent event)
    {
        try
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    context.sendBroadcast(new Intent(context.getPackageName() + "stopScreenOffRunnable")); // stop incoming screenOff runnable
                    setAlphaView(FloatingNoticeList.this, 1.0f);
                    STARTING_RAW_X = (int) event.getRawX();
                    STARTING_RAW_Y = (int) event.getRawY();
                    isWindowMoved = false;
                    stopRunnable(autoHideTopBar);
                    showMoveIcon();
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    // The sign is end minus start, the reverse of ACTION_MOVE, so a negative Y
                    // means an upward swipe.
                    int MOVEMENT_X = (int) (event.getRawX() - STARTING_RAW_X);
                    int MOVEMENT_Y = (int) (event.getRawY() - STARTING_RAW_Y);

                    // infoApp is replaced with the notice at the list index that getNoticeId
                    // returns for this icon's view id, before any action runs.
                    int noticeId = getNoticeId(view.getId());
                    infoApp = mPendingNoticeList.get(noticeId);

                    // Vertical swipes are checked before horizontal ones, so moving 150 px up and
                    // 300 px left clears the single notice; movement past 2 dp but within 100 px
                    // vertically and 200 px horizontally does nothing.
                    if (isWindowMoved && MOVEMENT_Y < -100) // up
                    {
                        clearNoticeSingle(infoApp);
                    } else if (isWindowMoved && MOVEMENT_Y > 100) // down
                    {
                        clearNoticeAll();
                    } else if (isWindowMoved && MOVEMENT_X < -200) // left
                    {
                        runPendingIntent(infoApp);
                    } else if (isWindowMoved && MOVEMENT_X > 200) // right
                    {
                        runPendingIntent(infoApp);
                    } else if (!isWindowMoved)
                    {
                        if (cBoxDirectOpenApp)
                        {
                            runPendingIntent(infoApp);
                        } else if (indexOfChild(lytNoticeInfo) == -1)
                        {
                            displayPopupWindow();
                        }
                    }
                    startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    int SENSITIVITY = C.dpToPx(context, 2);
                    int MOVEMENT_X = (int) (STARTING_RAW_X - event.getRawX());
                    if (MOVEMENT_X > SENSITIVITY || MOVEMENT_X < -SENSITIVITY)
                        isWindowMoved = true;
                    int MOVEMENT_Y = (int) (STARTING_RAW_Y - event.getRawY());
                    if (MOVEMENT_Y > SENSITIVITY || MOVEMENT_Y < -SENSITIVITY)
                        isWindowMoved = true;
                    break;
                }
            }
        } catch (Exception e)
        {
            // Any failure while handling the gesture, such as a bad list index, shows a generic
            // error toast and is logged.
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
            appHandler.saveErrorLog(null, e);
        }
    }

    /**
     * The card must be added before loadPosition so that the expanded coordinates are read.
     */
    private void displayPopupWindow()
    {
        lytSideIcons.setVisibility(GONE);
        lytNoticeInfo = lytNoticeInfo();
        addView(lytNoticeInfo);
        openNoticeInfo(false);
        loadPosition("displayPopupWindow");
    }

    @Override
    protected void openNoticeInfo(boolean state)
    {
        super.openNoticeInfo(state);

        // The page label counts from the end of the list: with five notices, index 4 shows 1/5 and
        // index 0 shows 5/5.
        txtPage.setText((mPendingNoticeList.size() - infoApp.getNoticeIndex()) + "/" + mPendingNoticeList.size());
    }

    private void setHeaderInfo(String packageName)
    {
        txtPostAppName.setEllipsize(TextUtils.TruncateAt.END); // maximum line
        txtPostAppName.setMaxLines(1);
        txtPostAppName.setText(getAppName(packageName));

        // The opacity and header color strings from C are joined and parsed as one color, so
        // together they must form a string Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        lytHeader.setBackgroundColor(Color.parseColor(C.getOpacity(context) + C.getHeaderColor(context, packageName)));
    }

    private void hideMoveIcon()
    {
        // While collapsed the move handle is the only visible icon, so it is kept on screen;
        // INVISIBLE keeps its space in the strip.
        if (!C.isExpandIconsList(context)) return;
        if (imgMoveIcon != null && imgMoveIcon.isShown())
        {
            imgMoveIcon.setVisibility(INVISIBLE);
        }
    }

    private void showMoveIcon()
    {
        if (imgMoveIcon != null && !imgMoveIcon.isShown())
        {
            imgMoveIcon.setVisibility(VISIBLE);
        }
    }

    // Rebuilds the notice layout when the locker broadcast arrives while the screen is on
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            try
            {
                if (action.equals(context.getPackageName() + ".mNOTICE_LISTENER_LOCKER"))
                {
                    // When the screen is off the locker broadcast is ignored, and the strip keeps
                    // its old icons until the next broadcast or list update.
                    if (isScreenOn())
                    {
                        setupNoticeLayout();
                    }
                }
            } catch (Exception e)
            {
                appHandler.saveErrorLog(null, e);
            }
        }
    };

    /**
     * Saves the expanded state and shows every icon after the move handle at index 0, which turns
     * into a three-dots image.
     */
    private void expandIcons()
    {
        C.setExpandIconList(context, true);
        boolean skip = true;
        for (int i = 0; i < lytSideIcons.getChildCount(); i++)
        {
            View view = lytSideIcons.getChildAt(i);
            if (skip) // skip first one which is the moving icon
            {
                skip = false;
                continue;
            }
            view.setVisibility(VISIBLE);
        }
        imgMoveIcon.setImageResource(R.drawable.app_icon_3_dots);
    }

    /**
     * Saves the collapsed state and hides every icon down to index 1, leaving only the move
     * handle, which shows the app icon.
     */
    private void collapseIcons()
    {
        C.setExpandIconList(context, false);
        for (int i = lytSideIcons.getChildCount() - 1; i > 0; i--)
        {
            View view = lytSideIcons.getChildAt(i);
            view.setVisibility(GONE);
        }
        imgMoveIcon.setImageResource(R.drawable.app_icon);
    }

}
