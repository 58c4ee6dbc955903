package com.bradavik.radiomalayalam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppHarness {

    /** Opens the player the way a user does: a tap on the dashboard's first station. */
    MainActivity openPlayer() {
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.listStations);
        grid.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        nextService();
        return activity;
    }

    void rate(MainActivity activity, float stars) {
        RatingBar bar = activity.findViewById(R.id.ratingBar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }

    @Test
    public void showsTheStationAndNextAndPreviousWrapAround() {
        MainActivity activity = openPlayer();
        assertEquals("kochi fm", text(activity, R.id.player_title));
        assertEquals("Film songs from Kochi", text(activity, R.id.player_desc));
        assertEquals("4.5 (2)", text(activity, R.id.radio_rating));
        assertEquals(app.getString(R.string.rate_radio_title), text(activity, R.id.radio_rating_title));
        assertEquals(View.GONE, activity.findViewById(R.id.dev_station_update).getVisibility());
        ImageView icon = activity.findViewById(R.id.radio_icon);
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);

        click(activity, R.id.player_back);
        assertEquals("kollam classic", text(activity, R.id.player_title));
        assertEquals(app.getString(R.string.no_rating), text(activity, R.id.radio_rating));
        assertEquals("4", store.getRadioId());
        assertEquals(server.url() + "stream/4", lastService().getStringExtra("radio_link"));

        click(activity, R.id.player_forth);
        assertEquals("kochi fm", text(activity, R.id.player_title));
        assertEquals(server.url() + "stream/1", lastService().getStringExtra("radio_link"));
        click(activity, R.id.player_forth);
        assertEquals("malabar radio", text(activity, R.id.player_title));
    }

    /** The last of the service starts since the previous look. */
    Intent lastService() {
        Intent last = null;
        for (Intent next = nextService(); next != null; next = nextService()) {
            last = next;
        }
        return last;
    }

    @Test
    public void playButtonStopsARunningServiceAndStartsAStoppedOne() {
        MainActivity activity = openPlayer();
        markPlayerRunning(true);
        click(activity, R.id.player_action);
        assertEquals(R.drawable.play_button_white, imageOf(activity, R.id.player_action));
        assertFalse(store.isPlaying());
        assertEquals(1, lastService().getIntExtra("stop_flag", 0));

        markPlayerRunning(false);
        click(activity, R.id.player_action);
        assertEquals(R.drawable.pause_button_white, imageOf(activity, R.id.player_action));
        assertTrue(store.isPlaying());
        assertEquals(server.url() + "stream/1", nextService().getStringExtra("radio_link"));
    }

    @Test
    public void favouriteToggleShowsANoticeAndShareOpensAChooser() {
        MainActivity activity = openPlayer();
        click(activity, R.id.radio_fav);
        assertTrue(store.checkMyFavs("1"));
        assertEquals(R.drawable.fav_icon_1, imageOf(activity, R.id.radio_fav));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inline_notifications).getVisibility());
        assertEquals(app.getString(R.string.radio_add_fav), text(activity, R.id.inline_notifications_txt));

        click(activity, R.id.radio_fav);
        assertFalse(store.checkMyFavs("1"));
        assertEquals(app.getString(R.string.radio_rem_fav), text(activity, R.id.inline_notifications_txt));

        click(activity, R.id.radio_share);
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingIsPostedWithTheUserKeyAndShowsTheNewAverage() throws Exception {
        MainActivity activity = openPlayer();
        assertFalse(store.getMyKey().isEmpty());
        rate(activity, 3f);
        waitUntil(() -> text(activity, R.id.radio_rating).equals("4.0 (3)"));
        assertEquals(app.getString(R.string.thanks_rating), text(activity, R.id.radio_rating_title));
        assertEquals(app.getString(R.string.rating_success), text(activity, R.id.inline_notifications_txt));
        JSONArray ratings = server.data.getJSONArray("ratings");
        assertEquals(store.getMyKey(), ratings.getJSONObject(2).getString("user"));
        assertEquals("3.0", ratings.getJSONObject(2).getString("rating"));

        rate(activity, 5f);
        waitUntil(() -> text(activity, R.id.radio_rating).equals("4.7 (3)"));
    }

    @Test
    public void failedRatingShowsTheFailureNotice() throws Exception {
        MainActivity activity = openPlayer();
        server.data.put("app_key", "another");
        rate(activity, 4f);
        waitUntil(() -> text(activity, R.id.inline_notifications_txt).equals(app.getString(R.string.rating_failed)));
        assertEquals("4.5 (2)", text(activity, R.id.radio_rating));

        // The network fails while the user has already gone back from the player.
        TextView noticeText = activity.findViewById(R.id.inline_notifications_txt);
        noticeText.setText("");
        server.stop();
        rate(activity, 2f);
        activity.onBackPressed();
        activity.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_fragment)
                .getChildFragmentManager().executePendingTransactions();
        assertEquals(R.id.dashboardFragment, destination(activity));
        waitUntil(() -> noticeText.getText().toString().equals(app.getString(R.string.rating_failed)));
    }

    @Test
    public void developmentToolsSetAndDeactivateTheStationPriority() throws Exception {
        UtilHelp.prodEnv = false;
        MainActivity activity = openPlayer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dev_station_update).getVisibility());

        click(activity, R.id.dev_station_update_but);
        assertEquals("Please enter a value", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.dev_station_priority)).setText("7");
        click(activity, R.id.dev_station_update_but);
        waitUntil(() -> "Saved successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7", server.data.getJSONArray("stations").getJSONObject(0).getString("priority"));

        click(activity, R.id.dev_station_deactivate_but);
        waitUntil(() -> "9999999".equals(server.data.optJSONArray("stations").optJSONObject(0).optString("priority")));
    }
}
