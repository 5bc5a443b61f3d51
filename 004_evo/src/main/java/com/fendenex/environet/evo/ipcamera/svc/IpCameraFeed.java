/*
 * Holds one HTTP or HTTPS connection to a camera and fans its bytes out to many subscribers, each
 * with its own queue of packets. The constructor connects at once. Each getFeedPackets call lets
 * at most one caller read the next chunk of up to 2 KB and append it to every queue, then drains
 * the caller's own queue. The subscriber map is guarded by this object's lock, while the camera
 * read is guarded by an atomic flag. When the last subscriber leaves or a read fails, the stream
 * is closed and the connection cleared; getContentSettings reconnects if needed.
 */
package com.fendenex.environet.evo.ipcamera.svc;

import com.fendenex.common.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Base64;

public class IpCameraFeed
{
	/************************************************************************************************
	 * Members
	 ************************************************************************************************/
	
	private String feedUrl;
	/**
	 * Keyed by subscriber id; each value is that subscriber's FIFO of packets not yet fetched. A
	 * key's presence is what counts as subscribed.
	 */
	private Map<Integer, LinkedList<IpCameraFeedPacket>> feedPacketMap = new HashMap<>();
	
	/**
	 * Connection and stream are both null while disconnected; connectToIpCamera treats a null
	 * connection as the signal to open a new one.
	 */
	private URLConnection connection;
	private InputStream inputStream;
	
	/**
	 * True while a caller is inside readPacketsFromCamera; other callers skip the read and only
	 * drain their own queue.
	 */
	private AtomicBoolean isReadingFromBuffer = new AtomicBoolean();

	/************************************************************************************************
	 * Constructors
	 ************************************************************************************************/
	
	/**
	 * Constructor.
	 * @param feedUrl The feed url.
	 */
	public IpCameraFeed(String feedUrl)
	{
		this.feedUrl = feedUrl;
		// A failed connection throws RuntimeException out of the constructor, so no feed object is
		// created.
		connectToIpCamera();
	}
	
	/************************************************************************************************
	 * Package Methods
	 ************************************************************************************************/
	
	/**
	 * Synchronized method to add a subscriber to this feed if it isn't subscribed.
	 * @param subscriberId The subscriber id.
	 */
	synchronized void subscribeToFeed(int subscriberId)
	{
		// A duplicate subscribe leaves the existing queue, and any packets in it, untouched.
		if (!feedPacketMap.containsKey(subscriberId))
			feedPacketMap.put(subscriberId, new LinkedList<IpCameraFeedPacket>());
	}
	
	/**
	 * Synchronized method to remove a subscriber from this feed if it is currently subscribed and disconnect from the feed if there are no longer any subscribers.
	 * @param subscriberId The subscriber id.
	 */
	synchronized void unsubscribeFromFeed(int subscriberId)
	{
		if (feedPacketMap.containsKey(subscriberId))
			feedPacketMap.remove(subscriberId);
		
		// The emptiness check runs even when the id was not subscribed, so an unknown id on an
		// empty feed still disconnects it.
		if (!isAnySubscribers())
			disconnectFromIpCamera();
	}
	
	/**
	 * @return True if there are any subscribers to this feed.
	 */
	synchronized boolean isAnySubscribers()
	{
		return feedPacketMap.size() > 0;
	}
	
	/**
	 * Get the configuration settings for streaming this feed.
	 * @return The feed configuration settings.
	 */
	IpCameraContentSettings getContentSettings()
	{
		// This is a no-op while connected and reopens the camera after a disconnect. The content
		// length is -1 when the camera does not send one.
		connectToIpCamera();
		return new IpCameraContentSettings(connection.getContentEncoding(), connection.getContentType(), connection.getContentLength());
	}
	
	/**
	 * Read the next feed packet from the camera and return the packets queued for the subscriber.
	 * @param subscriberId The subscriber id.
	 * @return The feed packet list or null if the subscriber's queue is empty.
	 */
	List<IpCameraFeedPacket> getFeedPackets(int subscriberId)
	{
		// Only one caller reads from the camera at a time
		if (isReadingFromBuffer.compareAndSet(false, true))
		{
			readPacketsFromCamera();
			isReadingFromBuffer.set(false);
		}
		
		// A caller that lost the race to read still returns whatever is already queued for it,
		// which may be null.
		return getFeedPacketsForSubscriber(subscriberId);
	}
	
	/************************************************************************************************
	 * Private Methods
	 ************************************************************************************************/
	
