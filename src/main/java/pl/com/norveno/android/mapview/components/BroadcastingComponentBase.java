package pl.com.norveno.android.mapview.components;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * Base class for components which send broadcasts from inside their threads.
 * 
 * <p>
 * Subclasses can use {@link #broadcastIntent(int, Intent)} instead of
 * {@link LocalBroadcastManager#sendBroadcast(Intent)}. {@link #broadcastIntent(int, Intent)} postpones
 * the message in a {@link Handler}, so broadcasts are sent from the handler's thread.
 */
public abstract class BroadcastingComponentBase extends StartableComponentBase implements Handler.Callback {

  /**
   * Default delay of postponed broadcasts.
   */
  private static final long DEFAULT_DELAY = 10;

  /**
   * Reference to {@link LocalBroadcastManager}.
   */
  protected final LocalBroadcastManager localBroadcastManager;

  /**
   * Handler. Used to send postponed broadcasts.
   */
  private final Handler handler;

  /**
   * Creates instance.
   * @param localBroadcastManager Reference to {@link LocalBroadcastManager}.
   */
  public BroadcastingComponentBase(LocalBroadcastManager localBroadcastManager) {
    this.localBroadcastManager = localBroadcastManager;
    // The handler binds to the looper of the constructing thread, so broadcasts are delivered on
    // that thread; constructing on a thread without a looper throws.
    this.handler = new Handler(this);
  }

  /**
   * Schedules broadcast of {@link Intent}.
   * @param what Broadcast id. This value will be used as message what argument.
   * @param intent Intent to send.
   */
  protected void broadcastIntent(int what, Intent intent) {
    // The message is obtained before the removal, but it is not queued yet, so removeMessages
    // cannot discard it.
    final Message message = Message.obtain(this.handler, what, intent);
    // Drops any still-pending broadcast with the same id, so rapid repeats within the delay
    // collapse into one carrying the latest intent.
    this.handler.removeMessages(what);
    this.handler.sendMessageDelayed(message, DEFAULT_DELAY);
  }

  @Override
  public boolean handleMessage(Message message) {
    final Intent intent = (Intent) message.obj;
    // Returning true marks the message as handled, so no further callback processing happens.
    this.localBroadcastManager.sendBroadcast(intent);
    return true;
  }
}
