/*
 * Wraps one private SharedPreferences file as the app's key-value store for playback state, the
 * current station, favourites, the sleep timer, support contacts, update info, launch counts and
 * the push token. Every store method opens an editor, writes one key and commits synchronously, so
 * the value is on disk when the call returns. The getters read the same keys with fixed defaults.
 * Favourites are kept as a single comma-joined string that storeMyFavs and checkMyFavs split and
 * rebuild.
 */
package com.bradavik.radiomalayalam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalStore {
    /**
     * Every read and write in this class goes through this one preferences handle.
     */
    SharedPreferences userLocalDatabase;

    /**
     * Name of the preferences file; changing it would leave every saved value behind under the old
     * name.
     */
    public static final String SP_NAME = "fmradio_storage";

    public LocalStore(Context context){
        userLocalDatabase = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
    }

    /**
     * Reads the current list, edits it and writes it back as a comma-joined string. Adding does
     * not check for duplicates, so adding "A" twice stores "A,A". Removal drops only the first
     * match. A station name that contains a comma is split into separate entries on the next read.
     */
    public void storeMyFavs(String station,Boolean isAdd){

        String myFvlist=getFavs();
        List<String> myFvLinks = new ArrayList<String>();
        // An empty stored string stays an empty list, because splitting "" would give one empty
        // entry.
        if(myFvlist.length()>0){
            myFvLinks = new ArrayList<String>(Arrays.asList(myFvlist.split(",")));
        }

        if(isAdd){
            myFvLinks.add(station);
        }else {
            if(myFvLinks.contains(station)){
                myFvLinks.remove(station);
            }
        }
        // Example: removing "B" from "A,B,C" stores "A,C", and removing the last entry stores an
        // empty string.
        myFvlist = TextUtils.join(",",myFvLinks);

        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("my_fav_stations",myFvlist);
        // commit writes synchronously on the caller's thread; its boolean result is ignored here
        // and in every store method below.
        spEditor.commit();
    }

    public void storeShowAds(Boolean show_ads){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putBoolean("show_ads",show_ads);
        spEditor.commit();
    }

    public void storeIsPlaying(Boolean playing){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putBoolean("is_playing",playing);
        spEditor.commit();
    }

    public void storeIsAddRadioVisited(Boolean add_radio_visited){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putBoolean("is_add_radio_visited",add_radio_visited);
        spEditor.commit();
    }

    public void storeRadioLink(String radio_link){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("radio_link",radio_link);
        spEditor.commit();
    }

    public void storeFCMToken(String fcm_token){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("fcm_token",fcm_token);
        spEditor.commit();
    }

    public void storeRadioName(String station_name){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("radio_name",station_name);
        spEditor.commit();
    }
    public void storeRadioId(String radio_id){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("radio_id",radio_id);
        spEditor.commit();
    }
    public void storeRadioDescription(String radio_description){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("radio_description",radio_description);
        spEditor.commit();
    }
    public void storeRadioImage(String radio_image){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("radio_image",radio_image);
        spEditor.commit();
    }

    public void storeStopTimer(Integer stopTimer){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putInt("radio_auto_stop_timer",stopTimer);
        spEditor.commit();
    }

    public void storeMyKey(String my_key){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("my_key",my_key);
        spEditor.commit();
    }

    public void storeAppSessionStarted(boolean appSessionStarted){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putBoolean("app_session",appSessionStarted);
        spEditor.commit();
    }

    public void storeLaunches(int count){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putInt("count_launches",count);
        spEditor.commit();
    }

    public void storeAvailableVersion(int version_info){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putInt("available_latest_version",version_info);
        spEditor.commit();
    }

    public void storeAvailableVersionText(String version_text){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("available_latest_version_text",version_text);
        spEditor.commit();
    }

    public void storeSupportMail(String support_mail){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("support_mail",support_mail);
        spEditor.commit();
    }

    public void storeSupportPhone(String support_phone){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("support_phone",support_phone);
        spEditor.commit();
    }

    public String getSupportMail(){
        // Falls back to a built-in support address until one is stored.
        return userLocalDatabase.getString("support_mail","support@radio.example");
    }

    public String getSupportPhone(){
        return userLocalDatabase.getString("support_phone","");
    }

    public int getAvailableVersion(){
        return userLocalDatabase.getInt("available_latest_version",0);
    }
    public String getAvailableVersionText(){
        return userLocalDatabase.getString("available_latest_version_text","");
    }

    public String getMyKey(){
        return userLocalDatabase.getString("my_key","");
    }

    public Boolean getAppSession(){
        return userLocalDatabase.getBoolean("app_session",false);
    }


    public String getFavs() {
        return userLocalDatabase.getString("my_fav_stations","");
    }

    /**
     * Splits without the empty check used in storeMyFavs, so with no favourites the list holds one
     * empty string.
     */
    public boolean checkMyFavs(String station){
        String myFvlist=getFavs();
        List<String> myFvLinks = new ArrayList<String>(Arrays.asList(myFvlist.split(",")));
        return myFvLinks.contains(station);
    }

    public String getRadioLink() {
        return userLocalDatabase.getString("radio_link","");
    }

    public String getPlayLink() {
        return "";
    }


    public String getRadioName() {
        return userLocalDatabase.getString("radio_name","");
    }

    /**
     * Defaults to "0" when no station has been chosen.
     */
    public String getRadioId() {
        return userLocalDatabase.getString("radio_id","0");
    }

    public String getRadioDescription(){
        return userLocalDatabase.getString("radio_description","");

    }

    public String getRadioImage(){
        // Defaults to "-" rather than an empty string when no image is stored.
        return userLocalDatabase.getString("radio_image","-");

    }

    public String getFCMToken(){
        return userLocalDatabase.getString("fcm_token","");

    }

    /**
     * Defaults to 60 minutes; DrawerFragment shows this value until a timer has been saved.
     */
    public Integer getStopTimer(){
        return userLocalDatabase.getInt("radio_auto_stop_timer",60);

    }


    public int getLaunches() {
        return userLocalDatabase.getInt("count_launches",0);
    }

    public boolean getPlayBackground(){
        return userLocalDatabase.getBoolean("play_background",false);
    }

    /**
     * Ads stay off until storeShowAds(true) has been called.
     */
    public boolean showAds(){
        return userLocalDatabase.getBoolean("show_ads",false);
    }

    public boolean isPlaying(){
        return userLocalDatabase.getBoolean("is_playing",false);
    }

    public boolean isAddRadioVisited(){
        return userLocalDatabase.getBoolean("is_add_radio_visited",false);
    }

}
