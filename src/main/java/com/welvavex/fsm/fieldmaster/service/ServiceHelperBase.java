package com.welvavex.fsm.fieldmaster.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Client side of the background providers: RunMethod runs the provider's RunTask off the UI
 * thread, one call at a time per provider in the order they were made, as a queued background
 * service would, and broadcasts the bundle it filled on the caller's action, with METHOD_EXTRA
 * (the task id) and EXCEPTION_RESULT_EXTRA (null on success). The broadcast is sent from the main
 * thread, so a screen that calls in onCreate and registers its receiver in onStart or onResume
 * gets it.
 */
public class ServiceHelperBase {

    public static final String METHOD_EXTRA = "METHOD_EXTRA";
    public static final String EXCEPTION_RESULT_EXTRA = "EXCEPTION_RESULT_EXTRA";
    public static final String RESULT_ACTION_EXTRA = "RESULT_ACTION_EXTRA";

    private static final ThreadFactory THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ServiceHelperBase");
            thread.setDaemon(true);
            return thread;
        }
    };

    /** One queue per provider class. */
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    protected final Context mContext;
    private final String mProviderClassName;
    private final String mIntentAction;

    public ServiceHelperBase(Context context, String providerClassName, String pintentosType) {
        mContext = context;
        mProviderClassName = providerClassName;
        mIntentAction = pintentosType;
    }

    public void RunMethod(final int taskId, final Bundle args) {
        final Bundle extras = args != null ? args : new Bundle();
        EXECUTORS.computeIfAbsent(mProviderClassName, name -> new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), THREADS)).execute(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    IServiceProvider provider = (IServiceProvider) Class.forName(mProviderClassName)
                            .getDeclaredConstructor().newInstance();
                    error = provider.RunTask(taskId, extras);
                } catch (RuntimeException e) {
                    Log.e("ServiceHelperBase", "task " + taskId + " failed", e);
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (ReflectiveOperationException e) {
                    Log.e("ServiceHelperBase", "no provider " + mProviderClassName, e);
                    error = e.toString();
                }
                final String result = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        broadcast(taskId, extras, result);
                    }
                });
            }
        });
    }

    private void broadcast(int taskId, Bundle extras, String error) {
        if (mIntentAction == null || mContext == null) {
            return;
        }
        extras.putInt(METHOD_EXTRA, taskId);
        // A provider may have written its own error into the bundle; keep it unless we have one.
        if (error != null || !extras.containsKey(EXCEPTION_RESULT_EXTRA)) {
            extras.putString(EXCEPTION_RESULT_EXTRA, error);
        }
        extras.putString(RESULT_ACTION_EXTRA, mIntentAction);
        Intent intent = new Intent(mIntentAction);
        intent.setPackage(mContext.getPackageName());
        intent.putExtras(extras);
        mContext.sendBroadcast(intent);
    }
}
