/*
 * Shows stations as rows made of an icon and a name in a GridLayout, built from parallel string
 * lists indexed by position. A name is drawn in the accent colour when its listFavs entry is "1".
 * Tapping a row saves the station's fields to a LocalStore, starts playback through UtilHelp, and
 * opens the player screen. It passes the station's values and all the lists in a Bundle with the
 * same keys that AdapterLangStations uses. FilterStations swaps in new lists and redraws every
 * row.
 */
package com.bradavik.radiomalayalam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterStations extends  RecyclerView.Adapter<AdapterStations.ViewHolder>  {

    UtilHelp utilHelp = new UtilHelp();
    /**
     * Index i of each list describes one station. Every list read in binding or in the click
     * handler must be at least as long as listTitles, whose size sets the item count.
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
    LocalStore localStore;
    ArrayList<ImageView> stationIcons;
    RotateAnimation rotate;
    View oldView;

    public AdapterStations(Context context, ArrayList<String> listTitles, ArrayList<String> listDescriptions, ArrayList<String> listLinks, ArrayList<String> listImages, ArrayList<String> listIds, ArrayList<String> listFavs, ArrayList<String> listRating,ArrayList<String> listRatingCount, ArrayList<String> listMyRating) {

        this.listTitles = listTitles;
        this.listDescriptions = listDescriptions;
        this.listLinks = listLinks;
        this.listImages = listImages;
        this.listIds = listIds;
        this.listFavs = listFavs;
        this.listRating = listRating;
        this.listRatingCount = listRatingCount;
        this.listMyRating = listMyRating;

        this.context = context;
    }

    @Override
    public AdapterStations.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_stations, parent, false);

        AdapterStations.ViewHolder holder = new AdapterStations.ViewHolder(view);

        // Created for each new holder; the click handlers use the instance assigned last.
        localStore = new LocalStore(parent.getContext());

        // A full turn about the view's centre every 900 ms, repeating without end.
        rotate = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, .5f,
                RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(900);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        return holder;
    }

    @Override
    public void onBindViewHolder(final AdapterStations.ViewHolder holder, final int position) {

        holder.title.setText(utilHelp.ucWords(listTitles.get(position)));

        // Only the exact string "1" marks a favourite, and any other value, "0" included, gives
        // black. Both branches set the colour because holders are recycled.
        if(listFavs.get(position).equals("1")) {
            holder.title.setTextColor(context.getResources().getColor(R.color.colorAccent));
        }else {
            holder.title.setTextColor(context.getResources().getColor(R.color.colorBlack));
        }

        // default_icon is shown while the image loads and stays if the load fails.
        Picasso.get()
                .load(listImages.get(position))
                .placeholder(R.drawable.default_icon)
                .error(R.drawable.default_icon)
                .into(holder.icon);

        // Plays on every bind, so rows bounce again when they scroll back into view.
        YoYo.with(Techniques.Bounce)
                .duration(1000)
                .playOn(holder.wrapper);

        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The station's fields are written to LocalStore before utilHelp.startPlay is
                // called. Unlike AdapterLangStations.startPlay, this path does not check for or
                // stop a running PlayerService first.
                localStore.storeRadioName(listTitles.get(position));
                localStore.storeRadioLink(listLinks.get(position));
                localStore.storeRadioDescription(listDescriptions.get(position));
                localStore.storeRadioImage(listImages.get(position));
                localStore.storeRadioId(listIds.get(position));
                utilHelp.startPlay(context);

                Bundle bundle = new Bundle();
                bundle.putString("title", listTitles.get(position));
                bundle.putString("link", listLinks.get(position));
                bundle.putString("desc", listDescriptions.get(position));
                bundle.putString("image", listImages.get(position));
                bundle.putString("id",  listIds.get(position));
                bundle.putString("rating",  listRating.get(position));
                bundle.putString("ratingCount",  listRatingCount.get(position));
                bundle.putString("myRating",  listMyRating.get(position));

                // The whole lists go to the player screen along with the tapped station's own
                // values.
                bundle.putStringArrayList("listTitles", listTitles);
                bundle.putStringArrayList("listLinks", listLinks);
                bundle.putStringArrayList("listDescriptions", listDescriptions);
                bundle.putStringArrayList("listImages", listImages);
                bundle.putStringArrayList("listIds", listIds);
                bundle.putStringArrayList("listRating", listRating);
                bundle.putStringArrayList("listRatingCount", listRatingCount);
                bundle.putStringArrayList("listMyRating", listMyRating);

                // The context must be an Activity hosting my_nav_host_fragment, or the cast fails
                // with ClassCastException.
                Navigation.findNavController((Activity) context, R.id.my_nav_host_fragment).navigate(R.id.playerFragment, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listTitles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;
        GridLayout wrapper;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = itemLayoutView.findViewById(R.id.name_txt);
            icon = itemLayoutView.findViewById(R.id.icon_img);
            wrapper = itemLayoutView.findViewById(R.id.wrapper);
        }
    }

    /**
     * Keeps the caller's lists and context by reference, then notifyDataSetChanged rebinds every
     * visible row.
     */
    public void FilterStations(Context context, ArrayList<String> listTitles, ArrayList<String> listDescriptions, ArrayList<String> listLinks, ArrayList<String> listImages, ArrayList<String> listIds, ArrayList<String> listFavs, ArrayList<String> listRating,ArrayList<String> listRatingCount, ArrayList<String> listMyRating) {

        this.listTitles = listTitles;
        this.listDescriptions = listDescriptions;
        this.listLinks = listLinks;
        this.listImages = listImages;
        this.listIds = listIds;
        this.listFavs = listFavs;
        this.listRating = listRating;
        this.listRatingCount = listRatingCount;
        this.listMyRating = listMyRating;

        this.context = context;

        notifyDataSetChanged();
    }
}
