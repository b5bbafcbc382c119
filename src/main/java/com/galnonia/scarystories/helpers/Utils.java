/*
 * Static helpers shared by the screens: debug and exception logging, haptic feedback gated by the
 * vibrate setting, network and tablet checks, reading-time and grid arithmetic, theme colour
 * lookup, dialogs, toasts and snackbars, animations, and intents that open Play Store pages, email
 * and share choosers. Many of them catch exceptions and log them through logException, returning a
 * fallback value instead of throwing.
 */
package com.galnonia.scarystories.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;

import java.util.Random;

public class Utils {
    public static int defaultDelay = 500;
    /**
     * PrefsHelper.decodeStoredKey reads this field and Base64-decodes it in place when its length
     * is not 16.
     */
    public static String encodedKey = "Z3ZhcHBzZ3ZhcHBzMTIzNA==";
    /** Play's review manager, kept while the quote preview's review request runs. */
    public static ReviewManager reviewManager;

    public static void vibrateLight(final Context context){
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The vibrate setting defaults to on when the user has never changed it. A 5 ms pulse
            // gives a light tap, against 25 ms in vibrateMedium.
            boolean vibrateEnabled = sharedPrefs.getBoolean(context.getString(R.string.key_vibrate), true);
            if(vibrateEnabled) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(5);
            }
        }catch (Exception e){
            Utils.logException(e);
        }
    }


    /**
     * The body is empty, so every logDebug call in these helpers is dropped; debug messages cost
     * only their string building.
     */
    public static void logDebug(String string) {
        // Debug logging is disabled
    }

    /**
     * Errors go to Logcat at error level under one fixed tag, with the stack trace.
     */
    public static void logException(Exception e){
        Log.e("Scary Stories", "Exception: ", e);
    }


    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The lookup throws NameNotFoundException when the package is absent, and that becomes
            // false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException  e) {
            return false;
        }
    }

    public static int countWords(String text){
        int count = 0;
        try {
            if( text != null && !text.isEmpty()){
                // Splitting on runs of whitespace counts words: "one  two\nthree" gives 3. Leading
                // whitespace yields an empty first token, so "  a b" counts 3. Null or empty text
                // gives 0.
                count = text.split("\\s+").length;
            }

        } catch (Exception e) {
            Utils.logException(e);
        }
        return  count;
    }


    public static ProgressDialog createProgressDialog(Context mContext){
        ProgressDialog dialog = new ProgressDialog(mContext);
        try {
            // The dialog is shown before its content view is set. If the window token is gone,
            // BadTokenException is logged and the dialog is still configured and returned.
            dialog.show();
        }
        catch (WindowManager.BadTokenException e) {
            Utils.logException(e);
        }
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.my_progress);

        return dialog;
    }

    public static int estimateReadingSeconds(String text){
        int totalSeconds = 15;
        try {

            if(text != null && !text.isEmpty()){
                int words = countWords(text);
                logDebug("word_count: "+words);
                // At 300 words per minute, 650 words give 2 minutes (120 s) plus 50/5 = 10 s, so
                // 130. Integer division drops remainders under 5 words. Null or empty text keeps
                // the 15 s default.
                int minutes = words / 300;
                totalSeconds = Math.round((minutes*60))+ Math.round((words % 300)/5);
            }

        } catch (Exception e) {
            Utils.logException(e);
        }
        return  totalSeconds;
    }

    public static Uri getCategoryImageUri(int catId){
        // Category images ship in the app's assets, one file per numeric id.
        return Uri.parse("file:///android_asset/category_images/category_"+ catId +".jpg");
    }

    public static int getThemeColor(int colorId){

        // Ids wrap every 8, so 10 selects index 2; colorId is expected to be zero or more. The
        // result is a colour resource id, not a colour value.
        colorId = colorId % 8;
        int color[] = new int[]{
        R.color.theme_background1,
        R.color.theme_background2,
        R.color.theme_background3,
        R.color.theme_background4,
        R.color.theme_sepia_background,
        R.color.theme_white_background,
                R.color.theme_grey_background,
        R.color.theme_dark_background};
        return  color[colorId];
    }

    /** The text colour readable on getThemeColor(colorId): light on the dark theme, else dark. */
    public static int getThemeTextColor(int colorId) {
        // This compares resource ids: any id equal to 7 mod 8 (7, 15, 23…) gets the dark-theme
        // text colour, and every other id gets the dark background colour as text.
        return getThemeColor(colorId) == R.color.theme_dark_background
                ? R.color.theme_dark_text : R.color.theme_dark_background;
    }


    public static int getColumnCount(int categoriesSize) {
        int columns = 2;
        // Two or fewer items, including zero and negative counts, give 2 columns.
        if(categoriesSize <= 2 ) {
            return columns;
        }
        try {
            // Rounds down to an even number, adds 2 and caps the result at 10: 3 gives 4, 5 gives
            // 6, and 9 and above give 10.
            int added = ((categoriesSize / 2) * 2) + 2;
            columns = added > 10 ? 10 : added;
        } catch (Exception e) {
            Utils.logException(e);
        }
        return columns;

    }

    public static String formatRating(int rating) {
        String formatted_rating = "1.0";
        try {
            // rating / 10 is integer division before the float cast, so the last digit is dropped:
            // 47 gives 0.4 and 123 gives 1.2.
            float rating_in_float = (float) (rating / 10) / 10;



            // String.format uses the default locale, so some locales print a comma as the decimal
            // separator.
            formatted_rating  = String.format("%.1f", rating_in_float);

        } catch (Exception e) {
            Utils.logException(e);
        }
        return formatted_rating;
    }

    public static Uri getSplashImageUri(Context context) {
        Random rand =  new Random();

        // nextInt(4) gives 0 to 3, so each call picks one of splash_1 to splash_4.
        int rand_int1 = rand.nextInt(4) + 1;
        return Uri.parse("file:///android_asset/bg/splash_"+ rand_int1 +".jpg");
    }

    public static void dismissDialog(ProgressDialog progressDialog){
        try {
            // Null or already dismissed dialogs are skipped, so repeated calls do nothing.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    public static boolean isSpecialCategory(int pos) {
        boolean isSpecial = false;
        // This is a membership test against a fixed id list; any other value, including negatives,
        // is not special.
        int []ids = new int[]{15,21,23,25,31};
        for (int item:ids) {
            if(pos == item){
                isSpecial = true;
                break;
            }

        }
        return isSpecial;
    }

    public static boolean isNetworkAvailable(Context context) {

        boolean isAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // API 23 added getActiveNetwork and NetworkCapabilities; older releases fall back to
            // the NetworkInfo connected check.
            if (android.os.Build.VERSION.SDK_INT >= 23) {

                Network nw = connectivityManager.getActiveNetwork();
                if (nw == null) return false;
                NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                // A network counts when it uses Wi-Fi, cellular, Ethernet or Bluetooth transport;
                // whether it actually reaches the internet is not checked.
                if (actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) )) {
                    isAvailable = true;
                }

            }
            else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    isAvailable = true;
                }
            }

        } catch (Exception ignored) {

        }
        return isAvailable;
    }

    public static boolean isTablet(Context context) {
        // context must be an Activity; any other Context fails this cast with ClassCastException.
        Activity act = (Activity) context;
        Display display = act.getWindowManager().
                getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float yInches = metrics.heightPixels/metrics.ydpi;
        float xInches = metrics.widthPixels/metrics.xdpi;
        // The physical size comes from pixels and dpi: 1200 x 1920 px at 240 dpi is 5 x 8 inches,
        // a diagonal of about 9.4, so a tablet.
        double diagonalInches = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));

        return diagonalInches >= 7.0;
    }


    public static void logAnalyticsEvent(FirebaseAnalytics mFirebaseAnalytics, String packageName, String key, String screen_key, String screen_name) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("ACTIVITY", packageName);
            bundle.putString(screen_key, screen_name);
            // Without an analytics instance the bundle is built but nothing is sent. screen_key
            // names the extra parameter that holds screen_name.
            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(key, bundle);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    public static void openDeveloperPage(Context mContext) {
        String name = AdManager.publisherName;
        // The market: scheme opens the Play Store app's search for the publisher. When that fails,
        // the web developer page is opened instead.
        String less_popular_search_string = "market://search?q=pub:"+name;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(less_popular_search_string));
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example Publisher")));
            Utils.logException(e);
        }
    }

    public static void openAppPage(Context mContext, String extraName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + extraName));
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Utils.logException(ignored);
            mContext.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + extraName)));
        }
    }

    public static void sendFeedbackEmail(Context mContext) {
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    mContext.getPackageName(), 0);
            String version = info.versionName;
            String emailEntered = mContext.getResources().getString(R.string.email_developer);
            String subject = "Feedback for " + mContext.getResources().getString(R.string.app_name);
            // The blank lines leave room for the user's text above the device details, which come
            // from PackageManager and android.os.Build.
            String body = "\n\n\n\n" +
                    "----------------------------------\n" +
                    "Please keep the following information:\n" +
                    "----------------------------------\n" +
                    " App Version: " + version + "\n" +
                    " OS version: " + android.os.Build.VERSION.RELEASE + "\n" +
                    " Device Brand: " + android.os.Build.BRAND + "\n" +
                    " Device Model: " + android.os.Build.MODEL + "\n" +
                    " Device Manufacturer: " + android.os.Build.MANUFACTURER;
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            selectorIntent.setData(Uri.parse("mailto:"));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{emailEntered});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            // Limit the chooser to apps that handle mailto:
            sendIntent.setSelector(selectorIntent);
            mContext.startActivity(Intent.createChooser(sendIntent,
                    "Send email..."));
        } catch (Exception e) {
            // Any failure while gathering details or starting the chooser ends in a long error
            // toast instead of a crash.
            showToast(mContext, mContext.getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(e);
        }
    }


    public static void shareApp(Context mContext) {
        try {
            // The waiting toast appears before the chooser; on failure a second toast reports that
            // no app was found.
            showToast(mContext, mContext.getString(R.string.share_waiting_msg), Toast.LENGTH_SHORT);
            String subject = mContext.getString(R.string.app_name) +
                    " App in town!";
            String extra = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
            String body = "Hi! Take a look at this amazing app " + mContext.getResources().getString(R.string.app_name) + ". It's a great app and Its free!! You should get it too.\n\n" + extra;
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.setType("text/plain");
            Email.putExtra(Intent.EXTRA_SUBJECT, subject);
            Email.putExtra(Intent.EXTRA_TEXT, body);
            mContext.startActivity(Intent.createChooser(Email, mContext.getResources().getString(R.string.share_via)));
        } catch (Exception e) {
            showToast(mContext, mContext.getString(R.string.email_not_found), Toast.LENGTH_SHORT);
            Utils.logException(e);
        }
    }

    static public String convertBrToNewline(String oldString) {
        if(  oldString != null){
            // Replacement is case-sensitive and covers the four forms <br />, <br/>, <br> and <br
            // >: "a<br/>b" becomes "a\nb", while "<BR>" stays. Null input gives an empty string.
            return oldString.replaceAll("(<br />)", "\n").replaceAll("(<br/>)", "\n").replaceAll("(<br>)", "\n").replaceAll("(<br >)", "\n");
        }else {
            return "";
        }

    }


    public static Dialog showLoadingDialog(Context context, Dialog dialog, boolean isShow,String message){
        try {
            // A null dialog is created here, and the same object is returned, so callers can keep
            // it and pass it back later to hide it.
            if(dialog == null){
                dialog = new Dialog(context);
            }

            if(dialog != null && !isShow){
                dialog.dismiss();
            }
            // message must not be null: a null makes isEmpty throw, the exception is logged, and
            // the dialog comes back without its text set or shown. An empty message uses the
            // default loading text.
            String data = message.isEmpty() ? context.getResources().getString(R.string.loading_please_wait):message;
            dialog.setContentView(
                    R.layout.dialog_progress);
            dialog.setCancelable(false);
            TextView loading_msg = (TextView) dialog.findViewById(R.id.loading_msg);
            loading_msg.setText(data);
            if(isShow){
                dialog.show();
            }else {
                dialog.dismiss();
            }

        } catch (Exception e) {
            Utils.logException(e);
        }

        return dialog;

    }


    public static void showToast(Context mContext, String data, int length) {
        Toast toast = Toast.makeText(mContext,data,length);

        // This restyles the default toast layout's message view with the app's custom font before
        // showing it.
        TextView v = toast.getView().findViewById(android.R.id.message);
        Typeface face = ResourcesCompat.getFont(mContext, R.font.custom);
        v.setTypeface(face);
        toast.show();
    }

    /** Shows the message at the foot of root's screen (of view's when root is null). */
    public static void showSnackbar(int length, View root, View view, String message) {
        try {
            Snackbar.make(root != null ? root : view, message, length).show();
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /** The permissions that a save to the shared Pictures folder needs. */
    public static String[] getStoragePermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static void fadeIn(Context mContext, View layout) {
        Animation animFadein = AnimationUtils.loadAnimation(mContext,
                R.anim.fade_in);
        layout.startAnimation(animFadein);
    }

    public static void bounceView(Context mContext, View view) {
        final Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.bounce);

        // Use elastic interpolator with decay 0.05 and frequency 20
        ElasticInterpolator interpolator = new ElasticInterpolator(0.05, 20);
        myAnim.setInterpolator(interpolator);

        view.startAnimation(myAnim);
    }

    public static void vibrateMedium(final Context context){
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean vibrateEnabled = sharedPrefs.getBoolean(context.getString(R.string.key_vibrate), true);
            if(vibrateEnabled) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // A 25 ms pulse, five times that of vibrateLight, gated by the same vibrate
                // setting.
                v.vibrate(25);
            }
        }catch (Exception e){
            Utils.logException(e);
        }
    }



}
