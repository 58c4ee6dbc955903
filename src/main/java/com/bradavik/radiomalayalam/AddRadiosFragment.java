/*
 * Shows the radio languages as a horizontal tab strip and the stations of one language as a
 * vertical list, each loaded from the server through Volley while shimmer placeholders stand in.
 * onCreateView reads the language code from the arguments, sets up the player bar and an optional
 * banner ad, then fires getLanguages and getStations at once, so their responses may arrive in
 * either order. Each response fills index-aligned ArrayList fields that are handed to the
 * adapters. Playback state lives in localStore, and the player bar polls it on a repeating Handler
 * task that onDestroyView cancels.
 */
package com.bradavik.radiomalayalam;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRadiosFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView, recyclerViewList;
    ServiceManager serviceManager;
    LocalStore localStore;
    UtilHelp utilHelp;
    AdapterLanguages adapterLanguages;
    AdapterLangStations adapterStations;
    Handler handler;
    ImageView player_action;
    TextView player_description;
    /**
     * Language whose stations are listed; also passed to AdapterLanguages and used to scroll the
     * tab strip to that language.
     */
    String lang_code;

    /**
     * Filled by getLanguages as parallel lists: arrLangs.get(i) is the display name whose code is
     * arrCodes.get(i).
     */
    ArrayList<String> arrLangs = new ArrayList<>();
    ArrayList<String> arrCodes = new ArrayList<>();
    /**
     * Nine parallel lists filled by getStations, one entry per station in every list, so index i
     * in each list describes the same station.
     */
    ArrayList<String> arrTitles = new ArrayList<>();
    ArrayList<String> arrLinks = new ArrayList<>();
    ArrayList<String> arrDescs = new ArrayList<>();
    ArrayList<String> arrImages = new ArrayList<>();
    ArrayList<String> arrIds = new ArrayList<>();
    ArrayList<String> arrFavs = new ArrayList<>();
    ArrayList<String> arrRating = new ArrayList<>();
    ArrayList<String> arrRatingCount = new ArrayList<>();
    ArrayList<String> arrMyRating = new ArrayList<>();

    /**
     * Placeholders shown until each request succeeds; if a request fails they keep animating and
     * the real list stays hidden.
     */
    ShimmerFrameLayout shimmerFrameLayout, shimmerFrameLayoutTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_add_radios, container, false);

        serviceManager = new ServiceManager();
        localStore = new LocalStore(getContext());
        utilHelp = new UtilHelp();
        lang_code = getArguments().getString("code");

        // Set on every view creation, not just the first, so the stored flag only records that
        // this screen was opened at least once.
        localStore.storeIsAddRadioVisited(true);

        // code to execute status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorGrey));
            window.setNavigationBarColor(getResources().getColor(R.color.colorAccent));

            // ORs in the light-status-bar bit so the existing visibility flags are kept while the
            // grey status bar gets dark icons.
            int flags = rootView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // for light status bar
            rootView.setSystemUiVisibility(flags);
        }

        recyclerView = rootView.findViewById(R.id.listLanguages);
        recyclerViewList = rootView.findViewById(R.id.listStations);
        // Hidden until getLanguages has built its adapter, so the shimmer tabs are the only thing
        // shown in its place.
        recyclerView.setVisibility(View.GONE);

        shimmerFrameLayoutTabs = rootView.findViewById(R.id.shimmer_tabs);
        shimmerFrameLayoutTabs.startShimmer();

        player_action = rootView.findViewById(R.id.player_action);
        player_description = rootView.findViewById(R.id.player_description);

        ImageView back_layout = rootView.findViewById(R.id.back_layout);
        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the dashboard destination through the nav host, rather than popping the
                // back stack.
                Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment).navigate(R.id.dashboardFragment);
            }
        });

        // play station
        if (localStore.isPlaying()) {
            player_action.setImageResource(R.drawable.pause_button);
        } else {
            player_action.setImageResource(R.drawable.play_button);
        }

        player_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is swapped before the start or stop call, so it reflects the requested
                // state even before localStore updates.
                if (localStore.isPlaying()) {
                    player_action.setImageResource(R.drawable.play_button);
                    utilHelp.stopPlay(getContext());
                } else {
                    player_action.setImageResource(R.drawable.pause_button);
                    utilHelp.startPlay(getContext());
                }
            }
        });

        // Created on the main thread in onCreateView, so the posted task runs there and can touch
        // views directly.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                player_description.setText(localStore.getRadioDescription());
                if (localStore.isPlaying()) {
                    player_action.setImageResource(R.drawable.pause_button);
                    // Replays the RubberBand animation on every tick while playing, so the
                    // description pulses about every 2.5 seconds.
                    YoYo.with(Techniques.RubberBand).duration(1000).playOn(player_description);
                } else {
                    player_action.setImageResource(R.drawable.play_button);
                }
                // Reposts itself, so the player bar is refreshed every 2500 ms until onDestroyView
                // removes it. Playback is controlled elsewhere, so its state is polled from
                // localStore rather than pushed here.
                handler.postDelayed(this, 2500);
            }
        }, 2500);

        // code to initialize ad banner
        if (localStore.showAds()) {
            // These test device ids are set for the whole app by
            // MobileAds.setRequestConfiguration, not just for this banner.
            List<String> testDeviceIds = Arrays.asList("2244F50F2D1461E890F4B1A77C79782C");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            MobileAds.initialize(getContext(), utilHelp.getAdMobID(getContext()));

            // The banner is built in code and appended to adLayout, so the layout holds no ad view
            // when showAds is false.
            AdView adView = new AdView(getContext());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(utilHelp.getAdBannerID2(getContext()));

            LinearLayout linearLayout = rootView.findViewById(R.id.adLayout);
            linearLayout.addView(adView);

            // Only the production branch sends a plain request; otherwise the request is tagged
            // with the same test device id.
            if (utilHelp.checkProdEnv()) { // if prod env mode is on
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("2244F50F2D1461E890F4B1A77C79782C").build();
                adView.loadAd(adRequest);
            }
        }

        // Both requests are queued independently; neither waits for the other, and each hides its
        // own shimmer only on success.
        getLanguages();
        getStations(lang_code);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stops the player bar refresh; onCreateView starts it again with the new view
        handler.removeCallbacksAndMessages(null);
    }

    // code to get all languages
    public void getLanguages() {
        // Cleared before the request so a repeated call does not append a second copy of the
        // languages.
        arrLangs.clear();
        arrCodes.clear();
        // Sends the second_language_code string resource as the language parameter.
        String url = serviceManager.languages() + "&language=" + getString(R.string.second_language_code);

        final RequestQueue queue = Volley.newRequestQueue(getContext());

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // Any status other than "success" leaves the shimmer running and the tab strip
                    // hidden; a missing field throws into the catch with the same result.
                    if (status.equals("success")) {
                        JSONArray dataArray = response.getJSONArray("data");

                        for (int i = 0; i < dataArray.length(); i++) {
                            arrLangs.add(dataArray.getJSONObject(i).getString("name"));
                            arrCodes.add(dataArray.getJSONObject(i).getString("code"));
                        }

                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                        adapterLanguages = new AdapterLanguages(getActivity(), arrLangs, arrCodes, lang_code);
                        recyclerView.setAdapter(adapterLanguages);
                        shimmerFrameLayoutTabs.stopShimmer();
                        shimmerFrameLayoutTabs.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // indexOf is -1 when the current code is not among those returned, and
                        // then no scroll happens; for codes [ml, ta, hi] and lang_code "hi",
                        // position 2 is brought into view.
                        if (arrCodes.indexOf(lang_code) >= 0) {
                            recyclerView.scrollToPosition(arrCodes.indexOf(lang_code));
                        }
                    }

                    // Each call builds its own RequestQueue, and it is stopped once a response has
                    // been handled, whether or not the status was "success", or once it failed.
                    queue.stop();
                } catch (Throwable e) {
                    queue.stop();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Unlike getStations, this request sends no user-key header.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Raises the initial timeout to 10000 ms while keeping Volley's default retry count and
        // backoff multiplier.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(objectRequest);
    }

    // code to get stations
    public void getStations(String code) {
        recyclerViewList.setVisibility(View.GONE);

        // Looked up again on each call; the same shimmer view is found each time and restarted.
        shimmerFrameLayout = rootView.findViewById(R.id.shimmer_list_stations);
        shimmerFrameLayout.startShimmer();

        arrTitles.clear();
        arrDescs.clear();
        arrLinks.clear();
        arrImages.clear();
        arrIds.clear();
        arrFavs.clear();
        arrRating.clear();
        arrRatingCount.clear();
        arrMyRating.clear();

        // The code argument is sent as the lang parameter, independent of the lang_code field.
        String url = serviceManager.stationListAny() + "&lang=" + code;
        final RequestQueue queue = Volley.newRequestQueue(getContext());

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        JSONArray dataArray = response.getJSONArray("data");

                        // Each station reads all nine keys; if one is missing, the stations
                        // already added stay in the lists, but the adapter is never set and the
                        // list stays hidden.
                        for (int i = 0; i < dataArray.length(); i++) {
                            arrIds.add(dataArray.getJSONObject(i).getString("id"));
                            arrTitles.add(dataArray.getJSONObject(i).getString("name"));
                            arrDescs.add(dataArray.getJSONObject(i).getString("description"));
                            arrLinks.add(dataArray.getJSONObject(i).getString("link"));
                            arrImages.add(dataArray.getJSONObject(i).getString("image"));

                            // The per-user values is_fav, rating, rating_count and my_rating are
                            // all kept as strings and passed on unparsed.
                            arrFavs.add(dataArray.getJSONObject(i).getString("is_fav"));
                            arrRating.add(dataArray.getJSONObject(i).getString("rating"));
                            arrRatingCount.add(dataArray.getJSONObject(i).getString("rating_count"));
                            arrMyRating.add(dataArray.getJSONObject(i).getString("my_rating"));
                        }

                        recyclerViewList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                        adapterStations = new AdapterLangStations(getActivity(), arrTitles, arrDescs, arrLinks, arrImages,
                                arrIds, arrFavs, arrRating, arrRatingCount, arrMyRating);
                        recyclerViewList.setAdapter(adapterStations);
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                        recyclerViewList.setVisibility(View.VISIBLE);
                    }

                    queue.stop();
                } catch (Throwable e) {
                    queue.stop();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // Sends the stored user key with the request, so the is_fav and my_rating values
                // read above come from this user's request.
                headers.put("user-key", localStore.getMyKey());
                return headers;
            }
        };

        // Same 10000 ms initial timeout and default retries as the languages request.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(objectRequest);
    }

}
