/*
 * Listens for connectivity broadcasts and posts a notification warning that uploads may stall and
 * will retry when the active network type changes while uploads are queued. The last connected
 * type is kept in networkType between broadcasts. register and unregister attach the receiver to a
 * caller's context for CONNECTIVITY_ACTION.
 */
package com.pelterel.cloudstorage.Common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelterel.cloudstorage.R;

import net.gotev.uploadservice.UploadService;

/**
 * Monitors network state changes and notifies the user when the network changes during uploads
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private final String TAG = "NetworkStateReceiver";

    /**
     * Stays empty until the first connected broadcast, so the first connection never triggers a
     * notification.
     */
    private String networkType = "";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");
        if(intent.getExtras()!=null) {
            ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni=cm.getActiveNetworkInfo();
            if(ni!=null && ni.isConnectedOrConnecting()){
                Log.i(TAG, "Network "+ni.getTypeName()+" connected");
                // Notifies only on a real switch, e.g. WIFI to MOBILE with one queued upload.
                // Reconnecting on the same type, or changing type with an empty upload queue,
                // stays silent.
                if(!"".equals(networkType) && ni.getTypeName().equals(networkType) == false &&
                    UploadService.getTaskList().size() > 0){
                    sendNotification(context, "Cloud storage", "Network is unstable/changed, upload process maybe freeze, we will re-upload automatically");
                }
                // Recorded on every connection, whether or not a notification was sent.
                networkType = ni.getTypeName();
            }else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)){
                Log.d(TAG, "There's no network connectivity");
            }
        }

    }

    public void register(Context context){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getActionBroadcast());
        context.registerReceiver(this, intentFilter);
    }

    /**
     * Must follow a matching register on the same context, since Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    public void unregister(Context context){
        context.unregisterReceiver(this);
    }

    private void sendNotification(Context context, String title, String message){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.alert);
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        builder.setContentIntent(pendingIntent);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.cloud_storage_service_appicon);
        builder.setLargeIcon(icon);
        builder.setContentTitle(title);

        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // With a fixed id of 0, each new warning replaces the previous one instead of stacking.
        manager.notify(0, notification);
    }

    private String getActionBroadcast(){
        return ConnectivityManager.CONNECTIVITY_ACTION;
    }

}
