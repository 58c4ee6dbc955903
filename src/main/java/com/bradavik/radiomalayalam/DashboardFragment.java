/*
 * Shows the radio station dashboard. It loads a station list from the server into a three-column
 * grid, filters that grid by title text or by favourites, and starts or stops PlayerService for
 * the station held in LocalStore. onCreateView wires the views and listeners, resumes playback
 * when the stored flag says playing, and ends by calling getStations, which fills nine parallel
 * lists that filterStations later reads and hands to the adapter. A Handler poll every two seconds
 * copies the service state into the play button, the description text and the spinning wheels
 * until onDestroyView clears it. While LocalStore has no app session flag, CheckVersion asks the
 * server for a newer version, the support details and the ads flag.
 */
package com.bradavik.radiomalayalam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment holding the station grid, the search and favourite toggles, the player strip and the ad
 * banner. Its state lives in the fields below and is rebuilt on each onCreateView.
 */
public class DashboardFragment extends Fragment {

    //VARIABLES
    boolean firstLoad   =   true;
    /**
     * Result of the latest foreground check made by the poll; nothing else reads it.
     */
    boolean playerStatus    =   false;
    /**
     * True while the grid shows only favourites. Only the fav_icon listener flips it, and each tap
     * switches the filter mode.
     */
    boolean isFavListed     =   false;
    /**
     * Seeded from LocalStore's playing flag in onCreateView, then set by each poll tick. The poll
     * starts or stops the wheels only when this value differs from what it just saw.
     */
    boolean isPlaying       =   false;
    /**
     * Link of the station whose image was last loaded into the wheels by the poll. It starts
     * empty, so the first tick that finds the service running loads the images.
     */
    String currentPlayingLink =   "";
    /**
     * Current search text. An empty value keeps every title in the text filter, because
     * contains("") is true for any string.
     */
    String textSearch   =   "";
    LinearLayout body;
    ImageView menu_icon, playButton , left_wheel , right_wheel, search_icon ,add_icon ,  fav_icon , menu_bar_back , clear_text_search;
    AdapterStations adapterStations;
    RecyclerView recyclerView;
    EditText search_box_text;
    TextView playerDesc , info_bar_text;
    LinearLayout no_data_layout , error_body, menu_bar , info_bar , search_bar;
    TextView no_data_title , no_data_desc;
    LinearLayout listStationsWrapper;
    /**
     * These nine lists are parallel: index i in each one describes the same station. getStations
     * clears and refills all of them together, and filterStations reads them with one shared
     * index, so they must keep the same length.
     */
    ArrayList<String> arrTitles     =   new ArrayList<>();
    ArrayList<String> arrLinks      =   new ArrayList<>();
    ArrayList<String> arrDescs      =   new ArrayList<>();
    ArrayList<String> arrImages     =   new ArrayList<>();
    ArrayList<String> arrIds        =   new ArrayList<>();
    ArrayList<String> arrFavs       =   new ArrayList<>();
    ArrayList<String> arrRating       =   new ArrayList<>();
    ArrayList<String> arrRatingCount       =   new ArrayList<>();
    ArrayList<String> arrMyRating       =   new ArrayList<>();
    /**
     * One animation object is shared by both wheels, so a single cancel and reset stops both.
     */
    RotateAnimation rotate;
    UtilHelp utilHelp;
    LocalStore localStore;
    ServiceManager serviceManager;
    ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Drives the two-second player poll; onDestroyView clears its queue.
     */
    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without attaching, as the Fragment API expects; the container
            // attaches the view itself.
            final View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

            //setup status bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorWhite));
                window.setNavigationBarColor(getResources().getColor(R.color.colorAccent));
                rootView.setSystemUiVisibility(rootView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}

