/*
 * Shows a row for each language title, with a selection tab visible only on the row whose code
 * equals the lang_code given to the constructor. Tapping a row opens addRadiosFragment and passes
 * that language's code under the key "code".
 */
package com.bradavik.radiomalayalam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

public class AdapterLanguages extends RecyclerView.Adapter<AdapterLanguages.ViewHolder> {

    /**
     * Parallel lists where index i pairs a display title with its code; the item count comes from
     * listTitles.
     */
    ArrayList<String> listTitles;
    ArrayList<String> listCodes;
    Context context;
    String lang_code;
    int selectedIndex = 0;
    boolean firstLoad = true;

    public AdapterLanguages(Context context, ArrayList<String> listTitles, ArrayList<String> listCodes, String lang_code) {
        this.listTitles = listTitles;
        this.listCodes = listCodes;
        this.lang_code = lang_code;
        this.context = context;
    }

    @Override
    public AdapterLanguages.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_languages, parent, false);

        return new AdapterLanguages.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterLanguages.ViewHolder holder, final int position) {
        holder.title.setText(listTitles.get(position));
        // The code comparison is exact and case-sensitive. GONE is set in the else branch because
        // a recycled row may still have the tab shown.
        if(listCodes.get(position).equals(lang_code)) {
            holder.selected_tab.setVisibility(View.VISIBLE);
        }
        else {
            holder.selected_tab.setVisibility(View.GONE);
        }

        YoYo.with(Techniques.Bounce)
                .duration(1000)
                .playOn(holder.wrapper);

        // The context must be an Activity hosting my_nav_host_fragment for the cast and navigation
        // to succeed.
        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("code", listCodes.get(position));
                Navigation.findNavController((Activity) context, R.id.my_nav_host_fragment)
                        .navigate(R.id.addRadiosFragment, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listTitles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout wrapper;
        LinearLayout selected_tab;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = itemLayoutView.findViewById(R.id.name_txt);
            wrapper = itemLayoutView.findViewById(R.id.wrapper);
            selected_tab = itemLayoutView.findViewById(R.id.selected_tab);
        }
    }
}
