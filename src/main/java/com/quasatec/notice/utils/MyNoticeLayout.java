/*
 * Builds the Android views for one notification entry: a square side icon and a content panel. The
 * side icon holds a ring, a sender or app picture, a post-count badge and a small app badge. The
 * content panel holds the icon, a relative post time, a title, and either the body text or the
 * notice's own RemoteViews. Pictures come from cached files under the image directory. When no
 * file exists, the code uses the platform call icon or an asynchronous AppIconHandler lookup,
 * which saves what it fetches for later builds. The content builder stores its body view in
 * fields, so isTextEllipsized, expandContent and collapseContent act on the most recently built
 * panel and only make sense after lytNoticeInfoContentLayout has run.
 */
package com.quasatec.notice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.notice.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jsoup.internal.StringUtil;

public class MyNoticeLayout {

    /**
     * Tags put on image views to record which source filled them; lytNoticeSideIcon adds the mini
     * app badge only when the main icon carries NOTICE_ICON.
     */
    private static final String SYSTEM_APP_ICON = "SYSTEM_APP_ICON";
    private static final String GOOGLE_PLAY_APP_ICON = "GOOGLE_PLAY_APP_ICON";
    private static final String NOTICE_ICON = "NOTICE_ICON";
    private static final String MINI_ICON_FOUND = "MINI_ICON_FOUND";

    private final static int PADDING_BG_APP = 3;
    /**
     * Fractions of each side that cropAppImage keeps around the centre: 0.7 for the call icon and
     * the own-app fallback, 0.8 for sender pictures and app icons; a 192x192 image at 0.7 keeps
     * 134x134.
     */
    private final static float CROP_APP = 0.7f;
    private final static float CROP_SENDER = 0.8f;
    /**
     * Margin and edge length, in dp, of the mini app badge drawn in a bottom corner of the side
     * icon.
     */
    private final static int MINI_ICON_MARG = 3;
    private final static int MINI_ICON_SIZE = 15;

    private final static int PADDING_BG_IMG = 5;
    /**
     * Line limit the body text returns to in collapseContent.
     */
    private final static int TEXT_FOLDING_LINE = 2;
    /**
     * For this package the bundled call icon is used directly instead of starting an icon lookup.
     */
    private final static String APP_CALLER = "com.android.contacts";

    /**
     * Offsets added to getNoticeContentImgId so the post time and title get ids distinct from the
     * icon's; the RIGHT_OF and BELOW rules of the content panel refer to these ids.
     */
    private final static int POST_TIME_ID = 100;
    private final static int TITLE_ID = 200;

    private Context context;
    /**
     * Body views of the last built content panel: txtContent holds text content, lytContent the
     * RemoteViews fallback used only when txtContent is null.
     */
    private TextView txtContent;
    private LinearLayout lytContent;
    private final AppHandler appHandler;
    private final boolean rBtnCountPositionLeft;
    private final boolean cBoxRoundedAppIcon;
    private final boolean cBoxShowSenderPicture;
    /**
     * Icon edge length in dp; converted with C.dpToPx where a pixel size is needed.
     */
    private final int iconSize;

    public MyNoticeLayout(Context cx) {
        this.appHandler = new AppHandler(cx);
        this.context = cx;
        // Preferences are read once here, so later changes apply only to new instances.
        SharedPreferences sp = this.context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
        this.rBtnCountPositionLeft = sp.getBoolean("rBtnCountPositionLeft", true);
        // Fixed to true, so imgRingBackground draws the round background whether or not a sender
        // picture exists.
        this.cBoxRoundedAppIcon = true;
        this.cBoxShowSenderPicture = sp.getBoolean("cBoxShowSenderPicture", true);
        this.iconSize = sp.getInt("iconSize", C.NOTICE_ICON_HEIGHT_SMALL);
    }