            //initializations
         serviceManager = new ServiceManager();
         localStore =   new LocalStore(getContext());
            utilHelp        =   new UtilHelp();
            isPlaying       =   localStore.isPlaying();
            recyclerView    =   rootView.findViewById(R.id.listStations);
            body            =   rootView.findViewById(R.id.body);
            menu_icon       =   rootView.findViewById(R.id.menu_icon);
            menu_bar_back       =   rootView.findViewById(R.id.menu_bar_back);
            clear_text_search       =   rootView.findViewById(R.id.clear_text_search);
            search_icon       =   rootView.findViewById(R.id.search_icon);
            add_icon        =   rootView.findViewById(R.id.add_icon);
            fav_icon       =   rootView.findViewById(R.id.fav_icon);
            search_box_text     =   rootView.findViewById(R.id.search_text_box);
            no_data_layout  =   rootView.findViewById(R.id.no_data);
            error_body       =   rootView.findViewById(R.id.error_body);
            info_bar        =   rootView.findViewById(R.id.info_bar);
            info_bar_text        =   rootView.findViewById(R.id.info_bar_txt);
            // Until the add-radio screen has been visited, the add icon bounces, repeating a 1000
            // ms bounce 100 times.
            if(!localStore.isAddRadioVisited()) {
                YoYo.with(Techniques.Bounce)
                        .duration(1000)
                        .repeat(100)
                        .playOn(rootView.findViewById(R.id.add_icon));
            }
            no_data_title   =   no_data_layout.findViewById(R.id.no_data_title);
            no_data_desc    =   no_data_layout.findViewById(R.id.no_data_desc);
            menu_bar        =   rootView.findViewById(R.id.menu_bar);
            search_bar      =   rootView.findViewById(R.id.search_bar);
            playButton      =   rootView.findViewById(R.id.play_button);
            playerDesc      =   rootView.findViewById(R.id.player_desc);
            left_wheel      =   rootView.findViewById(R.id.left_wheel);
            right_wheel     =   rootView.findViewById(R.id.right_wheel);
            listStationsWrapper =   rootView.findViewById(R.id.list_stations_wrapper);
            shimmerFrameLayout  =   rootView.findViewById(R.id.shimmer_list_stations);
            // This call needs localStore, utilHelp, info_bar and info_bar_text, so it must stay
            // after those are assigned.
            setup_update_infobar();

            //animations & visibility
            rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,  0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(900);
            rotate.setRepeatCount(Animation.INFINITE);
            // Starting and then cancelling and resetting leaves rotate stopped at angle 0 and both
            // wheels hidden. Later startAnimation calls on either wheel then begin from the start.
            left_wheel.startAnimation(rotate);
            right_wheel.startAnimation(rotate);
            rotate.cancel();
            rotate.reset();
            left_wheel.setVisibility(View.GONE);
            right_wheel.setVisibility(View.GONE);

             // firstLoad starts true on each view creation: if the stored flag says playing but
             // the service is not running in the foreground, playback is restarted through the
             // same path as a button press, and firstLoad is cleared so the list load does not
             // start it again.
             if(firstLoad) {
                if(!utilHelp.isServiceRunningInForeground(getContext(), PlayerService.class)) {
                    if(localStore.isPlaying()) {
                        playerButtonCallback(rootView);
                        firstLoad = false;
                    }
                }
            }

