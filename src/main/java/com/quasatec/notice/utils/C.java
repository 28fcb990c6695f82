/*
 * Static helpers and shared keys for a floating-notification app. The string and int constants
 * name preference files, broadcast actions and intent extras, and the methods read those same
 * preference files to pick theme colors, ripples, text appearances and window opacity. Screen
 * helpers divide the real display into an 8-by-12 grid and convert pixel sizes to grid cells and
 * back. Notification helpers count StatusBarNotification entries by package, group or override
 * group key, and setSummaryContent rewrites one notification's extras in place. Other helpers
 * store per-notification draft text, app names and PNG icons, and check overlay and
 * notification-listener access.
 */
package com.quasatec.notice.utils;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quasatec.notice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unused")
public final class C {

  //debugging purposes
  public static final String LOG = "c_notice";

  //Basic Identifiers
  public static final String IMG_FORMAT = ".pg_c_notice";
  public static final String APP_IMG = "APP_IMG";
  public static final String GOOGLE_PLAY_ICON_URL = "GOOGLE_PLAY_ICON_URL";
  /**
   * Number of grid columns used by getWidgetSpanWidth and getLayoutWidgetWidth; span results are
   * clamped to the range 2 to 8.
   */
  public static final int SCREEN_DEN_WIDTH = 8;
  /**
   * Number of grid rows used by getWidgetSpanHeight and getLayoutWidgetHeight; span results clamp
   * to 1 to 12, and getLayoutWidgetHeight keeps two rows free.
   */
  public static final int SCREEN_DEN_HEIGHT = 12;

  //Lists Identifiers
  public static final int LIST_SETTINGS = 0;
  public static final int LIST_PRIME_UPGRADE = 1;
  public static final int LIST_EMAIL_ME = 2;
  public static final int LIST_RATE_ME = 3;
  public static final int LIST_ABOUT_ME = 4;

  /**
   * SharedPreferences file read by every theme, text-color, opacity and expand-icon helper here;
   * the keys read from it (rBtnDarkTheme, rBtnSystemTheme, sBarWindowOpacity, textColor) must
   * match wherever they are written.
   */
  public static final String PREF = "com.quasatec.notice.Pref";
  /**
   * Second preferences file holding both draft texts (key prefix saveEditText) and app names (key
   * prefix playAppName-); clearAllEditText wipes both kinds at once.
   */
  public static final String PREF_EDIT_TEXT = "com_quasatec_notice_PREF_EDIT_TEXT";
  public static final String PREF_FLOATING_WINDOWS = "com.quasatec.notice.PREF_NOTICE_WINDOWS";
  public static final String NOTICE_COLLAPSE_ICON = "NOTICE_COLLAPSE_ICON";
  public static final String NOTICE_EXPAND = "FloatingNoticeExpand";
  public static final String NOTICE_COLLAPSE = "FloatingNoticeCollapse";
  public static final String LIST_APPS_ID = "com.quasatec.notice.LIST_APPS_ID";
  public static final String LAUNCH_SHORTCUT_LIST =
      "com.quasatec.notice.LAUNCH_SHORTCUT_LIST";
  public static final int NOTICE_ID_CLEAR = -18000;
  public static final int NOTICE_ID_MORE = -18001;
  public static final String COLLAPSE_ALL =
      "com.quasatec.notice.COLLAPSE_ALL"; //Collapse all notice windows
  public static final String EXPAND_ALL =
      "com.quasatec.notice.EXPAND_ALL"; //Expand all notice windows
  public static final String RESUME_WINDOWS =
      "com.quasatec.notice.RESUME_WINDOWS"; //Resume all paused notice windows
  public static final String PAUSE_WINDOWS =
      "com.quasatec.notice.PAUSE_WINDOWS"; //Pause all notice windows
  public static final String E_C_WINDOWS =
      "com.quasatec.notice.EXPAND_COLLAPSE_WINDOWS"; //Expand/collapse all notice windows
  public static final String RESTART_WINDOWS =
      "com.quasatec.notice.RESTART_WINDOWS"; //Start all paused notice windows service
  public static final String STOP_SERVICE =
      "com.quasatec.notice.STOP_SERVICE"; //stop all notice windows service
  public static final String RELOCATE_Y = "com.quasatec.notice.RELOCATE_Y"; //relocate old windows
  public static final String REASIGN_Y =
      "com.quasatec.notice.REASIGN_Y"; //reasign window height (y axis)
  public static final String PHONE_APK = "com.android.phone";
  public static final String SERVICE_NOTICE =
      "com.quasatec.notice.SERVICE_NOTICE";
  public static final String R_P_WINDOWS =
      "com.quasatec.notice.RESUME_PAUSE_WINDOWS"; //resume/pause all notice windows
  public static final int NOTICE_IMG_ID = -8000;
  public static final int NOTICE_LIST_CONTENT_ID = -9000;
  public static final int NOTICE_IMG_CONTENT_ID = -10000;
  public static final String RUN_PENDING_INTENT = "runPendingIntent";
  public static final String ACTION_PENDING_INTENT_MSG = "actionPendingIntentMsg";
  public static final String ACTION_PENDING_INTENT_TITLE = "actionPendingIntentTitle";
  public static final String RUN_ACTION_PENDING_INTENT = "runActionPendingIntent";
  public static final String STOP_SCREENOFF_RUNNABLE = "stopScreenOffRunnable";
  public static final String NOTICE_COUNT = "noticeCount";
  public static final String NOTICE_REMOVE_POST = "noticeRemovePost";
  public static final String NOTICE_NEW_POST = "noticeNewPost";
  public static final String NOTICE_REFRESH_WINDOW = "noticeRefreshWindow";
  public static final String NOTICE_POST_TIME = "noticePostTime";
  public static final String CLEAR_SINGLE_NOTICE = "clearSingleNotice";
  public static final String CLEAR_ALL_NOTICE = "clearAllNotice";
  public static final String NOTICE_ACTIVE_APPS = "noticeActiveApps";
  public static final String SHOW_NOTICE_APPS_LIST = "showNoticeAppsList";
  public static final String NOTICE_ALL_APP_LIST = "noticeAllAppList";
  public static final int NOTICE_ICON_HEIGHT_LARGE = 80;
  public static final int NOTICE_ICON_HEIGHT_MIDIUM = 65;
  public static final int NOTICE_ICON_HEIGHT_SMALL = 50;
  public static final String NOTICE_INDIVIDUAL_ICON_VISIBILITY = ".mNOTICE_INDIVIDUAL_ICON_VISIBILITY";
  public static final String NOTICE_LISTENER_LOCKER = ".mNOTICE_LISTENER_LOCKER";
  public static final String NOTICE_PAUSE_ALL = ".mNOTICE_PAUSE_ALL";
  public static final String NOTICE_RESUME_ALL = ".mNOTICE_RESUME_ALL";
  public static final String NOTICE_ICON_LISTENER = ".mNOTICE_ICON_LISTENER";
  public static final String NOTICE_LISTENER_SERVICE = ".mNOTICE_LISTENER_SERVICE";
  public static final String REMOVE_ICON_ADD = ".mREMOVE_ICON_ADD";
  public static final String REMOVE_ICON_ENTER = ".mREMOVE_ICON_ENTER";
  public static final String REMOVE_ICON_EXIT = ".mREMOVE_ICON_EXIT";
  public static final String REMOVE_ICON_REMOVE = ".mREMOVE_ICON_REMOVE";
  public static final String NOTICE_COMMAND = "noticeCommand"; //notice request
  public static final String NOTICE_FROM = "noticeRequestFrom"; //notice request from
  public static final String NOTICE_APP_INFO = "noticeAppInfo";
  /**
   * Holds the same string as NOTICE_POST_TIME, so either constant addresses the same key.
   */
  public static final String NOTICE_APP_POST_TIME = "noticePostTime";
  public static final String NOTICE_APP_UID = "noticeUId";
  public static final String NOTICE_APP_PKG_TAG = "noticePkgTag";
  public static final String C_NOTICE_OK = "cNoticeOk";
  public static final String LICENCE_CHECK_RETRY = "cNoticeOkCheckReTry";
  public static final int NOTICE_NEW = 1;
  public static final String ADMOB_ID_BANNER = "YOUR_ADMOB_BANNER_UNIT_ID";
  public static final String ADMOB_ID_INTERS = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
  /**
   * Date pattern of month-day-year, then a slash and 24-hour time, ending in a space so a message
   * can follow the stamp directly.
   */
  public static final String DATE_FORMAT_LOG =
      "MM-dd-yy/HH:mm:ss "; //for saving system log
  public static final String FILE_MY_LOG =
      "/CNoticeLog.txt"; //for saving my log information
  public static final String FILE_SYSTEM_LOG =
      "/SystemLog.txt"; //for saving system log information
  /**
   * The leading slash lets this name be appended straight to a directory path; isNoticeEnabled
   * passes it to AppHandler.writeToFile.
   */
  public static final String FILE_BACKUP_RECORD =
      "/BackupRecord.txt"; //for saving backup record information
  /**
   * Computed once, when the class is initialized, from the shared external storage root;
   * getExternalBackupFileDir returns it only below Android P.
   */
  public static final String EXT_BACKUP_DIR1 =
      Environment.getExternalStorageDirectory().toString() +
          "/C Notice"; //for external dir backup
  public static final int NOTICE_UPDATE = 2;

