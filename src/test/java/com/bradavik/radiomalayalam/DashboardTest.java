/*
 * Tests the dashboard, MainActivity's start screen, fed by BackendServer's data. They cover the
 * station grid and the default station it stores, the error panel and refresh, the search and
 * favourites filters, and play and pause through PlayerService intents, with the foreground state
 * set by markPlayerRunning. They also cover resuming a stored playing flag, opening the player
 * from a row, the version check with its info bar and update dialog, the rating prompt on the
 * twenty-fifth launch, and navigation to the drawer and Add radios. Several tests edit server.data
 * or LocalStore before start, so the first load already sees the changed state.
 */
package com.bradavik.radiomalayalam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

public class DashboardTest extends AppHarness {

    @Test
    public void gridShowsTheLanguagesStationsAndStoresTheFirstAsDefault() {
        MainActivity activity = start();
        assertEquals(R.id.dashboardFragment, destination(activity));
        assertEquals(Arrays.asList("Kochi Fm", "Malabar Radio", "Thrissur Beats", "Kollam Classic"),
                names(activity.findViewById(R.id.listStations)));
        assertEquals(View.GONE, activity.findViewById(R.id.shimmer_list_stations).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_icon).getVisibility());
        // The first grid station becomes the stored default, with its name kept in lower case as
        // "kochi fm".
        assertEquals("1", store.getRadioId());
        assertEquals("kochi fm", store.getRadioName());
    }

    @Test
    public void errorAnswerShowsTheErrorPanelAndRefreshLoadsAgain() throws Exception {
        // With the server's app_key changed, the key the app sends no longer matches, and the
        // dashboard is expected to show its error panel.
        String key = server.data.getString("app_key");
        server.data.put("app_key", "another");
        // A custom load condition is needed because the grid never gets rows here.
        MainActivity activity = start(loaded -> loaded.findViewById(R.id.error_body).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.listStations).getVisibility());
        assertEquals(activity.getString(R.string.we_are_sorry), text(activity.findViewById(R.id.error_body), R.id.title_txt));

        // Restoring the key lets the refresh button load all four stations and hide the panel.
        server.data.put("app_key", key);
        click(activity, R.id.refresh_button);
        RecyclerView grid = activity.findViewById(R.id.listStations);
        waitUntil(() -> grid.getChildCount() == 4);
        assertEquals(View.GONE, activity.findViewById(R.id.error_body).getVisibility());

        // The network fails only after the user has left the app.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Port 0 takes a free port. The socket accepts connections but never answers, so the
        // request stays pending while the activity is paused, stopped and destroyed.
        ServiceManager.serverUrl = "http://localhost:" + silent.getLocalPort() + "/";
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        View errorBody = left.get().findViewById(R.id.error_body);
        left.pause().stop().destroy();
        // Closing the socket makes the pending request fail only now. The error panel of the kept
        // view must still turn visible, which exercises the failure path after destroy.
        silent.close();
        waitUntil(() -> errorBody.getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchFiltersByTitleAndClearAndBackCloseIt() {
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.listStations);
        click(activity, R.id.search_icon);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_bar).getVisibility());

        EditText box = activity.findViewById(R.id.search_text_box);
        // "CLASSIC" matches "Kollam Classic", so the filter is expected to ignore case.
        box.setText("CLASSIC");
        waitUntil(() -> names(grid).equals(Arrays.asList("Kollam Classic")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_text_search).getVisibility());

        // No title matches, so the no_data panel is expected with the search-specific title.
        box.setText("nothing like it");
        waitUntil(() -> activity.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_station_search_title), text(activity, R.id.no_data_title));

        // Clearing also closes the search bar and brings back the menu bar and all four stations.
        click(activity, R.id.clear_text_search);
        waitUntil(() -> grid.getChildCount() == 4);
        assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_bar).getVisibility());

        click(activity, R.id.search_icon);
        box.setText("kochi");
        // Back closes search and empties the box, and the grid returns to all four rows.
        click(activity, R.id.menu_bar_back);
        assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
        assertEquals("", box.getText().toString());
        waitUntil(() -> grid.getChildCount() == 4);
    }

    @Test
    public void heartShowsOnlyTheServersFavouritesAndASecondTapShowsAll() {
        // Station 5 belongs to the Add radios list, not the dashboard's, so of the two stored
        // favourites only Thrissur Beats is expected.
        store.storeMyFavs("3", true);
        store.storeMyFavs("5", true);
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.listStations);

        click(activity, R.id.fav_icon);
        waitUntil(() -> names(grid).equals(Arrays.asList("Thrissur Beats")));
        // The heart shows fav_icon while filtered and fav_icon_white once a second tap shows all.
        assertEquals(R.drawable.fav_icon, imageOf(activity, R.id.fav_icon));

        click(activity, R.id.fav_icon);
        waitUntil(() -> grid.getChildCount() == 4);
        assertEquals(R.drawable.fav_icon_white, imageOf(activity, R.id.fav_icon));
    }

    @Test
    public void noFavouritesShowsTheNoFavouritesMessage() {
        // With nothing stored as favourite, the filter shows no_data with the favourites title.
        MainActivity activity = start();
        click(activity, R.id.fav_icon);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data).getVisibility());
        assertEquals(activity.getString(R.string.no_station_fav_title), text(activity, R.id.no_data_title));
    }

    @Test
    public void playButtonStartsAndStopsThePlayerService() {
        MainActivity activity = start();
        // Drops earlier service intents so the next one read is the play request.
        nextService();
        click(activity, R.id.play_button);
        Intent play = nextService();
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url() + "stream/1", play.getStringExtra("radio_link"));
        assertTrue(store.isPlaying());
        // left_wheel shows at once after the tap, before the service is reported running.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_wheel).getVisibility());

        // The pause icon and the description are expected only after the service is reported in
        // the foreground and 2 s of looper time have passed.
        markPlayerRunning(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.pause_button, imageOf(activity, R.id.play_button));
        assertEquals("Film songs from Kochi", text(activity, R.id.player_desc));

        // The stop tap clears the stored flag at once, but the play icon returns and left_wheel
        // hides only after the service is gone from the list.
        click(activity, R.id.play_button);
        assertEquals(1, nextService().getIntExtra("stop_flag", 0));
        assertFalse(store.isPlaying());
        markPlayerRunning(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.play_button, imageOf(activity, R.id.play_button));
        assertEquals(View.GONE, activity.findViewById(R.id.left_wheel).getVisibility());
    }

    @Test
    public void storedPlayingFlagWithoutARunningServiceResumesOnStart() {
        // The flag says playing, yet no service is listed, so start is expected to send a new play
        // intent with the stored stream/2 link.
        store.storeRadioLink(server.url() + "stream/2");
        store.storeIsPlaying(true);
        start();
        assertEquals(server.url() + "stream/2", nextService().getStringExtra("radio_link"));
    }

    @Test
    public void tappingAStationStoresAndPlaysItAndOpensThePlayer() {
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.listStations);
        nextService();
        // The second row is station 2, which is stored, played and shown in the player.
        grid.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("2", store.getRadioId());
        assertEquals(server.url() + "stream/2", nextService().getStringExtra("radio_link"));
        assertEquals(R.id.playerFragment, destination(activity));
        assertEquals("malabar radio", text(activity, R.id.player_title));
    }

    @Test
    public void newerMandatoryVersionShowsTheInfoBarAndADialogWithoutCancel() throws Exception {
        // Version 2 is taken as newer than the installed build. update_type "1" makes the dialog
        // mandatory, so there is no cancel and it is not cancelable, and show_ads "1" turns
        // showAds on.
        server.data.getJSONObject("version").put("version_number", "2").put("update_type", "1").put("show_ads", "1");
        // The token is expected on the server under the key MainActivity stored for this user.
        store.storeFCMToken("push-token-1");
        MainActivity activity = start();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("push-token-1", server.data.getJSONObject("users").getString(store.getMyKey()));
        assertEquals("help@radio.example", store.getSupportMail());
        assertTrue(store.showAds());
        assertEquals(2, store.getAvailableVersion());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_bar).getVisibility());
        assertEquals("A new version is out: tap to update", text(activity, R.id.info_bar_txt));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A new version is out", text(dialog.getWindow().getDecorView(), R.id.popupTitle));
        assertEquals(View.GONE, dialog.findViewById(R.id.neg_button).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.pos_button).performClick();
        // Robolectric records the intent instead of resolving it, so the market link is seen and
        // not the https fallback.
        assertEquals("market://details?id=com.bradavik.radiomalayalam", nextActivity().getDataString());

        click(activity, R.id.info_bar);
        assertEquals("market://details?id=com.bradavik.radiomalayalam", nextActivity().getDataString());
        // The version check also marks the app session as started.
        assertTrue(store.getAppSession());
    }

    @Test
    public void optionalUpdateHasCancelAndNoNewerVersionShowsNothing() throws Exception {
        // Version 3 with no update_type set gives the optional dialog, whose cancel button
        // dismisses it.
        server.data.getJSONObject("version").put("version_number", "3");
        start();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.neg_button).getVisibility());
        dialog.findViewById(R.id.neg_button).performClick();
        assertFalse(dialog.isShowing());

        // The dialog, the session flag and the stored version are reset, so the second start
        // checks again. Version 1 is not newer, so the test waits on the session flag, as no
        // dialog will appear.
        ShadowDialog.reset();
        store.storeAppSessionStarted(false);
        store.storeAvailableVersion(0);
        server.data.getJSONObject("version").put("version_number", "1");
        MainActivity again = start();
        waitUntil(() -> store.getAppSession());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, again.findViewById(R.id.info_bar).getVisibility());
    }

    @Test
    public void twentyFifthStartAsksForARating() {
        // 24 stored launches make this start the twenty-fifth, which shows the rating prompt; its
        // positive button opens the store page.
        store.storeLaunches(24);
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rating_pop_title), text(dialog.getWindow().getDecorView(), R.id.popupTitle));
        dialog.findViewById(R.id.pos_button).performClick();
        assertEquals("market://details?id=com.bradavik.radiomalayalam", nextActivity().getDataString());

        store.storeLaunches(24);
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_button).performClick();
        // After the prompt is declined, the stored launch count reads 1.
        assertEquals(1, store.getLaunches());
    }

    @Test
    public void menuOpensTheDrawerAndAddOpensAddRadiosInTheSecondLanguage() {
        MainActivity activity = start();
        // Kept before opening the drawer. The stored name changed after leaving must not reach it
        // within 4 s, so the dashboard's updates stop once it is left.
        TextView playerDesc = activity.findViewById(R.id.player_desc);
        click(activity, R.id.menu_icon);
        assertEquals(R.id.drawerFragment, destination(activity));
        store.storeRadioName("Left behind");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotEquals("Left behind", playerDesc.getText().toString());

        activity = start();
        // A fresh start has not visited Add radios; the first tap on add sets the flag and shows
        // the second language's two stations.
        assertFalse(store.isAddRadioVisited());
        click(activity, R.id.add_icon);
        assertEquals(R.id.addRadiosFragment, destination(activity));
        assertTrue(store.isAddRadioVisited());
        RecyclerView list = activity.findViewById(R.id.listStations);
        waitUntil(() -> names(list).equals(Arrays.asList("Chennai Melody", "Madurai Fm")));
    }
}
