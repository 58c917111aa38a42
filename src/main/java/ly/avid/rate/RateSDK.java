/*
 * Shows a five-star rating dialog and sends the user either to a store page or to a prefilled
 * feedback mail, gated by limits from a JSON config. init() loads that config from
 * SharedPreferences or, on first run or after a day, fetches it with an HTTP GET on a background
 * executor. set_init_config parses and saves it, counts app opens, and only then marks the SDK
 * initialised. show() needs that flag and calls permite_show, which checks open count, show count
 * and time since the last show before it builds the dialog on the UI thread. The star listeners,
 * the delayed store and mail runnables and the dismiss listener share the singleton's uid,
 * callback, star_num and is_succ fields; the dismiss listener reports them through Show_callback
 * and then resets them.
 */
package ly.avid.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.miderio.fishingonline.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ly.avid.rate.utils.Validate;

import org.json.JSONObject;

/**
 * Used as a lazily created singleton through get_instance. All dialog state lives in instance
 * fields, so a second show() overwrites the uid and callback stored by the first.
 */
public final class RateSDK {
    public static final String TAG = "avidly_rate";
    /**
     * The preferences file name is the package name plus this suffix, so each app keeps its own
     * counters and cached config.
     */
    private static final String SHARE_TAIL = "_rate_avidly";
    private static final String JSON_KEY = "json_data";
    private static final String PRE_TIME_KEY = "time_divide";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day. init compares this against the time saved by
     * the last successful set_init_config.
     */
    private static final long DIVIDE = 60 * 60 * 24 * 1000;
    private static final String PRE_SHOW_TIME_KEY = "pre_show_time";
    private static final String CURRENT_SHOW_TIMES_KEY = "current_show_times";
    private static final String CURRENT_OPEN_TIMES_KEY = "current_open_times";
    /**
     * Becomes true once a config has been parsed and saved. While it is false, init has no cached
     * JSON and must fetch from the network.
     */
    private static final String SESSION_KEY = "session";

    //function invoking flag
    private static boolean s_is_init = false;
    //user id
    private String uid = "";
    //show callback
    private Show_callback callback;
    //server config
    private Config_object s_config;

    /**
     * Rating from the latest star tap in the current dialog, 1 to 5. It stays 0 until a tap, and
     * the dismiss listener reports it and then resets it.
     */
    private int star_num = 0;
    /**
     * Set to true by the delayed store and mail runnables just before they dismiss the dialog, so
     * the dismiss listener reports a successful result.
     */
    private boolean is_succ = false;
    //cp custom message
    private String cp_msg = "";

    //set by show(), used in the feedback mail
    private String email_nickname = "";
    /**
     * When non-empty, appended to the mail subject after ", ". Only the private send_mail reads
     * it; the public send_mail takes its own argument instead.
     */
    private String email_extramsg = "";




    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static RateSDK get_instance() {
        if (s_instance == null) {
            s_instance = new RateSDK();
        }
        return s_instance;
    }

    /**
     * Returns null until set_init_config has parsed a config; the store and mail paths check the
     * result with Validate.not_null before using it.
     */
    public Config_object get_config() {
        if (s_config == null) {
            Log.e(TAG, "config is null");
        }
        return s_config;
    }

    public static boolean is_init() {
        return s_is_init;
    }

