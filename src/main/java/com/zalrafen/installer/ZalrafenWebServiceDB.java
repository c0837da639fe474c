package com.zalrafen.installer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Base for one-shot background services. Each start runs onRetrieveResponse, onParseResponse,
 * onSaveToDatabase and onCleanUp in that order, then onComplete or onFail, then stops the service.
 */
public abstract class ZalrafenWebServiceDB extends Service {
	
	/* 	Purpose: 	Service connects to a service and retrieves info
					parses the info and inserts into a database */

	
	/* The Intent to build the Broadcast from */
	protected Intent myIntent;
	/* The Bundle that is passed to the Broadcast */
	protected Bundle intentBundle;	
	/* The message for failure */
	protected String failMessage;	
	/* The variable that holds whether the service failed or not */
	protected boolean failed = false;

	/* Rest objects */
	protected RestClient rc;
	protected JSONObject jResponse;
	protected String rawResponse;

	/* If only a raw (String) submission 
	   should be used for the response */
	public boolean RawResponseOnly = false;
	/* If the Rest Client should be used
	   or to use a custom execution */
	public boolean useRestClient = true;

	public static class ZalrafenAction {
		/* static actions for the user 
		   interface and database services */
		
		/* BroadcastReceiver alerts */
		public static final String SERVICE_INTENT = "com.zalrafen.custom.intent.action.SERVICE";
		public static final String SEND_INTENT = "com.zalrafen.custom.intent.action.SEND";
		public static final String SERVICE_SUCCESS = "com.zalrafen.custom.intent.action.service.success";
		public static final String SERVICE_FAIL = "com.zalrafen.custom.intent.action.service.fail";
		public static final String SEND_SUCCESS = "com.zalrafen.custom.intent.action.send.success";
		public static final String SEND_FAIL = "com.zalrafen.custom.intent.action.send.fail";
		
		/* Specific intent alerts */
		public static final String REFRESH_MESSAGE_LIST = "com.zalrafen.custom.intent.action.refreshmessages";
		
		/* Exit Codes (startActivityForResult) */
		public static final int RESULT_CLOSE = 2;
		public static final int RESULT_OK = -1;
		public static final int RESULT_CANCEL = 0;
		public static final int RESULT_QUIT = 3;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
				
		/* Retrieve the Intent that started the service */
		myIntent = intent;
		
		// The work runs on a new thread so network calls do not block the main thread.
		Thread t = new Thread() {
			public void run() {
				tryRetrieve();			
			}
		};
 		t.start();		

		return super.onStartCommand(intent, flags, startId);
		
	}
	
	public void tryRetrieve() {
		try {
	        /* Retrieve */
	        onRetrieveResponse();
	        /* If we have a success, parse, and save */
			if(this.useRestClient) {
				/* If RestClient was used */
				rawResponse = rc.getResponse();
				// With RawResponseOnly set, jResponse stays null and onParseResponse has to use
				// rawResponse. rc is read only when useRestClient is true.
				if(!RawResponseOnly)
					/* If the response is JSON */
					jResponse = new JSONObject(rawResponse);				
			}
			/* parse and save */
	        onParseResponse();
	        // Subclasses report errors through failed and failMessage; failed decides between
	        // onComplete and onFail even when nothing was thrown.
	        onSaveToDatabase();

	        /* cleanup */
	        onCleanUp();
	        /* Clean up */
	        rawResponse = null;
	        jResponse = null;

	        /* If the parsing and saving did 
	           not fail, complete */
			if(!failed)
				onComplete();
			else {
				 /* If the parsing or saving failed,
				    clean up, and error */
				onFail(failMessage);
			}
			
		      /* Stop the service */
			this.stopSelf();
	    } catch (Exception e) {
	    	/* Clean up */
	    	onCleanUp();
	        /* Clean up */
	        jResponse = null;
	    	/* The service has failed so close */
	    	if(failMessage == null)
	    		/* If there isn't already an error message */
	    		failMessage = "Unknown Failure - " + e.getMessage();				
			// A message already set by the subclass takes precedence over the exception text. The
			// service stops on this path too.
			onFail(failMessage);
			this.stopSelf();
		}		
	}
	
	/* Connect and retrieve the response */
	protected abstract void onRetrieveResponse();
	/* Parse the response */
	protected abstract void onParseResponse();
	/* Save the response to the database */
	protected abstract void onSaveToDatabase();
	/* Retrieval, parsing, and saving have exited, but
	   the service may have failed */
	protected abstract void onCleanUp();
	/* If the service was successful */
	protected abstract void onComplete();
	/* If the retrieval, parsing, or saving failed */
	protected abstract void onFail(String message);

	
}