  /**
   * True when the running SDK level is at least the given one. For example,
   * isAndroid(Build.VERSION_CODES.M) is true on API 23 and above. Every version branch in this
   * class goes through it.
   */
  public static boolean isAndroid(int sdkVersionInt) {
    return Build.VERSION.SDK_INT >= sdkVersionInt;
  }

  public static boolean isDarkMode(Context context) {
    // Keeps only the night bits of uiMode, so other mode flags such as the device type cannot
    // affect the switch.
    int currentNightMode =
        context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (currentNightMode) {
      case Configuration.UI_MODE_NIGHT_NO:
        return false;
      case Configuration.UI_MODE_NIGHT_YES:
        return true;
      case Configuration.UI_MODE_NIGHT_UNDEFINED:
        // We don't know what mode we're in, assume light
        return false;
    }
    // Reached only for a night value outside the three handled cases; it is treated as light too.
    return false;
  }

  public static int dpToPx(Context c, int dp) {
    Resources r = c.getResources();
    // applyDimension multiplies by the display density, and the cast truncates: at density 2.625,
    // 10 dp gives 26.25 and returns 26.
    int px =
        (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            r.getDisplayMetrics()));
    return px;
  }

  public static int pxToDp(Context context, int px) {
    // The result is truncated: 100 px at density 2.625 gives 38 dp, and converting back with
    // dpToPx yields 99, not 100.
    int dp = (int) (px / context.getResources().getDisplayMetrics().density);
    return dp;
  }

  /**
   * Converts a pixel width into a count of grid columns out of SCREEN_DEN_WIDTH.
   */
  public static int getWidgetSpanWidth(Context context, int width) {
    // In landscape the display height serves as the width base, so cells are always measured on
    // the side that is the width in portrait.
    int screenWidth =
        C.isWindowPortrait(context) ? getDisplayWidth(context) : getDisplayHeight(context);
    // Worked example: a base of 1080 px gives 135 px cells, and a width of 400 gives 400 / 135 =
    // 2.96, truncated to 2. The float cast keeps the cell size fractional.
    int den = (int) (width / (screenWidth / (float) SCREEN_DEN_WIDTH));
    int i;
    // Clamped to the range 2 to 8. A width of 100 gives 0 and returns 2; a width of 2000 gives 14
    // and returns 8.
    if (den < 2) {
      i = 2;
    } else if (den > SCREEN_DEN_WIDTH) {
      i = SCREEN_DEN_WIDTH;
    } else {
      i = den;
    }

    return i;
  }

  public static void setBackgroundRipple(Context context, View v) {

    // Below Honeycomb the view's background is left unchanged.
    if (isAndroid(Build.VERSION_CODES.HONEYCOMB)) {
      SharedPreferences prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);

      // With these defaults a fresh install follows the system theme; the dark flag only matters
      // once the system theme is turned off.
      boolean rBtnDMenuDarkTheme = prefs.getBoolean("rBtnDarkTheme", false);
      boolean rBtnDMenuSysTheme = prefs.getBoolean("rBtnSystemTheme", true);

      TypedValue outValue = new TypedValue();

      if (rBtnDMenuSysTheme) {

        // Dark backgrounds get the app's light ripple. Otherwise the theme's
        // selectableItemBackground attribute is resolved to a resource id.
        if (C.isDarkMode(context)) {
          //Light Ripple Drawable For Dark Themes If System Dark Mode Is Enable
          v.setBackgroundResource(R.drawable.ripple_effect_light);
        } else {

          // With resolveRefs set to true, outValue.resourceId holds the final drawable resource
          // rather than an attribute reference, which is what setBackgroundResource needs.
          context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue,
              true);
          v.setBackgroundResource(outValue.resourceId);
        }
      } else {

        if (rBtnDMenuDarkTheme) {
          //Light Ripple Drawable For Dark Themes
          v.setBackgroundResource(R.drawable.ripple_effect_light);
        } else {

          context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue,
              true);
          v.setBackgroundResource(outValue.resourceId);
        }
      }
    }
  }

  public static boolean isWindowPortrait(Context context) {
    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    // Only ORIENTATION_PORTRAIT counts. Landscape, square and undefined all return false, which
    // sends the grid helpers down their landscape branch.
    return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  public static int getDisplayWidth(Context context) {
    WindowManager windowManager =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point point = new Point();
    // getRealSize reports the full display including system bars, in the current rotation.
    display.getRealSize(point);
    return point.x;
  }

  public static int getDisplayHeight(Context context) {
    WindowManager windowManager =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point point = new Point();
    // Same measurement as getDisplayWidth, returning the other axis.
    display.getRealSize(point);
    return point.y;
  }

  public static int getWidgetSpanHeight(Context context, int height) {

    int widgetHeight;
    // Uses the side that is the height in portrait, mirroring getWidgetSpanWidth.
    int screenHeight =
        C.isWindowPortrait(context) ? getDisplayHeight(context) : getDisplayWidth(context);
    // Example: a base of 1920 gives 160 px cells, and a height of 500 gives 3.125, truncated to 3.
    // Results clamp to the range 1 to 12, so 100 px still yields 1 row.
    int den = (int) (height / (screenHeight / (float) SCREEN_DEN_HEIGHT));
    if (den < 1) {
      widgetHeight = 1;
    } else if (den > SCREEN_DEN_HEIGHT) {
      widgetHeight = SCREEN_DEN_HEIGHT;
    } else {
      widgetHeight = den;
    }

    return widgetHeight;
  }

  /**
   * Turns a column count back into pixels, capped so the widget fits within the display width.
   */
  public static int getLayoutWidgetWidth(Context context, int width) {

    int screenWidth = getDisplayWidth(context);
    int screenHeight = getDisplayHeight(context);
    // The cell width comes from the portrait-width side, as in getWidgetSpanWidth, so span and
    // pixel conversions share one grid.
    float pCellWidth = (isWindowPortrait(context) ? screenWidth : screenHeight)
        / (float) SCREEN_DEN_WIDTH;
    float w = pCellWidth * width;

    // Portrait example: on a 1080 px screen, 3 columns give 405 px. 10 columns give 1350, which
    // exceeds 1080 and is cut to 135 × 8 = 1080.
    if (isWindowPortrait(context)) {
      if (w > screenWidth) {
        w = ((screenWidth / (float) SCREEN_DEN_WIDTH) * SCREEN_DEN_WIDTH);
      }
    } else {
      // Landscape example: a real size of 1920 × 1080 gives cells of 1080 / 8 = 135. 20 columns
      // give 2700, which exceeds 1920 − 135 = 1785, so w becomes 240 × 7 = 1680.
      if (w > screenWidth - pCellWidth) {
        w = ((screenWidth / (float) SCREEN_DEN_WIDTH) * (SCREEN_DEN_WIDTH - 1));
      }
    }
    return (int) w;
  }

  /**
   * Turns a row count into pixels while keeping two rows of the display height free.
   */
  public static int getLayoutWidgetHeight(Context context, int height) {

    int w = getDisplayWidth(context);
    int h = getDisplayHeight(context);
    float pCellHeight =
        (isWindowPortrait(context) ? h : w) / (float) SCREEN_DEN_HEIGHT;
    float hei = pCellHeight * height;
    // Portrait example: a height of 1920 gives 160 px cells. 11 rows make 1760, above 1920 − 320 =
    // 1600, so the result is cut to 160 × 10 = 1600. Smaller counts pass through unchanged.
    if (hei > h - (pCellHeight * 2)) {

      hei = ((h / (float) SCREEN_DEN_HEIGHT) * (SCREEN_DEN_HEIGHT - 2));
    }

    return (int) hei;
  }

  /**
   * Returns a six-digit hex RGB string with no leading '#'. The color comes from a fixed table of
   * package names, or else is sampled from the app's icon.
   */
  public static String getHeaderColor(Context context, String pkg) {
    String actualColor;
    try {
      Bitmap bm;

      // Listed package names return their fixed color at once, so their icons are never loaded.
      switch (pkg) {
        case "com.facebook.katana":
          actualColor = "3B5998";
          break;
        case "com.facebook.orca":
          actualColor = "0084FF";
          break;
        case "com.google.android.talk":
          actualColor = "53AB3A";
          break;
        case "com.viber.voip":
          actualColor = "764F97";
          break;
        case "com.whatsapp":
          actualColor = "3EC051";
          break;
        case "com.dropbox.android":
          actualColor = "007DE3";
          break;
        case "com.google.android.apps.docs":
          actualColor = "FBCF51";
          break;
        case "com.google.android.keep":
          actualColor = "F8BF17";
          break;
        case "com.google.android.calendar":
          actualColor = "6EB3B9";
          break;
        case "com.google.android.apps.plus":
          actualColor = "DB4437";
          break;
        case "com.google.android.youtube":
          actualColor = "DC2725";
          break;
        case "com.google.android.googlequicksearchbox":
          actualColor = "4d87e8";
          break;
        case "com.google.android.gm":
          actualColor = "F16263";
          break;
        case "com.android.vending":
          actualColor = "B3C833";
          break;
        case "com.evernote":
          actualColor = "2DBE61";
          break;
        case "com.snapchat.android":
          actualColor = "FFFC00";
          break;
        case "com.instagram.android":
          actualColor = "2B5A83";
          break;
        case "com.twitter.android":
          actualColor = "55ACEE";
          break;
        case "com.klinker.android.evolve_sms":
          actualColor = "F59F00";
          break;
        case "com.textra":
          actualColor = "0091EA";
          break;
        case "com.jb.gosms":
          actualColor = "95DC32";
          break;
        case "com.p1.chompsms":
          actualColor = "24E475";
          break;

        case "com.handcent.nextsms":
          actualColor = "03A7CD";
          break;

        case "com.skype.raider":
          actualColor = "01A3DE";
          break;

        case "com.tencent.mm":
          actualColor = "00d10d";
          break;

        case "com.outlook.Z7":
          actualColor = "0075c8";
          break;

        case "co.vine.android":
          actualColor = "00b78b";
          break;

        case "my.myunifi":
          actualColor = "ff894c";
          break;

        default:

          PackageManager pm = context.getPackageManager();
          // From Oreo an app icon may not be a BitmapDrawable, so it is drawn onto a fresh bitmap.
          // Older versions cast straight to BitmapDrawable, and any other drawable type throws and
          // lands in the fallback.
          if (C.isAndroid(Build.VERSION_CODES.O)) {

            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            Drawable temp = info.loadIcon(pm);
            bm = getBitmapFromDrawable(temp);
          } else {

            bm = ((BitmapDrawable) pm.getApplicationIcon(pkg)).getBitmap();
          }
          // A mutable ARGB_8888 copy gives getPixel a known pixel format whatever the source
          // bitmap used.
          Bitmap bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
          // Samples the horizontal center, 10% down from the top. On a 192 px icon that is pixel
          // (96, 19).
          int pixel = bitmap.getPixel(bitmap.getWidth() / 2, (int) (bitmap.getHeight() * 0.1));
          // Masking drops the alpha before formatting, so pixel 0xFF3366CC becomes "3366CC"; %06X
          // pads small values with leading zeros.
          actualColor = String.format("%06X", 0xFFFFFF & pixel);
      }
    } catch (Exception e) {

      // An unknown package, an icon without intrinsic size or a failed cast all end here, and all
      // return the same fallback color as the last table entry.
      e.printStackTrace();
      actualColor = "ff894c";
    }
    return actualColor;
  }

  /**
   * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap. createBitmap throws for
   * drawables that report a size of -1 or 0, such as plain color drawables; getHeaderColor catches
   * this.
   */
  private static Bitmap getBitmapFromDrawable(Drawable drawable) {
    final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bmp);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bmp;
  }

  /**
   * Builds a solid rectangle drawable in the themed background color at the user's opacity, or
   * returns null on any failure.
   */
  public static Drawable getMainBackgroundColor(Context context, boolean isAdvertise) {

    try {
      SharedPreferences sharedPrefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

      boolean rBtnDarkTheme = sharedPrefs.getBoolean("rBtnDarkTheme", false);
      boolean rBtnSystemTheme = sharedPrefs.getBoolean("rBtnSystemTheme", true);
      int sBarOpacity = sharedPrefs.getInt("sBarWindowOpacity", 8);

      String text = "";
      // An explicit light or dark choice applies only when the system theme is off and isAdvertise
      // is false. isAdvertise true always takes the system-night branch.
      if (!rBtnSystemTheme && !isAdvertise) {

        if (rBtnDarkTheme) {
          if (isAndroid(Build.VERSION_CODES.LOLLIPOP)) {

            // Lollipop and later read the color through ResourcesCompat with a null theme; the
            // older branch uses Resources.getColor. Both yield the same ARGB int.
            text = Integer.toHexString(ResourcesCompat.getColor(context.getResources(),
                android.R.color.background_dark, null));
          } else {

            text = Integer.toHexString(
                context.getResources().getColor(android.R.color.background_dark));
          }
        } else {
          if (isAndroid(Build.VERSION_CODES.LOLLIPOP)) {

            text = Integer.toHexString(ResourcesCompat.getColor(context.getResources(),
                android.R.color.background_light, null));
          } else {

            text = Integer.toHexString(
                context.getResources().getColor(android.R.color.background_light));
          }
        }
      } else {

        if (isDarkMode(context)) {
          if (isAndroid(Build.VERSION_CODES.LOLLIPOP)) {

            text = Integer.toHexString(ResourcesCompat.getColor(context.getResources(),
                android.R.color.background_dark, null));
          } else {

            text = Integer.toHexString(
                context.getResources().getColor(android.R.color.background_dark));
          }
        } else {
          if (isAndroid(Build.VERSION_CODES.LOLLIPOP)) {

            text = Integer.toHexString(ResourcesCompat.getColor(context.getResources(),
                android.R.color.background_light, null));
          } else {

            text = Integer.toHexString(
                context.getResources().getColor(android.R.color.background_light));
          }
        }
      }

      // toHexString yields eight digits when the alpha is 0x10 or more, as in ff000000. Dropping
      // the first two leaves the RGB part, 000000, so the preference alpha can replace it.
      if (text.length() == 8) {

        text = text.substring(2, text.length());
      }

      // A prefix such as "#dd" plus the six RGB digits forms an #AARRGGBB string, for example
      // "#dd000000", which Color.parseColor accepts.
      String opacity = getOpacity(context);

      int color = Color.parseColor(opacity + text);

      // Both gradient stops are the same color, so the drawable is a flat fill and its orientation
      // has no visible effect.
      GradientDrawable mainGradient =
          new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
              new int[] { color, color });

      mainGradient.setShape(GradientDrawable.RECTANGLE);

      return mainGradient;
    } catch (Exception e) {

      // Any failure, including a string that Color.parseColor rejects, is printed, and the method
      // then returns null, so callers must handle a missing drawable.
      e.printStackTrace();
    }
    return null;
  }

  public static int getTextColor(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);

    // Defaults to white when no text color has been stored.
    return prefs.getInt("textColor", Color.WHITE);
  }

  /**
   * Applies a title text appearance that matches the theme preference, and returns the same
   * TextView so calls can be chained.
   */
  public static TextView getTextStyleTitle(Context context, TextView text) {

    SharedPreferences prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);

    boolean rBtnDMenuDarkTheme = prefs.getBoolean("rBtnDarkTheme", false);

    boolean rBtnDMenuSysTheme = prefs.getBoolean("rBtnSystemTheme", true);

    if (rBtnDMenuSysTheme) {

      // setTextAppearance(int) exists only from API 23, so older devices need the overload that
      // takes a Context. The content and time helpers use the same split.
      if (isAndroid(Build.VERSION_CODES.M)) {

        text.setTextAppearance(R.style.TextAppearance_Compat_Notification_Title);
      } else {

        text.setTextAppearance(context, R.style.TextAppearance_Compat_Notification_Title);
      }
    } else {

      if (rBtnDMenuDarkTheme) {//dark

        if (isAndroid(Build.VERSION_CODES.M)) {

          text.setTextAppearance(R.style.TextAppearance_AppCompat_Title_Inverse);
        } else {

          text.setTextAppearance(context, R.style.TextAppearance_AppCompat_Title_Inverse);
        }
        // The size is set after the appearance, so 14 sp holds even if the style defines its own
        // size. The system-theme branch keeps the style's size.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      } else {

        if (isAndroid(Build.VERSION_CODES.M)) {

          text.setTextAppearance(R.style.TextAppearance_AppCompat_Title);
        } else {

          text.setTextAppearance(context, R.style.TextAppearance_AppCompat_Title);
        }
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      }
    }

    return text;
  }

  public static TextView getTextStyleContent(Context context, TextView text) {
    SharedPreferences prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
    boolean rBtnDMenuDarkTheme = prefs.getBoolean("rBtnDarkTheme", false);
    boolean rBtnDMenuSysTheme = prefs.getBoolean("rBtnSystemTheme", true);
    if (rBtnDMenuSysTheme) {

      if (isAndroid(Build.VERSION_CODES.M)) {

        text.setTextAppearance(R.style.TextAppearance_Compat_Notification);
      } else {

        text.setTextAppearance(context, R.style.TextAppearance_Compat_Notification);
      }
    } else {

      if (rBtnDMenuDarkTheme) {

        if (isAndroid(Build.VERSION_CODES.M)) {

          text.setTextAppearance(R.style.TextAppearance_AppCompat_Medium_Inverse);
        } else {

          text.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium_Inverse);
        }
        // Content text follows the same theme rules as the title, with 13 sp for the explicit
        // themes.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      } else {

        if (isAndroid(Build.VERSION_CODES.M)) {

          text.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        } else {

          text.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
        }
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      }
    }
    return text;
  }

  public static TextView getTextStyleTime(Context context, TextView text) {
    SharedPreferences prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
    boolean rBtnDMenuDarkTheme = prefs.getBoolean("rBtnDarkTheme", false);
    boolean rBtnDMenuSysTheme = prefs.getBoolean("rBtnSystemTheme", true);
    if (rBtnDMenuSysTheme) {

      if (isAndroid(Build.VERSION_CODES.M)) {

        text.setTextAppearance(R.style.TextAppearance_Compat_Notification_Time);
      } else {

        text.setTextAppearance(context, R.style.TextAppearance_Compat_Notification_Time);
      }
    } else {

      if (rBtnDMenuDarkTheme) {

        if (isAndroid(Build.VERSION_CODES.M)) {

          text.setTextAppearance(R.style.TextAppearance_AppCompat_Small_Inverse);
        } else {

          text.setTextAppearance(context, R.style.TextAppearance_AppCompat_Small_Inverse);
        }
        // Time text uses 12 sp in the explicit themes, keeping title, content and time at falling
        // sizes.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      } else {

        if (isAndroid(Build.VERSION_CODES.M)) {

          text.setTextAppearance(R.style.TextAppearance_AppCompat_Small);
        } else {

          text.setTextAppearance(context, R.style.TextAppearance_AppCompat_Small);
        }
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      }
    }
    return text;
  }

  /**
   * Stores a draft under a key built from getNoticeUniqueId, so each notification keeps its own
   * draft; apply saves it in the background.
   */
  public static void saveEditText(Context context, InfoAppsSelection infoList, String text) {
    SharedPreferences settings =
        context.getSharedPreferences(C.PREF_EDIT_TEXT, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("saveEditText" + getNoticeUniqueId(infoList), text);
    editor.apply();
  }

  public static String loadEditText(Context context, InfoAppsSelection infoList) {
    SharedPreferences settings =
        context.getSharedPreferences(C.PREF_EDIT_TEXT, Context.MODE_PRIVATE);
    // Returns an empty string when no draft exists for this notification.
    String highScore = settings.getString("saveEditText" + getNoticeUniqueId(infoList), "");
    return highScore;
  }

  public static void removeEditText(Context context, InfoAppsSelection infoList) {
    SharedPreferences settings =
        context.getSharedPreferences(C.PREF_EDIT_TEXT, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove("saveEditText" + getNoticeUniqueId(infoList));
    editor.apply();
  }

  /**
   * Clears the whole PREF_EDIT_TEXT file, which also removes the app names stored by saveAppName.
   */
  public static void clearAllEditText(Context context) {
    SharedPreferences settings =
        context.getSharedPreferences(C.PREF_EDIT_TEXT, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.clear();
    editor.apply();
  }

  /**
   * Maps the stored opacity level, 0 to 9, to a '#' plus two-digit hex alpha prefix for
   * getMainBackgroundColor. The default level 8 gives "#dd".
   */
  public static String getOpacity(Context context) {

    final SharedPreferences prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);

    int sBarOpacityInt = prefs.getInt("sBarWindowOpacity", 8);

    switch (sBarOpacityInt) {
      case 0:
        return "#05";
      case 1:
        return "#22";
      case 2:
        return "#44";
      case 3:
        return "#66";
      case 4:
        return "#88";
      case 5:
        return "#aa";
      case 6:
        return "#bb";
      case 7:
        return "#cc";
      case 8:
        return "#dd";
      case 9:
        return "#ee";
      // Any level outside 0 to 9, negative or larger, gives fully opaque "#ff".
      default:
        return "#ff";
    }
  }

  /**
   * Returns a square bitmap filled with opaque white. A size of zero or less makes createBitmap
   * throw, which is caught, and null is returned.
   */
  public static Bitmap getRoundIconBackground(int size) {
    try {

      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.parseColor("#ffffff"));
      return bitmap;
    } catch (Exception e) {

      e.printStackTrace();
    }
    return null;
  }

  /**
   * Lets callers iterate a possibly null list without a check. The empty list returned is
   * immutable, so adding to it throws.
   */
  public static List safe(List other) {
    return (other == null) ? Collections.emptyList() : other;
  }

  public static List<InfoAppsSelection> getBlockedApps(Context context) {
    // Creates a new DataAppsSelection on every call and returns its getAllApps result unchanged.
    DataAppsSelection data = new DataAppsSelection(context);
    return data.getAllApps();
  }

  public static List<ApplicationInfo> getInstalledApps(PackageManager pm) {
    try {

      List<ApplicationInfo> packs;
      packs = pm.getInstalledApplications(0);
      // Sorting by lowercase label gives a case-insensitive alphabetical order. The comparator
      // loads each label through the pm parameter.
      Collections.sort(packs, new Comparator<ApplicationInfo>() {
        @Override
        public int compare(ApplicationInfo o1, ApplicationInfo o2) {
          String labelo1 = pm.getApplicationLabel(o1).toString().toLowerCase();
          String labelo2 = pm.getApplicationLabel(o2).toString().toLowerCase();
          return labelo1.compareTo(labelo2);
        }
      });
      List<ApplicationInfo> results = new ArrayList<>();
      for (ApplicationInfo p : packs) {
        // Entries with no icon resource (icon 0) are dropped after sorting, and the sorted order
        // survives the filter.
        if (p != null && p.icon != 0) {
          results.add(p);
        }
      }

      return results;
    } catch (Exception e) {

      // Any failure, such as the comparator throwing, is printed and an immutable empty list is
      // returned.
      e.printStackTrace();
      return Collections.emptyList();
    }
  }

  public static int getSamePkgNoticeCount(String pkg, StatusBarNotification[] activeNotifications) {

    // A null package counts as zero. A null array throws inside the try, and the count stays 0.
    if (pkg == null) return 0;

    int count = 0;
    try {
      for (StatusBarNotification notice : activeNotifications) {

        // Counts every active notification of the package, including summaries and ongoing ones.
        if (pkg.equals(notice.getPackageName())) {

          count++;
        }
      }
    } catch (Exception e) {
      // keep the count gathered so far
    }

    return count;
  }

  /**
   * Counts notifications whose Notification.getGroup equals groupKey, but reports 0 unless the
   * group has at least one summary that is not ongoing.
   */
  public static int getSamePkgNoticeCountByGroup(String groupKey, String POST_PKG,
      StatusBarNotification[] activeNotifications) {

    if (groupKey == null) return 0;
    int actualLength = 0;
    int summaryNoticeCount = 0;
    try {
      for (StatusBarNotification notH : activeNotifications) {

        if (groupKey.equals(notH.getNotification().getGroup())) {

          actualLength++;

          // The summary itself counts in actualLength: a summary plus three children returns 4,
          // while the same three children with no summary return 0.
          if ((notH.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0
              && !notH.isOngoing()) {

            summaryNoticeCount++;
          }
        }
      }
    } catch (Exception e) {
      // keep the counts gathered so far
    }
    return summaryNoticeCount == 0 ? 0 : actualLength;
  }

  //For Notice That Override Group
  public static int getSamePkgNoticeCountByOverrideGroupKey(String groupKey, String POST_PKG,
      StatusBarNotification[] activeNotifications) {

    // Same rule as getSamePkgNoticeCountByGroup, but matched on getOverrideGroupKey, which is null
    // for entries whose group the system has not overridden, so those never match.
    if (groupKey == null) return 0;
    int actualLength = 0;
    int summaryNoticeCount = 0;
    try {
      for (StatusBarNotification noticeEntry : activeNotifications) {

        if (groupKey.equals(noticeEntry.getOverrideGroupKey())) {

          actualLength++;

          if ((noticeEntry.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0
              && !noticeEntry.isOngoing()) {

            summaryNoticeCount++;
          }
        }
      }
    } catch (Exception e) {
      // keep the counts gathered so far
    }
    return summaryNoticeCount == 0 ? 0 : actualLength;
  }

  /**
   * Counts only group children under StatusBarNotification.getGroupKey, and still needs a summary
   * that is not ongoing before it returns anything.
   */
  public static int getChildGroupCount(String groupKey, String POST_PKG,
      StatusBarNotification[] activeNotifications) {

    if (groupKey == null) return 0;
    int actualLength = 0;
    int summaryNoticeCount = 0;
    try {
      for (StatusBarNotification noticeEntry : activeNotifications) {

        if (groupKey.equals(noticeEntry.getGroupKey())) {

          // Summaries are counted apart and left out of the result, so a summary plus three
          // children returns 3. An ongoing summary falls through to the child test, which
          // isGroupChild rejects.
          if (C.isGroupSummary(noticeEntry) && !noticeEntry.isOngoing()) {

            summaryNoticeCount++;
          } else if (C.isGroupChild(noticeEntry)) {

            actualLength++;
          }
        }
      }
    } catch (Exception e) {
      // keep the counts gathered so far
    }
    return summaryNoticeCount == 0 ? 0 : actualLength;
  }

  //set summary notice

  public static void setSummaryContent(StatusBarNotification CURRENT,
      StatusBarNotification[] activeNotifications) {

    // Rewrites CURRENT's extras in place; with a null CURRENT there is nothing to change.
    if (CURRENT == null) return;

    StringBuilder text = new StringBuilder();
    StringBuilder bigText = new StringBuilder();
    String separator = "";
    String bigTextSeparator = "";
    String title = "";
    int count = 0;
    int bigTextCount = 0;
    try {
      // Every active notification from CURRENT's package, CURRENT included when present, adds its
      // text in array order, joined by newlines.
      for (StatusBarNotification other : activeNotifications) {
        // Each entry has its own try, so a missing extra, whose toString call throws, skips only
        // that entry's text and not the whole merge.
        try {

          if (CURRENT.getPackageName().equals(other.getPackageName())) {

            String string = other.getNotification().extras.get(Notification.EXTRA_TEXT)
                .toString();
            if (!TextUtils.isEmpty(string)) {

              // The title is overwritten by each matching entry, so the last one with text wins.
              title = other.getNotification().extras.get(Notification.EXTRA_TITLE).toString();
              text.append(separator).append(string);
              separator = "\n";
              count++;
            }
          }
        } catch (OutOfMemoryError | Exception e) {
          // skip the text of this notification
        }

        // Big text is gathered in a separate step with its own separator and count, so an entry
        // may add text without big text, or the reverse.
        try {

          if (CURRENT.getPackageName().equals(other.getPackageName())) {

            String bigTextPart = other.getNotification().extras.get(Notification.EXTRA_BIG_TEXT)
                .toString();
            if (!TextUtils.isEmpty(bigTextPart)) {

              title = other.getNotification().extras.get(Notification.EXTRA_TITLE).toString();
              bigText.append(bigTextSeparator).append(bigTextPart);
              bigTextSeparator = "\n";
              bigTextCount++;
            }
          }
        } catch (OutOfMemoryError | Exception e) {
          // skip the big text of this notification
        }
      }

      // The gathered title is used only when CURRENT has none of its own.
      if (TextUtils.isEmpty(CURRENT.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))) {
        if (!TextUtils.isEmpty(title)) {

          CURRENT.getNotification().extras.putString(Notification.EXTRA_TITLE, title);
        }
      }
      // Text and big text are replaced even when empty, so a package with no readable text leaves
      // CURRENT with empty strings.
      CURRENT.getNotification().extras.putString(Notification.EXTRA_TEXT, text.toString());
      CURRENT.getNotification().extras.putString(Notification.EXTRA_BIG_TEXT, bigText.toString());

      // The badge number is the larger of the two counts: five text entries and two big-text
      // entries give 5.
      CURRENT.getNotification().number = Math.max(count, bigTextCount);
    } catch (OutOfMemoryError | Exception e) {
      // OutOfMemoryError is caught along with exceptions, so CURRENT may be left partly updated.
      return;
    }
  }

  /**
   * True for any notification flagged as a group summary, ongoing or not.
   */
  public static boolean isGroupSummary(StatusBarNotification n) {
    return ((n.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0);
  }

  public static boolean isGroupChild(StatusBarNotification n) {
    // Before Android N this always returns false, which makes getChildGroupCount return 0 there.
    if (isAndroid(Build.VERSION_CODES.N)) {

      if (n.isGroup() && !isGroupSummary(n)) {
        return true;
      }
    }
    return false;
  }

  public static String getGroupKey(StatusBarNotification n) {


    // Returns the system-built group key, the same value getChildGroupCount matches against.
    return n.getGroupKey();
  }

  public static void requestSystemWindowPermission(Context context, String LOG_MSG) {
    // Logs the caller's reason at error level, then opens the overlay-permission screen for this
    // package.
    Log.e("requestSystemWindowPermission", LOG_MSG);
    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + context.getPackageName()));
    // NEW_TASK is needed because the context may be a service or application context rather than
    // an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static boolean checkSystemWindowPermission(Context context) {

    try {
      // Before Android M, true is returned without any check.
      if (!isAndroid(Build.VERSION_CODES.M)) {

        return true;
      }

      return Settings.canDrawOverlays(context);
    } catch (Exception e) {
      // A failure is logged and treated as granted, so callers go on as if the overlay were
      // allowed.
      AppHandler appHandler = new AppHandler(context);
      appHandler.saveErrorLog(null, e);
    }
    return true;
  }

  public static boolean isNoticeEnabled(Context context) {
    AppHandler appHandler = new AppHandler(context);
    try {

      ContentResolver contentResolver = context.getContentResolver();
      // The secure setting lists enabled listener components separated by colons, each written as
      // package/class. A null value makes contains throw, and the method returns false.
      String enabledNotificationListeners =
          Settings.Secure.getString(contentResolver, "enabled_notification_listeners");

      // Every call writes the raw setting to the backup record file through AppHandler.
      appHandler.writeToFile(C.FILE_BACKUP_RECORD,
          "FragmentSettings>Active Notice Apps: " + enabledNotificationListeners);

      String packageName = context.getPackageName();
      // Matching the package name followed by '/' finds a component entry of this app, for example
      // one starting com.quasatec.notice/.
      if (enabledNotificationListeners.contains(packageName + "/")) {
        return true;
      }
    } catch (Exception e) {
      appHandler.saveErrorLog(null, e);
    }

    return false;
  }

  /**
   * Lollipop and later use the notification's app key, while older versions join package, tag and
   * id with underscores. Every '/' is removed in both cases, and the three draft-text methods
   * build their keys from this value.
   */
  public static String getNoticeUniqueId(InfoAppsSelection info) {
    if (C.isAndroid(Build.VERSION_CODES.LOLLIPOP)) {

      return info.getAppKey().replace("/", "");
    } else {

      return (info.getAppPkg() + "_" + info.getAppTag() + "_" + info.getId()).replace("/", "");
    }
  }

  public static boolean isExpandIconsIndividual(Context context) {

    SharedPreferences sharedPreferences = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);

    // Defaults to true, so icons start expanded until setExpandIconIndividual stores false.
    return sharedPreferences.getBoolean("isExpandIconsIndividual", true);
  }

  public static void setExpandIconIndividual(Context context, boolean isExpand) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
    SharedPreferences.Editor editPrefs = sharedPreferences.edit();
    editPrefs.putBoolean("isExpandIconsIndividual", isExpand);
    editPrefs.apply();
  }

  public static boolean isExpandIconsList(Context context) {

    SharedPreferences sharedPreferences = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);

    // Defaults to true, so the list starts expanded until setExpandIconList stores false.
    return sharedPreferences.getBoolean("isExpandIconsList", true);
  }

  public static void setExpandIconList(Context context, boolean isExpand) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
    SharedPreferences.Editor editPrefs = sharedPreferences.edit();
    editPrefs.putBoolean("isExpandIconsList", isExpand);
    editPrefs.apply();
  }

  public static void expand(View view) {

    // The width is fixed to the parent's current width and the height is left unbounded, so
    // getMeasuredHeight reports the height the content wants. A parent that is not a View makes
    // the cast throw.
    final int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(),
        View.MeasureSpec.EXACTLY);

    final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    view.measure(widthSpec, heightSpec);

    final int targetHeight = view.getMeasuredHeight();

  }

  public static void collapse(View view) {

    // Both dimensions are unbounded here, so the measured height is the content's natural height
    // with no width limit.
    final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    view.measure(widthSpec, heightSpec);

    final int targetHeight = view.getMeasuredHeight();
  }

  public static void saveAppName(Context context, String pkg, String value) {

    SharedPreferences settings =
        context.getSharedPreferences(C.PREF_EDIT_TEXT, Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = settings.edit();

    editor.putString("playAppName-" + pkg, value);

    // commit writes synchronously and blocks until the value is saved, unlike the apply calls
    // elsewhere in this class.
    editor.commit();
  }

  public static String getAppName(Context context, String pkg) {

    SharedPreferences settings =
        context.getSharedPreferences(C.PREF_EDIT_TEXT, Context.MODE_PRIVATE);

    // Returns an empty string when no name is stored for the package.
    String appName = settings.getString("playAppName-" + pkg, "");
    return appName;
  }

  /**
   * Writes the bitmap as a PNG into the internal image directory, named imageFileName plus
   * IMG_FORMAT. A null bitmap writes nothing.
   */
  public static void saveImageFileDir(Context context, AppHandler appHandler,
      Bitmap imageFilePath, String imageFileName) {
    if (imageFilePath != null) {

      try {

        // File accepts the leading '/' in the child name, giving filesDir/C
        // Notice/name.pg_c_notice.
        File dest = new File(C.getImageFileDir(context), "/" + imageFileName + C.IMG_FORMAT);
        // mkdir creates only the last directory level, which is enough because getFilesDir returns
        // an existing directory.
        if (!dest.getParentFile().exists()) {
          dest.getParentFile().mkdir();
        }

        OutputStream fOut;
        fOut = new FileOutputStream(dest);
        // PNG is lossless, so the quality argument of 100 has no effect.
        imageFilePath.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.flush();
        fOut.close();
      } catch (Exception e) {
        // Any I/O failure is passed to AppHandler.saveErrorLog instead of being thrown.
        appHandler.saveErrorLog(null, e);
      }
    }
  }

  public static String getImageFileDir(Context context) {

    // This is the directory that saveImageFileDir writes into.
    return context.getFilesDir().toString() + "/C Notice";
  }

  public static String getExternalBackupFileDir(Context context) {
    String dir;
    // From Android P the backup goes under internal storage. Older versions use the external path
    // fixed at class load in EXT_BACKUP_DIR1.
    if (isAndroid(Build.VERSION_CODES.P)) {

      dir = context.getFilesDir().toString() + "/C Notice/Backup";
    } else {
      dir = EXT_BACKUP_DIR1;
    }
    return dir;
  }
}
