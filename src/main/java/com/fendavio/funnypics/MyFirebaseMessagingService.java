/*
 * Turns incoming Firebase Cloud Messaging pushes into local notifications that follow the user's
 * saved notification, light, vibrate and ringtone preferences in the "userInfo" shared
 * preferences. onMessageReceived reads title, body, pushType, imageID and parentCommentID from the
 * data payload, falls back to the notification payload for title and body, and passes them to
 * sendNotification. sendNotification uses pushType to choose what a tap opens. A reply-comment
 * push opens CommentsActivity above its parent back stack. An approved upload, or any other
 * non-empty pushType that has an image ID, opens SingleContentDetailsActivity. A push without
 * pushType opens MainActivity. The inner AsyncTask posts a JSON request off the main thread and
 * then builds a notification from the response in onPostExecute.
 */
package com.fendavio.funnypics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsFromContentTableRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Every notification posted from this class uses ID 0, so a new one replaces whichever of them is
 * still showing.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Channel ID used on Android 8.0 and later; each branch of sendNotification registers the
     * channel under this ID before it posts.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    public static final String CHANNEL_NAME = "FunnyPics Channel";
    public static final String CHANNEL_DESCRIPTION = "FunnyPics Message";

    /**
     * Extra key under which SingleContentDetailsActivity gets the image ID from sendNotification,
     * or the raw response text from the AsyncTask.
     */
    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public final static String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public final static String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Each of these is null when the push leaves out its key; title and body go to the
        // notification unchanged, even when null.
        String notificationTitle, notificationBody, pushType, imageIDString, parentCommentIDString;

        //verify what the user's Notification setting is
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // The setting is stored as a string, so a missing value defaults to "true", and any value
        // other than exactly "false" keeps notifications on.
        String notificationSetting = sharedPreferences.getString(context.getString(R.string.PREF_KEY_NOTIFICATION),"true");

        //notifications are turned off by the user
        if(notificationSetting.equals("false"))
            return;

        //messages carrying a "notification" data key are ignored
        if(remoteMessage.getData().containsKey("notification"))
            return;

        //title
        notificationTitle = remoteMessage.getData().get("title");

        //when the data payload has no title, fall back to the notification payload (data-only messages have none)
        if (notificationTitle == null && remoteMessage.getNotification() != null)
            notificationTitle = remoteMessage.getNotification().getTitle();

        //notification body
        notificationBody = remoteMessage.getData().get("body");
        // Same fallback as for the title; data-only messages have no notification payload, so the
        // body stays null if the data map lacks it.
        if (notificationBody == null && remoteMessage.getNotification() != null)
            notificationBody = remoteMessage.getNotification().getBody();

        //push notification type
        pushType = remoteMessage.getData().get("pushType");

        //used by some Notification types
        imageIDString = remoteMessage.getData().get("imageID");
        // parentCommentID is used only in the reply-comment branch, and imageID only in the
        // reply-comment and content-details branches.
        parentCommentIDString = remoteMessage.getData().get("parentCommentID");


        // A null or empty pushType leads to the MainActivity notification.
        sendNotification(notificationTitle, notificationBody, pushType, imageIDString, parentCommentIDString);
    }

    /**
     * Posts a content-details request and then, on the main thread, shows a notification whose tap
     * opens SingleContentDetailsActivity with the response text. execute must receive four strings
     * in this order: external app ID, external ID, notification title, notification body.
     */
    private class FunnyismObtainContentInfoPostRequestTask extends AsyncTask<String, String, String> {
        /**
         * Holds the status of the last response; it is left unset when the request fails before a
         * status is read.
         */
        private int httpResultCode;
        private String notificationTitle, notificationBody;
        /**
         * Reset to false in onPreExecute and set to true when the final URL after redirects
         * differs from the configured endpoint.
         */
        private boolean isRedirected;

        @Override
        protected void onPreExecute(){
            isRedirected = false;
        }

        @Override
        protected String doInBackground(String... getStrings){

            // Title and body are kept in fields because onPostExecute receives only the response
            // string.
            notificationTitle = getStrings[2];
            notificationBody = getStrings[3];

            // Doing this request in the background
            StringBuilder result = new StringBuilder();
            GetCuratedContentDetailsFromContentTableRequestModel getCuratedContentDetailsFromContenTableRequestModel = new GetCuratedContentDetailsFromContentTableRequestModel();
            getCuratedContentDetailsFromContenTableRequestModel.ExternalAppID = getStrings[0];
            getCuratedContentDetailsFromContenTableRequestModel.ExternalID = getStrings[1];
            // Both thumbnail sizes come from string resources that must hold plain decimal
            // integers; this parsing sits before the try, so a NumberFormatException is not caught
            // below.
            getCuratedContentDetailsFromContenTableRequestModel.thumbnailWidth = Integer.parseInt(getString(R.string.thumbnailWidth));
            getCuratedContentDetailsFromContenTableRequestModel.thumbnailHeight = Integer.parseInt(getString(R.string.thumbnailHeight));

            // The UTC adapter controls how any Date fields of the model are written into the JSON.
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            String getCuratedContentDetailsFromContenTableRequestModelString = gson.toJson(getCuratedContentDetailsFromContenTableRequestModel);

            String urlString = getString(R.string.get_content_info_from_push_webcall); // URL to call

            OutputStreamWriter outputStreamWriter;

            try {
                URL url = new URL(urlString);

                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                // Because redirects are followed, getURL later reports the final address, and the
                // redirect check compares against that address.
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // Connecting and reading each stop after 30 seconds, and a timeout falls into the
                // catch below.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Host", "webservice.example");

                urlConnection.connect();

                // setDoOutput(true) above is what allows the body to be written; closing the
                // writer flushes the JSON before the status is read.
                outputStreamWriter=new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(getCuratedContentDetailsFromContenTableRequestModelString);

                outputStreamWriter.close();

                // getResponseCode waits for the server's answer and is read before any attempt to
                // read the body.
                httpResultCode = urlConnection.getResponseCode();

                // The body is read only on a 200, and each line gets a trailing newline, so a
                // two-line reply "a", "b" becomes "a\nb\n".
                if (httpResultCode==HttpURLConnection.HTTP_OK){
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));

                    URL redirectUrl = urlConnection.getURL();
                    if(!redirectUrl.toString().equals(getString(R.string.get_content_info_from_push_webcall))) //verify the sent URL matches the returned URL to determine if redirected
                        isRedirected = true;

                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line + "\n");
                    }
                    bufferedReader.close();

                    System.out.println("" + result.toString());
                }
                else if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) { //unauthorized, return an empty result

                    return "";
                }
                else {
                    // Any other status leaves result empty, so the method returns "" as it does
                    // for 401, except that the status message is printed.
                    System.out.println(urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                //errors are ignored; whatever was read so far is returned
            }

            return result.toString();
        }

        /**
         * Runs on the main thread with the value returned by doInBackground, which may be empty;
         * request code 0 with FLAG_ONE_SHOT means a tap can deliver the intent only once.
         */
        @Override
        protected void onPostExecute(String resultString){

            //initiate click-worthy intent for the notification
            Intent intent = new Intent(getApplicationContext(), SingleContentDetailsActivity.class);
            intent.putExtra(EXTRA_MESSAGE, resultString);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

            //create sound for the notification
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            //build the notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationBody);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(notificationSound);

            //pulsing light notification properties
            notificationBuilder.setLights(Color.YELLOW, 300, 100);

            notificationBuilder.setContentIntent(resultPendingIntent);

            // Uses the same ID 0 as sendNotification, so it replaces any notification that method
            // posted.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody, String pushType, String imageIDString, String parentCommentIDString) {

        // Left unassigned in the MainActivity branch, which builds its own pendingIntent.
        PendingIntent resultPendingIntent; //initialized later

        Context context = getApplicationContext();
        // The three preferences are strings; missing values default to lights on, vibrate always,
        // and the system's default notification sound.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);

        //obtain the user's LED notification setting
        String notificationLightSetting = sharedPreferences.getString(context.getString(R.string.PREF_KEY_NOTIFY_LIGHT),"true");
        //obtain the user's vibrate notification setting
        String vibrateSetting = sharedPreferences.getString(context.getString(R.string.PREF_KEY_VIBRATE),this.getString(R.string.pref_vibrate_always));
        //obtain the user's actual ringtone link to feed back into a Notification object
        String ringtoneSetting = sharedPreferences.getString(context.getString(R.string.PREF_KEY_RINGTONE), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        // The ringer mode is read only when the vibrate preference is the only-on-silent value,
        // and it is checked at the moment the push arrives.
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // If pushType is non-empty but is neither the reply-comment value nor the upload-approved
        // value, and imageID is null, neither inner branch runs and no notification is shown.
        if(pushType != null && !pushType.isEmpty()) { //if a specific page is to be navigated to based on pushType

            if(pushType.equals(getString(R.string.pushNotificationType_replyComment))){
                //create the activity to be launched for Reply Comment notifications, with its parent back stack

                //Intent for the CommentsActivity
                Intent commentActivityIntent = new Intent(getApplicationContext(), CommentsActivity.class);
                commentActivityIntent.putExtra("imageID", imageIDString);
                commentActivityIntent.putExtra("parentCommentID", parentCommentIDString);

                // Create the TaskStackBuilder and add the intents, which inflates the back stack
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                // Places the parent activities declared for CommentsActivity beneath it, so Back
                // from the comments goes to them instead of leaving the app.
                stackBuilder.addNextIntentWithParentStack(commentActivityIntent);

                // Get the PendingIntent containing the entire back stack
                commentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The request code changes from one push to the next, and FLAG_CANCEL_CURRENT
                // cancels any earlier matching PendingIntent, so each notification keeps its own
                // imageID and parentCommentID.
                resultPendingIntent = stackBuilder.getPendingIntent((int)System.currentTimeMillis(), PendingIntent.FLAG_CANCEL_CURRENT); //the current time serves as the request code

                //create sound for the notification
                Uri notificationSound = Uri.parse(ringtoneSetting);

                //build the notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(resultPendingIntent);

                // Lights are set only when the preference is exactly "true"; the color and on/off
                // durations come from integer resources.
                if(notificationLightSetting.equals("true")){
                    notificationBuilder.setLights(getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightColorRGB), getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightOnMilliseconds), getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightOffMilliseconds));
                }

                if(vibrateSetting.equals(this.getString(R.string.pref_vibrate_always))) {
                    // The values alternate between wait and vibrate in milliseconds: wait 1 s,
                    // buzz 1 s, wait 1 s, buzz 1 s, then wait 1 s, which gives two one-second
                    // buzzes.
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    notificationBuilder.setVibrate(pattern);
                }
                else if(vibrateSetting.equals(this.getString(R.string.pref_vibrate_onlyOnSilent))) {
                    // With the only-on-silent setting, the pattern is added only when the ringer
                    // is fully silent, not in vibrate mode; any other preference value sets no
                    // pattern.
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        long[] pattern = {1000, 1000, 1000, 1000, 1000};
                        notificationBuilder.setVibrate(pattern);
                    }
                }

                //create the NotificationManager
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Registered on every push; calling it again with the same ID does not create
                    // a second channel.
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);

                    channel.setDescription(CHANNEL_DESCRIPTION);
                    notificationManager.createNotificationChannel(channel);
                }

                // ID 0 replaces any notification from this service that is still showing.
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }

            else if(pushType.equals(getString(R.string.pushNotificationType_uploadApproved)) || imageIDString != null){

                //initiate click-worthy intent for the notification
                Intent intent = new Intent(getApplicationContext(), SingleContentDetailsActivity.class);
                // SingleContentDetailsActivity gets the image ID here, while the AsyncTask sends
                // response text under the same key.
                intent.putExtra(EXTRA_MESSAGE, imageIDString);

                // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a second tap after
                // the first does nothing. A new code per push, as for replies, keeps an earlier
                // push's PendingIntent and its extras from being reused.
                resultPendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

                //create sound for the notification
                Uri notificationSound = Uri.parse(ringtoneSetting);

                //build the notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(resultPendingIntent);

                if(notificationLightSetting.equals("true")){
                    notificationBuilder.setLights(getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightColorRGB), getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightOnMilliseconds), getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightOffMilliseconds));
                }

                if(vibrateSetting.equals(this.getString(R.string.pref_vibrate_always))) {
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    notificationBuilder.setVibrate(pattern);
                }
                else if(vibrateSetting.equals(this.getString(R.string.pref_vibrate_onlyOnSilent))) {
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        long[] pattern = {1000, 1000, 1000, 1000, 1000};
                        notificationBuilder.setVibrate(pattern);
                    }
                }

                //create the NotificationManager
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);

                    channel.setDescription(CHANNEL_DESCRIPTION);
                    notificationManager.createNotificationChannel(channel);
                }

                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        }
        else {

            // With no pushType, a tap opens MainActivity with no extras.
            Intent intent = new Intent(this, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives all such pushes one shared
            // PendingIntent, updated in place each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            //create sound for the notification
            Uri notificationSound = Uri.parse(ringtoneSetting);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent);

            if(notificationLightSetting.equals("true")){
                notificationBuilder.setLights(getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightColorRGB), getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightOnMilliseconds), getApplicationContext().getResources().getInteger(R.integer.notificationPulseLightOffMilliseconds));
            }

            if(vibrateSetting.equals(this.getString(R.string.pref_vibrate_always))) {
                long[] pattern = {1000, 1000, 1000, 1000, 1000};
                notificationBuilder.setVibrate(pattern);
            }
            else if(vibrateSetting.equals(this.getString(R.string.pref_vibrate_onlyOnSilent))) {
                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    notificationBuilder.setVibrate(pattern);
                }
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);

                channel.setDescription(CHANNEL_DESCRIPTION);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
