/*
 * Builds and posts the agenda reminder notification when an alarm scheduled by AgendaAlarmService
 * fires, using the item and start time carried in the broadcast extras.
 */
package me.welretor.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.welretor.R;
import me.welretor.ibeacon.ShowupAndShowItemActionActivity;
import me.welretor.model.Item;
import me.welretor.ui.util.UIUtils;

/**
 * Handles receiving the broadcast when the alarm expires.
 */
public class AgendaAlarmReceiver extends BroadcastReceiver{

    /**
     * Extra keys shared with AgendaAlarmService: the serialized item and its start time in epoch
     * milliseconds.
     */
    public static final String ALARM_KEY_BUSINESS = "business";
    public static final String ALARM_KEY_TIME = "time";

    /**
     * We get the business id and start date and create a notification with the details
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The item extra must be present, and its id must parse as an int, because the id is used
        // below as both the request code and the notification id.
        Item item = (Item) intent.getSerializableExtra(ALARM_KEY_BUSINESS);

        String businessId = item.getId();
        String name = item.getName();
        // A missing time defaults to 0, which formats as the epoch instant in the local time zone.
        // The text is the localized starts-at string, a space, then the short time in the default
        // locale.
        long time = intent.getLongExtra(ALARM_KEY_TIME, 0);
        String timeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(new Date(time));
        timeString = context.getResources().getString(R.string.starts_at) + " " + timeString;

        Intent notificationIntent = ShowupAndShowItemActionActivity.createIntent(context, businessId, true);
        // The same PendingIntent opens the item screen on tap and backs the check-in action.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(businessId), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder agendaNotificationBuilder = new NotificationCompat.Builder(context);
        agendaNotificationBuilder.setSmallIcon(R.drawable.ic_stat_agenda)
                                .setColor(UIUtils.getPrimaryColor(context))
                                .setLargeIcon(UIUtils.getAppIconAsBitmap(context))
                                .setContentTitle(name)
                                .setContentText(timeString)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent)
                                .addAction(R.drawable.ic_check, context.getResources().getString(R.string.check_in), contentIntent);

        Notification agendaNotification = agendaNotificationBuilder.build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the notification id is the item id, a repeat alarm for the same item replaces
        // the previous notification, and AgendaAlarmService can cancel it by that id.
        nm.notify(Integer.parseInt(businessId), agendaNotification);
    }


}
