/*
 * Drives the Add radios screen, opened from the dashboard's add icon, against the BackendServer
 * data that AppHarness starts. One test checks that the language strip marks the current language
 * and that a tap reloads both the list and the strip for another language. Another checks that
 * rows show rating average and count, and that play, favourite and name taps work through
 * LocalStore and PlayerService intents. A third checks that the mini player follows the stored
 * station while shown and stops updating after the user navigates back.
 */
package com.bradavik.radiomalayalam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class AddRadiosTest extends AppHarness {

    /** Opens Add radios from the dashboard's add icon and waits for its stations. */
    RecyclerView openAddRadios(MainActivity activity) {
        click(activity, R.id.add_icon);
        RecyclerView list = activity.findViewById(R.id.listStations);
        // The screen opens in the second language, whose server data holds two stations.
        waitUntil(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void languageStripMarksTheCurrentCodeAndATapOpensThatLanguage() {
        MainActivity activity = start();
        openAddRadios(activity);
        RecyclerView languages = activity.findViewById(R.id.listLanguages);
        waitUntil(() -> languages.getChildCount() == 3);
        assertEquals(Arrays.asList("Malayalam", "Tamil", "Hindi"), names(languages));
        // Index 1, Tamil, is marked rather than the first entry, which matches the two Tamil
        // stations the list waited for.
        assertEquals(View.GONE, languages.getChildAt(0).findViewById(R.id.selected_tab).getVisibility());
        assertEquals(View.VISIBLE, languages.getChildAt(1).findViewById(R.id.selected_tab).getVisibility());

        // Tapping Hindi reloads the list and the strip. Both are found again by id and waited on,
        // because the rows first seen may be replaced.
        languages.getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.listStations);
        waitUntil(() -> names(list).equals(Arrays.asList("Delhi Sur")));
        RecyclerView strip = activity.findViewById(R.id.listLanguages);
        waitUntil(() -> strip.getChildCount() == 3);
        assertEquals(View.VISIBLE, strip.getChildAt(2).findViewById(R.id.selected_tab).getVisibility());
    }

    @Test
    public void rowsShowRatingsAndPlayFavouriteAndOpenThePlayer() throws Exception {
        // One rating of 3 for station 5 makes the first row show average "3.0" and count "(1)".
        // Station 6 has no ratings, so both of its texts stay empty.
        server.data.getJSONArray("ratings").put(new JSONObject().put("station_id", "5").put("user", "listener-c").put("rating", "3"));
        MainActivity activity = start();
        RecyclerView list = openAddRadios(activity);
        assertEquals(Arrays.asList("Chennai Melody", "Madurai Fm"), names(list));
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("3.0", text(first, R.id.rating_avg));
        assertEquals("(1)", text(first, R.id.rating_count));
        assertEquals("", text(second, R.id.rating_avg));
        assertEquals("", text(second, R.id.rating_count));

        // Drops any earlier started-service intent so the next nextService() returns the one this
        // click starts.
        nextService();
        first.findViewById(R.id.play_but).performClick();
        // The stream link is the server URL plus "stream/" and the station id, here 5; the tap
        // also stores that id as the current station.
        assertEquals(server.url() + "stream/5", nextService().getStringExtra("radio_link"));
        assertEquals("5", store.getRadioId());
        assertEquals(app.getString(R.string.pause), text(first, R.id.play_text));
        // A second tap on the same row sends stop_flag 1 and turns the label back to play.
        first.findViewById(R.id.play_but).performClick();
        assertEquals(1, nextService().getIntExtra("stop_flag", 0));
        assertEquals(app.getString(R.string.play), text(first, R.id.play_text));

        // Favouriting toggles the stored favourite, the label and the fav_icon_1 drawable, and a
        // second tap reverts all three.
        second.findViewById(R.id.fav_but).performClick();
        assertTrue(store.checkMyFavs("6"));
        assertEquals(app.getString(R.string.remove_fav), text(second, R.id.fav_text));
        assertEquals(R.drawable.fav_icon_1, imageOf(second, R.id.fav_icon));
        second.findViewById(R.id.fav_but).performClick();
        assertFalse(store.checkMyFavs("6"));
        assertEquals(app.getString(R.string.add_to_favourite), text(second, R.id.fav_text));

        // Tapping the name stores station 6 and opens the player. Its title shows the stored
        // lower-case "madurai fm", while the row shows "Madurai Fm".
        second.findViewById(R.id.name_txt).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("6", store.getRadioId());
        assertEquals(R.id.playerFragment, destination(activity));
        assertEquals("madurai fm", text(activity, R.id.player_title));
    }

    @Test
    public void miniPlayerPlaysAndPausesAndFollowsTheStoredStation() {
        MainActivity activity = start();
        openAddRadios(activity);
        nextService();
        // With no station picked on this screen, the mini player plays the dashboard's default,
        // station 1.
        click(activity, R.id.player_action);
        assertEquals(server.url() + "stream/1", nextService().getStringExtra("radio_link"));
        assertEquals(R.drawable.pause_button, imageOf(activity, R.id.player_action));

        store.storeRadioDescription("Another station");
        // The description is changed only in LocalStore, yet it must appear within 2.5 s of looper
        // time. The mini player is therefore expected to reread the store on its own.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Another station", text(activity, R.id.player_description));

        click(activity, R.id.player_action);
        assertEquals(1, nextService().getIntExtra("stop_flag", 0));
        assertEquals(R.drawable.play_button, imageOf(activity, R.id.player_action));

        // The view is kept before going back so the same object can be checked after leaving. Five
        // seconds of looper time later it must still show "Another station", meaning the updates
        // stopped with the screen.
        TextView description = activity.findViewById(R.id.player_description);
        click(activity, R.id.back_layout);
        assertEquals(R.id.dashboardFragment, destination(activity));
        store.storeRadioDescription("Left behind");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("Another station", description.getText().toString());
    }
}
