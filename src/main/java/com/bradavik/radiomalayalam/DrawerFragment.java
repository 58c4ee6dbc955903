/*
 * Builds the navigation drawer screen: it inflates the layout, tints the system bars and wires
 * each drawer row to an action such as emailing support, sending feedback, rating, sharing,
 * exiting or setting a sleep timer. Feedback is collected in a dialog and posted by sendFeedback
 * through a one-off Volley queue. The sleep timer saves its minutes in LocalStore and schedules a
 * RadioAlarm broadcast through AlarmManager. LocalStore also supplies the support address, the
 * saved timer and the ads switch, while UtilHelp handles email, the keyboard, inline notices,
 * sharing and stopping playback. An ad view is added to the ad container only when LocalStore says
 * ads are on.
 */
package com.bradavik.radiomalayalam;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment whose behaviour is all set up in onCreateView; the fields hold views and helpers
 * created there and reused later by the click listeners and by sendFeedback.
 */
public class DrawerFragment extends Fragment {

    View rootView;
    TextView app_info1,app_info2;
    LinearLayout inline_notifications;

    LocalStore localStore;
    TextView drawer_app_contact_mail;
    UtilHelp utilHelp;
    ServiceManager serviceManager;
    ImageView drawer_back_icon;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

        // Status and navigation bar colours can only be set from API 21, so older devices keep
        // their default bars. The light status bar flag asks for dark icons on the white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorWhite));
            window.setNavigationBarColor(getResources().getColor(R.color.colorAccent));
            int flags = rootView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            rootView.setSystemUiVisibility(flags);
        }

        // The helpers are created before any listener is registered because the handlers below
        // read them when a row is clicked.
        localStore=new LocalStore(getContext());
        utilHelp=new UtilHelp();
        serviceManager = new ServiceManager();

        LinearLayout drawer_feedback=rootView.findViewById(R.id.drawer_feedback);
        LinearLayout drawer_rating=rootView.findViewById(R.id.drawer_rating);
        LinearLayout drawer_share=rootView.findViewById(R.id.drawer_share);
        LinearLayout drawer_exit=rootView.findViewById(R.id.drawer_exit);
        LinearLayout drawer_auto_start=rootView.findViewById(R.id.drawer_auto_start);
        LinearLayout drawer_auto_stop=rootView.findViewById(R.id.drawer_auto_stop);
        inline_notifications=rootView.findViewById(R.id.inline_notifications);

        drawer_app_contact_mail=rootView.findViewById(R.id.drawer_app_contact_mail);
        // Shows the stored support address, or LocalStore's built-in default when none has been
        // saved.
        drawer_app_contact_mail.setText(localStore.getSupportMail());

        drawer_app_contact_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utilHelp.sendEmail(getContext(),localStore.getSupportMail());
            }
        });

        drawer_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap, so both fields start empty each time.
                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.form_feedback);
                dialog.setTitle(getString(R.string.thank_you_feedback));

                final TextView do_send_feedback = dialog.findViewById(R.id.do_send_feedback);

                final TextView feedback_user = dialog.findViewById(R.id.feedback_user);
                final TextView feedback_text = dialog.findViewById(R.id.feedback_text);

                do_send_feedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String feedback_user_value = feedback_user.getText().toString();
                        String feedback_text_value = feedback_text.getText().toString();

                        // Fields that are blank or whitespace-only get an accent-coloured hint as
                        // a marker, and filled ones get white. The two fields are checked
                        // separately, so both can be flagged at once.
                        if (feedback_user_value.trim().length()==0){
                            feedback_user.setHintTextColor(getResources().getColor(R.color.colorAccent));
                        }else {
                            feedback_user.setHintTextColor(getResources().getColor(R.color.colorWhite));
                        }
                        if (feedback_text_value.trim().length()==0){
                            feedback_text.setHintTextColor(getResources().getColor(R.color.colorAccent));
                        }else {
                            feedback_text.setHintTextColor(getResources().getColor(R.color.colorWhite));
                        }
                        // The feedback is sent only when both fields have text. For example, a
                        // name of "A" with empty text leaves the dialog open and highlights the
                        // text hint. The thank-you notice appears right away, before the server
                        // replies, because sendFeedback only queues the request.
                        if (feedback_user_value.trim().length()!=0&&feedback_text_value.trim().length()!=0){
                            feedback_text.setHintTextColor(getResources().getColor(R.color.colorWhite));
                            feedback_user.setHintTextColor(getResources().getColor(R.color.colorWhite));
                            utilHelp.hideKeyboard(getActivity());
                            sendFeedback(feedback_user_value,feedback_text_value);
                            dialog.dismiss();
                            utilHelp.showInlineNotif(rootView.findViewById(R.id.inline_notifications),getActivity().getString(R.string.thank_you_feedback_message));
                        }
                    }
                });

                dialog.show();
            }
        });

        drawer_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = getContext().getPackageName();
                // Tries the Play Store app's market link first. If no app handles that scheme,
                // startActivity throws ActivityNotFoundException and the same page is opened as a
                // web URL instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        drawer_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the player service before the activity and process are torn down.
                utilHelp.stopPlayerService(getContext(),1);
                getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                getActivity().getParent().finish();
                System.exit(0);
            }
        });

        drawer_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utilHelp.shareApp(getContext());
            }
        });

        drawer_auto_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        drawer_auto_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sleep-timer dialog: a seek bar picks the number of minutes until playback is
                // stopped by the RadioAlarm broadcast.
                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.alert_number_picker);
                dialog.setTitle("Set Timer");

                final Button pos_button = dialog.findViewById(R.id.pos_button);
                Button neg_button = dialog.findViewById(R.id.neg_button);
                TextView popupTitle = dialog.findViewById(R.id.popupTitle);
                final TextView popupDesc = dialog.findViewById(R.id.popupDesc);
                final SeekBar seekBarTimer = dialog.findViewById(R.id.seekBarTimer);

                // LocalStore returns 60 when no timer was saved, so on first use the text reads 60
                // minutes. A stored value below 1 leaves the seek bar at its layout default.
                int stop_timer=localStore.getStopTimer();
                if (stop_timer>=1){
                    seekBarTimer.setProgress(stop_timer);
                }
                popupTitle.setText(getString(R.string.set_timer));
                popupDesc.setText(getString(R.string.radio_stops_after)+stop_timer+getString(R.string.minutes));


                pos_button.setText(getString(R.string.save));
                neg_button.setText(getString(R.string.cancel));

                pos_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The saved value is read from the seek bar itself, not from the
                        // listener's copy, so it is right even if the bar was never dragged. Zero
                        // means no timer: nothing is scheduled or stored, and the dialog just
                        // closes.
                        int progress=seekBarTimer.getProgress();
                        if(progress>0){
                            // Example: progress 30 at 22:00 gives an alarm time of 22:30,
                            // expressed as wall-clock milliseconds.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendar.add(Calendar.MINUTE, progress);

                            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(getContext(), RadioAlarm.class);
                            // The same request code and intent give a matching PendingIntent each
                            // time, so a new set() replaces any earlier sleep alarm instead of
                            // adding a second one. RTC_WAKEUP fires at that wall-clock time even
                            // while the device sleeps.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                            localStore.storeStopTimer(progress);

                        }
                        dialog.dismiss();
                    }
                });

                neg_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Keeps the latest position so that onStopTrackingTouch can update the text
                    // once when the user lets go, rather than on every step.
                    int progressValue=0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressValue = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        popupDesc.setText(getString(R.string.radio_stops_after)+progressValue+getString(R.string.minutes));
                        // Save is hidden while the bar rests at 0, since a zero timer would
                        // schedule nothing.
                        if (progressValue>0){
                            pos_button.setVisibility(View.VISIBLE);
                        }else {
                            pos_button.setVisibility(View.GONE);
                        }
                    }
                });
                dialog.show();

            }
        });

        // This second listener on the share row replaces the one set earlier. Tapping share
        // therefore opens a plain-text chooser with the app name as the subject and the share text
        // as the body.
        drawer_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra ( Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra ( Intent.EXTRA_TEXT, getString(R.string.share_app_text));
                getContext().startActivity ( Intent.createChooser ( intent, getString(R.string.app_name) ) );

            }
        });

        app_info1=rootView.findViewById(R.id.drawer_app_info1);
        app_info2=rootView.findViewById(R.id.drawer_app_info2);
        app_info1.setText(getString(R.string.powered_by_text));
        // The version label is the fixed prefix followed by the number that UtilHelp reads for
        // this package.
        app_info2.setText(getString(R.string.version)+utilHelp.getVersionNumber(getContext()));

        drawer_back_icon=rootView.findViewById(R.id.back_drawer);

        drawer_back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigates to the dashboard destination through the activity's navigation host.
                NavController navController = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment);
                navController.navigate(R.id.dashboardFragment);
            }
        });

        //ADS CODE
        if(localStore.showAds()) {
            // Registers the listed device as a test device for every ad request, and does so
            // before the SDK is initialised.
            List<String> testDeviceIds = Arrays.asList("2244F50F2D1461E890F4B1A77C79782C");
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());

            MobileAds.initialize(getContext(), utilHelp.getAdMobID(getContext()));
            AdView adView = new AdView(getContext());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(utilHelp.getAdBannerID3(getContext()));
            LinearLayout adLayout = rootView.findViewById(R.id.adLayout);
            adLayout.addView(adView);
            // In production the request is plain. Otherwise it also names the test device, so that
            // device gets test ads.
            if(utilHelp.checkProdEnv()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }else{
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("2244F50F2D1461E890F4B1A77C79782C").build();
                adView.loadAd(adRequest);
            }
        }


        return rootView;
    }

    //SERVICE CALL FOR FEEDBACK
    public void sendFeedback(String name,String feedback) {
        // The endpoint URL comes from ServiceManager.
        String url = serviceManager.sendFeedback();
        serviceManager.getAppKey();

        // A new request queue is created per call and stopped once the reply or failure is in.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        // The JSON body carries the name, the text and the stored user key, which is empty if no
        // key was ever saved.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", name);
        params.put("feedback", feedback);
        params.put("ukey", localStore.getMyKey());
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String responseStatus = response.getString("status");
                            if(responseStatus.equals("success")){
                            }
                            // The queue is stopped on every outcome (success, a parse failure or a
                            // network error), so its threads end once this single request is done.
                            queue.stop();
                        } catch (Throwable t) {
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
                // Declares the body as JSON for the server.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Waits up to 10 seconds per attempt and uses Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

}