            // The info bar is only shown when a newer version is stored, and tapping it goes
            // through the same update path as the rating dialog's Yes button.
            info_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    utilHelp.doUpdateApp(getContext());
                }
            });

            // The button toggles by asking whether the service is running, not by reading
            // isPlaying.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playerButtonCallback(rootView);
                }
            });

            // Opens the drawer destination on the activity's nav host.
            menu_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavController nav = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment);
                    nav.navigate(R.id.drawerFragment);
                }
            });

        // Setting the text to empty already fires afterTextChanged, which refilters with an empty
        // query; the explicit filterStations call then repeats that. Together they restore the
        // full list and close the search bar.
        clear_text_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search_box_text.setText("");
                textSearch  =  "";
                filterStations("txt");
                clear_text_search.setVisibility(View.GONE);
                search_bar.setVisibility(View.GONE);
                menu_bar.setVisibility(View.VISIBLE);
                utilHelp.hideKeyboardFrom(getContext(), view);
            }
        });

            //search text box
            search_box_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit refilters in text mode, matching the text case-insensitively
                    // against titles. The clear button is shown only while there is text to clear.
                    textSearch  =   editable.toString();
                    if(!textSearch.isEmpty()) {
                        clear_text_search.setVisibility(View.VISIBLE);
                    } else {
                        clear_text_search.setVisibility(View.GONE);
                    }
                    filterStations("txt");
                }
            });

            //search icon
            search_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu_bar.setVisibility(View.GONE);
                    search_bar.setVisibility(View.VISIBLE);
                    search_box_text.setText("");
                    search_box_text.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(search_box_text, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            //back icon search
            menu_bar_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    search_bar.setVisibility(View.GONE);
                    menu_bar.setVisibility(View.VISIBLE);
                    utilHelp.hideKeyboardFrom(getContext(), view);
                    search_box_text.setText("");
                    textSearch  =   "";
                    clear_text_search.setVisibility(View.GONE);
                }
            });

            // Only the Done action is consumed; it refilters and hides the keyboard. Returning
            // false for any other action leaves that action to the default handling.
            search_box_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled=false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        filterStations("txt");
                        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(getView().getWindowToken(),
                                0);
                        handled = true;
                    }
                    return handled;
                }
            });

            //add new radio
            add_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("code",  getString(R.string.second_language_code));
                    NavController nav = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment);
                    nav.navigate(R.id.addRadiosFragment, bundle);
                }
            });


        //fav_icon
        fav_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap shows only the stations whose is_fav is "1" and fills the icon.
                // The next tap goes back to the text filter with whatever textSearch holds at that
                // moment.
                if(!isFavListed ) {
                    fav_icon.setImageResource(R.drawable.fav_icon);
                    filterStations("fav");
                    isFavListed = true;
                    YoYo.with(Techniques.Bounce)
                            .duration(1000)
                            .playOn(rootView.findViewById(R.id.fav_icon));
                } else {
                    filterStations("txt");
                    fav_icon.setImageResource(R.drawable.fav_icon_white);
                    isFavListed = false;
                }
            }
        });

        //LOAD PLAYER DETAILS
        handler = new Handler();
        // Polls the service state every 2000 ms from the main thread, with the first check 2000 ms
        // after creation, and keeps the wheels, button icon and text in step with the player.
        // isPlaying records the last seen state so the wheels start or stop only on a change, not
        // on every tick. The runnable posts itself again, so it keeps running until onDestroyView
        // removes the handler's callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playerStatus = utilHelp.isServiceRunningInForeground(getContext(), PlayerService.class);
                if(playerStatus) { //PLAYING
                    // Wheel images are reloaded only when the stored link differs from the one
                    // last loaded, so each tick does not fetch the image again.
                    if(currentPlayingLink != localStore.getRadioLink()) {
                        Picasso.get().load(localStore.getRadioImage()).transform(new CircleTransform()).placeholder(R.drawable.logo).error(R.drawable.default_icon).into(left_wheel);
                        Picasso.get().load(localStore.getRadioImage()).transform(new CircleTransform()).placeholder(R.drawable.logo).error(R.drawable.default_icon).into(right_wheel);
                        currentPlayingLink  =   localStore.getRadioLink();
                    }
                    playButton.setImageResource(R.drawable.pause_button);
                    playerDesc.setText(localStore.getRadioDescription());
                    // Wheels are shown and started only on a change from stopped to playing. The
                    // RubberBand effect below still plays on every tick while playback lasts, once
                    // every two seconds.
                    if (!isPlaying) {
                        left_wheel.setVisibility(View.VISIBLE);
                        right_wheel.setVisibility(View.VISIBLE);
                        left_wheel.startAnimation(rotate);
                        right_wheel.startAnimation(rotate);
                    }
                    isPlaying = true;
                    YoYo.with(Techniques.RubberBand)
                            .duration(1000)
                            .playOn(rootView.findViewById(R.id.player_desc));
                } else { //STOPPED
                    playButton.setImageResource(R.drawable.play_button);
                    // When stopped, the strip shows the station name; when playing, it shows the
                    // description.
                    playerDesc.setText(localStore.getRadioName());
                    if(isPlaying) {
                        rotate.cancel();
                        rotate.reset();
                        left_wheel.setVisibility(View.GONE);
                        right_wheel.setVisibility(View.GONE);
                    }
                    isPlaying = false;
                }
                // Rescheduling itself makes this a 2-second loop while the view lives.
                handler.postDelayed(this, 2000);
            }
        }, 2000);

        //ads
        if(localStore.showAds()) {
            List<String> testDeviceIds = Arrays.asList("2244F50F2D1461E890F4B1A77C79782C");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            MobileAds.initialize(getContext() , utilHelp.getAdMobID(getContext()));
            // The banner view is built in code, given the banner unit id, and appended to adLayout
            // before an ad is requested.
            AdView mAdView = new AdView(getContext());
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(utilHelp.getAdBannerID(getContext()));
            LinearLayout adLayout = rootView.findViewById(R.id.adLayout);
            adLayout.addView(mAdView);
            // In production the ad request is plain. Otherwise the request also registers the same
            // device id as a test device.
            if(utilHelp.checkProdEnv()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("2244F50F2D1461E890F4B1A77C79782C").build();
                mAdView.loadAd(adRequest);
            }
        }

        //first time load - to check the app version
        if(!localStore.getAppSession()) {
            CheckVersion();
        }

        //rating
        int launches    =   localStore.getLaunches();
        launches    =   launches +  1;
        localStore.storeLaunches(launches);
        if(launches == 25) {
            askRating();
        }

        // When the stored flag says playing, the wheels appear at once instead of waiting up to
        // two seconds for the first poll tick.
        if(isPlaying) {
            Picasso.get().load(localStore.getRadioImage()).transform(new CircleTransform()).placeholder(R.drawable.logo).error(R.drawable.default_icon).into(left_wheel);
            Picasso.get().load(localStore.getRadioImage()).transform(new CircleTransform()).placeholder(R.drawable.logo).error(R.drawable.default_icon).into(right_wheel);
            left_wheel.setVisibility(View.VISIBLE);
            right_wheel.setVisibility(View.VISIBLE);
            left_wheel.startAnimation(rotate);
            right_wheel.startAnimation(rotate);
        }

        //list
        getStations();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stops the player poll; onCreateView starts it again with the new view
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The service's foreground state decides between start and stop. Any Throwable from either
     * path is shown as a short toast with its text instead of being thrown out of the click
     * handler.
     */
    public void playerButtonCallback(View rootView) {
        try {
            if (!utilHelp.isServiceRunningInForeground(getContext(), PlayerService.class)) {
                startPlay();
                YoYo.with(Techniques.Bounce)
                    .duration(1000)
                    .playOn(rootView.findViewById(R.id.player_desc));} else {
                stopPlay();
            }
        } catch (Throwable e){
            Toast.makeText( getContext(), e.toString() , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses the yes/no dialog layout. Yes opens the update path. No resets the launch counter to
     * 1, which schedules the next prompt.
     */
    public void askRating() {
        final Dialog dialog = new Dialog( getContext());
        dialog.setContentView(R.layout.alert_yes_not);
        dialog.setTitle("Update");
        Button pos_button = dialog.findViewById(R.id.pos_button);
        Button neg_button = dialog.findViewById(R.id.neg_button);
        TextView popupTitle = dialog.findViewById(R.id.popupTitle);
        TextView popupDesc = dialog.findViewById(R.id.popupDesc);
        popupTitle.setText(R.string.rating_pop_title);
        popupDesc.setText(R.string.rating_pop_desc);
        pos_button.setText(R.string.yes);
        neg_button.setText(R.string.no_thanks);
        pos_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utilHelp.doUpdateApp(getContext());
                dialog.dismiss();
            }
        });
        neg_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                localStore.storeLaunches(1);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The playing flag is stored before the service starts, so a later poll, load or view creation
     * sees the intended state. The four station fields travel as intent extras.
     */
    public void startPlay() {
        playButton.setImageResource(R.drawable.pause_button);
        localStore.storeIsPlaying(true);
        Intent svc = new Intent(getContext(), PlayerService.class);
        svc.putExtra("radio_link" , localStore.getRadioLink());
        svc.putExtra("radio_name" , localStore.getRadioName());
        svc.putExtra("radio_description" , localStore.getRadioDescription());
        svc.putExtra("radio_image" , localStore.getRadioImage());
        // The wheels show the station image at once. isPlaying is not set here, so the next poll
        // tick that finds the service running starts the wheel animation again.
        Picasso.get().load(localStore.getRadioImage()).transform(new CircleTransform()).placeholder(R.drawable.logo).error(R.drawable.default_icon).into(left_wheel);
        Picasso.get().load(localStore.getRadioImage()).transform(new CircleTransform()).placeholder(R.drawable.logo).error(R.drawable.default_icon).into(right_wheel);
        getContext().startService(svc);
        left_wheel.setVisibility(View.VISIBLE);
        right_wheel.setVisibility(View.VISIBLE);
        left_wheel.startAnimation(rotate);
        right_wheel.startAnimation(rotate);
    }

    /**
     * Clears the stored playing flag so the view does not resume playback when it is created next.
     * Cancelling the shared rotate stops both wheels.
     */
    public void stopPlay() {
        playButton.setImageResource(R.drawable.play_button);
        localStore.storeIsPlaying(false);
        utilHelp.stopPlayerService(getContext() , 1);
        rotate.cancel();
        rotate.reset();
        left_wheel.setVisibility(View.GONE);
        right_wheel.setVisibility(View.GONE);
    }

    /**
     * The shimmer placeholder replaces the grid and any error panel while the request runs. The
     * lists are emptied first, so a filter during loading sees no stations.
     */
    public void getStations() {
        //shimmer
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        error_body.setVisibility(View.GONE);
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
        // The query adds the stored favourites and the app's language code to the base station
        // list address.
        String url          = serviceManager.stationList() + "&fav=" + localStore.getFavs() + "&lang=" + getString(R.string.language_code);
        // Each call builds its own request queue, and every outcome, whether success, parse
        // failure or network error, stops it.
        final RequestQueue queue = Volley.newRequestQueue( getContext() );
        final JsonObjectRequest objectRequest     =   new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Only the status "success" fills the grid; any other status shows the error
                    // panel. A missing field in the response throws, and the catch shows the error
                    // panel instead.
                    String status   =   response.getString("status");
                    if (status.equals("success")) {
                        add_icon.setVisibility(View.VISIBLE);
                        fav_icon.setVisibility(View.VISIBLE);
                        search_icon.setVisibility(View.VISIBLE);
                        // Every station object must carry all nine keys. getString throws on a
                        // missing one, which sends the whole load to the catch.
                        JSONArray jsonArray = response.getJSONArray("data");
                        for(int i = 0; i < jsonArray.length(); i++)  {
                            arrIds.add(jsonArray.getJSONObject(i).getString("id"));
                            arrTitles.add(jsonArray.getJSONObject(i).getString("name"));
                            arrDescs.add ( jsonArray.getJSONObject(i).getString("description") );
                            arrLinks.add( jsonArray.getJSONObject(i).getString("link") );
                            arrImages.add ( jsonArray.getJSONObject(i).getString("image"));
                            arrFavs.add ( jsonArray.getJSONObject(i).getString("is_fav"));
                            arrRating.add ( jsonArray.getJSONObject(i).getString("rating"));
                            arrRatingCount.add ( jsonArray.getJSONObject(i).getString("rating_count"));
                            arrMyRating.add ( jsonArray.getJSONObject(i).getString("my_rating"));
                        }

                        if(arrTitles.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);

                            //setup default radio
                            if(localStore.getRadioLink() == "") {
                                localStore.storeRadioName(arrTitles.get(0));
                                localStore.storeRadioLink(arrLinks.get(0));
                                localStore.storeRadioDescription(arrDescs.get(0));
                                localStore.storeRadioImage(arrImages.get(0));
                                localStore.storeRadioId(arrIds.get(0));
                            }

                            // Same resume check as in onCreateView. It is reached with firstLoad
                            // still true only when that earlier check did not resume playback.
                            if (firstLoad) {
                                if (!utilHelp.isServiceRunningInForeground(getContext(), PlayerService.class)) {
                                    if (localStore.isPlaying()) {
                                        // callOnClick runs the play button's listener, which is
                                        // playerButtonCallback.
                                        playButton.callOnClick();
                                        // Cleared so a later list load or refresh does not
                                        // resume again.
                                        firstLoad   =   false;
                                    }
                                }
                            }

                        } else {
                            recyclerView.setVisibility(View.GONE);
                        }
                        // A new three-column adapter is built on each successful load, using the
                        // full lists. Empty lists still get an adapter, so filterStations can run
                        // later.
                        GridLayoutManager layoutManager = new GridLayoutManager(getActivity() , 3);
                        recyclerView.setLayoutManager(layoutManager);
                        adapterStations = new AdapterStations(getActivity(), arrTitles ,arrDescs, arrLinks, arrImages, arrIds, arrFavs , arrRating , arrRatingCount , arrMyRating);
                        recyclerView.setAdapter(adapterStations);
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                        listStationsWrapper.setVisibility(View.VISIBLE);
                    } else {
                        show_normal_error("no_success");
                    }
                    queue.stop();
                } catch (Throwable e) {
                    queue.stop();
                    show_normal_error("catch_error");
                }
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                show_normal_error("volley_error");
            }
        })
        {
            // Each request sends the stored user key in the "user-key" header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params   =   new HashMap<String, String>();
                params.put("Content-Type","application/json");
                params.put("user-key",  localStore.getMyKey());
                return params;
            }

        };
        // 10000 ms timeout, with Volley's default retry count and backoff.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(objectRequest);
    }

    /**
     * With type "fav", keeps the entries whose is_fav equals "1". Any other type keeps the titles
     * that contain textSearch, ignoring case. For example, with titles "Club FM" and "Radio
     * Mango", the query "m" keeps both and "mango" keeps only the second. This method needs
     * adapterStations, which getStations creates on a successful response.
     */
    public void filterStations(String type) {

        ArrayList<String> arrTitlesFilter = new ArrayList<>();
        ArrayList<String> arrDescsFilter = new ArrayList<>();
        ArrayList<String> arrLinksFilter = new ArrayList<>();
        ArrayList<String> arrImagesFilter = new ArrayList<>();
        ArrayList<String> arrIdsFilter = new ArrayList<>();
        ArrayList<String> arrFavsFilter = new ArrayList<>();
        ArrayList<String> arrRatingFilter = new ArrayList<>();
        ArrayList<String> arrRatingCountFilter = new ArrayList<>();
        ArrayList<String> arrMyRatingFilter = new ArrayList<>();

        // One index walks all nine source lists, so every kept station copies the same position
        // from each list and the filtered lists stay parallel.
        for (int i = 0; i < arrTitles.size(); i++) {

            if (type.equals("fav")) {
                if (arrFavs.get(i).equals("1")) {
                    arrTitlesFilter.add(arrTitles.get(i));
                    arrDescsFilter.add(arrDescs.get(i));
                    arrLinksFilter.add(arrLinks.get(i));
                    arrImagesFilter.add(arrImages.get(i));
                    arrIdsFilter.add(arrIds.get(i));
                    arrFavsFilter.add(arrFavs.get(i));
                    arrRatingFilter.add(arrRating.get(i));
                    arrRatingCountFilter.add(arrRatingCount.get(i));
                    arrMyRatingFilter.add(arrMyRating.get(i));
                }

                    } else {
                        if(arrTitles.get(i).toLowerCase().contains(textSearch.toLowerCase())) {
                            arrTitlesFilter.add(arrTitles.get(i));
                            arrDescsFilter.add(arrDescs.get(i));
                            arrLinksFilter.add(arrLinks.get(i));
                            arrImagesFilter.add(arrImages.get(i));
                            arrIdsFilter.add(arrIds.get(i));
                            arrFavsFilter.add(arrFavs.get(i));
                            arrRatingFilter.add(arrRating.get(i));
                            arrRatingCountFilter.add(arrRatingCount.get(i));
                            arrMyRatingFilter.add(arrMyRating.get(i));
                        }
                    }
                }

                // The adapter receives fresh filtered lists, while the source lists stay untouched
                // for the next filter.
                adapterStations.FilterStations(getContext(), arrTitlesFilter ,arrDescsFilter, arrLinksFilter, arrImagesFilter, arrIdsFilter , arrFavsFilter,arrRatingFilter,arrRatingCountFilter,arrMyRatingFilter);

                // An empty result swaps the grid for the no-data panel, with a message that
                // matches the mode: favourites or search.
                if(arrTitlesFilter.size() == 0) {
                    if (type.equals("fav")) {
                        no_data_title.setText(R.string.no_station_fav_title);
                        no_data_desc.setText(R.string.no_station_fav_desc);
                    } else {
                        no_data_title.setText(R.string.no_station_search_title);
                        no_data_desc.setText(R.string.no_station_search_desc);
                    }

                    recyclerView.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                } else {
                    no_data_layout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Keeps the clear button hidden whenever there is no text, including after the
                // favourites toggle.
                if(textSearch.isEmpty()) {
                    clear_text_search.setVisibility(View.GONE);
                }
            }

            /**
             * Sends the installed version, user key, language, dev flag and push token to the
             * server. The dev flag is 1 unless checkProdEnv() is true. When the server reports a
             * higher version it stores it and shows an update dialog. The error listener only stops
             * the queue, so a network failure is silent and the check simply runs again on the next
             * launch.
             */
            public void CheckVersion() {
                int isDev = 1 ;
                if (utilHelp.checkProdEnv()) {
                    isDev = 0;
                }
                // Both helpers are created again here, replacing the instances made in
                // onCreateView.
                serviceManager = new ServiceManager();
                localStore  =   new LocalStore(getContext());
                // The installed version code is sent in the query and also kept below for
                // comparison with the server's answer.
                String url          =   serviceManager.versionCheck() + "&ukey=" + localStore.getMyKey() + "&version_number=" + utilHelp.checkVersion(getContext()) + "&lang=" + getString(R.string.language_code) + "&dev=" + isDev + "&fcm=" + localStore.getFCMToken();
                final int cur_version_number    =   utilHelp.checkVersion(getContext());
                final RequestQueue queue = Volley.newRequestQueue( getContext() );
                final JsonObjectRequest objectRequest     =   new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            final int version_number    =   response.getInt("version_number");
                            final int update_type       =   response.getInt("update_type");
                            String update_title         =   response.getString("update_title");
                            String update_desc          =   response.getString("update_desc");
                            String show_ads             =   response.getString("show_ads");
                            String support_mail         =   response.getString("support_mail");
                            String support_phone        =   response.getString("support_phone");
                            localStore.storeSupportMail(support_mail);
                            localStore.storeSupportPhone(support_phone);
                            // Only the value "1" writes the flag, and it writes true; any other
                            // value leaves the stored flag as it was.
                            if (show_ads.equals("1")) {
                                localStore.storeShowAds(true);
                            }
                            // The version and the inline text are stored before the dialog opens,
                            // so the info bar is updated now and still shows the update after the
                            // dialog closes or the view is created again.
                            if (version_number > cur_version_number) {
                                localStore.storeAvailableVersion(version_number);
                                localStore.storeAvailableVersionText(response.getString("update_desc_inline"));
                                setup_update_infobar();
                                final Dialog dialog = new Dialog(getContext());
                                dialog.setContentView(R.layout.alert_yes_not);
                                dialog.setTitle("Update");
                                Button pos_button = dialog.findViewById(R.id.pos_button);
                                Button neg_button = dialog.findViewById(R.id.neg_button);
                                TextView popupTitle = dialog.findViewById(R.id.popupTitle);
                                TextView popupDesc = dialog.findViewById(R.id.popupDesc);
                                popupTitle.setText(update_title);
                                popupDesc.setText(update_desc);
                                pos_button.setText("Update");
                                neg_button.setText("Cancel");
                                // Update type 1 is forced: the dialog cannot be cancelled and has
                                // no Cancel button.
                                if (update_type == 1) {
                                    dialog.setCancelable(false);
                                    neg_button.setVisibility(View.GONE);
                                }
                                pos_button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final String appPackageName = getActivity().getPackageName();
                                        try {
                                            // Tries the store app first. If no activity handles
                                            // that address, it falls back to the store's web page.
                                            startActivity(
                                                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName )));
                                        }
                                        // For a forced update, the dialog is shown again after the
                                        // store opens, so it is still there when the user comes
                                        // back.
                                        if (update_type == 1) {
                                            dialog.show();
                                        }
                                    }
                                });
                                neg_button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                            // Set only after a full parse, so a response with a missing field
                            // leads to another check on the next creation of this view.
                            localStore.storeAppSessionStarted(true);
                            queue.stop();
                        } catch (Throwable e) {
                            queue.stop();
                            // Any parse failure is shown as a toast with the exception text.
                            Toast.makeText( info_bar.getContext(), e.toString() , Toast.LENGTH_SHORT).show();
                        }
                    }}, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                })
                {
                    // Unlike getStations, this request sends only the Content-Type header; the
                    // user key travels in the query.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String,String> params = new HashMap<String, String>();
                        params.put("Content-Type","application/json");
                        return params;
                    }
                };

                objectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(objectRequest);
            }

            /**
             * Shows the info bar with the stored update text while the stored available version is
             * above the installed one, and hides it otherwise.
             */
            public void setup_update_infobar() {
                if (localStore.getAvailableVersion() > utilHelp.checkVersion(getContext())) {
                    info_bar_text.setText(localStore.getAvailableVersionText());
                    info_bar.setVisibility(View.VISIBLE);
                } else {
                    info_bar.setVisibility(View.GONE);
                }
            }

            /**
             * Replaces the shimmer or grid with the error panel, showing the apology text and the
             * contact address.
             */
            public void show_normal_error(String reasonType) {
                TextView title_txt, desc_txt, email_txt, refresh_button;
                title_txt = error_body.findViewById(R.id.title_txt);
                desc_txt = error_body.findViewById(R.id.desc_txt);
                email_txt = error_body.findViewById(R.id.email_txt);
                refresh_button = error_body.findViewById(R.id.refresh_button);

                title_txt.setText(R.string.we_are_sorry);
                desc_txt.setText(R.string.normal_error_message);
                // The view's context still answers when the failure arrives after the user has left.
                email_txt.setText(email_txt.getContext().getString(R.string.please_write_us) + "\n" + email_txt.getContext().getString(R.string.radio_email));

                // The shimmer must stop here, because getStations started it and no success path
                // will stop it after a failure.
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
                listStationsWrapper.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                error_body.setVisibility(View.VISIBLE);
                // Refresh starts a fresh load, and getStations hides this panel and shows the
                // shimmer again.
                refresh_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getStations();
                    }
                });

            }

        }
