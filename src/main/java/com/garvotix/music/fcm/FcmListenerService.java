/*
 * Turns Firebase data messages into a system notification and passes new registration tokens on.
 * onMessageReceived reads ids from the payload and drops messages that have no id or whose id this
 * service instance has already seen. It then builds the notification through createNotification,
 * choosing the tap target by the type key. An attachment adds either a downloaded picture or play
 * and pause actions that drive MediaBrowserService through start intents, with the track URL
 * handed over via Prefs. After posting, delivery is reported through API.deliveryMsg; any
 * exception logs and ends handling of that message.
 */
package com.garvotix.music.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garvotix.music.R;
import com.garvotix.music.core.analytics.Analytics;
import com.garvotix.music.core.data.legacy.Prefs;
import com.garvotix.music.core.data.legacy.api.API;
import com.garvotix.music.core.fcm.MediaBrowserService;
import com.garvotix.music.core.ui.ActivityMain;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

public class FcmListenerService extends FirebaseMessagingService {

    public static Prefs prefs = KoinJavaComponent.get(Prefs.class);
    private static final String NOTIFICATION_CHANNEL_ID = "channel_push_notifications";

    /**
     * A fixed id, so each posted notification replaces the previous one from this service.
     */
    private static int NOTIFICATION_ID = 2;
    /**
     * Separate request codes keep the tap target and the action button as distinct PendingIntents
     * even though both wrap the same Intent, so their different flags do not affect each other.
     */
    private static int REQUEST_CODE_CLICK = 0;
    private static int REQUEST_CODE_ACTION = 1;
    private static final String NOTIFICATION_KEY_TYPE = "type";
    private static final String NOTIFICATION_KEY_TITLE = "title";
    private static final String NOTIFICATION_KEY_BODY = "body";
    private static final String NOTIFICATION_KEY_DATA = "data";
    private static final String NOTIFICATION_KEY_TRACK_ID = "trackId";
    private static final String NOTIFICATION_KEY_MESSAGE_ID = "message_id";
    private static final String NOTIFICATION_KEY_ATTACHMENT = "attachment";

    public static final String EXTRA_SELECTION_ID = "EXTRA_SELECTION_ID";
    public static final String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
    public static final String EXTRA_TRACK_ID = "EXTRA_TRACK_ID";
    public static final String EXTRA_PUSHID = "EXTRA_PUSHID";

    private static final String NOTIFICATION_TYPE_SHOW_MESSAGE = "showMessage";
    private static final String NOTIFICATION_TYPE_OPEN_COLLECTION = "openCollection";
    private static final String NOTIFICATION_TYPE_OPEN_ALBUM = "openAlbum";

    /**
     * Application context from Koin, used to load string resources.
     */
    public static Context context = KoinJavaComponent.get(Context.class);

    /**
     * Kept in memory per service instance, so a duplicate is caught only while this instance
     * lives; entries are never removed.
     */
    HashSet<String> receivedMessages = new HashSet<>();

    public FcmListenerService() {
    }

