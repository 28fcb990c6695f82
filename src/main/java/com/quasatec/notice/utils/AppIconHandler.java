/*
 * Fetches an app's Google Play store page off the main thread and reads the icon image and title
 * with Jsoup selectors. It then downloads and decodes the icon and passes the result to an
 * AppIconCallBack. Only the first package name given to execute is used. Any failure while
 * fetching, parsing or downloading produces null, which onPostExecute reports through failed with
 * a fixed message.
 */
package com.quasatec.notice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AppIconHandler extends AsyncTask<String, Void, AppIconHandler.PlayApp> {

    /**
     * Invoked from onPostExecute, which AsyncTask runs on the UI thread, so callback code may
     * update views.
     */
    private final AppIconCallBack callBack;

    public AppIconHandler(final AppIconCallBack callBack) {
        this.callBack = callBack;
    }

    public interface AppIconCallBack {
        void success(final PlayApp playApp);

        void failed(final String errorMessage);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected PlayApp doInBackground(final String... packageNames) {
        Document doc = null;
        try {
            // Every exception in this block is caught below. An unreachable page, or one without
            // the selected elements, therefore ends as a null result, not a crash.
            doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageNames[0]).get();
            // Matches img elements whose alt text ends with "Icon image". first() returns null
            // when nothing matches, and the resulting NullPointerException is caught below.
            final Elements image = doc.select("img[alt$=Icon image]");
            // absUrl resolves the src attribute against the page address, so a relative image path
            // becomes a full URL that openStream can fetch.
            final URL url = new URL(image.first().absUrl("src"));
            final Elements name = doc.select("h1[itemprop=name]");

            Log.e("appName", name.first().text());

            final InputStream inputStream = url.openStream();
            final PlayApp playApp = new PlayApp();
            // BitmapFactory.decodeStream returns null for data it cannot decode, so success can
            // deliver a PlayApp whose bitmap is null.
            playApp.setBitmap(BitmapFactory.decodeStream(inputStream));
            inputStream.close();
            playApp.setAppName(name.first().text());
            return playApp;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final PlayApp playApp) {
        super.onPostExecute(playApp);
        if (playApp != null) {
            callBack.success(playApp);
        } else {
            callBack.failed("bitmap icon not found");
        }
    }

    // inner class for bitmap icon and app name of GooglePlay
    public class PlayApp {
        private Bitmap bitmap;
        private String appName;

        public PlayApp() {
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(final Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }
    }
}