    /**
     * Any exception is logged and swallowed, so the caller gets no signal of failure apart from
     * is_init() staying false.
     */
    public void init(Context context) {
        try {
            if (!Validate.not_null(context, "application context")) {
                return;
            }
            // Once initialisation has succeeded, later calls return here and do not touch the open
            // counter again.
            if (s_is_init) {
                Log.w(TAG, "already init");
                return;
            }
            String packagename = context.getPackageName();
            if (packagename == null || packagename.equals("")) {
                return;
            }
            SharedPreferences shared = context.getSharedPreferences(packagename + SHARE_TAIL, Context.MODE_PRIVATE);
            // With no saved config, the fetch runs asynchronously and init returns at once.
            // s_is_init becomes true only when the response parses, so a show() before then gets
            // error 1003.
            if (!shared.getBoolean(SESSION_KEY, false)) {
                ScheduledExecutorService executor_service = Executors.newSingleThreadScheduledExecutor();
                // The 10 ms schedule moves the network call off the caller's thread; the runnable
                // shuts down its own executor when it finishes.
                executor_service.schedule(new Me_get_runnable(context, executor_service, shared), 10, TimeUnit.MILLISECONDS);
                return;
            }
            long current_time = System.currentTimeMillis();
            long pre_time = shared.getLong(PRE_TIME_KEY, -1);
            // set_init_config rewrites PRE_TIME_KEY on every success, cached or fetched, so this
            // measures time since the previous successful init. Example: last init at T and now T
            // + 25 h gives T + 24 h < now, so it refetches. At T + 5 h the cached JSON is used.
            if (pre_time + DIVIDE < current_time) {
                ScheduledExecutorService executor_service = Executors.newSingleThreadScheduledExecutor();
                executor_service.schedule(new Me_get_runnable(context, executor_service, shared), 10, TimeUnit.MILLISECONDS);
                return;
            }
            // Used only if the session flag is set but no JSON was stored. Its values require 3
            // opens, 86400 s between shows and at most 20 shows.
            String default_config = "{\"data\":{\"openAppTimes\":3,\"emailSubject\":\"FeedBack\",\"storeUrl\":\"https:\\/\\/app.appsflyer.com\\/" + packagename + "?pid=feedbackSDK\",\"ttl\":86400,\"maxNoticeTimes\":20,\"emailAddress\":\"feedback@support.example\"}}";
            String config_json = shared.getString(JSON_KEY, default_config);
            // The cached path also goes through set_init_config, which bumps the open counter and
            // refreshes the saved time.
            set_init_config(config_json, shared);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "rate sdk init fail");
        }
    }

    public void show(Activity context) {
        show(context, "", null);
    }

    public void show(Activity context, Show_callback callback) {
        show(context, "", callback);
    }

    public void show(Activity context, String uid) {
        show(context, uid, null);
    }

    /**
     * nickname and extramsg are stored after the delegated show returns. They are read later, when
     * a star below five starts the private send_mail. The overloads without them leave earlier
     * values in place.
     */
    public void show(Activity context, String uid, String nickname, String extramsg,Show_callback callback) {
        show(context, uid, callback);
        this.email_extramsg = extramsg;
        this.email_nickname = nickname;
    }

    public void show(Activity context, String uid, String nickname, String extramsg) {
        show(context, uid, null);
        this.email_extramsg = extramsg;
        this.email_nickname = nickname;
    }

    /**
     * Every early exit reports through the callback with Rate_result(false, 0): code 1003 when not
     * initialised and 1001 when the limits deny the show.
     */
    public void show(final Activity context, final String uid, final Show_callback callback) {
        try {
            if (!RateSDK.is_init()) {

                if (callback != null) {
                    callback.show_callback(new Rate_error("sdk not init.", 1003), new Rate_result(false, 0));
                }
                return;
            }

            // Stored before the permission check, because the listeners and the delayed mail
            // runnable read these fields long after this method returns.
            this.uid = uid;
            this.callback = callback;


            // permite_show also records this show, so the show count and timestamp advance before
            // the dialog is built.
            if (!permite_show(context)) {

                if (callback != null) {
                    callback.show_callback(new Rate_error("not permite show.", 1001), new Rate_result(false, 0));
                }
                return;
            }

            try {
                // runOnUiThread runs the block inline when already on the UI thread, so only then
                // can a failure while building the dialog reach the 1002 catch below. From another
                // thread the block is posted and runs later.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.rate_dialog_portrait);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        final List<ImageView> star_list = new ArrayList<>();

                        // The stars are looked up in order, so list position i stands for a rating
                        // of i + 1 in Star_clicklistener.
                        final ImageView star = dialog.findViewById(R.id.star_i);
                        final ImageView star1 = dialog.findViewById(R.id.star_ii);
                        final ImageView star2 = dialog.findViewById(R.id.star_iii);
                        final ImageView star3 = dialog.findViewById(R.id.star_iv);
                        final ImageView star4 = dialog.findViewById(R.id.star_v);

                        star_list.add(star);
                        star_list.add(star1);
                        star_list.add(star2);
                        star_list.add(star3);
                        star_list.add(star4);

                        // Each star gets its own listener, but all five share the same dialog and
                        // star list.
                        star.setOnClickListener(new Star_clicklistener(context, dialog, star_list));
                        star1.setOnClickListener(new Star_clicklistener(context, dialog, star_list));
                        star2.setOnClickListener(new Star_clicklistener(context, dialog, star_list));
                        star3.setOnClickListener(new Star_clicklistener(context, dialog, star_list));
                        star4.setOnClickListener(new Star_clicklistener(context, dialog, star_list));

                        // Every dismissal goes through this listener and produces the final
                        // callback, whether it comes from the delayed runnables or from the user
                        // closing the dialog.
                        dialog.setOnDismissListener(new Dialog_dismiss_listener());

                        dialog.show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();

                if (callback != null)
                    callback.show_callback(new Rate_error("create dialog fail.", 1002), new Rate_result(false, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * All three limits must pass. Example with the defaults (3 opens, 86400 s, 20 shows): after
     * four successful inits the open count is 3. With a show count of -1 and no last show time,
     * now - (-1) exceeds 86,400,000 ms, so the show is allowed and the count becomes 0.
     */
    private boolean permite_show(Context context) {
        SharedPreferences shared = context.getSharedPreferences(context.getPackageName() + SHARE_TAIL, Context.MODE_PRIVATE);

        int current_show_times = shared.getInt(CURRENT_SHOW_TIMES_KEY, -1);
        int current_open_times = shared.getInt(CURRENT_OPEN_TIMES_KEY, -1);
        long pre_show_times = shared.getLong(PRE_SHOW_TIME_KEY, -1);

        // ttl is in seconds and is multiplied by 1000 to compare with milliseconds. The show count
        // starts at -1 and is checked before it is incremented.
        if (current_show_times >= s_config.get_maxNoticeTimes() ||
                current_open_times < s_config.get_openAppTimes() ||
                System.currentTimeMillis() - pre_show_times <= s_config.get_ttl() * 1000) {

            return false;
        }

        // Two separate edits, each applied asynchronously; they record this show for the next
        // call.
        shared.edit().putInt(CURRENT_SHOW_TIMES_KEY, current_show_times + 1).apply();
        shared.edit().putLong(PRE_SHOW_TIME_KEY, System.currentTimeMillis()).apply();

        return true;
    }

    /**
     * A null or empty message is ignored and keeps any earlier one. The stored text goes at the
     * end of the mail body in both send_mail paths.
     */
    public void set_email_message(String msg) {
        if (msg == null || msg.equals("")) {
            return;
        }
        cp_msg = msg;
    }

    /**
     * A missing key or a wrong type makes the JSONObject getters throw. The catch then leaves
     * s_config, the saved data and s_is_init unchanged.
     */
    private void set_init_config(String json, SharedPreferences shared) {
        try {
            JSONObject jo1 = new JSONObject(json);
            JSONObject jo = jo1.getJSONObject("data");

            String storeUrl = jo.getString("storeUrl");
            String emailSubject = jo.getString("emailSubject");
            String emailAddress = jo.getString("emailAddress");
            int openAppTimes = jo.getInt("openAppTimes");
            long ttl = jo.getLong("ttl");
            int maxNoticeTimes = jo.getInt("maxNoticeTimes");

            // Replaced as a whole, so readers never see half-updated values.
            this.s_config = new Config_object(storeUrl, emailSubject, emailAddress, openAppTimes, ttl, maxNoticeTimes);

            // Saves the session flag, the current time, the raw JSON and the open count in one
            // editor. The callers in this class always pass a non-null preferences object.
            if (shared != null) {
                SharedPreferences.Editor editor = shared.edit();
                editor.putBoolean(SESSION_KEY, true);
                editor.putLong(PRE_TIME_KEY, System.currentTimeMillis());
                editor.putString(JSON_KEY, json);
                // The missing count defaults to -1, so the first successful init stores 0.
                editor.putInt(CURRENT_OPEN_TIMES_KEY, shared.getInt(CURRENT_OPEN_TIMES_KEY, -1) + 1);
                editor.apply();
            }

            // Set last, so show() never sees the SDK as initialised without a parsed s_config.
            s_is_init = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "set init config fail");
        }
    }

    /**
     * Only values are URL-encoded, with UTF-8, and a null value becomes empty. Keys are appended
     * raw. Example: {platform=android, packageName=a.b} gives "platform=android&packageName=a.b",
     * in HashMap order, which is not fixed.
     */
    private String map_to_url( Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder data = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if( value == null ){
                value = "";
            }else{
                value = URLEncoder.encode(value, "UTF-8");
            }
            if (data.length() > 0) {
                data.append("&");
            }
            data.append(key).append("=").append(value);
        }
        return data.toString();
    }

    /**
     * Fetches the config once on the executor thread and hands a 200 response to set_init_config.
     */
    private class Me_get_runnable implements Runnable {
        Context context;
        ScheduledExecutorService executor_service;
        SharedPreferences shared;

        private Me_get_runnable(Context context, ScheduledExecutorService executor_service, SharedPreferences shared) {
            this.context = context;
            this.executor_service = executor_service;
            this.shared = shared;
        }

        @Override
        public void run() {
            try {
                Map<String, String> parameters_map = new HashMap<String, String>();

                parameters_map.put("packageName",context.getPackageName());
                parameters_map.put("platform", "android");

                // A "rate.config.url" system property replaces the default endpoint; the package
                // name and platform go in the query string.
                URL url = new URL(System.getProperty("rate.config.url", "https://config.support.example/feedback.lua") + "?" + map_to_url(parameters_map));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);

                // HttpURLConnection.getInputStream throws for status codes of 400 and above, so
                // those responses end in the catch and are never parsed.
                int statusCode = connection.getResponseCode();

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String output;
                StringBuilder sb = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                connection.disconnect();

                String json = sb.toString();

                // Only status 200 is parsed; any other status just logs, and s_is_init stays
                // false.
                if (statusCode == 200) {
                    Log.d(TAG, "get config succ");
                    set_init_config(json, shared);
                } else {
                    Log.e(TAG, "can not get config");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the single-thread executor is shut down whether the fetch
            // succeeded or failed.
            executor_service.shutdown();
        }
    }

    /**
     * Turns the shared is_succ and star_num fields into the final callback for the dialog.
     */
    private class Dialog_dismiss_listener implements DialogInterface.OnDismissListener {
        public Dialog_dismiss_listener() {

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                if (callback != null) {
                    // A null error marks a normal close. The result says whether the store or mail
                    // step ran and which star was tapped.
                    callback.show_callback(null, new Rate_result(is_succ, star_num));
                }
                // Reset so that the next dialog starts from 0 stars and no success.
                star_num = 0;
                is_succ = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a tapped star to a rating and starts either the store path or the mail path.
     */
    private class Star_clicklistener implements View.OnClickListener {

        List<ImageView> star_list;
        Context context;
        Dialog dialog;

        Star_clicklistener(Context context, Dialog dialog, List<ImageView> star_list) {
            this.star_list = star_list;
            this.context = context;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            try {
                // The rating is found by comparing view ids with the list positions, so the five
                // layout ids must be distinct.
                if (v.getId() == star_list.get(0).getId()) {
                    change_star(1);
                } else if (v.getId() == star_list.get(1).getId()) {
                    change_star(2);
                } else if (v.getId() == star_list.get(2).getId()) {
                    change_star(3);
                } else if (v.getId() == star_list.get(3).getId()) {
                    change_star(4);
                } else if (v.getId() == star_list.get(4).getId()) {
                    change_star(5);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Example: tapping the third star gives num = 3. Positions 0 to 2 get the highlighted
         * image, star_num becomes 3, and because 3 is not 5 the mail path runs.
         */
        void change_star(int num) {
            for (int ii = 0; ii < num; ii++) {
                star_list.get(ii).setImageResource(R.mipmap.star_height);
            }

            star_num = num;

            // Only a rating of 5 opens the store; ratings 1 to 4 go to the feedback mail.
            if (num == 5) {
                open_market(context, dialog);
            } else {
                send_mail(context, dialog);
            }
        }
    }

    /**
     * Returns silently with no callback when no config is loaded.
     */
    private void open_market(Context context, Dialog dialog) {
        if (!Validate.not_null(RateSDK.get_instance().get_config(), "config")) {
            return;
        }

        final Context fcontext = context;
        final Dialog fdialog = dialog;
        // The Handler is bound to the calling thread's looper, here the UI thread of the click.
        // The 300 ms delay keeps the dialog with its highlighted stars on screen before the store
        // opens.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Uri uri = Uri.parse(RateSDK.get_instance().get_config().get_storeUrl());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NO_HISTORY keeps the launched activity off the back stack once the
                // user leaves it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                fcontext.startActivity(goToMarket);

                // Must come before dismiss(), because dismissing calls the listener at once and it
                // reads is_succ.
                is_succ = true;
                fdialog.dismiss();
            }
        }, 300);
    }

    /**
     * Standalone store launch with no dialog, callback or is_succ change. new Handler() throws
     * when the calling thread has no Looper; the catch below swallows that.
     */
    public void open_market(Context context) {
        try {
            if (!Validate.not_null(RateSDK.get_instance().get_config(), "config")) {
                return;
            }

            final Context fcontext = context;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Uri uri = Uri.parse(RateSDK.get_instance().get_config().get_storeUrl());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    fcontext.startActivity(goToMarket);
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The config and package-info checks return silently, which leaves the dialog open with its
     * stars highlighted.
     */
    private void send_mail(Context context, Dialog dialog) {
        if (!Validate.not_null(RateSDK.get_instance().get_config(), "config")) {
            return;
        }

        if (!Validate.has_packageinfo(context)) {
            return;
        }

        final Context fcontext = context;
        final Dialog fdialog = dialog;
        new Handler().postDelayed(new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                PackageInfo info = null;
                try {
                    // If the package lookup fails and a callback exists, the dialog is dismissed
                    // and error 1004 is reported. The mail is still built, using "UnKnown" as the
                    // version.
                    info = fcontext.getPackageManager().getPackageInfo(fcontext.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                    if (callback != null) {
                        fdialog.dismiss();
                        callback.show_callback(new Rate_error("get package manager fail", 1004), new Rate_result(false, 0));
                    }
                }

                String subject = "";
                if (RateSDK.get_instance().get_config().get_emailSubject() != null
                        && !RateSDK.get_instance().get_config().get_emailSubject().equals("")) {
                    subject += RateSDK.get_instance().get_config().get_emailSubject();
                } else {
                    subject += "Feedback";
                }

                // Example: subject "FeedBack", uid "42", nickname "nick", version 7, extramsg "x"
                // gives "FeedBack UID:42 From nick(42)  Android/7, x". Note the double space after
                // the uid part.
                if (uid != null && !uid.equals("")) {
                    subject += " UID:" + uid;
                }

                String email = "";
                if (RateSDK.get_instance().get_config().get_emailAddress() != null
                        && !RateSDK.get_instance().get_config().get_emailAddress().equals("")) {
                    email += RateSDK.get_instance().get_config().get_emailAddress();
                } else {
                    email += "feedback@support.example";
                }

                String msg = "";
                if (cp_msg != null && !cp_msg.equals("")) {
                    msg += cp_msg;
                }

                String subject_str = subject + " From ";

                if (email_nickname != null && !email_nickname.equals("")) {
                    subject_str += email_nickname;
                }

                if (uid != null && !uid.equals("")) {
                    subject_str += "(" + uid + ") ";
                }

                subject_str = subject_str + " Android/"
                        + (info == null ? "UnKnown" : info.versionCode);

                if (email_extramsg != null && !email_extramsg.equals("")) {
                    subject_str += ", " + email_extramsg;
                }

                // The UID line is always present: an empty uid gives "UID: " and a null uid gives
                // "UID: null".
                String body_str = "UID: " + uid + "\n"
                        + "Platform: " + "Android" + "\n"
                        + "APP Version: "
                        + (info == null ? "UnKnown" : info.versionCode) + "\n"
                        + "System Version: " + Build.VERSION.RELEASE + "\n"
                        + "System Info: " + Build.BRAND + " " + Build.MODEL + "\n \n"
                        + msg + "\n \n \n";

                // Each part is encoded with Uri.encode, so spaces, newlines and "&" in the text
                // cannot break the mailto query.
                Uri data = Uri.parse("mailto:?subject=" + Uri.encode(subject_str) + "&to=" + Uri.encode(email) + "&body=" + Uri.encode(body_str));
                intent.setData(data);

                // If Validate.has_intent_response rejects the intent, the address is copied to the
                // clipboard and a toast is shown instead of opening a mail app.
                if (Validate.has_intent_response(fcontext, intent)) {
                    fcontext.startActivity(intent);
                } else {
                    ClipboardManager clipboard = (ClipboardManager) fcontext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text", email);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(fcontext, fcontext.getResources().getString(R.string.no_email_notice) + " ", Toast.LENGTH_LONG).show();
                }

                // Success is recorded in both branches, whether or not a mail app was opened.
                is_succ = true;
                fdialog.dismiss();
            }
        }, 300);
    }

    /**
     * Sends with empty uid, nickname and extra text, so the subject has no uid part and the body
     * reads "UID: ".
     */
    public void send_mail(Activity context) {
        send_mail(context, "", "", "");
    }

    public void send_mail(final Activity context, final String uid, final String nickname, final String extramsg) {
        try {

            if (!Validate.not_null(RateSDK.get_instance().get_config(), "config")) {
                return;
            }

            if (!Validate.has_packageinfo(context)) {
                return;
            }

            // Runs on the UI thread and takes uid, nickname and extramsg from its arguments rather
            // than the fields set by show(). It dismisses no dialog and does not touch is_succ.
            context.runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    PackageInfo info = null;
                    try {
                        info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                        // The error goes to whichever callback the latest show() stored, and may
                        // be null.
                        if (callback != null) {
                            callback.show_callback(new Rate_error("get package manager fail", 1004), new Rate_result(false, 0));
                        }
                    }

                    String subject = "";
                    if (RateSDK.get_instance().get_config().get_emailSubject() != null
                            && !RateSDK.get_instance().get_config().get_emailSubject().equals("")) {
                        subject += RateSDK.get_instance().get_config().get_emailSubject();
                    } else {
                        subject += "Feedback";
                    }

                    String email = "";
                    if (RateSDK.get_instance().get_config().get_emailAddress() != null
                            && !RateSDK.get_instance().get_config().get_emailAddress().equals("")) {
                        email += RateSDK.get_instance().get_config().get_emailAddress();
                    } else {
                        email += "feedback@support.example";
                    }

                    String msg = "";
                    if (cp_msg != null && !cp_msg.equals("")) {
                        msg += cp_msg;
                    }

                    // Unlike the dialog path, the subject here has no " UID:" part before " From
                    // ".
                    String subject_str = subject + " From ";

                    if (nickname != null && !nickname.equals("")) {
                        subject_str += nickname;
                    }

                    if (uid != null && !uid.equals("")) {
                        subject_str += "(" + uid + ") ";
                    }

                    subject_str = subject_str + " Android/"
                            + (info == null ? "UnKnown" : info.versionCode);

                    if (extramsg != null && !extramsg.equals("")) {
                        subject_str += ", " + extramsg;
                    }

                    String body_str = "UID: " + uid + "\n"
                            + "Platform: " + "Android" + "\n"
                            + "APP Version: "
                            + (info == null ? "UnKnown" : info.versionCode) + "\n"
                            + "System Version: " + Build.VERSION.RELEASE + "\n"
                            + "System Info: " + Build.BRAND + " " + Build.MODEL + "\n \n"
                            + msg + "\n \n \n";

                    Uri data = Uri.parse("mailto:?subject=" + Uri.encode(subject_str) + "&to=" + Uri.encode(email) + "&body=" + Uri.encode(body_str));
                    intent.setData(data);

                    if (Validate.has_intent_response(context, intent)) {
                        context.startActivity(intent);
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("simple text", email);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, context.getResources().getString(R.string.no_email_notice) + " ", Toast.LENGTH_LONG).show();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per show(). On a normal dismiss the error is null; on early failure it carries
     * code 1001, 1002, 1003 or 1004 with Rate_result(false, 0).
     */
    public interface Show_callback {
        void show_callback(Rate_error callback_error, Rate_result callback_result);
    }

    public class Rate_error {
        private String error_msg = "";
        private int error_code = 0;

        public Rate_error(String error_msg, int error_code) {
            this.error_code = error_code;
            this.error_msg = error_msg;
        }

        @Override
        public String toString() {
            // The message is included only when Validate.not_null accepts it; otherwise only the
            // code is printed.
            if (Validate.not_null(this.error_msg, "error msg")) {
                return "error code: " + error_code + " msg: " + error_msg;
            } else {
                return "error code: " + error_code;
            }
        }

        public String get_msg() {
            String ret_str = "error msg is null";
            if (Validate.not_null(this.error_msg, "error msg")) {
                ret_str = error_msg;
            }
            return ret_str;
        }

        public int get_code() {
            return error_code;
        }
    }

    /**
     * Immutable snapshot of is_succ and star_num taken when the callback fires.
     */
    public class Rate_result {
        private boolean is_success = false;
        private int star_num = 0;

        Rate_result(boolean is_success, int star_num) {
            this.is_success = is_success;
            this.star_num = star_num;
        }

        public boolean is_succ() {
            return is_success;
        }

        public int get_star_num() {
            return star_num;
        }

        /**
         * Only a five-star rating, the one that leads to the store, counts as positive.
         */
        public boolean is_positive() {
            if (star_num >= 5) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "is succ? " + is_success + " star num = " + star_num;
        }
    }

    /**
     * Values parsed from the "data" object of the config JSON. ttl is in seconds, and openAppTimes
     * and maxNoticeTimes are compared with the stored counters in permite_show.
     */
    public class Config_object {
        private String storeUrl = "";
        private String emailSubject = "";
        private String emailAddress = "";

        private int openAppTimes = 0;
        private long ttl = 0;
        private int maxNoticeTimes = 0;

        Config_object(String storeUrl, String emailSubject, String emailAddress, int openAppTimes, long ttl, int maxNoticeTimes) {
            this.storeUrl = storeUrl;
            this.emailSubject = emailSubject;
            this.emailAddress = emailAddress;
            this.openAppTimes = openAppTimes;
            this.ttl = ttl;
            this.maxNoticeTimes = maxNoticeTimes;
        }

        String get_storeUrl() {
            return storeUrl;
        }

        String get_emailSubject() {
            return emailSubject;
        }

        String get_emailAddress() {
            return emailAddress;
        }

        int get_openAppTimes() {
            return openAppTimes;
        }

        long get_ttl() {
            return ttl;
        }

        int get_maxNoticeTimes() {
            return maxNoticeTimes;
        }

    }

    /**
     * Holds the instance that get_instance creates on its first call.
     */
    private static RateSDK s_instance;

}
