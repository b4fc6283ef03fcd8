/*
 * Shows a rotating reminder notification each time this receiver gets a broadcast. onReceive
 * rebuilds four title and subtitle pairs, reads the next index from shared preferences, passes
 * that pair to showNotification, then stores the following index. Tapping the notification opens
 * LaunchActivity.
 */
package com.evnonex.bodystyleforman.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationAlarmReceiver extends BroadcastReceiver 
{
	List<String> titles;
	List<String> subtitles;
	/**
	 * Starts at 0 in each new receiver object, and notify with an id already on screen replaces
	 * that notification.
	 */
	int notificationId;
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {   
    	try{
	    	 // The lists are rebuilt on every broadcast, so they always hold exactly four entries
	    	 // each.
	    	 titles = new ArrayList<String>();
	    	 subtitles = new ArrayList<String>();
	    	 
	   	     addTitles();
	   	     addSubtitles();

	   	    SharedPreferences preferences = context.getSharedPreferences("notification_count", Context.MODE_PRIVATE);
	   	    // Defaults to 0 on first run; a stored value of 4 or more would make get throw and
	   	    // land in the catch below, leaving the value unchanged.
	   	    int counter = preferences.getInt("notification_count", 0);
	   	    
	   	    receiverContext = context;
			// Subtitles are read at the same index, so both lists must stay the same length and
			// order.
			showNotification(context,titles.get(counter),subtitles.get(counter));
				
			// Cycle through the messages, wrapping back to the first after the last one
			if (counter == titles.size()-1)
				preferences.edit().putInt("notification_count",0).commit();
			else
				preferences.edit().putInt("notification_count",counter+1) .commit();
    	}catch(Exception ex){
    		// Any failure here is only reported as a toast, and the stored index is not advanced.
    		Toast.makeText(context, "There was an error somewhere, but we still received an alarm" , Toast.LENGTH_SHORT).show();
    		ex.printStackTrace();
    	}   		   
     }
     Context receiverContext;

    public void showNotification(Context context, String title, String subtitle)
	{			
		Intent intent =  new Intent(context, LaunchActivity.class);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.receiver_notification);
		remoteView.setTextViewText(R.id.textView2, title);
		remoteView.setTextViewText(R.id.textView3, subtitle);
				
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.mipmap.appicon)
		.setContentTitle("Content Title")
		.setContentText("Content Text")
		.setContent(remoteView)
		.setAutoCancel(true)
		.setPriority(Notification.PRIORITY_MIN)
		.setContentIntent(pendingIntent);
		
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId++, builder.build());
	}
    
    /**
     * Entry i pairs with title i from addTitles, e.g. index 3 gives "Beautiful stickers!" with
     * "Try now..".
     */
    public void addSubtitles()
    {
        subtitles.add("Get the best look..");
        subtitles.add("Start applying..");
        subtitles.add("Have a look..");
        subtitles.add("Try now..");
    }
    
    public void addTitles()
    {
    	titles.add("Try new templates!");
    	titles.add("New stickers!");
    	titles.add("New templates!");
    	titles.add("Beautiful stickers!");
    }
    
}
