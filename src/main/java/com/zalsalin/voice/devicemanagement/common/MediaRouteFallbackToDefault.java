/*
 * Watches the MediaRouter's live audio routes between startObserving and stopObserving, and moves
 * the selection to the default route when the selected route is removed or disabled. Both the
 * callback and the check at start go through fallBackIfSelected, which acts only on the currently
 * selected route when it is not the default. When the system has no MediaRouter service,
 * startObserving does nothing. mObserving then never becomes true, so stopObserving never touches
 * the null router.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.media.MediaRouter;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;

/**
 * While observing, keeps the selected live audio route usable: when the selected route is removed
 * or becomes disabled (a Bluetooth headset that went away, for one), the default route (the
 * device's own speaker/earpiece) is selected.
 */
final class MediaRouteFallbackToDefault
{
    private static final String TAG = "MediaRouteFallback";

    private final NLog mLog;
    private final MediaRouter mMediaRouter;
    /**
     * Guarded by the instance lock; keeps addCallback and removeCallback paired one to one.
     */
    private boolean mObserving;

    private final MediaRouter.Callback mCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            fallBackIfSelected(info);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            // Only a change that leaves the route disabled triggers a fallback; other route
            // changes leave the selection alone.
            if (!info.isEnabled())
                fallBackIfSelected(info);
        }
    };

    MediaRouteFallbackToDefault(Context context, NLog log) {
        mLog = Objects.requireNonNull(log);
        mMediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    }

    /**
     * Starts observing the live audio routes. Observing twice is observing once.
     */
    synchronized void startObserving() {
        if (mObserving || mMediaRouter == null)
            return;

        mObserving = true;
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mCallback);
        // The callback only reports changes made after it is added, so a route that is already
        // disabled at start is handled here.
        MediaRouter.RouteInfo selected = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        if (selected != null && !selected.isEnabled())
            fallBackIfSelected(selected);
    }

    synchronized void stopObserving() {
        if (!mObserving)
            return;

        mObserving = false;
        mMediaRouter.removeCallback(mCallback);
    }

    private void fallBackIfSelected(MediaRouter.RouteInfo route) {
        MediaRouter.RouteInfo defaultRoute = mMediaRouter.getDefaultRoute();
        // The default route is never replaced by itself, and a removed or disabled route that
        // isn't the selected one is ignored.
        if (route == defaultRoute
                || mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO) != route)
            return;

        mLog.i(TAG, "Selected route '" + route.getName() + "' is gone, falling back to '" + defaultRoute.getName() + "'");
        mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, defaultRoute);
    }
}
