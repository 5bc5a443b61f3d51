/*
 * Keeps one shared feed per camera URL, so concurrent requests for the same URL share one camera
 * connection and read the same bytes. Every public method is synchronized on the class, so lookup,
 * creation, removal and the feed call all run under one lock. That includes getFeedPackets, whose
 * camera read can block for up to the ten-second read timeout while the lock is held.
 */
package com.fendenex.environet.evo.ipcamera.svc;

import com.fendenex.common.util.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpCameraFeedManager
{
    /************************************************************************************************
     * Statics
     ************************************************************************************************/

    private static final Map<String, IpCameraFeed> FEED_MAP = new HashMap<>();

    /************************************************************************************************
     * Public Methods
     ************************************************************************************************/

    /**
     * Public method to add a subscriber to an ip camera feed.
     * @param feedUrl The feed url.
     * @param subscriberId The subscriber id.
     */
    public synchronized static void subscribeToFeed(String feedUrl, int subscriberId)
    {
        // Creates and connects the feed when none exists yet for this URL.
        IpCameraFeed feed = getFeed(feedUrl);
        feed.subscribeToFeed(subscriberId);
    }

    /**
     * Public method to remove a subscriber from an ip camera feed.
     * @param feedUrl The feed url.
     * @param subscriberId The subscriber id.
     */
    public synchronized static void unsubscribeFromFeed(String feedUrl, int subscriberId)
    {
        IpCameraFeed feed = getFeed(feedUrl);
        feed.unsubscribeFromFeed(subscriberId);
        // An empty feed has already closed its stream; removing it lets the next subscribe build
        // and connect a new feed.
        if (!feed.isAnySubscribers())
            FEED_MAP.remove(feedUrl);
    }

    /**
     * Get the configuration settings for streaming this feed.
     *
     * @param feedUrl The feed url.
     * @return The feed configuration settings.
     */
    public synchronized static IpCameraFeed.IpCameraContentSettings getContentSettings(String feedUrl)
    {
        // Reconnects the camera if the feed had been disconnected.
        return getFeed(feedUrl).getContentSettings();
    }

    /**
     * Read the next feed packet from the feed and return the packets queued for the subscriber.
     * @param feedUrl The feed url.
     * @param subscriberId The subscriber id.
     * @return The feed packet list or null if the subscriber's queue is empty.
     */
    public synchronized static List<IpCameraFeed.IpCameraFeedPacket> getFeedPackets(String feedUrl, int subscriberId)
    {
        // May block while the feed reads from the camera, and the class lock is held throughout.
        return getFeed(feedUrl).getFeedPackets(subscriberId);
    }

    /************************************************************************************************
     * Private Methods
     ************************************************************************************************/

    /**
     * Get a feed by url, creating it if it does not exist.
     * @param feedUrl The feed url.
     * @return The feed.
     */
    private static IpCameraFeed getFeed(String feedUrl)
    {
        // Test that this is a valid url
        if (!NetworkUtils.isValidURL(feedUrl))
            throw new RuntimeException("Invalid feed url: " + feedUrl);

        // Get or create the feed
        if (!FEED_MAP.containsKey(feedUrl))
            FEED_MAP.put(feedUrl, new IpCameraFeed(feedUrl));

        // Check, create and fetch are consistent only because every caller holds the class lock.
        return FEED_MAP.get(feedUrl);
    }
}
