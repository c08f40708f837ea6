/*
 * Hands out a RequestManager for any Context. A FragmentActivity on the main thread gets its own
 * manager, tied to its lifecycle and kept in a map keyed by that Lifecycle. Every other case
 * shares one application-wide manager that is built lazily; that includes an Application, a
 * wrapper with no reachable activity, or any call off the main thread. get(Context) unwraps
 * ContextWrappers until it reaches a FragmentActivity or gives up. get(FragmentActivity)
 * registers the activity with the connectivity factory chosen in the constructor, then looks up
 * or creates the per-lifecycle manager.
 */
package com.bumptech.glide.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

import unnamed.EmptyTreeNode;
import unnamed.Lifecycle;
import unnamed.Log;
import unnamed.LifecycleRemovalListener;
import unnamed.ConnectivityFlags;
import unnamed.ConnectivityMonitorFactory;
import unnamed.NetworkConnectivityMonitorFactory;
import unnamed.NullConnectivityMonitorFactory;
import unnamed.RequestManager;
import unnamed.RequestManagerFactory;
import unnamed.RequestManagerFragmentMap;
import unnamed.RequestManagerTreeNodeFactory;
import unnamed.Util;

public final class RequestManagerRetriever implements Handler.Callback {
    /**
     * Static, so every instance's fragment map is built from the same factory object.
     */
    public static final RequestManagerFactory DEFAULT_FACTORY = new RequestManagerFactory(
            3);
    public final ConnectivityMonitorFactory connectivityMonitorFactory;
    /**
     * Volatile so that the double-checked locking in get(Context) publishes a fully built manager to other
     * threads.
     */
    public volatile RequestManager applicationManager;
    public final RequestManagerFragmentMap requestManagerFragmentMap = new RequestManagerFragmentMap(
            RequestManagerRetriever.DEFAULT_FACTORY);

    public RequestManagerRetriever() {
        ConnectivityMonitorFactory connectivityMonitorFactory;
        // Both flags must be true to get network monitoring; if either is false, the
        // NullConnectivityMonitorFactory is used instead.
        if (!ConnectivityFlags.hasNetworkPermission || !ConnectivityFlags.hasAccessNetworkState) {
            connectivityMonitorFactory = new NullConnectivityMonitorFactory(18);
        } else {
            connectivityMonitorFactory = new NetworkConnectivityMonitorFactory();
        }
        this.connectivityMonitorFactory = connectivityMonitorFactory;
    }

    /**
     * Follows the base-context chain recursively and returns null when it ends without an
     * Activity, for example with an Application context.
     */
    public static Activity findActivity(Context context) {
        if ((context instanceof Activity)) {
            return (Activity) context;
        }
        if ((context instanceof ContextWrapper)) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public final RequestManager get(
            Context context) {
        if (context == null) {
            Log.warn("You cannot start a load on a null Context");
            return null;
        }
        // Off the main thread, or for an Application, this block is skipped, so such loads always
        // get the shared manager and never bind to an activity lifecycle.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!(context instanceof Application)) {
                if ((context instanceof FragmentActivity)) {
                    return get((FragmentActivity) context);
                }
                if ((context instanceof ContextWrapper)) {
                    ContextWrapper wrapper = (ContextWrapper) context;
                    // Recurses into the base context only when that context has an application
                    // context; otherwise it falls through to the shared manager.
                    if (wrapper.getBaseContext().getApplicationContext() != null) {
                        return get(wrapper.getBaseContext());
                    }
                }
            }
        }
        // The first check avoids taking the lock once the manager exists; the second, inside the
        // lock, stops two threads from each building one.
        if (this.applicationManager == null) {
            synchronized (this) {
                if (this.applicationManager == null) {
                    com.bumptech.glide.a glide = com.bumptech.glide.a.a(
                            context.getApplicationContext());
                    RequestManagerTreeNodeFactory requestManagerFactory = new RequestManagerTreeNodeFactory(
                            9);
                    EmptyTreeNode emptyTreeNode = new EmptyTreeNode();
                    Context applicationContext = context.getApplicationContext();
                    // The shared manager is built on an EmptyTreeNode and the application context,
                    // so no activity lifecycle owns it.
                    RequestManager requestManager = new RequestManager(glide, requestManagerFactory,
                            emptyTreeNode, applicationContext);
                    this.applicationManager = requestManager;
                }
            }
        }
        return this.applicationManager;
    }

    public final RequestManager get(
            FragmentActivity fragmentActivity) {
        // A background caller is redirected to the application-wide manager, the same as in get(Context).
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return get(fragmentActivity.getApplicationContext());
        }
        // Returns null instead of attaching to a dead lifecycle, so callers must handle a null
        // result.
        if (fragmentActivity.isDestroyed()) {
            Log.warn("You cannot start a load for a destroyed activity");
            return null;
        }
        this.connectivityMonitorFactory.register(
                fragmentActivity);
        Activity activity = findActivity(fragmentActivity);
        // True when no Activity is found or the activity is not finishing; only a newly created
        // manager is affected, through onStart below.
        boolean isActivityVisible = activity == null || !activity.isFinishing();
        com.bumptech.glide.a glideObject = com.bumptech.glide.a.a(
                fragmentActivity.getApplicationContext());
        Lifecycle lifecycle = fragmentActivity.getLifecycle();
        FragmentManager supportFragmentManager = fragmentActivity.getSupportFragmentManager();
        RequestManagerFragmentMap map = this.requestManagerFragmentMap;
        HashMap requestManagers = (HashMap) map.requestManagers;
        Util.assertMainThread();
        Util.assertMainThread();
        // Keying by Lifecycle makes repeated calls for the same activity return the same manager,
        // and an existing one is returned without being started again.
        RequestManager requestManager = (RequestManager) requestManagers.get(lifecycle);
        if (requestManager == null) {
            // One request manager per lifecycle, started at once unless the activity is finishing
            LifecycleLifecycle lifecycleWrapper = new LifecycleLifecycle(lifecycle);
            RequestManagerTreeNodeFactory treeNode = new RequestManagerTreeNodeFactory(map, supportFragmentManager);
            RequestManager created = new RequestManager(glideObject, lifecycleWrapper, treeNode, fragmentActivity);
            requestManagers.put(lifecycle, created);
            // The listener is given the map and the exact lifecycle key the new manager was stored
            // under.
            lifecycleWrapper.k(new LifecycleRemovalListener(map, lifecycle));
            if (isActivityVisible) {
                created.onStart();
            }
            return created;
        }
        return requestManager;
    }

    @Override
    public final boolean handleMessage(
            Message message) {
        return false;
    }
}