	/**
	 * Connect to this IP camera.
	 */
	private synchronized void connectToIpCamera()
	{
		// Opens a connection only when none is held, so repeated calls are cheap.
		if (connection == null)
		{
			try
			{
				// Create the connection
				URL url = new URL(feedUrl);
				String protocol = url.getProtocol();
				// Any other scheme, such as file or ftp, is rejected here and surfaces as
				// "Connection failed."
				if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
					throw new IOException("Unsupported feed url protocol: " + protocol);
				connection = url.openConnection();
				// Ten seconds for the connect and for each read. A read that times out raises an
				// IOException in readPacketsFromCamera, which then disconnects.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				
				// Add the authentication if specified
				String authenticationString = url.getUserInfo();
				if (!StringUtils.isNullOrBlank(authenticationString))
				{
					// Credentials come from the URL's user-info part, e.g. "user:pw". A bare
					// "user" becomes "user:" with an empty password, because Basic auth encodes
					// "name:password" in Base64.
					if (!authenticationString.contains(":"))
						authenticationString += ":";
					connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(authenticationString.getBytes()));
				}
	            
				// Opening the input stream sends the request. Any failure up to here is wrapped as
				// "Connection failed." and leaves the connection field non-null.
				inputStream = connection.getInputStream();
			}
			catch (Exception e)
			{
				throw new RuntimeException("Connection failed.", e);
			}
		}
	}
	
	/**
	 * Close errors are ignored; both fields are always cleared so the next connectToIpCamera opens
	 * a new connection.
	 */
	private void disconnectFromIpCamera()
	{
		try
		{
			if (inputStream != null)
				inputStream.close();
		}
		catch (Exception e)
		{
			// Do nothing
		}
		finally
		{
			inputStream = null;
		}
		connection = null;
	}
	
	/**
	 * Read the next feed packet from the feed and add it to the subscriber queues.
	 */
	private void readPacketsFromCamera()
	{
		// The stream is null after a disconnect, e.g. the last subscriber left or an earlier read
		// failed.
		if (inputStream == null)
			throw new RuntimeException("IP Camera input stream is null.");
		
		try
		{
	        // Reads at most 2048 bytes per call. A read returning 700 bytes yields a 700-byte
	        // packet, because the packet copies only readCount bytes.
	        int bufferSize = 2 * 1024;
	        byte[] buffer = new byte[bufferSize];
			
			int readCount = inputStream.read(buffer);
			// read returns -1 at end of stream; that and zero are both treated as the feed ending.
			if (readCount <= 0)
				throw new IOException("No more data.");
			
			// The same packet object is offered to every queue; its bytes are not copied per
			// subscriber.
			addFeedPacketToSubscriberQueues(new IpCameraFeedPacket(buffer, readCount));
		}
		catch (IOException e)
		{
			// Any I/O failure drops the connection before rethrowing, so a later
			// getContentSettings call starts a new connection.
			disconnectFromIpCamera();
			throw new RuntimeException("IP camera streaming interrupted.", e);
		}
	}
	
	/**
	 * Add the specified feed packet to each of the subscriber's queues.
	 * @param feedPacket The feed packet to add.
	 */
	private synchronized void addFeedPacketToSubscriberQueues(IpCameraFeedPacket feedPacket)
	{
		// Only subscribers present at this moment get the packet; someone who subscribes later
		// sees only later packets.
		for (int subscriberId : feedPacketMap.keySet())
			feedPacketMap.get(subscriberId).offer(feedPacket);
	}
	
	/**
	 * Get the feed packets for the specifed subscriber and remove them from their queue.
	 * @param subscriberId The subscriber id.
	 * @return The feed packet list or null if the feed packet queue is empty.
	 */
	private synchronized List<IpCameraFeedPacket> getFeedPacketsForSubscriber(int subscriberId)
	{
		List<IpCameraFeedPacket> feedPackets = null;
		LinkedList<IpCameraFeedPacket> feedPacketQueue = feedPacketMap.get(subscriberId);
		// Drains the whole queue in FIFO order. The method returns null rather than an empty list
		// when there is nothing to send.
		if (!feedPacketQueue.isEmpty())
		{
			feedPackets = new ArrayList<>();
			IpCameraFeedPacket feedPacket;
			while ((feedPacket = feedPacketQueue.poll()) != null)
				feedPackets.add(feedPacket);
		}
		
		return feedPackets;
	}
	
	/************************************************************************************************
	 * Nested Classes/Interfaces
	 ************************************************************************************************/
	
	/**
	 * A class that represents a small part of the feed bytestream.
	 */
	public static class IpCameraFeedPacket
	{
		/*******************************************************************
		* Members/statics
		*******************************************************************/
		
		private static final AtomicLong idGenerator = new AtomicLong();
		
		/**
		 * Ids come from one static counter starting at 0, so they rise across every feed in the
		 * JVM.
		 */
		private long packetId;
		private byte[] byteArray;
		
		/*******************************************************************
		* Constructors
		*******************************************************************/
		
		/**
		 * Constructor.
		 * @param byteArray The byte array.
		 * @param length The length.
		 */
		public IpCameraFeedPacket(byte[] byteArray, int length)
		{
			// Copying to exactly length bytes lets the packet carry a partly filled read buffer
			// without its unused tail.
			this.byteArray = Arrays.copyOf(byteArray, length);
			this.packetId = idGenerator.getAndIncrement();
		}
		
		/*******************************************************************
		* Getters/setters
		*******************************************************************/
		
		public long getPacketId()
		{
			return packetId;
		}

		public byte[] getByteArray()
		{
			// Returns the stored array itself; every subscriber holding this packet sees the same
			// array.
			return byteArray;
		}
	}

	/**
	 * A class that represents the configuration for this IP cameras feed.
	 */
	public static class IpCameraContentSettings
	{
		/*******************************************************************
		* Members
		*******************************************************************/
		
		private String contentEncoding;
		private String contentType;
		private int contentLength;
		
		/*******************************************************************
		* Constructors
		*******************************************************************/
	
		/**
		 * Constructor.
		 * @param contentEncoding The encoding.
		 * @param contentType The content type.
		 * @param contentLength The content length.
		 */
		public IpCameraContentSettings(String contentEncoding, String contentType, int contentLength)
		{
			// Values come straight from the camera's response headers; the encoding and type may
			// be null when the camera sends none.
			this.contentEncoding = contentEncoding;
			this.contentType = contentType;
			this.contentLength = contentLength;
		}
		
		/*******************************************************************
		* Getters/setters
		*******************************************************************/
	
		public String getContentEncoding()
		{
			return contentEncoding;
		}
	
		public String getContentType()
		{
			return contentType;
		}
	
		public int getContentLength()
		{
			return contentLength;
		}
	}
	
}
