package pl.com.norveno.android.tileproviders;

import android.os.Bundle;
import android.os.Message;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Receives tile provider events through one abstract method; the other send methods only fill in
 * null arguments.
 */
public abstract class TileProviderCallbackHandler {

    /**
     * Constants
     */
    public final class What {
        /**
         * Message sent when provider worker queue has last task removed.
         */
        public static final int LAST_TASK_REMOVED = 1;
        /**
         * Message sent when a new task is added to the provider worker queue.
         */
        public static final int NEW_TASK_ADDED = 2;
        /**
         * Message sent when new tile is downloaded and new task is removed in queue (unless there are more tasks) or when tile is taken from cache.
         */
        public static final int TILE_UPDATED_IN_CACHE = 3;
        /**
         * Message sent when tile is saved into database cache.
         */
        public static final int TILE_UPDATED_IN_DB_CACHE = 4;
        /**
         * Message sent when tile is added to a message queue, but not added to actual cache or DB cache
         */
        public static final int TILE_UPDATED_IN_MESSAGE = 5;

        /**
         * Message sent from provider to user. Payload is passed as an Object, e.g. {@link MessagePayload}
         */
        public static final int MESSAGE_FROM_PROVIDER_TO_USER = 6;
    }

    /**
     * Payload to send as message argument to {@link What#MESSAGE_FROM_PROVIDER_TO_USER}
     */
    public static class MessagePayload {

        /**
         * Either field may be null; the payload does not check its values.
         */
        public final Integer stringResource;
        public final Object[] messageParams;

        /**
         * @param stringResource resource id of string to display
         * @param messageParams parameters to use with {@link String#format(String, Object...)}
         */
        public MessagePayload(Integer stringResource, Object[] messageParams) {
            this.stringResource = stringResource;
            this.messageParams = messageParams;
        }

    }

    /**
     * Handles messages sent from TileProviders
     * @param providerTag TAG of provider sending Message
     * @param what Id of message - one of {@link What} constants
     * @param obj url for which callback was invoked
     * @param payload optional payload depending on message type
     */
    public abstract void handleMessage(String providerTag, int what, TileUrl obj, Object payload);

    /**
     * Shortcut for handling message, invoked by Tile Providers
     * @param providerTag TAG of client sending message
     * @param what message type
     * @param url message object, to be used when message is connected to single tile
     */
    public void sendMessage(String providerTag, int what, TileUrl url) {
        // No payload is attached; use sendMessageWithPayload for messages that carry one.
        handleMessage(providerTag, what, url, null);
    }

    /**
     * Shortcut for sending empty message
     * @param providerTag TAG of client sending message
     * @param what message type
     */
    public void sendEmptyMessage(String providerTag, int what) {
        // Both url and payload are null, so handlers must handle a null tile for these messages.
        handleMessage(providerTag, what, null, null);
    }

    /**
     * Shortcut for sending message with a payload, not detailing what tile was affected
     * @param providerTag TAG of client sending message
     * @param what message type
     * @param payload message payload
     */
    public void sendMessageWithPayload(String providerTag, int what, Object payload) {
        handleMessage(providerTag, what, null, payload);
    }

    /**
     * Prepare message to send to UI with tile url and tag of provider in its data bundle.
     * @param url tile url
     * @param tag provider tag
     * @return message ready to sendToTarget()
     */
    public static Message createMessage(TileUrl url, String tag) {
        Bundle bundle = new Bundle();
        // TileUrl is stored as a Parcelable, so readers use the "url" and "tag" keys to get it
        // back.
        bundle.putParcelable("url", url);
        bundle.putString("tag", tag);
        Message message = new Message();
        message.setData(bundle);
        // The message type is always TILE_UPDATED_IN_DB_CACHE; callers set what themselves for any
        // other type.
        message.what = TileProviderCallbackHandler.What.TILE_UPDATED_IN_DB_CACHE;
        return message;
    }
}
