/*
 * Sends the filter server's GET requests for token validation, per-URL filtering, registration and
 * user validation, and reports each outcome to the caller's Handler as message what 201 or 202.
 * Each public entry point builds a task whose constructor reads the stored token, auth URI and
 * device id into FFI headers. The task then hands the request to the shared HttpExecutor, which
 * runs it on its own thread and calls the task back. The tasks share the preference stores and the
 * static cachedMacId. Registration and user validation write the auth and block URIs that the
 * other requests later read.
 */
package com.dorrilia.mwg.pc.filter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.applicationlocker.LoginProfile;
import com.dorrilia.mwg.util.DebugLog;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class FilterClient {
	
	// Holds the filter server host name once it has been read from resources
	public static String DEVICE_ID_CACHE = "";
	private Context context;
	private HttpExecutor httpExecutor;
	private String tag;
	private BaseUriStore uriStore;
	private TokenStore tokenStore;
	private LoginState loginState;
	/**
	 * Shared by all instances; getMacId overwrites it on every call, and the tasks reuse it when
	 * non-empty instead of querying the database again.
	 */
	private static String cachedMacId;
	private LoginStore loginStore;

	  public FilterClient(Context context)
	  {
	    this.tag = getClass().getSimpleName();
	    this.context = context;
	    this.uriStore = new BaseUriStore(this.context);
	    this.tokenStore = new TokenStore(this.context);
	    this.loginState = new LoginState(this.context);
	    this.httpExecutor = new HttpExecutor();
	    this.loginStore = new LoginStore(this.context);
	  }

	/**
	 * Tries the id saved through DebugLog first, then the telephony device id, then
	 * Settings.Secure android_id, and writes whichever it reaches back through DebugLog so later
	 * calls stop at the first step.
	 */
	public static String getDeviceId2(Context context) {
		String deviceIdentifier = DebugLog.readDeviceId();
		if (!TextUtils.isEmpty(deviceIdentifier)) {
			return deviceIdentifier;
		}
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService("phone");
		deviceIdentifier = manager.getDeviceId();

		if (TextUtils.isEmpty(deviceIdentifier)) {
			deviceIdentifier = Settings.Secure.getString(context.getContentResolver(),
					"android_id");
		}
		DebugLog.writeDeviceId(deviceIdentifier);
		return deviceIdentifier;
	}

	// Uses the device id stored in the misc details record, falling back to the hardware id
	public static String getMacId(Context context) {
		// Column list handed to getRACMiscDetails; only the deviceId of the returned record is
		// used here.
		String[] arrayOfString = new String[10];
		arrayOfString[0] = "browse_time";
		arrayOfString[1] = "initial_apps_uploaded_to_server";
		arrayOfString[2] = "is_first_time";
		arrayOfString[3] = "server_time";
		arrayOfString[4] = "server_time_string";
		arrayOfString[5] = "user_subscription";
		arrayOfString[6] = "login_id";
		arrayOfString[7] = "user_name";
		arrayOfString[8] = "reg_key";
		arrayOfString[9] = "device_id";
		LoginProfile record = AppsDatabase.getRACMiscDetails(context,
				arrayOfString, null);
		// A missing record or an empty id falls back to getDeviceId2, and the result always
		// replaces cachedMacId.
		if ((record != null) && (!TextUtils.isEmpty(record.deviceId))) {
			cachedMacId = record.deviceId;
		}else
			cachedMacId = getDeviceId2(context);
		
		return cachedMacId;
	}

	/**
	 * Builds the request on the calling thread, then a new thread runs it, which the executor
	 * hands to yet another thread; the handler receives 201 or 202 from that last thread.
	 */
	public void validate(String token, Handler handler) {
		ValidateTask task = new ValidateTask(token, handler);
		new Thread(task).start();
	}


	private class ValidateTask implements Runnable, HttpExecutor.Callback {
		private Handler handler;
		private HttpGet request;

		public ValidateTask(String token, Handler handler) {
			// The stored token goes into both FFI-Validate and FFI-Authenticate, while the token
			// argument is sent as FFI-Password.
			String validateToken = tokenStore.getToken();
			this.handler = handler;
			HttpGet localHttpGet = new HttpGet(uriStore.getAuthUri());
			localHttpGet.setHeader("User-Agent", "ValidateClient/1.0");
			localHttpGet.setHeader("FFI-Validate", validateToken);
			localHttpGet.setHeader("FFI-Authenticate", validateToken);
			localHttpGet.setHeader("FFI-Password", token);
			String str2 = "";
			if(TextUtils.isEmpty(cachedMacId)) {
				str2 = getMacId(context);
			} else {
				str2 = cachedMacId;
			}

			localHttpGet.setHeader("FFI-MacID", str2);
			localHttpGet.setHeader("FFIClient", "Android");
			localHttpGet.setHeader("Cache-Control", "no-cache");
			this.request = localHttpGet;
		}
		@Override
		public void onFailure(HttpUriRequest request) {
			DebugLog.logInfo(request + "", "Failed");
			// Failure stores true, and RegisterTask only reloads the server URIs from resources
			// while the state is false.
			loginState.setState(true);
			if(handler != null) {
				this.handler.sendEmptyMessage(202);
			}
		}

		@Override
		public void onResponse(HttpUriRequest request, HttpResponse response) {
			DebugLog.logHttpHeaders(request, response);

			Header header = response.getLastHeader("FFI-Client");
			// Only an FFI-Client header equal to Allow counts as success: it clears the login
			// state and runs the app lock check before 201 is sent. Any other response sends 202
			// and leaves the state as it was.
			if(header != null && TextUtils.equals(header.getValue(), "Allow")) {
				loginState.setState(false);
				AppLockManager lockManger = AppLockManager.init(context);
				lockManger.lockAndCheckApp("manage_apps", false, "0", false);
			if(handler == null){
				return;
			}
			handler.sendEmptyMessage(201);
		} else {
			if(handler == null){
				return;
			}
			handler.sendEmptyMessage(202);
		}
		}
		@Override
		public void run() {
			// Set on the shared executor just before execute, since the executor reads the user
			// agent when it creates the client.
			httpExecutor.setUserAgent("ValidateClient/1.0");
			httpExecutor.execute(this.request, null, this);
		}
		
	}
	
	public void fetchPage(String uriToFilter, Handler handler,
			boolean isForeground) {

		// An empty URL sends nothing, and a URL the URI constructor rejects is only printed, so
		// the handler gets no message in either case. The task runs on the calling thread, but the
		// request itself goes out on the executor's thread.
		if(!TextUtils.isEmpty(uriToFilter)) {
			try {
				PageRequestTask task = new PageRequestTask(uriToFilter, handler, 
						isForeground);
				task.run();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class PageRequestTask implements Runnable, HttpExecutor.Callback {
		
		private Handler handler;
		private HttpGet request;
		private boolean priority;

		private PageRequestTask(String uriToFilter, Handler handler,
				boolean isForeground) throws URISyntaxException {

			Uri uri = Uri.parse(uriToFilter);

			URI urlToFilter = new URI("http",
					uri.getEncodedSchemeSpecificPart(), uri.getEncodedFragment());

			this.priority = isForeground;
			// The request always goes to the auth URI; the page to judge travels only in the
			// header.
			this.request = new HttpGet(uriStore.getAuthUri());
			this.handler = handler;
			this.request.setHeader("Accept",
							  "image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/x-shockwave-flash, */*");
						this.request.setHeader("Accept-Language", "en-US");
						this.request.setHeader("Accept-Encoding", "gzip, deflate");
			this.request.setHeader("FFI-Authenticate", tokenStore.getToken());

			String macId="";

			if(TextUtils.isEmpty(cachedMacId)) {
				macId = getMacId(context);
			} else {
				macId = cachedMacId;
			}

			this.request.setHeader("FFI-AuthenticateUser", macId);
						this.request.setHeader("Cache-Control", "no-cache");
						this.request.setHeader("FFI-UrlToFilter", urlToFilter.toString());
		}
		private Message buildMessage()
		{
		// Allow message: what 201, with arg1 1 for a foreground request and 0 otherwise.
		Message   localMessage = this.handler.obtainMessage(201);
		localMessage.arg1 = (this.priority ? 1 : 0);
		return localMessage;
		}
		@Override
		public void onFailure(HttpUriRequest request) {
			// A network failure reports the same 201 message as an allowed page.
			if(handler != null){
				handler.sendMessage(buildMessage());
			}
		}

		@Override
		public void onResponse(HttpUriRequest request, HttpResponse response) {
			DebugLog.logHttpHeaders(request, response);
			if(handler == null){
				return;
			}
			Header header = response.getLastHeader("FFI-Control");

			// Because the first test requires a header, this holds only when FFI-Control is
			// present, its value is not Allow and the status is not 403; a missing header or a 403
			// goes to the 201 branch.
			if((header != null) && ((header == null) || (
					!TextUtils.equals(header.getValue(), "Allow"))) && 
					(response.getStatusLine().getStatusCode() != 403)) {
				
				Message localMessage = this.handler.obtainMessage(202);
				// The block message carries the FFI-Reason value in obj, or null when the server
				// sent none.
				Header localHeader = response.getLastHeader("FFI-Reason");
				if(localHeader != null){
					localMessage.obj = localHeader.getValue();
				}else{
					localMessage.obj = null;
				}
				handler.sendMessage(localMessage);
			} else {
				handler.sendMessage(buildMessage());
			}
		}
		@Override
		public void run(){
			httpExecutor.setUserAgent("MWG Browser");
			httpExecutor.execute(this.request, uriStore.getAuthUri(), this);			
		}
		
	}

	
	/**
	 * Like validate, the task is built on the calling thread and its result arrives on the
	 * executor's worker thread.
	 */
	public void register(String name, String password, String seqId, Handler resultHandler) {
		RegisterTask task = new RegisterTask(name, password, seqId, resultHandler);
		new Thread(task).start();
	}

	private class RegisterTask implements Runnable, HttpExecutor.Callback {
		private Handler handler;
		private HttpGet request;
		private String userType;
		private String username;
		private String password;
		private String sequenceId;

		private RegisterTask(String userName,String password, String seqId, Handler hand) {
			this.username = userName;
			this.password = password;
			this.sequenceId = seqId;
			this.handler = hand;
			try {
				if(!loginState.getState()) {
			    	uriStore.setBlockUri(URI.create(context.getResources().getString(R.string.filter_block_page)));
						DEVICE_ID_CACHE = context.getResources().getString(R.string.filter_server_name);
						HttpHost localObject3 = new HttpHost(DEVICE_ID_CACHE, Integer.parseInt(context.getResources().getString(R.string.
									filter_server_port)), "http");
						uriStore.setAuthUri(URI.create(localObject3.toURI()));
				}
			}
			catch (Exception localException){
			Log.d(getClass().getSimpleName(), "Exception in SecondResponseFilter()::", localException);
			}
			// Built after the optional reload so it targets the newest stored auth URI.
			this.request = new HttpGet(uriStore.getAuthUri());


			
			String str2="";
			this.request.setHeader("FFI-LoginUserName", userName);

			this.request.setHeader("FFI-Password", this.password);
						if(TextUtils.isEmpty(cachedMacId)) {
							str2 = getMacId(context);
				} else {
							str2 = cachedMacId;
				}			
			this.request.setHeader("FFI-MacID", str2);
			// FFI-PCUsers carries the sequence id.
			this.request.setHeader("FFI-PCUsers", seqId);
						this.request.setHeader("FFIClient", "Android");
						this.request.setHeader("Cache-Control", "no-cache");
		}

		@Override
		public void onFailure(HttpUriRequest request) {
			handler.sendEmptyMessage(202);
		}

		@Override
		public void onResponse(HttpUriRequest request, HttpResponse response) {
			DebugLog.logHttpHeaders(request, response);
  	  // Only a 200 status is handled; any other status sends the handler no message.
  	  if(response.getStatusLine().getStatusCode() == 200) {
  	    Header ClientHeader = response.getLastHeader("FFI-Client");
  	    if (TextUtils.equals(ClientHeader.getValue(), "Allow")) {
  			 Header RegisterHeader =
  	                 response.getLastHeader("FFI-Register");
  			 
  			// A missing FFI-UserType defaults the user type to "0".
  			if(response.containsHeader("FFI-UserType")) {
  				this.userType = response.getLastHeader(
						"FFI-UserType").getValue();
  			}else {
  				Log.i(tag, "FFI-UserType");
  			this.userType = "0";
  			}
  			String key = RegisterHeader.getValue();
  			// These two FFI-Register values refuse registration with what 202 and the reason
  			// phrase in obj. As only they reach the mapping below, arg1 ends as 2 for
  			// MaxInstall-Reached and 4 for Trial-Period-Ended.
  			if ((TextUtils.equals(key, "MaxInstall-Reached"))
  					|| (TextUtils.equals(key, "Trial-Period-Ended"))) {
  				Message error = handler.obtainMessage(202);
  				error.obj = response.getStatusLine().getReasonPhrase();
  				if(RegisterHeader != null){
  					int state = 4;
  					if(TextUtils.equals(key, "In-Active"))
  						state = 1;
  					else if(TextUtils.equals(key, "MaxInstall-Reached"))
  						state = 2;
  					else if(TextUtils.equals(key, "Trial-Period-Ended"))
  						state = 4;
  					else
  						state = 3;
  					error.arg1 = state;
  				}
  				handler.sendMessage(error);
  			}else{

					// Any other FFI-Register value is taken as the new registration key. It is
					// saved as the token first; then the credentials (with the sequence id as
					// username), the misc details row and the app record are written before 201 is
					// sent.
					tokenStore.setToken(key);


					loginStore.saveCredentials(username, password,
    					sequenceId, userType);
					
          	  
        	  AppsDatabase.insertRACMiscEntry(context);
        	  
        	  AppLockManager lockManager = AppLockManager.init(context);
        	  		lockManager.updateAppRecord(username, sequenceId, key, getMacId(context));

        	  handler.sendEmptyMessage(201);
  			}
  	    }else{
  	    	// A non-Allow 200 answer sends 202 with the reason phrase. arg1 maps FFI-Register
  	    	// In-Active to 1, MaxInstall-Reached to 2, Trial-Period-Ended to 4 and any other value
  	    	// to 3, and stays 0 when the header is absent.
  	    	Message message = handler.obtainMessage(202);
		message.obj = response.getStatusLine().getReasonPhrase();
	    	Header header = response.getLastHeader("FFI-Register");
	    	if(header != null){
	    		String  value = header.getValue();
	    	int status = 4;
	    		
	    		if(TextUtils.equals(value, "In-Active"))
	    			status = 1;
	    		else if(TextUtils.equals(value, "MaxInstall-Reached"))
			status = 2;
				else if(TextUtils.equals(value, "Trial-Period-Ended"))
					status = 4;
				else
					status = 3;
			message.arg1 = status;
			
	    	}
			handler.sendMessage(message);
	    }
   	  }
		}

		@Override
		public void run(){
			httpExecutor.setUserAgent("RegisterClient/1.0");
			httpExecutor.execute(this.request, null, this);			
		}
		
	}

	public void validateUser(String userName, String domainName, String password, String seqId, Handler resultHandler) {
		UserValidateTask task = new UserValidateTask(userName, domainName, password, seqId, resultHandler);
		new Thread(task).start();
	}

	private class UserValidateTask implements Runnable, HttpExecutor.Callback {
		private Handler handler;
		private HttpGet request;

		private String name;
		private String username;
		private String password;
		private String seqId;
		private UserValidateTask(String name, String username, String password,
				String seqId, Handler resultHandler) {
			this.name = name;
			this.username = username;
			this.password = password;
			this.seqId = seqId;
			this.handler = resultHandler;
			// Unlike registration, the URIs are always reloaded here and nothing catches a port
			// that fails to parse, so NumberFormatException leaves validateUser on the calling
			// thread.
			uriStore.setBlockUri(URI.create(context.getResources().getString(R.string.filter_block_page)));
			DEVICE_ID_CACHE = context.getResources().getString(R.string.filter_server_name);
			HttpHost filterServer = new HttpHost(DEVICE_ID_CACHE, Integer.parseInt(context.getResources().getString(R.string.
						filter_server_port)), "http");
				uriStore.setAuthUri(URI.create(filterServer.toURI()));

			this.request = new HttpGet(uriStore.getAuthUri());
			this.request.setHeader("FFI-LoginUserName", this.username);
			this.request.setHeader("FFI-Password", this.password);
			
			String macId="";
			if(TextUtils.isEmpty(cachedMacId)) {
				macId = getMacId(context);
		} else {
				macId = cachedMacId;
		}
		this.request.setHeader("FFI-MacID", macId);
			
			// FFI-Validate-User is the one header that sets this request apart from a registration
			// request.
			this.request.setHeader("FFI-Validate-User", "true");
			this.request.setHeader("FFI-PCUsers", seqId);
			this.request.setHeader("Cache-Control", "no-cache");
			this.request.setHeader("FFIClient", "Android");
		}
		@Override
		public void onFailure(HttpUriRequest request) {
			this.handler.sendEmptyMessage(202);
		}

		@Override
		public void onResponse(HttpUriRequest request, HttpResponse response) {
			DebugLog.logHttpHeaders(request, response);
  	  if(response.getStatusLine().getStatusCode() == 200) {
  	    Header ClientHeader = response.getLastHeader("FFI-Client");
  	    // An Allow answer saves the credentials with the already stored subscription; an exception
  	    // while saving is only logged, and 201 is still sent.
  	    if (ClientHeader != null && TextUtils.equals(ClientHeader.getValue(), "Allow")) {
  	    	
  	    	try{
  	    	loginStore.saveCredentials(this.username, this.password,
        			this.seqId, loginStore.getSubscription());
  	    	} catch (Exception e) {
  	    		Log.e(tag, e.getMessage());
			}
  	    	
        	  
        	  handler.sendEmptyMessage(201);
  			
  	    }else{
		    // A refusal always carries arg1 3 and the reason phrase, while a non-200 status sends
		    // a bare 202.
		    Message message = handler.obtainMessage(202);
		message.obj = response.getStatusLine().getReasonPhrase();
			message.arg1 = 3;
			handler.sendMessage(message);
	    }
   	  } else {
   	    handler.sendEmptyMessage(202);
   	  }
		}

		@Override
		public void run(){
			httpExecutor.setUserAgent("RegisterClient/1.0");
			httpExecutor.execute(this.request, null, this);			
		}
		
	}
	
}
