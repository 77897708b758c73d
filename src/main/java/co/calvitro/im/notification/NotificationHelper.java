package co.calvitro.im.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.objects.ChatMessage;

import java.util.ArrayList;

/**
 * Process-wide singleton that folds every unread message into one notification under a single
 * fixed id, so each update replaces the previous one.
 */
public class NotificationHelper {
    private static final int notif_id = 11;
    private static NotificationHelper nHelper;
    private static NotificationManager nMgr;
    private static final Object syncObject = new Object();
    private static String notif_msg;
    private static String notif_title;
    private static int notif_icon;
    private static PendingIntent intent;
    private static ArrayList<ChatMessage> unreadMsgs = new ArrayList<>();
    Handler handler = new Handler();
    /**
     * Runs on the handler's thread; the title and text preferences are format strings that receive
     * the unread count, e.g. three queued messages give a count of 3.
     */
    Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            int unreadMessages = unreadMsgs.size();
            String title = String.format(notif_title, unreadMessages);
            String msg = String.format(notif_msg, unreadMessages);

            Notification notif = new NotificationCompat.Builder(context)
                    .setTicker(msg)
                    .setContentIntent(intent)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setSmallIcon(notif_icon)
                    .build();
            // Sound and vibration are OR-ed into the defaults after build, so lights stay on
            // whatever these preferences say.
            if (useSound) {
                notif.defaults |= Notification.DEFAULT_SOUND;
            }
            if (useVibration) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }
            nMgr.notify(notif_id, notif);
        }
    };
    private Context context;
    private boolean useSound;
    private boolean useVibration;

    /**
     * Prefers the external launch action and falls back to this app's own action when the launcher
     * icon is enabled or nothing resolves the external one.
     */
    private NotificationHelper(Context ctx) {
        synchronized (syncObject) {
            this.context = ctx;
            Intent i = new Intent("com.dalsanex.hideitpro.launch");
            if (Utils.launcher_icon_enabled(ctx)) {
                i = new Intent("co.calvitro.im.launch");
            } else {
                try {
                    ComponentName cmp = i.resolveActivity(ctx.getPackageManager());
                    if (cmp == null) {
                        i = new Intent("co.calvitro.im.launch");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i.putExtra("fromNotification", true);
            i.putExtra("fromSwap", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 10 is fixed, so every call produces the same PendingIntent slot; with
            // no PendingIntent flags a shown notification's intent stays valid.
            intent = PendingIntent.getActivity(ctx, 10, i, 0);
            nMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            updateNotificationSpecs();
        }
    }

    /**
     * Not synchronized: two threads seeing null at once can each build an instance, and the later
     * one replaces the static fields.
     */
    public static NotificationHelper getInstance(Context ctx) {
        if (nHelper == null) {
            nHelper = new NotificationHelper(ctx);
        }
        return nHelper;
    }

    /**
     * The message is queued even when muted, so it still counts toward the next unmuted
     * notification.
     */
    public void notify(ChatMessage message, boolean muted) {
        unreadMsgs.add(message);
        if (!muted)
            waitAndNotify();
    }

    /**
     * Debounce: every call cancels anything pending and restarts a one-second wait, so a burst of
     * messages posts a single notification.
     */
    public void waitAndNotify() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(notifyRunnable, 1000);
    }

    /**
     * Cancels a pending post first so a notification cannot reappear after the list has been
     * emptied.
     */
    public void clearNotifications() {
        handler.removeCallbacksAndMessages(null);
        unreadMsgs.clear();
        nMgr.cancel(notif_id);
    }

    /**
     * Must be called again after the notification preferences change; the cached values are
     * otherwise only read in the constructor.
     */
    public void updateNotificationSpecs() {
        PrefManager prefs = PrefManager.getInstance(context);
        notif_msg = prefs.getNotificationText();
        notif_title = prefs.getNotificationTitle();
        notif_icon = prefs.getNotificationIcon();
        useSound = prefs.useSoundInNotifcation();
        useVibration = prefs.useVibrationInNotification();
    }

    /**
     * Returns the live list, so changes made by the caller affect the next notification count.
     */
    public ArrayList<ChatMessage> getUnreadMsgs() {
        Utils.log("DevLog", "unread message size:"+unreadMsgs.size());
        return unreadMsgs;
    }

    /**
     * After this, getInstance builds a fresh instance; a pending post is cancelled, and its
     * messages stay queued for the next notification.
     */
    public void releaseMemory() {
        handler.removeCallbacksAndMessages(null);
        nHelper = null;
        context = null;
        nMgr = null;
    }
}
