package com.mivorio.dev540217.app647124;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The static fields and receiver are shared by every subclass and instance, so only one receiver
 * is ever registered.
 */
public abstract class InterstitialHelperBase {
    static AudioItem currentItem;
    static boolean pendingItemUpdate, active;
    static Context appContext;

    private Runnable pendingAction;
    private static AudioServiceReceiver receiver;

    boolean available = true;
    protected abstract int getState();
    protected abstract boolean isLoaded();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isReadyToShow(Activity activity);

    protected abstract void load();
    protected void onDismissed() {}

    /**
     * Runs the pending action if the ad is loaded or showing, then
     * notifies the ad manager.
     */
    protected final void releaseOnPause() {
        if (getState() == AdState.LOADED || getState() == AdState.SHOWING)
            runPendingAction();
        AdManager.requestDismissed();
    }

    /**
     * Runs the pending action if the ad is showing, then notifies the
     * ad manager.
     */
    protected final void releaseOnStop() {
        if (getState() == AdState.SHOWING)
            runPendingAction();
        AdManager.requestDismissed();
    }

    /**
     * Shows the interstitial ad. The pending action is run right away when
     * there is no ad, the ad is not ready or it cannot be shown.
     * @param act parent Activity
     * @param pendingAction action to be run once the ad is done with
     * @return the result of canShow()
     */
    public final boolean show(Activity act, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        // runPendingAction clears the action, so it runs at most once even when both branches
        // fire. In that case requestDismissed is called twice, and canShow is still called when
        // the state is NONE.
        if (getState() == AdState.NONE) {
            runPendingAction();
            AdManager.requestDismissed();
        }
        boolean shown = canShow(act);
        if (!shown || getState() == AdState.NOT_READY) {
            runPendingAction();
            AdManager.requestDismissed();
        }
        return shown;
    }

    /**
     * Runs the pending action, if any, and then clears it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    static void registerReceiver(Context context) {
        // Prevents a second registration.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Unregistering a receiver that is not registered with this context throws
                // IllegalArgumentException. The field is cleared either way so a later
                // registerReceiver works.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String s = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                // The STATE extra must name a PlaybackState constant; a missing or unknown one is
                // ignored.
                if (s == null)
                    return;
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(s);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch(state) {
                    case Paused:
                        // Only a pause applies a pending item. The flag is then cleared so later
                        // pauses leave currentItem alone.
                        if (pendingItemUpdate) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev540217.app647124.extra.CURRENT_ITEM");
                            pendingItemUpdate = false;
                        }
                        break;
                }
            }
        }
    }
}