    @Override
    public void onNewToken(String token) {
        // The token is marked unsent before registration is started for it.
        prefs.setGCMToken(token);
        prefs.setGCMTokenSended(false);
        RegistrationJobIntentService.startRegistration(getApplicationContext(), prefs);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String messageId = data.get(NOTIFICATION_KEY_MESSAGE_ID);
        String type = data.get(NOTIFICATION_KEY_TYPE);
        String attachment = data.get(NOTIFICATION_KEY_ATTACHMENT);
        int eId = 0;
        int tId = 0;
        // Both ids share one try block, so a bad data value also leaves the track id at 0: data
        // "x" with trackId "7" gives eId 0 and tId 0. A missing key counts as 0.
        try {
            String idString = data.get(NOTIFICATION_KEY_DATA);
            if (idString == null) {
                idString = "0";
            }
            eId = Integer.parseInt(idString);
            String trackString = data.get(NOTIFICATION_KEY_TRACK_ID);
            if (trackString == null) {
                trackString = "0";
            }
            tId = Integer.parseInt(trackString);
        } catch (Exception e) {
            // an id that does not parse is left at zero
        }

        // This check runs before analytics, so messages without an id are neither counted nor
        // shown.
        if (messageId == null || receivedMessages.contains(messageId)) {
            return;
        }
        receivedMessages.add(messageId);

        // Counted before the title check, so an untitled message is recorded as received even
        // though nothing is shown or reported as delivered.
        Analytics.Notification.INSTANCE.receive();

        try {
            String title = data.get(NOTIFICATION_KEY_TITLE);
            String text = data.get(NOTIFICATION_KEY_BODY);
            if (title == null) return;

            NotificationCompat.Builder notificationBuilder = createNotification(this);

            notificationBuilder.setContentTitle(title).setContentText(text);
            // The type chooses the tap target. An unknown or missing type still gets a
            // notification with title and text, but no tap intent.
            if (NOTIFICATION_TYPE_SHOW_MESSAGE.equals(type)) {
                if (text != null)
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                // With an mp3 attachment, the message gets the playback buttons added below
                // instead of an activity to open.
                if (attachment == null || !attachment.contains(".mp3")) {
                    Intent intent =
                            new Intent("ACTION_START_FROM_FIREBASE_NOTIFICATION",
                                    Uri.EMPTY, this, ActivityMain.class);
                    intent.putExtra(EXTRA_PUSHID, messageId);
                    PendingIntent pendingIntentNoty = PendingIntent.getActivity(this, REQUEST_CODE_CLICK,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntentNoty);
                    // The button label is the push_open string formatted with the app name.
                    notificationBuilder.addAction(0, String.format(context.getString(R.string.push_open), context.getString(R.string.app_name)),
                            PendingIntent.getActivity(this, REQUEST_CODE_ACTION,
                                    intent, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            } else if (NOTIFICATION_TYPE_OPEN_COLLECTION.equals(type)) {
                if (text != null)
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                // A collection needs a nonzero id and a body; otherwise the method returns before
                // notifying or reporting delivery.
                if (eId == 0 || text == null) return;
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
                Intent intent =
                        new Intent("ACTION_START_FROM_FIREBASE_NOTIFICATION",
                                Uri.EMPTY, this, ActivityMain.class);
                intent.putExtra(EXTRA_SELECTION_ID, eId);
                intent.putExtra(EXTRA_PUSHID, messageId);
                // CLEAR_TOP brings an existing ActivityMain forward and removes the activities
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A track id is added only when one was sent, so 0 never reaches the intent.
                if (tId != 0) {
                    intent.putExtra(EXTRA_TRACK_ID, tId);
                }
                PendingIntent pendingIntentNoty = PendingIntent.getActivity(this, REQUEST_CODE_CLICK,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntentNoty);
                notificationBuilder.addAction(0, context.getString(R.string.push_fo_to_selection),
                        PendingIntent.getActivity(this, REQUEST_CODE_ACTION,
                                intent, PendingIntent.FLAG_CANCEL_CURRENT));
            } else if (NOTIFICATION_TYPE_OPEN_ALBUM.equals(type)) {
                if (text != null)
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                // Same rules as for collections, but the id is sent as EXTRA_ALBUM_ID.
                if (eId == 0 || text == null) return;
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
                Intent intent =
                        new Intent("ACTION_START_FROM_FIREBASE_NOTIFICATION",
                                Uri.EMPTY, this, ActivityMain.class);
                intent.putExtra(EXTRA_ALBUM_ID, eId);
                intent.putExtra(EXTRA_PUSHID, messageId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (tId != 0) {
                    intent.putExtra(EXTRA_TRACK_ID, tId);
                }
                PendingIntent pendingIntentNoty = PendingIntent.getActivity(this, REQUEST_CODE_CLICK,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntentNoty);
                notificationBuilder.addAction(0, context.getString(R.string.push_go_to_album),
                        PendingIntent.getActivity(this, REQUEST_CODE_ACTION,
                                intent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            if (attachment != null) {

                // Extensions are matched anywhere in the string, not only at its end. A picture
                // replaces any BigTextStyle set above; if the download fails, the text style
                // stays.
                if (attachment.contains(".png") || attachment.contains(".jpeg") || attachment.contains(".jpg")) {
                    Bitmap attaimage = getBitmapFromURL(attachment);
                    if (attaimage != null) {
                        NotificationCompat.Style big_style = new NotificationCompat.BigPictureStyle()
                                .bigPicture(attaimage);
                        notificationBuilder.setStyle(big_style);
                    }
                } else if (attachment.contains(".mp3")) {

                    // Stored before the service is started, because MediaBrowserService reads the
                    // URL when it is constructed.
                    prefs.setUrlTrack(attachment);
                    String downloadPlayClickAction = MediaBrowserService.ACTION_PLAY;
                    String pauseClickAction = MediaBrowserService.ACTION_PAUSE;
                    int actionResId = android.R.drawable.ic_media_play;
                    int pauseResId = android.R.drawable.ic_media_pause;

                    Intent downloadPlayService = new Intent(context, MediaBrowserService.class);
                    downloadPlayService.setAction(downloadPlayClickAction);
                    Intent pauseService = new Intent(context, MediaBrowserService.class);
                    pauseService.setAction(pauseClickAction);
                    PendingIntent pendingIntent = PendingIntent.getService(this, 1, downloadPlayService,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent pauseIntent = PendingIntent.getService(this, 2, pauseService,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    String play = "";
                    String pause = "";
                    // Below API 21 the button labels stay empty and only the icons are given.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        play = "play";
                        pause = "pause";
                    }
                    notificationBuilder.addAction(actionResId, play, pendingIntent)
                            .addAction(pauseResId, pause, pauseIntent);
                    // Dismissing the notification sends ACTION_STOP, which releases the player.
                    notificationBuilder.setDeleteIntent(getDeleteIntent());
                    // Started with no action, so onStartCommand matches nothing. This only creates
                    // the service, which begins preparing the track before Play is tapped.
                    startService(new Intent(this, MediaBrowserService.class));
                }
            }


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            // Reported only after a notification was posted; early returns and exceptions skip it.
            API.deliveryMsg(messageId);
        } catch (Exception e) {
            // Any exception is logged, and the message is then not reported as delivered.
            Timber.e(e);
        }
    }

    /**
     * Builds the common base for every push: channel, small and large icon, accent colour,
     * auto-cancel, and default sound and lights. The large icon depends on API level: the welcome
     * logo from API 24, the notification drawable from API 21, and a bitmap resource below that.
     */
    NotificationCompat.Builder createNotification(Context context) {
        createNotificationChannel();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        Bitmap image;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            image = drawableToBitmap(context.getResources().getDrawable(R.drawable.auth_welcome_logo));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                image = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_notification));
            } else {
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.large_icon_api_16);
            }
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_noty_playing);
        if (image != null) notificationBuilder.setLargeIcon(image);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.light_colorAccent));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        return notificationBuilder;

    }

    /**
     * Channels exist only from API 26. The channel is created before each notification so that the
     * builder's channel id is registered; creating it again with the same id does not reset the
     * user's settings for it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel_push);
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Downloads and decodes the image on the calling thread. It returns null on an I/O failure,
     * and decodeStream also returns null for data it cannot decode, so callers must check for
     * null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            return null;

        }
    }

    /**
     * CANCEL_CURRENT replaces any earlier delete intent, so each notification gets a fresh one.
     */
    protected PendingIntent getDeleteIntent() {
        Intent intent = new Intent(this, MediaBrowserService.class);
        intent.setAction(MediaBrowserService.ACTION_STOP);
        return PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
