package com.melritix.lanet.commons.core.vsom;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.vsom.support.VSM7ClipAlertsListener;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos;
import com.melritix.lanet.commons.core.vsom.support.VsomServices;

import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Standalone console runner that exercises the VSM 7 client calls against one configured host.
 */
public class Vsm7ClipMain {
	private static final Logger LOGGER = LogManager.getLogger();
	
	public static void main(String[] args) throws UnsupportedEncodingException {
		Log4jUtils.configureConsoleAppender();

		// Test parameters
		String vsomHostName = "vsom.example";
		String vsomUserName = "admin";
		String vsomDomain = "";
		String vsomUserPassword = "<password>";
		String cameraName = "4300_HD";

		// Given in seconds: 10*60 = 600, so ten minutes back.
		int seekBackTime = 10*60; // 10min *60

		// one of: all, vsm7getDevices, vsm7Thumbnails, vsm7Clips
		String toDo = "vsm7getDevices"; 
		
		if (toDo.equals("vsm7getDevices") || toDo.equals("all")) vsm7getDevices(vsomHostName,vsomUserName, vsomUserPassword,vsomDomain);
		if (toDo.equals("vsm7Thumbnails") || toDo.equals("all")) vsm7Thumbnails(vsomHostName,vsomUserName, vsomUserPassword,vsomDomain,cameraName,seekBackTime);
		if (toDo.equals("vsm7Clips") || toDo.equals("all"))
		try {
			vsm7Clips(vsomHostName,vsomUserName, vsomUserPassword,vsomDomain,cameraName,seekBackTime);
		} catch (InterruptedException e) {
			LOGGER.error("",e);
		}  
		LOGGER.info("-Done-");
		// Exits explicitly, ending the JVM even if non-daemon threads are still running.
		System.exit(0); 
	}

	// This will print all cameras and all MUSS servers that VSM talks to
	public static int vsm7getDevices(String vsomHostName, String vsomUserName, String vsomUserPassword, String vsomDomain) throws UnsupportedEncodingException {
		VsomServices vsomServices = new VsomServices( vsomHostName, vsomUserName, vsomUserPassword,vsomDomain);
		vsomServices.printCameras(null);
		vsomServices.printUmss(null);
		return 1;
	}
	
	// This will write a pair of "now" and "seekBackTime seconds back" thumbnails for camera with given name
	public static int vsm7Thumbnails(String vsomHostName, String vsomUserName, String vsomUserPassword, String vsomDomain, String cameraNameContains, int seekBackTime) throws UnsupportedEncodingException {
		VsomServices vsomServices = new VsomServices( vsomHostName, vsomUserName, vsomUserPassword,vsomDomain);
		Vsm7ApiPojos.Device camera = vsomServices.getCameraByExactName(cameraNameContains); 
		
		// take a thumbnail now and write it to a file named after the camera
		vsomServices.getThumbnailNow(camera,"C:\\"+camera.name,"full");
			
		// pick some earlier time, take a thumbnail from that time and write it into a different file
		long timeStart = System.currentTimeMillis()/1000 - seekBackTime; // seekBackTime seconds before now
		// timeStart is epoch seconds and is passed in milliseconds. For example, 1,000,600 s - 600
		// = 1,000,000 s, passed as 1,000,000,000 ms.
		vsomServices.getThumbnailForRecording(camera,"C:\\"+camera.name+"Recording","full",1,timeStart*1000);
		return 1;
	}
	
	// This will be creating clips from past recording of a given camera at a given time (offset from current time)
	public static int vsm7Clips(String vsomHostName, String vsomUserName, String vsomUserPassword, String vsomDomain, String cameraNameContains, int seekBackTime) throws InterruptedException, UnsupportedEncodingException {
		long timeStart;
		boolean useActiveMqNotifications = true;
		Thread clipAlertThread = null;

		VsomServices vsomServices = new VsomServices( vsomHostName, vsomUserName, vsomUserPassword,vsomDomain);
		Vsm7ApiPojos.Device camera = vsomServices.getCameraByExactName(cameraNameContains); 
		String umsHostName = vsomServices.getUmsHosName(camera.managedByRef);
		String securityToken = vsomServices.getSecurityToken(camera,3600*10);

		// Generate file name for a new clip
		String clipName = "clip-"+camera.name;
		// Pre-create listener if needed
		if (useActiveMqNotifications) 
		clipAlertThread = thread( new VSM7ClipAlertsListener(vsomServices, vsomHostName, vsomUserName, clipName, umsHostName, securityToken), false);

		// pick some earlier time and request a 100 second clip starting from that time
		timeStart = System.currentTimeMillis()/1000 - seekBackTime; // seekBackTime seconds before now
		// The clip spans timeStart to timeStart + 100 seconds. With 600 s of seek back, it covers
		// 600 s to 500 s before now.
		String ret = vsomServices.createClipRequest(camera,umsHostName,clipName,vsomUserName, timeStart, timeStart + 100, securityToken);
		if (ret == "ClipCreateFailed") {
			LOGGER.info("-Clip Request: - Failed-");
			return -1;
		}
		
		// If the clip already exists, just download it instead of waiting for a notification
		if (ret == "ClipAlreadyExists") {
			ret = vsomServices.downloadClip(umsHostName,clipName,vsomUserName,securityToken,"C:\\"+clipName+".mp4");
			return 1;
		}
		
		// the listener is a separate thread that finishes when it gets the notification and downloads the clip
		clipAlertThread.join();
		LOGGER.info("-Join-");
		return 1;
	}
	
	/**
	 * The thread starts immediately. Passing daemon false keeps the JVM alive until the runnable
	 * returns.
	 */
	public static Thread thread(Runnable runnable, boolean daemon) {
		Thread brokerThread = new Thread(runnable);
	    brokerThread.setDaemon(daemon);
	    brokerThread.start();
	    return brokerThread;
	}
}