    /**
     * Stacks the ring, the icon, an optional count badge and an optional mini badge in a
     * RelativeLayout of iconSize dp square; child order sets drawing order, ring lowest. Logs and
     * returns null on NameNotFoundException.
     */
    public final RelativeLayout lytNoticeSideIcon(InfoAppsSelection infoApps) {
        try {
            String appPkg = infoApps.getAppPkg();
            int noticePostCount = infoApps.getNoticePostCount();
            int noticeIndex = infoApps.getNoticeIndex();
            String uniqueId = C.getNoticeUniqueId(infoApps);
            int dim = C.dpToPx(context, iconSize);

            LinearLayout.LayoutParams lytParams = new LinearLayout.LayoutParams(dim, dim);
            RelativeLayout lytNoticeSideIcon = new RelativeLayout(context);
            ImageView imgRing;
            ImageView imgMini;
            ImageView imgNoticeIcon;
            TextView txtPostCount;

            String noticeIconPath = getNoticeIcon(uniqueId);
            String appLogoPath = getAppIcon(appPkg);

            lytNoticeSideIcon.setLayoutParams(lytParams);
            lytNoticeSideIcon.setContentDescription(appPkg);
            // Id is the notice index minus 8000; index 5 gives -7995, which keeps side icons apart
            // from panel ids (index minus 9000) and icon ids (10000 plus index).
            lytNoticeSideIcon.setId(noticeIndex - 8000);

            imgRing = imgRingBackground(dim, noticeIconPath);
            lytNoticeSideIcon.addView(imgRing);

            // Size -1 makes the icon fill the square; index -1 gives it id 9999.
            imgNoticeIcon = imgNoticeIcon(-1, appPkg, -1, noticeIconPath, appLogoPath);
            lytNoticeSideIcon.addView(imgNoticeIcon);

            // TextView Post Count Container
            if (noticePostCount > 1) {
                // The badge is only added for two or more posts; a single post shows none.
                txtPostCount = txtPostCount(noticePostCount);
                lytNoticeSideIcon.addView(txtPostCount);
            }

            // Notice Icon & Mini Ring
            if (new File(noticeIconPath).exists() && cBoxShowSenderPicture) {
                // The mini badge needs three things: a sender picture file, the sender-picture
                // preference on, and the main icon actually filled from that file, which
                // setNoticeIcon marks synchronously with NOTICE_ICON.
                if (imgNoticeIcon != null) {
                    if (NOTICE_ICON.equals(imgNoticeIcon.getTag())) {
                        imgMini = imgMiniIcon(appPkg, appLogoPath);
                        if (imgMini != null) {
                            lytNoticeSideIcon.addView(imgMini);
                        }
                    }
                }
            }
            return lytNoticeSideIcon;
        } catch (PackageManager.NameNotFoundException e) {
            appHandler.saveErrorLog(null, e);
            return null;
        }
    }

    private String getNoticeIcon(String uniqueId) {
        // Cache path of a notice's sender picture, keyed by the notice unique id.
        return C.getImageFileDir(context) + "/" + uniqueId + ".pg_c_notice";
    }

    private String getAppIcon(String appPkg) {
        // Cache path of an app icon, keyed by package; the lookup callbacks save fetched icons
        // under the key package name plus "APP_IMG".
        return C.getImageFileDir(context) + "/" + appPkg + "APP_IMG.pg_c_notice";
    }

    /**
     * Builds the round background at the given pixel size with 5 dp padding; because
     * cBoxRoundedAppIcon is true, bgRounded is always true.
     */
    private ImageView imgRingBackground(int size, String noticeIconPath) { // [rounded bg icon]

        boolean bgRounded;
        Bitmap bmImg;
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(size, size);
        ImageView imgRing = new ImageView(context);

        File file = new File(noticeIconPath);

        bgRounded = this.cBoxRoundedAppIcon || file.isFile();
        if (bgRounded) {
            bmImg = C.getRoundIconBackground(size);
            imgRing.setImageBitmap(handleImage(bmImg));
        }

        imgRing.setLayoutParams(imgParams);
        int p = C.dpToPx(context, PADDING_BG_IMG);
        imgRing.setPadding(p, p, p, p);
        return imgRing;
    }

    /**
     * With size -1 the layout params are MATCH_PARENT. The image may be filled in by an
     * asynchronous lookup after this view has been returned.
     */
    private ImageView imgNoticeIcon(int noticeIndex, String appPkg, int size, String noticeIconPath, String appLogoPath) {

        // The id derived from noticeIndex is what txtPostTime, txtTitle and txtContent anchor to
        // with RIGHT_OF.
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(size, size);
        ImageView imgAppNotice = new ImageView(context);
        imgAppNotice.setId(getNoticeContentImgId(noticeIndex));
        imgAppNotice.setLayoutParams(imgParams);
        imgAppNotice.setContentDescription(appPkg);

        setNoticeIcon(imgAppNotice, appPkg, noticeIconPath, appLogoPath);

        return imgAppNotice;
    }

