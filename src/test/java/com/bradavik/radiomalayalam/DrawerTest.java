package com.bradavik.radiomalayalam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class DrawerTest extends AppHarness {

    MainActivity openDrawer() {
        MainActivity activity = start();
        waitUntil(() -> store.getAppSession());
        click(activity, R.id.menu_icon);
        return activity;
    }

    @Test
    public void supportMailFromTheServerIsShownAndOpensAMail() {
        MainActivity activity = openDrawer();
        assertEquals("help@radio.example", text(activity, R.id.drawer_app_contact_mail));
        click(activity, R.id.drawer_app_contact_mail);
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@radio.example", mail.getDataString());
    }

    @Test
    public void feedbackNeedsBothFieldsAndIsSentWithTheUserKey() throws Exception {
        MainActivity activity = openDrawer();
        click(activity, R.id.drawer_feedback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView user = dialog.findViewById(R.id.feedback_user);
        TextView feedback = dialog.findViewById(R.id.feedback_text);
        int accent = app.getColor(R.color.colorAccent);

        dialog.findViewById(R.id.do_send_feedback).performClick();
        assertEquals(accent, user.getCurrentHintTextColor());
        assertEquals(accent, feedback.getCurrentHintTextColor());
        user.setText("Anu");
        dialog.findViewById(R.id.do_send_feedback).performClick();
        assertEquals(app.getColor(R.color.colorWhite), user.getCurrentHintTextColor());
        assertEquals(accent, feedback.getCurrentHintTextColor());
        assertTrue(dialog.isShowing());

        feedback.setText("More old songs please");
        dialog.findViewById(R.id.do_send_feedback).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.thank_you_feedback_message), text(activity, R.id.inline_notifications_txt));
        waitUntil(() -> server.data.optJSONArray("feedback").length() == 1);
        JSONObject sent = server.data.getJSONArray("feedback").getJSONObject(0);
        assertEquals("Anu", sent.getString("user"));
        assertEquals("More old songs please", sent.getString("feedback"));
        assertEquals(store.getMyKey(), sent.getString("ukey"));
    }

    @Test
    public void rateOpensTheStorePageAndShareAPlainTextChooser() {
        MainActivity activity = openDrawer();
        click(activity, R.id.drawer_rating);
        assertEquals("market://details?id=com.bradavik.radiomalayalam", nextActivity().getDataString());

        click(activity, R.id.drawer_share);
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sleepTimerSetsAnAlarmThatStopsTheRadio() throws Exception {
        MainActivity activity = openDrawer();
        click(activity, R.id.drawer_auto_stop);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seekBarTimer);
        assertEquals(60, seekBar.getProgress());
        assertEquals("The radio stops after 60 minutes", text(dialog.getWindow().getDecorView(), R.id.popupDesc));

        seekBar.setProgress(30);
        long now = System.currentTimeMillis();
        dialog.findViewById(R.id.pos_button).performClick();
        assertEquals(30, (int) store.getStopTimer());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(now + 30 * 60_000, alarm.getTriggerAtMs(), 5_000);
        assertEquals(RadioAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        store.storeIsPlaying(true);
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, nextService().getIntExtra("stop_flag", 0));
        assertFalse(store.isPlaying());
    }

    @Test
    public void exitStopsThePlayerAndEndsTheApp() {
        MainActivity activity = openDrawer();
        store.storeIsPlaying(true);
        nextService();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.drawer_exit).performClick();
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(1, nextService().getIntExtra("stop_flag", 0));
        assertFalse(store.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appInfoBackAndTheBannerTheServerTurnedOn() throws Exception {
        server.data.getJSONObject("version").put("show_ads", "1");
        MainActivity activity = openDrawer();
        assertEquals(app.getString(R.string.powered_by_text), text(activity, R.id.drawer_app_info1));
        assertEquals("Version 1.0", text(activity, R.id.drawer_app_info2));
        LinearLayout ads = activity.findViewById(R.id.adLayout);
        assertTrue(ads.getChildAt(0) instanceof AdView);

        click(activity, R.id.back_drawer);
        assertEquals(R.id.dashboardFragment, destination(activity));
        assertTrue(((LinearLayout) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
    }
}
