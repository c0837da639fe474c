package com.zalrafen.installer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background steps for Install. CheckInstall calls "<URL>Service.svc/" and DownloadFile saves the
 * device build into app storage. Every result Bundle carries "CurrentOperation" so the receiver
 * can tell the steps apart.
 */
public class InstallHelperService  extends ZalrafenWebServiceDB {

	/* Operation constants */
	public static final int CheckInstall = 0;
	public static final int DownloadFile = 1;

	private int currentOperation;
	private String URL;

	private Bundle response;

	@Override
	protected void onRetrieveResponse() {

		Bundle extras = myIntent.getExtras();
		URL = extras.getString("URL");
		/* Prepare the client */
		rc = new RestClient(URL + "Service.svc/");
		/* Which operation is being requested? */
		currentOperation = extras.getInt("CurrentOperation");

		/* The Bundle for the response */
		response = new Bundle();
		response.putInt("CurrentOperation", currentOperation);

		try {
			String deviceLocation;
			switch(currentOperation) {
			case CheckInstall:
				// useRestClient tells the base class whether to read rc's response as JSON
				// afterwards; DownloadFile does its own transfer instead.
				useRestClient = true;
				rc.ConnectionTimeout = 30000;
				rc.setMethod("CheckInstall");
				rc.AddHeader("Content-Type", "application/json");
				break;
			case DownloadFile:
				useRestClient = false;
				deviceLocation = extras.getString("DeviceURL");
				DownloadFromUrl(deviceLocation);
				break;
			}
			if (useRestClient) {
				rc.Execute(RestClient.RequestMethod.GET);
			}
		} catch (Exception e) {
			failed = true;
			if (currentOperation == DownloadFile) {
				failMessage = "Error downloading device build - " + e.getMessage();
			} else {
				failMessage = "Error contacting server - " + e.getMessage();
			}
		}
	}

	@Override
	protected void onParseResponse() {
		try {
			switch(currentOperation) {
			case CheckInstall:
				// Both keys must be present; if either is missing, the whole check fails.
				response.putBoolean("DatabaseAvailable", jResponse.getBoolean("available"));
				response.putString("DeviceBuild", jResponse.getString("ris_deviceBuild"));
				break;
			}		
		} catch (Exception e) {
			failed = true;
			failMessage = "Error parsing response - " + e.getMessage();
		}
	}

	@Override
	protected void onSaveToDatabase() {

	}

	@Override
	protected void onCleanUp() {

	}

	@Override
	protected void onComplete() {

		Intent i = new Intent();
		i.setAction(ZalrafenAction.SERVICE_SUCCESS);

		/* Bundle up the data */
		i.putExtras(response);

		/* Broadcast the success */
		this.sendBroadcast(i);		

	}

	@Override
	protected void onFail(String message) {

		/* Add the failure message */
		response.putString("ErrorMessage", failMessage);

		Intent i = new Intent();						
		i.setAction(ZalrafenAction.SERVICE_FAIL);

		/* Bundle up the data */
		i.putExtras(response);

		/* Broadcast the failure */
		this.sendBroadcast(i);		

	}
	

	public void DownloadFromUrl(final String downloadUrl) {
		try {
			/* Create a connection to the URL */
			URL url = new URL(downloadUrl);
			/* Open the connection */
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.connect();

			String filename = "ZalrafenMobile.apk";
			if (downloadUrl.contains("/")) {
				filename = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1).trim();
			}
			/* Location of the file */
			File apkStorage = new File(getFilesDir(), filename);
			/* Storage location */
			FileOutputStream fos;
			// From Android 7 the file stays private, and Install shares it through a FileProvider
			// URI.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				fos = openFileOutput(filename, Context.MODE_PRIVATE);
			} else {
				fos = openFileOutput(filename, Context.MODE_WORLD_READABLE);
			}
			InputStream is = null;
			try {
				/* File source stream */
				is = c.getInputStream();
				/* Read a buffer */
				byte[] buffer = new byte[1024];
				/* Reads the length */
				int len = 0;
				/* Loop while fills the buffer */
				while ((len = is.read(buffer)) != -1) {
					/* Write the inputstream to the output stream */
					fos.write(buffer, 0, len);
				}
			} finally {
				/* Close the streams and the connection */
				fos.close();
				if (is != null)
					is.close();
				c.disconnect();
			}
			/* Add install location to the response */
			response.putString("APKLocation", apkStorage.getPath());
		} catch (IOException e) {
			/* Error downloading file */
			failed = true;
			// Errors are flagged, not thrown, so tryRetrieve still calls onFail and broadcasts the
			// message. APKLocation is set only after a complete copy.
			failMessage = "Error downloading device build - " + e.toString();
		} 
	}
}
