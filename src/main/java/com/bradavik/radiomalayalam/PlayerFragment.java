/*
 * Shows one radio station picked from a list passed in the fragment arguments, and lets the user
 * play, stop, step through, favourite, share and rate stations. The arguments supply eight
 * parallel string lists and the values of the first station. current_link is the only marker of
 * which station is on screen, and every handler finds the shared list index by looking
 * current_link up in listLinks. Forward and back work out a wrapped index and call setUpPlayer,
 * which saves that station in localStore, refreshes the views, stops PlayerService and starts play
 * again. Ratings, and station priority when utilHelp.checkProdEnv() is false, are posted to a
 * server with a new Volley queue for each call.
 */
package com.bradavik.radiomalayalam;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlayerFragment extends Fragment {

    ImageView radio_icon;
    TextView radio_title;
    TextView radio_desc;
    ImageView play_icon;
    ImageView fwd_icon;
    ImageView bck_icon;
    ImageView fav_icon;
    ImageView share_icon;
    TextView radio_rating;
    TextView radio_rating_title;
    RatingBar ratingBar;
    RatingBar ratingBarAll;

    View rootView;
    LocalStore localStore;
    RotateAnimation rotate;
    UtilHelp utilHelp;

    /**
     * Parallel lists read from the arguments. The same index in each one describes one station, so
     * they must keep the same length and order. sendRadioRating writes new values into listRating,
     * listMyRating and listRatingCount.
     */
    ArrayList<String> listTitles;
    ArrayList<String> listDescriptions;
    ArrayList<String> listImages;
    ArrayList<String> listIds;
    ArrayList<String> listRating;
    ArrayList<String> listRatingCount;
    ArrayList<String> listMyRating;
    ArrayList<String> listLinks;

    /**
     * Link of the station on screen. Its index in listLinks is the index used for every list, so
     * if two stations share a link, indexOf always picks the first one.
     */
    String current_link = "";

    LinearLayout dev_station_update;
    TextView dev_station_update_but;
    TextView dev_station_deactivate_but;
    EditText priority_txt;

    /**
     * Builds the view, fills it from the arguments and wires every control. The arguments must be
     * non-null and hold each key read below, because "rating" and "myRating" are compared and
     * parsed with no null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        localStore = new LocalStore(getContext());
        utilHelp = new UtilHelp();
        rootView = inflater.inflate(R.layout.fragment_player, container, false);

        //Grey status bar with dark status icons
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorGrey));
            // The light-status-bar flag is OR-ed into the current flags, so other flags already
            // set on rootView are kept.
            int flags = rootView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            rootView.setSystemUiVisibility(flags);
        }

        ImageView backLayout = rootView.findViewById(R.id.back_layout);
        dev_station_update = rootView.findViewById(R.id.dev_station_update);
        // The priority editor is made visible only when checkProdEnv() is false; otherwise it
        // keeps the visibility set in the layout.
        if(!utilHelp.checkProdEnv()){
            dev_station_update.setVisibility(View.VISIBLE);
        }
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavController navController = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment);
                navController.navigate(R.id.dashboardFragment);
            }
        });

        radio_icon = rootView.findViewById(R.id.radio_icon);
        radio_title = rootView.findViewById(R.id.player_title);
        radio_desc = rootView.findViewById(R.id.player_desc);
        radio_rating = rootView.findViewById(R.id.radio_rating);
        radio_rating_title = rootView.findViewById(R.id.radio_rating_title);
        play_icon = rootView.findViewById(R.id.player_action);
        fwd_icon = rootView.findViewById(R.id.player_forth);
        bck_icon = rootView.findViewById(R.id.player_back);
        fav_icon = rootView.findViewById(R.id.radio_fav);
        share_icon = rootView.findViewById(R.id.radio_share);
        ratingBar = rootView.findViewById(R.id.ratingBar);
        ratingBarAll = rootView.findViewById(R.id.ratingBarAll);

        dev_station_update_but = rootView.findViewById(R.id.dev_station_update_but);
        dev_station_deactivate_but = rootView.findViewById(R.id.dev_station_deactivate_but);
        priority_txt = rootView.findViewById(R.id.dev_station_priority);

        listTitles = getArguments().getStringArrayList("listTitles");
        listLinks = getArguments().getStringArrayList("listLinks");
        listDescriptions = getArguments().getStringArrayList("listDescriptions");
        listImages = getArguments().getStringArrayList("listImages");
        listIds = getArguments().getStringArrayList("listIds");
        listRating = getArguments().getStringArrayList("listRating");
        listRatingCount = getArguments().getStringArrayList("listRatingCount");
        listMyRating = getArguments().getStringArrayList("listMyRating");

        // This must match an entry in listLinks. If it does not, indexOf returns -1 and the list
        // lookups in the rating, priority and favourite handlers throw.
        current_link = getArguments().getString("link");

        radio_title.setText(getArguments().getString("title"));
        radio_desc.setText(getArguments().getString("desc"));

        // A rating of exactly "0" means the station has no ratings yet. Any other value is shown
        // with its count, so "4.5" and "12" show as "4.5 (12)".
        if(getArguments().getString("rating").equals("0")){
            radio_rating.setText(R.string.no_rating);
        }
        else{
            radio_rating.setText(getArguments().getString("rating")+" ("+getArguments().getString("ratingCount")+")");
        }

        // A personal rating of "0" means the user has not rated this station. Any other value is
        // parsed onto ratingBar and the title thanks the user.
        if(getArguments().getString("myRating").equals("0")){
            radio_rating_title.setText(R.string.rate_radio_title);
            ratingBar.setRating(0);
        }
        else{
            radio_rating_title.setText(R.string.thanks_rating);
            ratingBar.setRating(Float.parseFloat(getArguments().getString("myRating")));
        }
        // This is parsed even when the rating is "0", which leaves the overall bar empty.
        ratingBarAll.setRating(Float.parseFloat(getArguments().getString("rating")));

        // The image is cropped to a circle. The logo shows while it loads and default_icon shows
        // if the load fails.
        Picasso.get().load(getArguments().getString("image")).
                transform(new CircleTransform()).
                placeholder(R.drawable.logo).
                error(R.drawable.default_icon).
                into(radio_icon);

        // The tag holds the favourite state that the favourite click handler reads. In the
        // non-favourite case the image set in the layout is kept.
        if(localStore.checkMyFavs(getArguments().getString("id"))){
            fav_icon.setImageResource(R.drawable.fav_icon_1);
            fav_icon.setTag("fav");
        }
        else{
            fav_icon.setTag("nonfav");
        }

        dev_station_update_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the typed text as the priority of the station on screen. Empty text only
                // shows a toast.
                String priority = priority_txt.getText().toString();
                if(!priority.isEmpty()){
                    updateStationPriority(priority, listIds.get(listLinks.indexOf(current_link)));
                }
                else{
                    Toast.makeText(getContext(), "Please enter a value", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dev_station_deactivate_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the fixed priority 9999999 for the station on screen.
                String priority = "9999999";
                if(priority != ""){
                    updateStationPriority(priority, listIds.get(listLinks.indexOf(current_link)));
                }
                else{
                    Toast.makeText(getContext(), "Please enter a value", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser ignores changes made by setRating calls in this class, and rating > 0
                // ignores a bar cleared to zero, so only a real user choice is posted. The float
                // becomes text, so 4.0f is sent as "4.0".
                if (fromUser && rating > 0) {
                    sendRadioRating(""+rating, listIds.get(listLinks.indexOf(current_link)));
                }
            }
        });

        play_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles depending on whether UtilHelp reports PlayerService as
                // running in the foreground.
                if (!UtilHelp.isServiceRunningInForeground(getContext(), PlayerService.class)) {
                    startPlay();
                    animateIcons();
                }
                else {
                    stopPlay();
                }
            }
        });

        fwd_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves to the next station and wraps around. With 5 stations at position 4,
                // position+1 is 5, which is not below the size, so it goes to 0. An unknown link
                // gives -1, which also leads to 0.
                int position = listLinks.indexOf(current_link);
                if(listLinks.size() <= position+1){
                    position = 0;
                }
                else{
                    position++;
                }
                setUpPlayer(position);
            }
        });

        bck_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves to the previous station and wraps around. At position 0, or -1 for an
                // unknown link, position becomes the list size and is then decremented, so 5
                // stations give index 4.
                int position = listLinks.indexOf(current_link);
                if(position <= 0){
                    position = listLinks.size();
                }
                position--;
                setUpPlayer(position);
            }
        });

        fav_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read from the tag, not from the image. Each branch flips the tag,
                // the image and the stored favourite together so they stay in step.
                String type = (String)fav_icon.getTag();
                int position = listLinks.indexOf(current_link);
                String id = listIds.get(position);
                if (type.equals("nonfav")) {
                    localStore.storeMyFavs(id, true);
                    fav_icon.setImageResource(R.drawable.fav_icon_1);
                    fav_icon.setTag("fav");
                    utilHelp.showInlineNotif(rootView.findViewById(R.id.inline_notifications), getActivity().getString(R.string.radio_add_fav));
                }
                else {
                    localStore.storeMyFavs(id, false);
                    fav_icon.setImageResource(R.drawable.fav_icon_0);
                    fav_icon.setTag("nonfav");
                    utilHelp.showInlineNotif(rootView.findViewById(R.id.inline_notifications), getActivity().getString(R.string.radio_rem_fav));
                }
            }
        });

        share_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utilHelp.shareApp(getContext());
            }
        });

        // Spins the icon around its centre, one turn every 1.5 seconds, forever. It starts here at
        // once, startPlay starts it again, and stopPlay cancels it.
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1500);
        rotate.setRepeatCount(Animation.INFINITE);
        radio_icon.startAnimation(rotate);

        // The ad banner is built in code and added to adLayout only when localStore.showAds() is
        // true.
        if (localStore.showAds()) {
            // The test device configuration is handed to MobileAds before it starts.
            List<String> testDeviceIds = Arrays.asList("2244F50F2D1461E890F4B1A77C79782C");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            MobileAds.initialize(getContext(), utilHelp.getAdMobID(getContext()));
            AdView mAdView = new AdView(getContext());
            mAdView.setAdSize(AdSize.LARGE_BANNER);
            mAdView.setAdUnitId(utilHelp.getAdBannerID1(getContext()));
            LinearLayout adLayout = rootView.findViewById(R.id.adLayout);
            adLayout.addView(mAdView);
            // In production the request is plain. Otherwise the request also names the test
            // device.
            if(utilHelp.checkProdEnv()){
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            else{
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("2244F50F2D1461E890F4B1A77C79782C").build();
                mAdView.loadAd(adRequest);
            }

        }

        // The Handler is created on the main thread here and plays the icon effect one second
        // after the view is built.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                animateIcons();
            }
        }, 1000);

        return rootView;
    }

    /**
     * Shows the pause icon, records in localStore that playback is on, calls utilHelp.startPlay
     * and restarts the rotation. It is used by the play button and by setUpPlayer after a station
     * change.
     */
    public void startPlay(){
        play_icon.setImageResource(R.drawable.pause_button_white);
        localStore.storeIsPlaying(true);

        utilHelp.startPlay(getContext());
        radio_icon.startAnimation(rotate);

    }

    /**
     * Shows the play icon and passes 1 to utilHelp.stopPlayerService. It then cancels and resets
     * the rotation so the icon goes back to its starting angle.
     */
    public void stopPlay(){
        play_icon.setImageResource(R.drawable.play_button_white);
        utilHelp.startPlay(getContext());
        utilHelp.stopPlayerService(getContext(), 1);
        rotate.cancel();
        rotate.reset();

    }

    /**
     * Plays the same one-second rubber-band effect on eight views at once: title, description,
     * rating, play, share, back, forward and favourite.
     */
    private void animateIcons(){
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.player_desc));
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.player_title));
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.radio_rating));
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.player_action));
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.radio_share));
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.player_back));
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.player_forth));
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.radio_fav));
    }

    /**
     * Posts the user's rating for one station. On success it updates the shown totals and writes
     * them back into the shared lists at the rated station's index, so a later setUpPlayer for this
     * station shows the new values.
     */
    public void sendRadioRating(final String rating_me, final String id){
        ServiceManager sm = new ServiceManager();
        final String server_url = sm.radioRating();
        sm.getAppKey();
        // A new queue is made for each call. It is stopped once the response is handled or the
        // call fails.
        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        final Map<String, String> params = new HashMap<String, String>();

        // The body holds the user key from localStore, the station id and the rating as text.
        // JSONObject turns this map into the JSON sent with the POST.
        params.put("user", localStore.getMyKey());
        params.put("station_id", id);
        params.put("rating", rating_me);
        final JSONObject parameters = new JSONObject(params);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, server_url, parameters, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Only status "success" counts as success. Any other status shows the
                            // failure notice. A missing field or an unparsable number throws into
                            // the catch, which does the same. The queue is stopped on every path.
                            if(response.getString("status").equals("success")){
                                utilHelp.showInlineNotif(rootView.findViewById(R.id.inline_notifications), rootView.getContext().getString(R.string.rating_success));
                                // The server returns the new average and count as strings inside
                                // "data".
                                String rating = response.getJSONObject("data").getString("rating");
                                String rating_count = response.getJSONObject("data").getString("rating_count");
                                // Shown only while the rated station is still on screen; the
                                // lists are updated at the rated station's index either way.
                                if (id.equals(listIds.get(listLinks.indexOf(current_link)))) {
                                    ratingBarAll.setRating(Float.parseFloat(rating));
                                    radio_rating.setText(rating+" ("+rating_count+")");
                                    radio_rating_title.setText(R.string.thanks_rating);
                                }
                                // listIds.indexOf(id) finds the rated station's index even if the
                                // user has since moved to another station.
                                listRating.set(listIds.indexOf(id),rating);
                                listMyRating.set(listIds.indexOf(id),rating_me);
                                listRatingCount.set(listIds.indexOf(id),rating_count);

                                YoYo.with(Techniques.RubberBand)
                                        .duration(1000)
                                        .playOn(radio_rating);
                                YoYo.with(Techniques.RubberBand)
                                        .duration(1000)
                                        .playOn(radio_rating_title);

                            }
                            else{
                                utilHelp.showInlineNotif(rootView.findViewById(R.id.inline_notifications), rootView.getContext().getString(R.string.rating_failed));
                            }

                            requestQueue.stop();
                        }
                        catch (Throwable t) {
                            requestQueue.stop();
                            utilHelp.showInlineNotif(rootView.findViewById(R.id.inline_notifications), rootView.getContext().getString(R.string.rating_failed));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();

                        utilHelp.showInlineNotif(rootView.findViewById(R.id.inline_notifications), rootView.getContext().getString(R.string.rating_failed));
                    }
                })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");

                        return headers;
                    }
                };

        // Each try waits up to 10 seconds, using Volley's default retry count and backoff
        // multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Posts a station id and priority and reports the result in a toast. It uses the same per-call
     * queue, stop-on-every-path handling and retry policy as sendRadioRating, but the body carries
     * no user key.
     */
    public void updateStationPriority(final String priority, final String id){
        ServiceManager sm = new ServiceManager();
        final String server_url = sm.updatePriority();
        sm.getAppKey();
        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        final Map<String, String> params = new HashMap<String, String>();

        params.put("station_id", id);
        params.put("priority", priority);
        final JSONObject parameters = new JSONObject(params);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, server_url, parameters, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if(response.getString("status").equals("success")){
                                Toast.makeText(rootView.getContext(), "Saved successfully!", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                Toast.makeText(rootView.getContext(), "Failed!", Toast.LENGTH_SHORT).show();
                            }

                            requestQueue.stop();
                        }
                        catch (Throwable t) {
                            requestQueue.stop();
                            Toast.makeText(rootView.getContext(), "Failed!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();

                        Toast.makeText(rootView.getContext(), "Failed!", Toast.LENGTH_SHORT).show();
                    }
                })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");

                        return headers;
                    }
                };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Switches to the station at position, which must be a valid index into every list. It saves
     * the station's fields in localStore, sets current_link so later lookups use the new index,
     * and refreshes the views the same way onCreateView does. It then stops PlayerService and
     * calls startPlay and animateIcons.
     */
    private void setUpPlayer(int position){
        localStore.storeRadioName(listTitles.get(position));
        localStore.storeRadioLink(listLinks.get(position));
        localStore.storeRadioDescription(listDescriptions.get(position));
        localStore.storeRadioImage(listImages.get(position));
        localStore.storeRadioId(listIds.get(position));

        // Every later handler finds its index through this value, so it must be updated before any
        // of them runs.
        current_link = listLinks.get(position);

        radio_title.setText(listTitles.get(position));
        radio_desc.setText(listDescriptions.get(position));

        if(listRating.get(position).equals("0")){
            radio_rating.setText(R.string.no_rating);
        }
        else{
            radio_rating.setText(listRating.get(position)+" ("+listRatingCount.get(position)+")");
        }

        if(listMyRating.get(position).equals("0")){
            radio_rating_title.setText(R.string.rate_radio_title);
            ratingBar.setRating(0);
        }
        else{
            radio_rating_title.setText(R.string.thanks_rating);
            ratingBar.setRating(Float.parseFloat(listMyRating.get(position)));
        }
        ratingBarAll.setRating(Float.parseFloat(listRating.get(position)));

        Picasso.get().load(listImages.get(position)).
                transform(new CircleTransform()).
                placeholder(R.drawable.logo).
                error(R.drawable.default_icon).
                into(radio_icon);
        if(localStore.checkMyFavs(listIds.get(position))){
            fav_icon.setImageResource(R.drawable.fav_icon_1);
            fav_icon.setTag("fav");
        }
        else{
            // Unlike onCreateView, both branches set the image here, because the previous station
            // may have left the filled favourite icon showing.
            fav_icon.setImageResource(R.drawable.fav_icon_0);
            fav_icon.setTag("nonfav");
        }

        // The service is stopped through the context before startPlay runs for the new station.
        Intent playerServiceIntent = new Intent(getContext(), PlayerService.class);
        getContext().stopService(playerServiceIntent);

        startPlay();
        animateIcons();
    }

}
