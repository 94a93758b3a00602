// Stand-in for the bundled marketing SDK's obfuscated push-notification builder (b.b.a_2): written from its caller (DorderiaIntentService); a tap opens DorderiaActivity with the campaign id, as that activity reads it.

package b.b;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorderia.DorderiaActivity;
import com.dorderia.errors.MktoException;

import org.json.JSONObject;

public class a_2 {

    private static final String CHANNEL = "dorderia";

    /** The push message's fields are not read here; the notification carries its campaign id. */
    public a_2(JSONObject push) {
    }

    /** Shows the campaign's notification, titled with the app's name. */
    public void a(Context context, long campaignId) throws MktoException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            throw new MktoException("No notification service");
        }
        Intent tap = new Intent(context, DorderiaActivity.class)
                .putExtra("mkto.campaignId", campaignId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(context, (int) campaignId, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentIntent(content)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Dorderia", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL);
        }
        manager.notify((int) campaignId, builder.build());
    }
}
