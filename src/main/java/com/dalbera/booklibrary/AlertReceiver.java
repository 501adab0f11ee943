/*
 * Receives a broadcast carrying a serialized Book and turns it into a high-priority reminder
 * notification. onReceive pulls the Book from the "DATA" bundle extra into the book field.
 * showNotification then reads that field for both the deep-link arguments and the notification id,
 * so it runs only after a non-null book has been stored. Tapping the notification opens
 * MainActivity at lendFragment with the book passed along. A missing or unreadable book is
 * reported to Crashlytics instead of showing anything.
 */
package com.dalbera.booklibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.navigation.NavDeepLinkBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalbera.booklibrary.room.Book;

import app.booksearch.Logger;

public class AlertReceiver extends BroadcastReceiver {

    /**
     * Set by onReceive and read by showNotification; it stays null if the extra is absent or the
     * cast fails.
     */
    private Book book = null;

    /**
     * title becomes the content title, text the content line and bigText the sub text shown beside
     * the app name.
     */
    private void showNotification(Context context, String title, String text, String bigText) {
        Bundle bundle = new Bundle();
        bundle.putString("fragment", "FragmentTabVerliehen");
        bundle.putSerializable("book", book);

        // Builds a PendingIntent that launches MainActivity and navigates its nav_graph to
        // lendFragment, with the bundle above as the destination's arguments.
        PendingIntent pendingIntent = new NavDeepLinkBuilder(context)
                .setComponentName(MainActivity.class)
                .setGraph(R.xml.nav_graph)
                .setDestination(R.id.lendFragment)
                .setArguments(bundle)
                .createPendingIntent();

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "lend_alerts")
                .setSmallIcon(R.drawable.ic_book_white)
                .setLargeIcon(bitmap)

                .setContentTitle(title)
                .setSubText(bigText)

                .setContentText(text);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager !=null){

            // From Android O on, a notification is shown only on a registered channel, so the
            // "lend_alerts" channel named in the builder is created here; creating it again with
            // the same id does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = context.getResources().getString(R.string.notification_channel_name);
                NotificationChannel channel = new NotificationChannel("lend_alerts", channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // The id is the lent-at time with its first character and last three characters cut
            // off, parsed as an int, e.g. "x1234567abc" gives 1234567; books whose trimmed times
            // differ get separate notifications, equal ones replace each other, and parseInt
            // throws if the remaining text is not a plain integer.
            notificationManager.notify(Integer.parseInt(book.getLentAtTime().substring(1, book.getLentAtTime().length()-3)), mBuilder.build());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data = intent.getBundleExtra("DATA");
        if(data != null){
            try{
                // If the entry is not a Book the cast throws; the error is logged and recorded,
                // and book keeps its earlier value.
                book = (Book) data.getSerializable("book");
            } catch (Exception e){
                Logger.error(this, " "+e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (book != null){
            showNotification(context, context.getString(R.string.book_reminder), book.getLentToName() + context.getString(R.string.has_to_return_here) + book.getTitle(), context.getString(R.string.deadline_past_due));
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Entry is null in AlertReceiver"));
        }
    }
}
