/*
 * Shows stations as rows, each built from the same index across a set of parallel string lists:
 * name, star rating, play/pause and favourite buttons, and an icon loaded with Picasso. Play and
 * favourite state come from a LocalStore that onCreateViewHolder creates, and RecyclerView always
 * creates a holder before binding one. Tapping play either stops playback or calls startPlay,
 * which saves the station's fields to LocalStore and starts it. Tapping the title or icon does the
 * same and then opens the player screen, passing the station and all the lists in a Bundle.
 * FilterStations swaps in new lists and redraws every row.
 */
package com.bradavik.radiomalayalam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterLangStations extends RecyclerView.Adapter<AdapterLangStations.ViewHolder> {

    UtilHelp utilHelp = new UtilHelp();
    /**
     * Parallel lists where index i of each describes the same station. getItemCount uses the size
     * of listTitles, so every list read while binding or clicking must be at least that long, or
     * get() throws IndexOutOfBoundsException.
     */
    ArrayList<String> listTitles;
    ArrayList<String> listDescriptions;
    ArrayList<String> listLinks;
    ArrayList<String> listImages;
    ArrayList<String> listIds;
    ArrayList<String> listFavs;
    ArrayList<String> listRating;
    ArrayList<String> listMyRating;
    ArrayList<String> listRatingCount;
    Context context;
    /**
     * Assigned in onCreateViewHolder and replaced each time a holder is created; binding, the
     * click handlers and startPlay all read whichever instance was assigned last.
     */
    LocalStore localStore;
    ArrayList<ImageView> stationIcons;
    RotateAnimation rotate;
    View oldView;

    public AdapterLangStations(Context context, ArrayList<String> listTitles, ArrayList<String> listDescriptions, ArrayList<String> listLinks, ArrayList<String> listImages, ArrayList<String> listIds, ArrayList<String> listFavs, ArrayList<String> listRating,ArrayList<String> listRatingCount, ArrayList<String> listMyRating) {

        this.listTitles = listTitles;
        this.listDescriptions = listDescriptions;
        this.listLinks = listLinks;
        this.listImages = listImages;
        this.listIds = listIds;
        this.listFavs = listFavs;
        this.listRating = listRating;
        this.listMyRating = listMyRating;
        this.listRatingCount = listRatingCount;

        this.context = context;
    }

    @Override
    public AdapterLangStations.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_lang_stations, parent, false);

        AdapterLangStations.ViewHolder holder = new AdapterLangStations.ViewHolder(view);

        localStore = new LocalStore(parent.getContext());

        // A full turn about the view's own centre (pivot 0.5, 0.5 of its size), lasting 900 ms and
        // repeating without end.
        rotate = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, .5f,
                RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(900);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        return holder;
    }

    @Override
    public void onBindViewHolder(final AdapterLangStations.ViewHolder viewHolder, final int position) {

        viewHolder.title.setText(utilHelp.ucWords(listTitles.get(position)));

        // The rating string must parse as a float, or parseFloat throws NumberFormatException; for
        // example "3.5" fills three and a half stars.
        viewHolder.ratingBar.setRating(Float.parseFloat(listRating.get(position)));

        // A count of exactly "0" hides the average and count. Otherwise a rating "4.2" with count
        // "17" shows "4.2" and "(17)". The else branch must clear the text because a recycled row
        // may still show the previous station's values.
        if(!listRatingCount.get(position).equals("0")) {
            viewHolder.ratingAvg.setText(listRating.get(position));
            viewHolder.ratingCount.setText("("+listRatingCount.get(position)+")");
        }
        else {
            viewHolder.ratingAvg.setText("");
            viewHolder.ratingCount.setText("");
        }

        // Only the row whose id equals the stored radio id, and only while playback is active,
        // shows pause. Every other row is reset to play, since holders are reused.
        if(localStore.getRadioId().equals(listIds.get(position)) && localStore.isPlaying()) {
            viewHolder.play_text.setText(R.string.pause);
            viewHolder.play_action.setImageResource(R.drawable.pause_button_white);
        }
        else {
            viewHolder.play_text.setText(R.string.play);
            viewHolder.play_action.setImageResource(R.drawable.play_button_white);
        }

        // Favourite status is read from LocalStore, not from listFavs, so it reflects toggles made
        // in this adapter.
        if(localStore.checkMyFavs(listIds.get(position))) {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolder.fav_text.setText(R.string.remove_fav);
            viewHolder.fav_icon.setImageResource(R.drawable.fav_icon_1);
        }else {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.colorBlack));
            viewHolder.fav_text.setText(R.string.add_to_favourite);
            viewHolder.fav_icon.setImageResource(R.drawable.fav_icon_0);
        }

        // default_icon shows while the image loads and stays if the load fails.
        Picasso.get()
                .load(listImages.get(position))
                .placeholder(R.drawable.default_icon)
                .error(R.drawable.default_icon)
                .into(viewHolder.icon);

        // Runs on every bind, so the bounce also plays when a row scrolls back into view or is
        // refreshed by notifyItemChanged.
        YoYo.with(Techniques.Bounce)
                .duration(1000)
                .playOn(viewHolder.wrapper);

        viewHolder.play_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same test as binding. If this row is the current, playing station,
                // playback stops. Otherwise the row switches to pause before startPlay runs, so
                // tapping another station while one plays switches to it.
                if(localStore.getRadioId().equals(listIds.get(position)) && localStore.isPlaying()) {
                    stopPlay(position);
                    viewHolder.play_text.setText(R.string.play);
                    viewHolder.play_action.setImageResource(R.drawable.play_button_white);
                }
                else {
                    viewHolder.play_text.setText(R.string.pause);
                    viewHolder.play_action.setImageResource(R.drawable.pause_button_white);
                    startPlay(position);
                }
            }
        });

        viewHolder.fav_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored favourite flag and updates this row's icon, colour and label
                // directly instead of asking the adapter to rebind it.
                if(!localStore.checkMyFavs(listIds.get(position))) {
                    localStore.storeMyFavs(listIds.get(position), true);
                    viewHolder.fav_icon.setImageResource(R.drawable.fav_icon_1);
                    viewHolder.title.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    viewHolder.fav_text.setText(R.string.remove_fav);
                }else {
                    localStore.storeMyFavs(listIds.get(position), false);
                    viewHolder.fav_icon.setImageResource(R.drawable.fav_icon_0);
                    viewHolder.title.setTextColor(context.getResources().getColor(R.color.colorBlack));
                    viewHolder.fav_text.setText(R.string.add_to_favourite);
                }
            }
        });

        // The title and the icon both start playback and open the player screen.
        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayerView(position);
            }
        });

        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayerView(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listTitles.size();
    }

    /**
     * Looks up the view_lang_stations child views once per holder so binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView play_text;
        TextView fav_text;

        TextView ratingAvg;
        TextView ratingCount;

        ImageView icon;
        ImageView play_action;
        ImageView fav_icon;
        LinearLayout wrapper;
        LinearLayout play_but;
        LinearLayout fav_but;
        RatingBar ratingBar;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = itemLayoutView.findViewById(R.id.name_txt);
            play_text = itemLayoutView.findViewById(R.id.play_text);
            fav_text = itemLayoutView.findViewById(R.id.fav_text);
            ratingAvg = itemLayoutView.findViewById(R.id.rating_avg);
            ratingCount = itemLayoutView.findViewById(R.id.rating_count);
            icon = itemLayoutView.findViewById(R.id.icon_img);
            play_action = itemLayoutView.findViewById(R.id.play_action);
            fav_icon = itemLayoutView.findViewById(R.id.fav_icon);
            wrapper = itemLayoutView.findViewById(R.id.wrapper);
            play_but = itemLayoutView.findViewById(R.id.play_but);
            fav_but = itemLayoutView.findViewById(R.id.fav_but);
            ratingBar = itemLayoutView.findViewById(R.id.ratingBar);
        }
    }

    /**
     * Replaces every list and the context with the caller's own instances, which are kept, not
     * copied. notifyDataSetChanged then rebinds all visible rows against the new data.
     */
    public void FilterStations(Context context, ArrayList<String> listTitles, ArrayList<String> listDescriptions, ArrayList<String> listLinks, ArrayList<String> listImages, ArrayList<String> listIds, ArrayList<String> listFavs, ArrayList<String> listRating,ArrayList<String> listRatingCount, ArrayList<String> listMyRating) {

        this.listTitles = listTitles;
        this.listDescriptions = listDescriptions;
        this.listLinks = listLinks;
        this.listImages = listImages;
        this.listIds = listIds;
        this.listFavs = listFavs;
        this.listRating = listRating;
        this.listMyRating = listMyRating;
        this.listRatingCount = listRatingCount;

        this.context = context;

        notifyDataSetChanged();
    }

    private void startPlay(int position) {
        // Checked first so a running PlayerService can be stopped before the new station's details
        // are written.
        boolean isPlayerRunning = UtilHelp.isServiceRunningInForeground(context, PlayerService.class);

        // refresh the row of the station that was selected before
        int idx = listIds.indexOf(localStore.getRadioId());
        // indexOf returns -1 when the stored id is not in the current lists, for example after
        // filtering, and then no row is refreshed.
        if(idx >= 0) {
            notifyItemChanged(idx);
        }

        if(isPlayerRunning) {
            Intent serviceIntent = new Intent(context, PlayerService.class);
            context.stopService(serviceIntent);
        }

        // All five station fields are written before utilHelp.startPlay is called, and the id goes
        // last, so the stored id now matches this row when the row is next bound.
        localStore.storeRadioName(listTitles.get(position));
        localStore.storeRadioLink(listLinks.get(position));
        localStore.storeRadioDescription(listDescriptions.get(position));
        localStore.storeRadioImage(listImages.get(position));
        localStore.storeRadioId(listIds.get(position));

        utilHelp.startPlay(context);
    }

    /**
     * position is not used; stopping goes straight to utilHelp.
     */
    private void stopPlay(int position) {
        utilHelp.stopPlay(context);
    }

    private void startPlayerView(int position) {
        // Playback starts before navigating. The context must be an Activity that hosts
        // my_nav_host_fragment, or the cast or the controller lookup fails.
        startPlay(position);

        Bundle bundle = new Bundle();
        bundle.putString("title", listTitles.get(position));
        bundle.putString("link", listLinks.get(position));
        bundle.putString("desc", listDescriptions.get(position));
        bundle.putString("image", listImages.get(position));
        bundle.putString("id",  listIds.get(position));
        bundle.putString("rating",  listRating.get(position));
        bundle.putString("ratingCount",  listRatingCount.get(position));
        bundle.putString("myRating",  listMyRating.get(position));

        // Passes the full lists, not just this station, under the same key names as the lists
        // themselves.
        bundle.putStringArrayList("listTitles", listTitles);
        bundle.putStringArrayList("listLinks", listLinks);
        bundle.putStringArrayList("listDescriptions", listDescriptions);
        bundle.putStringArrayList("listImages", listImages);
        bundle.putStringArrayList("listIds", listIds);
        bundle.putStringArrayList("listRating", listRating);
        bundle.putStringArrayList("listRatingCount", listRatingCount);
        bundle.putStringArrayList("listMyRating", listMyRating);

        Navigation.findNavController((Activity) context, R.id.my_nav_host_fragment).navigate(R.id.playerFragment, bundle);
    }
}
