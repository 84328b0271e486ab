/*
 * Sends user registration or profile edits to the API and links social accounts to a user.
 * register optionally writes a Bitmap avatar to a temporary JPEG on a background task, then
 * registerInternal posts the form fields and that file as a multipart request with
 * AsyncHttpClient. setInEditMode switches the target from the users endpoint to the
 * token-authenticated me endpoint. Results reach OnRegisterCallback, while registerSocialAccount
 * goes through ApiRequest (Volley) and reports to OnSocialRegister. Both callbacks are used
 * without a null check, so the matching setter must be called before the request finishes.
 */
package com.calnolia.android.webcalls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnolia.android.Const;
import com.calnolia.android.helpers.ApiRequest;
import com.calnolia.android.helpers.ApiResponse;
import com.calnolia.android.helpers.VolleyErrorHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterService {
	
	public interface OnRegisterCallback 
	{
		public void onRegisterSuccess(JSONObject result);
		public void onRegisterFailed(String error);
	}
	
	public interface OnSocialRegister
	{
		public void onFacebookRegister();
		public void onTwitterRegister();
		public void onSocialRegisterFailed( String error );
	}
	private Context mContext;
	
	private ApiRequest apiRequest;
	
	private String authToken;
	
	/**
	 * Set only by setInEditMode and never reset, so every later register call on this instance
	 * targets the edit endpoint.
	 */
	private boolean isEdit;

	private OnRegisterCallback mCallback;
	private OnSocialRegister mSocialCallback;
	public RegisterService(Context context) {
		this.mContext = context;
		
		apiRequest = new ApiRequest( context );
	}

	/**
	 * Must be called before register; the token is placed into the me URL's auth_token query
	 * parameter.
	 */
	public void setInEditMode( String authToken )
	{
		this.isEdit = true;
		this.authToken = authToken;
	}
	public void setRegisterCallback( OnRegisterCallback callback ) 
	{
		this.mCallback = callback;
	}
	public void setSocialRegisterCallback( OnSocialRegister callback ) 
	{
		this.mSocialCallback = callback;
	}
	/**
	 * A null image posts the fields at once; otherwise the JPEG is written on a worker thread and
	 * the upload starts when that finishes.
	 */
	public void register( Bitmap image, HashMap<String, String> params ) 
	{
		if ( image == null )
		{
			registerInternal( null, params );
		}
		else 
		{
			// Write the avatar to a temporary JPEG file off the main thread before uploading
			new AsyncTask<Bitmap, Void, File>()
			{
				@Override
				protected File doInBackground( Bitmap... params )
				{
					File f = null;
					try
					{
						// The timestamp only prefixes the name; createTempFile adds its own unique
						// part before ".jpg".
						f = File.createTempFile( "temp_" + String.valueOf(System.currentTimeMillis()), ".jpg", mContext.getExternalCacheDir() );
						
						FileOutputStream out = new FileOutputStream(f);
						
						params[0].compress( Bitmap.CompressFormat.JPEG, 90, out);
						
						out.flush();
						
						out.close();
					}catch (Exception e){
						e.printStackTrace();
						// Any exception while writing drops the avatar: a null file makes
						// registerInternal post the fields alone.
						f = null;
					}
					return f;
				}
				
				@Override
				protected void onPostExecute( File imgFile )
				{
					super.onPostExecute( imgFile );
					
					// Runs on the main thread; params here is register's HashMap, since
					// doInBackground's varargs array is out of scope.
					registerInternal( imgFile, params );
				}
			}.execute( image );
		}
	}
	
	public void registerSocialAccount(final String socialType, String socialId, String userId, String authToken ) 
	{
	    // Placeholders follow the format's positional indexes (userId, socialId, socialType,
	    // authToken), not the parameter order.
	    String lURL = Const.API.getApiUrl( "users/%1$s/linksocialaccount?socialAccountId=%2$s&socialAccountType=%3$s&auth_token=%4$s", userId,  socialId, socialType, authToken );
	    
	    apiRequest.getJson( lURL, null, Request.Method.POST, "ADD-SOCIAL", new Response.Listener<ApiResponse>() {

			@Override
			public void onResponse(ApiResponse response) {
				
				 // Only the exact string "FB" counts as Facebook; any other type, including null,
				 // reports a Twitter link.
				 if ( "FB".equals( socialType ) )
				 {
					 mSocialCallback.onFacebookRegister();
				 }
				 else {
					 mSocialCallback.onTwitterRegister();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				
				String error = VolleyErrorHelper.getMessage( mContext.getApplicationContext(), volleyError );
				
				mSocialCallback.onSocialRegisterFailed( error );
			}
		});
	  }
	  
	private void registerInternal( File image, HashMap<String, String> params ) 
	{
		final RequestParams rParams = new RequestParams();
		
		String url = null;
		
		if ( isEdit ) 
		{
			url = Const.API.getApiUrl( "me?auth_token=%1$s", authToken );
		}
		else {
			url = Const.API.getApiUrl( "users" );
		}
		// Each map entry becomes a plain string form field; the avatar is added separately under
		// avatarData.
		for ( Map.Entry<String, String> entry : params.entrySet()) 
		{
			String key = entry.getKey();
			String value = entry.getValue();
			
			rParams.put(key, value);
		}
		try {

		    // put with a File declares FileNotFoundException; if it is thrown, no request is sent
		    // and neither callback fires.
		    if (image != null)
		      rParams.put("avatarData", image);
		
			AsyncHttpClient client = new AsyncHttpClient();
			
			client.post( mContext, url, rParams, new AsyncHttpResponseHandler() 
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

					String jsonString = new String( responseBody );
					
					// The temporary avatar is removed after the upload, here and on failure.
					if ( image != null )
					{
						// The temporary avatar is deleted whatever the parse result.
						image.delete();
					}
					try {
						JSONObject json = new JSONObject( jsonString );
						
						mCallback.onRegisterSuccess( json );
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					
					if ( image != null )
					{
						image.delete();
					}
					// A failure with no body, such as a connection error, is reported as a generic
					// "Server Error".
					if ( responseBody == null ) {
						mCallback.onRegisterFailed( "Server Error" );
						return;
					}
					try {
						String jsonString = new String( responseBody );

						JSONObject json = new JSONObject( jsonString );
						
						// The body must be a JSON object with a message field; a missing field or
						// invalid JSON falls back to "Server Error".
						String msg = json.getString("message");
						
						mCallback.onRegisterFailed( msg );
						
					}catch ( JSONException e ){
						mCallback.onRegisterFailed( "Server Error" );
					}
				}
			});

		  } catch (FileNotFoundException fno) {
		    fno.printStackTrace();
		  }
	}
	
}
