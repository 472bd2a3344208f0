/*
 * Single application-wide timer, keyed by an integer type of which only 2 is used, that stays
 * active for five minutes after startTimer. startTimer stores an expiry on the elapsedRealtime
 * clock and posts a delayed what=1 message. stopTimer drops the expiry and posts such a message at
 * once. Screen-off and user-present broadcasts post what=2, which drops all timers. Map changes
 * run under the instance monitor. The screen receiver stays registered only while the map exists
 * and is unregistered when the map empties.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PauseTimer implements Handler.Callback {
    private static PauseTimer instance = null;

    private final Context      context;
    private final Handler      handler;
    private Map<Integer, Long> expiries        = null;
    private Map<Integer, Set<ScrollablePanel>> listeners      = null;
    private BroadcastReceiver screenReceiver = null;

    private PauseTimer(Context context) {
        this.context = context.getApplicationContext();
        // The Handler binds to the looper of the thread that first calls getInstance, so that
        // thread must have one, and all messages are handled there.
        this.handler = new Handler(this);
    }

    public static synchronized PauseTimer getInstance(Context context) {
        if (instance == null) {
            instance = new PauseTimer(context);
        }

        return instance;
    }

    @SuppressLint("UseSparseArrays")
    public synchronized void startTimer() {
        long expiryTime = SystemClock.elapsedRealtime() + 300000;
        if (expiries == null) {
            expiries   = new HashMap<>(2);
        }

        // Calling startTimer again overwrites the expiry, so the earlier delayed message finds a
        // later expiry in case 1 and leaves the timer in place.
        expiries.put(2, expiryTime);
        final Message msg = handler.obtainMessage(1);
        msg.arg1 = 2;
        handler.sendMessageDelayed(msg, 300000);

        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(screenReceiver, intentFilter);
        }
    }

    public synchronized void stopTimer() {
        if (expiries != null) {
            expiries.remove(2);
        }

        // The key is already gone, so case 1 sees a null expiry and calls removeTimer, which
        // unregisters the screen receiver if no timers remain.
        final Message msg = handler.obtainMessage(1);
        msg.arg1 = 2;
        handler.sendMessage(msg);
    }

    public synchronized boolean isActive() {
        if (expiries != null) {
            Long expiryTime = expiries.get(2);
            // Activity is judged by the stored expiry rather than by map presence, so this turns
            // false at the deadline even before the expiry message is handled.
            if ((expiryTime != null) &&
                (SystemClock.elapsedRealtime() < expiryTime)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        final int handlerMethodType = msg.what;
        final int expirationType = msg.arg1;

        // 1: drop the timer named in arg1 once it has expired, 2: drop all timers
        switch (handlerMethodType) {
            case 1:
                if (expiries != null) {
                    Long expiryTime = expiries.get(expirationType);
                    if ((expiryTime == null) ||
                        (SystemClock.elapsedRealtime() >= expiryTime)) {

                        removeTimer(expirationType);
                    }
                }
                return true;

            case 2:
                if (expiries != null) {
                    // Keys are copied first because removeTimer removes entries and may set the
                    // map to null during the loop.
                    Set<Integer> expirationTypes = new HashSet<>(expiries.keySet());

                    for (int expirationType1 : expirationTypes) {
                        removeTimer(expirationType1);
                    }
                }
              return true;
        default:
            return false;
        }
  }

  private void removeTimer(int timerType) {
    if (expiries != null) {
      expiries.remove(timerType);

      if (expiries.size() == 0) {
        expiries = null;

        if (screenReceiver != null) {
          context.unregisterReceiver(screenReceiver);
          screenReceiver = null;
        }
      }
    }
  }

  public static abstract interface ScrollablePanel
  {
    public abstract ListView getListView();

    public abstract boolean isVisible();

    public abstract void refresh();

    public abstract void onDismiss();
  }

  final class ScreenStateReceiver
          extends BroadcastReceiver
  {
    private PauseTimer owner;

    private ScreenStateReceiver()
    {
      this.owner = PauseTimer.this;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ((action.equals(Intent.ACTION_SCREEN_OFF)) || (action.equals(Intent.ACTION_USER_PRESENT))) {
        // Posting to the handler, rather than clearing directly, runs the clearing on the handler
        // thread through the synchronized handleMessage.
        owner.handler.sendEmptyMessage(2);
      }
    }
  }

}
