/*
 * A started service that runs InAppNotifier.checkAllNotifications once on a worker thread and then
 * stops itself. onStartCommand queues a check on a Handler after 1000 ms, or at once when started
 * by the restarter broadcast. The check starts the worker only when the application's launch
 * activity is not one of the five listed in buildAllowedActivities, and otherwise marks the work
 * done and stops. The stopped flag is shared between the worker and the main thread. onTaskRemoved
 * reads it to decide whether to broadcast to InAppNotificationRestarter so the check is retried.
 */
package com.norvotix.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import app.endgame.InAppNotifier;

import com.norvotix.activities.Application;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import com.norvotix.activities.baseGames.wpActivity;

import java.util.ArrayList;
import java.util.List;

public class InAppNotificationService extends Service {
    /**
     * volatile because the worker thread writes it and onTaskRemoved reads it on the main thread.
     */
    public volatile boolean stopped = false;
    public Handler handler;
    public Runnable checkRunnable;
    public Thread workerThread;
    public InAppNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopWorker();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long delay = 1000;

        if(intent != null && intent.getExtras() != null) {
            Bundle extra = intent.getExtras();
            // InAppNotificationRestarter sets this extra, which removes the one-second wait.
            if(extra.getBoolean("fromBroadcast", false)) delay = 0;
        }

        // Each start command replaces the handler and runnable fields, and stopWorker cancels only
        // the latest runnable.
        handler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                Application application = (Application) getApplication();

                // Note that the comparison is inverted from what the name suggests: a launch
                // activity found in the list stops the service, and any other launch activity
                // starts the worker.
                if (application != null && !buildAllowedActivities().contains(application.getLaunchActivity().getName())) {
                    runWorkerThread();
                }else{
                    stopped = true;
                    stopSelf();
                }

            }
        };

        handler.postDelayed(checkRunnable, delay);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // The queued check and worker are cancelled before stopSelf, so no new work starts after
        // the task is gone.
        stopWorker();
        stopSelf();

        // A broadcast is sent only if the work has not finished. The restarter then starts the
        // service with fromBroadcast set, so the check runs immediately.
        if(!stopped){
            Intent restartIntent = new Intent();
            restartIntent.setClass(this, InAppNotificationRestarter.class);
            sendBroadcast(restartIntent);
        }
    }

    public final void runWorkerThread(){
        // At most one worker runs at a time. A call while the thread is alive does nothing.
        if(workerThread == null || !workerThread.isAlive()){
            workerThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    InAppNotifier inAppNotifier = new InAppNotifier();
                    inAppNotifier.checkAllNotifications(getApplicationContext());
                    // The flag is set only after the check returns, then the service stops itself
                    // from the worker thread.
                    stopped = true;
                    stopSelf();
                }
            });

            workerThread.start();
        }
    }

    public final void stopWorker(){
        if(handler != null && checkRunnable != null) handler.removeCallbacks(checkRunnable);
        handler = null;
        checkRunnable = null;

        // interrupt only asks the thread to stop and does not force it to end.
        if(workerThread != null && workerThread.isAlive()) workerThread.interrupt();
        workerThread = null;
    }

    /**
     * Builds a new five-entry list on every call. Entries are compared by fully qualified class
     * name.
     */
    public final List<String> buildAllowedActivities(){
        List<String> allowActivities = new ArrayList<>();
        allowActivities.add(AbcActivity.class.getName());
        allowActivities.add(RulesActivity.class.getName());
        allowActivities.add(wpActivity.class.getName());
        allowActivities.add(YoutubePlayerActivity.class.getName());
        allowActivities.add(SplashActivity.class.getName());

        return allowActivities;
    }
}
