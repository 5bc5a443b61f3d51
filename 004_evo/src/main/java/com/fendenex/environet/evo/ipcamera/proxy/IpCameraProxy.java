/*
 * Relays an IP camera's byte stream to an HTTP client that holds the EnvironetUser role. doGet
 * reads the feedUrl parameter and hands it to streamIpCamera, using the request's hash code as the
 * subscriber id. streamIpCamera subscribes through IpCameraFeedManager, copies the camera's
 * content headers onto the response, then loops: it pulls the packets queued for this subscriber
 * and writes them to the response. Every exit from that loop unsubscribes first and then throws,
 * and doGet turns any exception into a logged warning and a 500 error.
 */
package com.fendenex.environet.evo.ipcamera.proxy;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.ipcamera.svc.IpCameraFeed;
import com.fendenex.environet.evo.ipcamera.svc.IpCameraFeedManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(value = "/ip-camera-proxy")
@ServletSecurity(value = @HttpConstraint(rolesAllowed = "EnvironetUser"))
public class IpCameraProxy extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public IpCameraProxy()
	{
		super();
	}
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String feedUrl = request.getParameter("feedUrl");
			// The request's hash code keys this request's packet queue inside the shared feed, and
			// the same value is used to unsubscribe later.
			streamIpCamera(feedUrl, request.hashCode(), response);
		} 
		catch (Exception e)
		{
			EvoLogger.warning(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Stream the ip camera packets to output.
	 * @param feedUrl The ip camera feed url.
	 * @param subscriberId The subscriber id.
	 * @param response The stream to write to.
	 */
	private void streamIpCamera(String feedUrl, int subscriberId, HttpServletResponse response)
	{
		// Subscribing first creates and connects the feed if needed, so the settings below come
		// from an open connection; if they fail, the catch removes this subscriber again.
		IpCameraFeedManager.subscribeToFeed(feedUrl, subscriberId);
		
		try
		{
			IpCameraFeed.IpCameraContentSettings feedSettings = IpCameraFeedManager.getContentSettings(feedUrl);
			response.setContentType(feedSettings.getContentType());
			response.setCharacterEncoding(feedSettings.getContentEncoding());
			response.setContentLength(feedSettings.getContentLength());
		}
		catch (RuntimeException e)
		{
			IpCameraFeedManager.unsubscribeFromFeed(feedUrl, subscriberId);
			throw e;
		}

		// Counts consecutive polls that returned no packets; any non-empty batch resets it to
		// zero.
		int feedPacketNullCount = 0;
		// The loop has no normal exit: streaming ends only through one of the throws below, each
		// of which unsubscribes first.
		while (true)
		{
			List<IpCameraFeed.IpCameraFeedPacket> feedPackets;
			try
			{
				feedPackets = IpCameraFeedManager.getFeedPackets(feedUrl, subscriberId);
			}
			catch (RuntimeException e)
			{
				// The camera's stream ended or broke: the feed is dropped, so the next request connects anew
				IpCameraFeedManager.unsubscribeFromFeed(feedUrl, subscriberId);
				throw e;
			}
	 		if (feedPackets == null || feedPackets.isEmpty())
				feedPacketNullCount++;
			else
				feedPacketNullCount = 0;
			
			// Six empty polls in a row (count 1 through 6) end the stream.
			if (feedPacketNullCount > 5)
			{
				IpCameraFeedManager.unsubscribeFromFeed(feedUrl, subscriberId);
				throw new RuntimeException("IP camera streaming interrupted.");
			}
			
			// A null batch means the queue was empty; it has already been counted above.
			if (feedPackets == null)
				continue;
			
	    	for (IpCameraFeed.IpCameraFeedPacket feedPacket : feedPackets)
	    	{
	    		try
	    		{
	    			// Each packet is written in queue order, so the client receives the camera's
	    			// bytes in the order they were read.
	    			response.getOutputStream().write(feedPacket.getByteArray());
	    		}
	    		catch (Exception e)
				{
	    			IpCameraFeedManager.unsubscribeFromFeed(feedUrl, subscriberId);
					throw new RuntimeException("Could not write to output stream.", e);
				}
			}
		}
	}
}