    /**
     * A 15 dp square fits one digit; from 10 upward the width wraps the text so more digits fit.
     * getLayoutPosition gets the inverted preference, so rBtnCountPositionLeft true places the
     * badge top left.
     */
    private TextView txtPostCount(int postCount) {

        int pMinWH = C.dpToPx(context, 15);
        int pMargins = C.dpToPx(context, 3);
        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(pMinWH, pMinWH);
        if (postCount > 9) {
            txtParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, pMinWH);
        }
        txtParams.setMargins(pMargins, pMargins, pMargins, 0);
        txtParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        txtParams.addRule(getLayoutPosition(!this.rBtnCountPositionLeft));

        TextView txtPostCount = new TextView(context);
        txtPostCount.setLayoutParams(txtParams);
        txtPostCount.setText((postCount + ""));
        txtPostCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        txtPostCount.setTextColor(C.getTextColor(context));
        txtPostCount.setTypeface(Typeface.DEFAULT_BOLD);
        txtPostCount.setPadding(
                C.dpToPx(context, 2), 0,
                C.dpToPx(context, 2), 0);
        txtPostCount.setBackgroundResource(R.drawable.shape_notice_count);
        txtPostCount.setGravity(Gravity.CENTER);
        return txtPostCount;
    }

    /**
     * Round background with the same size, margins and corner as the mini icon, meant to sit under
     * it.
     */
    private ImageView imgMiniRingBackground() {

        int pMini = C.dpToPx(context, MINI_ICON_SIZE);
        int pMargins = C.dpToPx(context, MINI_ICON_MARG);
        RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams(pMini, pMini);
        lytParams.setMargins(pMargins, pMargins, pMargins, pMargins);
        lytParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lytParams.addRule(getLayoutPosition(!this.rBtnCountPositionLeft));

        Bitmap bmImg = C.getRoundIconBackground(pMini);
        ImageView miniRingBg = new ImageView(context);
        miniRingBg.setImageBitmap(handleImage(bmImg));
        miniRingBg.setLayoutParams(lytParams);

        return miniRingBg;
    }

    /**
     * Picks the badge picture from the cached app icon file, then the call icon for contacts, else
     * an asynchronous lookup. The view is returned at once; in the lookup case it gets its image
     * only on success and stays empty on failure. Any exception is logged and null returned, which
     * the caller checks.
     */
    private ImageView imgMiniIcon(final String pkgName, final String logoPath) throws PackageManager.NameNotFoundException {
        try {
            int pMini = C.dpToPx(context, MINI_ICON_SIZE);
            int pMargins = C.dpToPx(context, MINI_ICON_MARG);
            RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams(pMini, pMini);
            lytParams.setMargins(pMargins, pMargins, pMargins, pMargins);
            lytParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lytParams.addRule(getLayoutPosition(!this.rBtnCountPositionLeft));

            final ImageView img = new ImageView(context);
            img.setLayoutParams(lytParams);

            if (new File(logoPath).exists()) {
                // decodeFile can return null; cropAppImage and handleImage then pass null through
                // and the view has no image.
                Bitmap bm = cropAppImage(BitmapFactory.decodeFile(logoPath), CROP_APP);
                img.setImageBitmap(handleImage(bm));
                img.setTag(MINI_ICON_FOUND);

            } else {
                if (APP_CALLER.equals(pkgName)) {
                    Resources r = context.getResources();
                    Drawable d = r.getDrawable(android.R.drawable.ic_menu_call);
                    Bitmap bm = cropAppImage(d, CROP_APP);
                    img.setImageBitmap(handleImage(bm));
                    img.setTag(MINI_ICON_FOUND);

                } else {
                    new AppIconHandler(new AppIconHandler.AppIconCallBack() {
                        @Override
                        public void success(AppIconHandler.PlayApp playApp) {
                            // Saving the fetched icon and app name means the next build finds the
                            // file at logoPath and skips the lookup.
                            String appImgKey = pkgName + "APP_IMG";
                            C.saveImageFileDir(context, appHandler, playApp.getBitmap(), appImgKey);
                            C.saveAppName(context, pkgName, playApp.getAppName());
                            Bitmap bm = cropAppImage(playApp.getBitmap(), CROP_SENDER);
                            img.setImageBitmap(handleImage(bm));
                            img.setTag(MINI_ICON_FOUND);
                        }

                        @Override
                        public void failed(String message) {
                            Log.e("imgMiniIcon", pkgName + ": " + message);
                        }
                    }).execute(pkgName);
                }
            }
            return img;

        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
        return null;
    }

    /**
     * Returns null for null input, otherwise a copy rounded by BitmapUtils with the field iconSize
     * (dp value) as the corner argument.
     */
    private Bitmap handleImage(Bitmap bitmap) {

        if (bitmap == null) {
            return null;
        }

        // transform round bitmap
        BitmapUtils bu = new BitmapUtils(context);
        // This value is the dp icon size, not a pixel size.
        bitmap = bu.getRoundedCornerBitmap(bitmap, iconSize);
        return bitmap;
    }

    /**
     * Fills the icon in priority order: sender picture, cached app icon, call icon for contacts,
     * then an asynchronous lookup whose failure falls back to this app's own icon. Each source
     * sets a tag naming it, and exceptions are only logged. If the cached app icon file exists but
     * does not decode, the view is left without an image and no later source is tried.
     */
    private void setNoticeIcon(final ImageView imgNoticeIcon, final String pkgName, final String iconNoticePath, final String logoPath) {

        try {
            // Padding is the 5 dp ring padding plus 2 dp, so the picture sits inside the ring.
            int p = C.dpToPx(context, PADDING_BG_IMG) + C.dpToPx(context, 2);
            imgNoticeIcon.setPadding(p, p, p, p);

            if (new File(iconNoticePath).exists()) {
                Bitmap bm = BitmapFactory.decodeFile(iconNoticePath);
                if (bm != null) {
                    bm = cropAppImage(bm, CROP_SENDER);
                    imgNoticeIcon.setImageBitmap(handleImage(bm));
                    imgNoticeIcon.setTag(NOTICE_ICON);
                    // Returning here keeps the app icon sources below from replacing the sender
                    // picture.
                    return; // exit method
                }
            }

            if (new File(logoPath).exists()) {
                Bitmap bm = BitmapFactory.decodeFile(logoPath);
                if (bm != null) {
                    bm = cropAppImage(bm, CROP_SENDER);
                    imgNoticeIcon.setImageBitmap(handleImage(bm));
                    imgNoticeIcon.setTag(GOOGLE_PLAY_APP_ICON);
                }
            } else if (APP_CALLER.equals(pkgName)) {
                // "com.android.contacts"
                Resources r = context.getResources();
                Drawable d = r.getDrawable(android.R.drawable.ic_menu_call);
                Bitmap bm = cropAppImage(d, CROP_APP);
                imgNoticeIcon.setImageBitmap(handleImage(bm));
                imgNoticeIcon.setTag(SYSTEM_APP_ICON);

            } else {
                new AppIconHandler(new AppIconHandler.AppIconCallBack() {
                    @Override
                    public void success(AppIconHandler.PlayApp playApp) {
                        String appImgKey = pkgName + "APP_IMG";
                        C.saveImageFileDir(context, appHandler, playApp.getBitmap(), appImgKey);
                        C.saveAppName(context, pkgName, playApp.getAppName());
                        Bitmap bm = cropAppImage(playApp.getBitmap(), CROP_SENDER);
                        imgNoticeIcon.setImageBitmap(handleImage(bm));
                        imgNoticeIcon.setTag(GOOGLE_PLAY_APP_ICON);
                    }

                    @Override
                    public void failed(String message) {
                        Log.e("setNoticeIcon", pkgName + ": " + message);
                        // If the own-package lookup throws, d stays null and the null path through
                        // cropAppImage and handleImage clears the image.
                        Drawable d = null;
                        try {
                            d = context.getPackageManager().getApplicationIcon(context.getPackageName());
                        } catch (PackageManager.NameNotFoundException e) { }
                        Bitmap bm = cropAppImage(d, CROP_APP);
                        imgNoticeIcon.setImageBitmap(handleImage(bm));
                        imgNoticeIcon.setTag(SYSTEM_APP_ICON);
                    }
                }).execute(pkgName);

            }
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
    }

    /**
     * A BitmapDrawable yields its own bitmap; any other drawable is drawn onto a new ARGB_8888
     * bitmap of its intrinsic size before cropping.
     */
    private Bitmap cropAppImage(Drawable drawable, float percentage) {

        if (drawable == null) {
            return null;
        }

        Bitmap resized;
        if (drawable instanceof BitmapDrawable) {
            resized = ((BitmapDrawable) drawable).getBitmap();
        } else {
            resized = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resized);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return cropAppImage(resized, percentage);
    }

    private Bitmap cropAppImage(Bitmap resized, float percentage) {

        if (resized == null) {
            return null;
        }

        // Downscaling happens only when both sides exceed 192 px, so 300x100 keeps its size. A
        // 512x512 input with 0.8 is scaled to 192x192 and cropped to 153x153 from offset (19,19).
        if (resized.getWidth() > 192 && resized.getHeight() > 192) {
            resized = Bitmap.createScaledBitmap(resized,
                    192,
                    192,
                    true);
        }

        // Calculate the width to take
        int widthCalculated = (int) (resized.getWidth() * percentage);
        // Calculate the height to take
        int heightCalculated = (int) (resized.getHeight() * percentage);

        // Create the cropped bitmap
        Bitmap cropped = Bitmap.createBitmap(resized,
                (resized.getWidth() - widthCalculated) / 2,
                (resized.getHeight() - heightCalculated) / 2,
                widthCalculated,
                heightCalculated);
        // The crop is centred because the offsets are half of the removed width and height.
        return cropped;
    }

    /**
     * Order matters: the icon is built first because the post time, title and text views use its
     * id in their rules, and each later view is placed below the one before. Any exception shows
     * an error toast, is logged, and the partly filled panel is still returned.
     */
    public final NoticeInfoContentLayout lytNoticeInfoContentLayout(InfoAppsSelection infoApps, boolean hideFullContent) {

        NoticeInfoContentLayout lNoticeInfoContent = new NoticeInfoContentLayout(context);

        try {
            // This local holds pixels and shadows the dp field used by handleImage.
            int iconSize = C.dpToPx(context, this.iconSize);
            int noticeIndex = infoApps.getNoticeIndex();
            long noticePostTime = infoApps.getNoticePostTime();
            final String appPkg = infoApps.getAppPkg();
            String uniqueId = C.getNoticeUniqueId(infoApps);
            String title = getNoticeTitle(infoApps.getNoticeTitle(), appPkg);
            String content = getNoticeContent(infoApps.getNoticeContent());
            LinearLayout.LayoutParams lytParams;
            String noticeIconPath = getNoticeIcon(uniqueId);
            String appIconPath = getAppIcon(appPkg);

            ImageView imgNoticeIcon = this.imgNoticeIcon(noticeIndex, appPkg, iconSize, noticeIconPath, appIconPath);
            TextView postTimeView = this.txtPostTime(noticeIndex, imgNoticeIcon, convertPostTime(noticePostTime));
            TextView titleView = this.txtTitle(imgNoticeIcon, postTimeView, noticeIndex, title, content, hideFullContent);
            txtContent = txtContent(imgNoticeIcon, titleView, content, hideFullContent);
            lytParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // Inside content
            lNoticeInfoContent.setId(noticeIndex - 9000);
            // Ring is added before the icon so it is drawn underneath.
            lNoticeInfoContent.setLayoutParams(lytParams);
            lNoticeInfoContent.addView(imgRingBackground(iconSize, noticeIconPath));
            lNoticeInfoContent.addView(imgNoticeIcon);
            lNoticeInfoContent.addView(postTimeView);
            lNoticeInfoContent.addView(titleView);
            C.setBackgroundRipple(context, lNoticeInfoContent);

            if (txtContent != null) {
                // Text content is chosen over the notice's RemoteViews whenever it is present.
                lNoticeInfoContent.addView(txtContent);

            } else {
                lytContent = lytContent(infoApps);
                if (lytContent != null) {
                    // Clearing removes the icon, time and title, so the remote views fill the
                    // panel alone.
                    lNoticeInfoContent.removeAllViews();
                    lNoticeInfoContent.addView(lytContent);
                    // Two children means both small and big views were applied; the panel starts
                    // with the small one showing.
                    if (lytContent.getChildCount() == 2) {
                        lytContent.getChildAt(0).setVisibility(View.VISIBLE);
                        lytContent.getChildAt(1).setVisibility(View.GONE);
                    }
                    // Marks the panel so callers can tell it shows remote views rather than the
                    // built text views.
                    lNoticeInfoContent.setCustomDecoView(true);
                }
            }

        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
            appHandler.saveErrorLog(null, e);
        }

        return lNoticeInfoContent;
    }

    /**
     * Returns an empty string when formatting fails, so the post time view is simply blank.
     */
    private String convertPostTime(long postTime) {
        String postTimeOrNa = "";
        try {
            postTimeOrNa = getNoticePostTime(postTime);
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
        return postTimeOrNa;
    }

    /**
     * A blank title (null, empty or whitespace) is replaced by the app label of the package; if
     * the package is not found, the original title is returned unchanged.
     */
    private String getNoticeTitle(String tit, String packageName) {
        try {
            if (StringUtil.isBlank(tit)) {
                final PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                tit = (String) pm.getApplicationLabel(appInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            appHandler.saveErrorLog(null, e);
        }
        return tit;
    }

    private String getNoticeContent(String content) {
        // Treating empty like null lets txtTitle and txtContent test only for null.
        if (content == null || content.equals("")) {
            content = null;
        }
        return content;
    }

    /**
     * Id is 10000 + index + 100; the view sits right of the icon at the top of the panel.
     */
    private TextView txtPostTime(int noticeIndex, View imgNoticeIcon, String postTime) {

        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        txtParams.addRule(RelativeLayout.RIGHT_OF, imgNoticeIcon.getId());

        TextView txtPostTime = new TextView(context);
        txtPostTime.setId(getNoticeContentImgId(noticeIndex) + POST_TIME_ID);
        txtPostTime.setLayoutParams(txtParams);
        txtPostTime.setText(postTime);
        txtPostTime.setGravity(Gravity.RIGHT);
        txtPostTime.setAlpha(0.8f);
        txtPostTime.setPadding(
                C.dpToPx(context, PADDING_BG_IMG), 0,
                C.dpToPx(context, PADDING_BG_IMG), 0);
        C.getTextStyleTime(context, txtPostTime);
        return txtPostTime;
    }

    private TextView txtTitle(
            View imgNoticeIcon, View postTimeView,
            int noticeIndex, String title, String content, boolean showFull) {

        // Without content the title takes MATCH_PARENT in both directions and is centred
        // vertically, filling the space beside the icon on one line.
        int hWrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (content == null) {
            hWrap = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(hWrap, hWrap);
        txtParams.addRule(RelativeLayout.RIGHT_OF, imgNoticeIcon.getId());
        txtParams.addRule(RelativeLayout.BELOW, postTimeView.getId());

        if (content == null) {
            txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        TextView txtTitle = new TextView(context);
        txtTitle.setId(getNoticeContentImgId(noticeIndex) + TITLE_ID);
        txtTitle.setLayoutParams(txtParams);
        txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        txtTitle.setMaxLines(1);
        txtTitle.setText(title);
        txtTitle.setPadding(
                C.dpToPx(context, PADDING_BG_IMG), 0,
                C.dpToPx(context, PADDING_BG_IMG), 0);
        C.getTextStyleTitle(context, txtTitle);
        return txtTitle;
    }

    private TextView txtContent(View imgNoticeIcon, TextView titleView, String content, boolean showFull) {

        // A null return makes lytNoticeInfoContentLayout fall back to the notice's RemoteViews.
        if (content == null) {
            return null;
        }

        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        txtParams.addRule(RelativeLayout.RIGHT_OF, imgNoticeIcon.getId());
        txtParams.addRule(RelativeLayout.BELOW, titleView.getId());

        TextView txtContent = new TextView(context);
        txtContent.setLayoutParams(txtParams);
        txtContent.setEllipsize(TextUtils.TruncateAt.END);
        txtContent.setText(content);
        txtContent.setPadding(
                C.dpToPx(context, PADDING_BG_IMG), C.dpToPx(context, 0),
                C.dpToPx(context, PADDING_BG_IMG), C.dpToPx(context, 0));
        C.getTextStyleContent(context, txtContent);
        return txtContent;
    }

    /**
     * Applies the small view, then the big view, so with both present child 0 is small and child 1
     * is big; with only one, expand and collapse have nothing to toggle. Their backgrounds are
     * removed so the panel's ripple shows through.
     */
    private LinearLayout lytContent(InfoAppsSelection infoApps) {

        RemoteViews rv = infoApps.getRemoteView();
        RemoteViews bigRv = infoApps.getBigRemoteView();

        if (rv == null && bigRv == null) {
            return null;
        }

        RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lytParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        LinearLayout lytContent = new LinearLayout(context);
        lytContent.setGravity(Gravity.CENTER);

        lytContent.setLayoutParams(lytParams);
        if (rv != null) {
            View v = rv.apply(context, lytContent);
            v.setBackground(null);
            lytContent.addView(v);
        }
        if (bigRv != null) {
            View v = bigRv.apply(context, lytContent);
            v.setBackground(null);
            lytContent.addView(v);
        }

        return lytContent;
    }

    /**
     * Places a view right of the icon and below the title with text padding and a white
     * background.
     */
    private View remoteViewContent(View v, View imgNoticeIcon, TextView titleView) {
        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        txtParams.addRule(RelativeLayout.RIGHT_OF, imgNoticeIcon.getId());
        txtParams.addRule(RelativeLayout.BELOW, titleView.getId());
        v.setLayoutParams(txtParams);
        v.setPadding(
                C.dpToPx(context, PADDING_BG_IMG), C.dpToPx(context, 0),
                C.dpToPx(context, PADDING_BG_IMG), C.dpToPx(context, 0));
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    /**
     * True when the time stamp falls on the current day and year of the default calendar.
     */
    private boolean isToday(long timeStamp) {
        Calendar sourceCal = Calendar.getInstance();
        int today = sourceCal.get(Calendar.DAY_OF_YEAR);
        int year = sourceCal.get(Calendar.YEAR);
        sourceCal.setTimeInMillis(timeStamp);
        int s = sourceCal.get(Calendar.DAY_OF_YEAR);
        return today == s && year == sourceCal.get(Calendar.YEAR);
    }

    /**
     * Buckets are under 60 s, under 60 min, under 12 h, same day, else a short date; each
     * starts with the short weekday. A notice 150,000 ms old gives "Mon • 2 mins ago • 3:04 PM" in
     * an English locale.
     */
    private String getNoticePostTime(long lastTimePosted) {

        // A post time ahead of the clock gives a negative difference, which falls into the seconds
        // bucket.
        try {
            long timeMillis = System.currentTimeMillis();
            long milliseconds = timeMillis - lastTimePosted;
            String post = "";
            String today = context.getString(R.string.today);
            String min = "";
            String hour = "";
            String sec = "";
            String postTime = "";
            String day = getDay(lastTimePosted);

            if (isSecondsAgo(milliseconds, 60)) {
                long seconds = milliseconds / 1000;
                // Under one second shows "now"; singular or plural units follow from the count.
                if (seconds == 0) {
                    sec = "now \u2022 " + getTime(lastTimePosted);
                } else if (seconds < 2) {
                    sec = seconds + " sec ago \u2022 " + getTime(lastTimePosted);
                } else {
                    sec = seconds + " secs ago \u2022 " + getTime(lastTimePosted);
                }
                postTime = day + " \u2022 " + sec;

            } else if (isMinutesAgo(milliseconds, 60)) {
                // For example, 90,000 ms is not under 60,000 but is under 3,600,000, giving 1
                // minute and "1 min ago".
                long minutes = milliseconds / 1000 / 60;
                if (minutes < 2) {
                    min = minutes + " min ago \u2022 " + getTime(lastTimePosted);
                } else {
                    min = minutes + " mins ago \u2022 " + getTime(lastTimePosted);
                }
                postTime = day + " \u2022 " + min;

            } else if (isHoursAgo(milliseconds, 12)) {
                // Whole hours, truncated: 7,500,000 ms gives 2 hrs.
                long hours = milliseconds / 1000 / 60 / 60;
                if (hours < 2) {
                    hour = hours + " hr ago \u2022 " + getTime(lastTimePosted);
                } else {
                    hour = hours + " hrs ago \u2022 " + getTime(lastTimePosted);
                }
                postTime = day + " \u2022 " + hour;

            } else if (isToday(lastTimePosted)) {
                // Reached only for posts older than 12 hours on the same calendar day, e.g. posted
                // 7 AM and shown at 9 PM.
                postTime = day + " \u2022 " + today + " \u2022 " + getTime(lastTimePosted);

            } else {
                // Older posts show the locale's short date instead of a relative time.
                post = getDate(lastTimePosted);
                postTime = day + " \u2022 " + post;
            }
            return postTime;

        } catch (Exception e) {
            // Any failure yields an empty string.
            e.printStackTrace();
        }
        return "";
    }

    private String getTime(long lastTimePosted) {
        // Short time in the default locale, e.g. "3:04 PM" in English.
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(lastTimePosted));
    }

    private String getDate(long lastTimePosted) {
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(lastTimePosted));
    }

    private String getDay(long lastTimePosted) {

        String day;

        // "EEE" gives the abbreviated weekday name in the default locale.
        day = new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(lastTimePosted));
        Calendar localCal = Calendar.getInstance();
        localCal.setTimeInMillis(lastTimePosted);

        return day;
    }

    /**
     * For remote views, this returns true whenever both the small and big views exist. For text,
     * it checks whether the last laid-out line is ellipsized, and it stays false until the view
     * has a layout.
     */
    public final boolean isTextEllipsized() {
        boolean isEllipsized;

        if (txtContent == null) {
            if (lytContent != null) {
                isEllipsized = lytContent.getChildCount() == 2;
            } else {
                isEllipsized = false;
            }

        } else {
            Layout layout = this.txtContent.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
                if (lines > 0) {
                    // Checks if the last line of text is ellipsized
                    isEllipsized = layout.getEllipsisCount(lines - 1) > 0;
                } else {
                    isEllipsized = false;
                }
            } else {
                isEllipsized = false;
            }
        }

        return isEllipsized;
    }

    /**
     * Switches a two-view remote panel to its big view; text is allowed up to 6 lines and animated
     * open by C.expand.
     */
    public void expandContent() {
        if (txtContent == null) {
            if (lytContent != null && lytContent.getChildCount() == 2) {
                lytContent.getChildAt(0).setVisibility(View.GONE);
                lytContent.getChildAt(1).setVisibility(View.VISIBLE);
            }
        } else {
            txtContent.setMaxLines(6);
            C.expand(txtContent);
        }
    }

    /**
     * Returns a two-view remote panel to its small view; text goes back to 2 lines via C.collapse.
     */
    public void collapseContent() {
        if (txtContent == null) {
            if (lytContent != null && lytContent.getChildCount() == 2) {
                lytContent.getChildAt(0).setVisibility(View.VISIBLE);
                lytContent.getChildAt(1).setVisibility(View.GONE);
            }
        } else {
            txtContent.setMaxLines(TEXT_FOLDING_LINE);
            C.collapse(txtContent);
        }
    }

    /**
     * Callers pass the inverted count-position preference, so true here means the preference chose
     * the right side.
     */
    private int getLayoutPosition(boolean right) {
        return right ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;
    }

    /**
     * Icon ids start at 10000, so index 3 gives 10003, the post time 10103 and the title 10203.
     */
    private int getNoticeContentImgId(int noticeIndex) {
        return 10000 + noticeIndex;
    }

    private boolean isHoursAgo(long milliseconds, int hours) {
        // The product is computed in int; 12 hours is 43,200,000 ms.
        return milliseconds < (hours * 60 * 1000 * 60);
    }

    private boolean isMinutesAgo(long milliseconds, int minutes) {
        return milliseconds < (minutes * 60 * 1000);
    }

    private boolean isSecondsAgo(long milliseconds, int seconds) {
        return milliseconds < (seconds * 1000);
    }

    /**
     * RelativeLayout with one flag, false until set, that says whether the panel shows the
     * notice's RemoteViews.
     */
    public static class NoticeInfoContentLayout extends RelativeLayout {

        private boolean isCustomDecoView;

        public NoticeInfoContentLayout(Context context) {
            super(context);
            isCustomDecoView = false;
        }

        public boolean isCustomDecoView() {
            return isCustomDecoView;
        }

        public void setCustomDecoView(boolean customDecoView) {
            this.isCustomDecoView = customDecoView;
        }

    }
}
