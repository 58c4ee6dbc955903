/*
 * Stateless helpers the screens call, with the static prodEnv flag as the only shared state.
 * Playback runs through LocalStore and PlayerService: startPlay sets the stored playing flag and
 * starts the service with the stored station as extras, and stopPlayerService clears the flag and
 * sends a stop_flag extra to the same service, so both directions travel as startService intents.
 * The other helpers read package info and string resources, launch store, mail and share intents,
 * show a timed inline notice, hide the soft keyboard and capitalise words.
 */
package com.bradavik.radiomalayalam;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Helpers shared by the screens: playback through PlayerService, version, store, mail and share
 * intents, ad ids, inline notices and keyboard handling.
 */
public class UtilHelp {

    // Production as shipped. When off, the player shows its station tools and ads are requested as
    // test ads.
    public static boolean prodEnv = true;

    /**
     * Returns the foreground flag of the first listed service whose class name matches. A matching
     * service that is not in the foreground gives false, and so does one that is not listed.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * Marks playback as on and starts PlayerService with the stored station.
     */
    public void startPlay(Context context) {
        LocalStore localStore = new LocalStore(context);
        localStore.storeIsPlaying(true);
        Intent svc = new Intent(context, PlayerService.class);
        // The extras are read from LocalStore at call time, so the station must already be stored
        // before this is called.
        svc.putExtra("radio_link", localStore.getRadioLink());
        svc.putExtra("radio_name", localStore.getRadioName());
        svc.putExtra("radio_description", localStore.getRadioDescription());
        svc.putExtra("radio_image", localStore.getRadioImage());
        context.startService(svc);
    }

    /**
     * Clears the stored playing flag and asks PlayerService to stop through its stop_flag extra.
     */
    public void stopPlayerService(Context context, int stopFlag) {
        new LocalStore(context).storeIsPlaying(false);
        Intent svc = new Intent(context, PlayerService.class);
        // Stopping is also sent with startService: the stop_flag extra marks the intent as a stop.
        // stopPlay and RadioAlarm both pass 1.
        svc.putExtra("stop_flag", stopFlag);
        context.startService(svc);
    }

    public void stopPlay(Context context) {
        stopPlayerService(context, 1);
    }

    /**
     * A missing package yields an empty PackageInfo, so checkVersion then returns 0 and
     * getVersionNumber returns null rather than throwing.
     */
    private PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public int checkVersion(Context context) {
        return packageInfo(context).versionCode;
    }

    public String getVersionNumber(Context context) {
        return packageInfo(context).versionName;
    }

    public boolean checkProdEnv() {
        return prodEnv;
    }

    public String getAdMobID(Context context) {
        return context.getString(R.string.admob_app_id);
    }

    public String getAdBannerID(Context context) {
        return context.getString(R.string.admob_banner_id);
    }

    /**
     * All three numbered banner getters return the same admob_banner_id string.
     */
    public String getAdBannerID1(Context context) {
        return getAdBannerID(context);
    }

    public String getAdBannerID2(Context context) {
        return getAdBannerID(context);
    }

    public String getAdBannerID3(Context context) {
        return getAdBannerID(context);
    }

    /**
     * Opens the app's store page, through the https link when no store app takes the market one.
     */
    public void doUpdateApp(Context context) {
        String appPackageName = context.getPackageName();
        try {
            // The market: URI needs an installed store app. When none can take it, startActivity
            // throws ActivityNotFoundException and the https page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void sendEmail(Context context, String mail) {
        // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps, with the address
        // prefilled.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail)));
    }

    public void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text));
        // The chooser is titled with the app name and shares share_app_text as plain text.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    /**
     * Shows the text in an inline_notifications view for three seconds.
     */
    public void showInlineNotif(final View inlineNotifications, String text) {
        TextView textView = inlineNotifications.findViewById(R.id.inline_notifications_txt);
        textView.setText(text);
        inlineNotifications.setVisibility(View.VISIBLE);
        // Each call posts its own hide after 3000 ms and nothing removes an earlier one. A notice
        // shown 1 s after another is therefore hidden by the first timer 2 s later.
        inlineNotifications.postDelayed(new Runnable() {
            @Override
            public void run() {
                inlineNotifications.setVisibility(View.GONE);
            }
        }, 3000);
    }

    public void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view the decor view is used; its window token belongs to the same
        // window, so the keyboard is still hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboardFrom(activity, view);
    }

    public void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Upper-cases the first letter of each word, as in "radio mango" to "Radio Mango".
     */
    public String ucWords(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        // wordStart records whether the previous character was whitespace; it starts true so the
        // first character is raised.
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            // Only word starts are changed, and nothing is lowered. "radio mANGO" becomes "Radio
            // MANGO", and an empty string returns empty.
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }
}
