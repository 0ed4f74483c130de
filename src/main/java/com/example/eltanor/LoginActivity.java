/*
 * Signs a device in to a web portal over SOAP, reads the JSON replies, and opens MainActivity on
 * success. onCreate hides the login form and starts GetIsValidToken, which sends the device ID and
 * the token saved in tokenID.txt. An "Authenticated" value of "true" goes straight to
 * MainActivity, and anything else shows the form. The login button runs GetWebServiceData, which
 * saves the username and sends the credentials and device details. It then either shows the error
 * named in the reply's "State" or saves that value as the new token. Both tasks hand their reply
 * from background work to onPostExecute through the shared jsonResultStr field.
 */
package com.example.eltanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybenia.eltanor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	EditText passwordTxt, usernameTxt;
	/**
	 * Reply of the last SOAP call, written on the background thread and read in onPostExecute. The
	 * login task clears it before its call and the token task does not, so when the token call
	 * throws the field keeps whatever it held before.
	 */
	String jsonResultStr = "";
	RelativeLayout loginViewLayout;
	/**
	 * isloggedIn becomes true once login saves a token and false on an unreadable reply.
	 * isValidToken holds the outcome of the startup check and decides whether MainActivity opens.
	 */
	boolean isloggedIn = false,isValidToken=false;
	Button loginButton;
	TextView messageText;
	String path="";
	File fileDirectory;
	/**
	 * Base of every endpoint: the JVM system property portal.url when set, otherwise the default.
	 * Request paths are appended to it, and its scheme picks the HTTP helper in returnServiceData.
	 */
	private String serverUrl=System.getProperty("portal.url", "https://portal.mediaservice.example");
	Utilities ut = new Utilities();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.activity_login);

			loginViewLayout = (RelativeLayout) findViewById(R.id.login_container);
			// The form stays hidden until the token check fails, so a device with a valid token
			// never sees it.
			loginViewLayout.setVisibility(View.INVISIBLE);
			passwordTxt = (EditText) findViewById(R.id.passwordTxt);
			usernameTxt = (EditText) findViewById(R.id.userNameTxt);
			loginButton = (Button) findViewById(R.id.button1);
			View register = findViewById(R.id.registerButton);
			// For this one manufacturer value the register button is removed, and the later Not
			// Registered message leaves out the button hint to match.
			if (Build.MANUFACTURER.equals("Amazon")) 
			{
				
				register.setVisibility(View.GONE);
			} 
			messageText = (TextView) findViewById(R.id.MessageTxt);
			messageText.setText("");
			try {

				fileDirectory = new File(getFilesDir().getAbsolutePath());
			} catch (Exception ex) {
				Log.e("FILE DIRECTORY", ex.toString());
			}
			// Started on every create without CheckConnection. If the call throws, the reply stays
			// empty and the form is shown.
			GetIsValidToken objLogin = new GetIsValidToken();
			objLogin.execute();

		}
		catch(Exception ex)
		{
			// Any failure above lands here with only a short toast, and views not yet found stay
			// null.
			Toast.makeText(LoginActivity.this,"Error initializing", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Has the View-taking signature of a layout click handler. With no network it returns without
	 * any message.
	 */
	public void LoginMethod(View view) {
		if (CheckConnection()) {
			GetWebServiceData objLogin = new GetWebServiceData();
			objLogin.execute();

		}
	}

	public void RegisterMethod(View view) {
		if (CheckConnection()) {
			// The registration page opens in whatever app handles ACTION_VIEW for the URL,
			// normally a browser.
			String url=serverUrl+"/Account/register.aspx";
			Intent i = new Intent(Intent.ACTION_VIEW); 
			i.setData(Uri.parse(url)); 
			startActivity(i); 

		}
	}

	/**
	 * True when an active network exists and is connected or connecting. With no active network
	 * the manager returns null, so the result is false.
	 */
	private boolean CheckConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {

			return true;

		}

		return false;
	}

	/**
	 * Joins the lines of a private app file with no separator, so a file holding "ab" and "cd" on
	 * two lines returns "abcd". A missing or unreadable file gives "", which the token check then
	 * sends as an empty Token.
	 */
	private String readFromFile(String fileName) {

		String ret = "";

		try {
			InputStream inputStream = openFileInput(fileName);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	/**
	 * Replaces the whole private file with data. Returns true only when both the write and the
	 * close finish without an IOException.
	 */
	private boolean writeToFile(String data, String filename) {
		boolean written = false;
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					openFileOutput(filename, Context.MODE_PRIVATE));

			outputStreamWriter.write(data);
			outputStreamWriter.close();
			written = true;
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
		return written;
	}

	private String returnServiceData(String url, String methodName,
			String envelope) {
		String result = "";
		if (url.contains("https://")) {
			result = ut.CallWebServicehttps(url, methodName, envelope);
		} else {
			result = ut.CallWebService(url, methodName, envelope);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity. Returning false for every key leaves the event unconsumed,
		// so default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}

	/**
	 * Login request: the background part does the file and network work, and onPostExecute reads
	 * jsonResultStr on the UI thread.
	 */
	private class GetWebServiceData extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The username is saved before the call, and the call is skipped when that write
			// fails. The token check's reply is not kept for this call.
			jsonResultStr = "";
			if (writeToFile(usernameTxt.getText().toString(), "username.txt")) {
				try {

					// User text is HTML-escaped so characters like < and & cannot break the XML;
					// for example, a&b is sent as a&amp;b. The device ID appears twice, once at
					// top level and once inside Device. getPackageInfo can throw, and the catch
					// below logs it.
					String soapEnv = "<?xml version='1.0' encoding='utf-8'?>"
							+ "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
							+ "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
							+ "<soap:Body>"
							+ "<GetDeviceToken xmlns='http://tempuri.org/'>"
							+ "<UserName>"
							+ TextUtils.htmlEncode(usernameTxt.getText().toString())
							+ "</UserName>"
							+ "<Password>"
							+ TextUtils.htmlEncode(passwordTxt.getText().toString())
							+ "</Password>"
							+ "<DeviceID>"
							+ Secure.getString(getContentResolver(), Secure.ANDROID_ID)
							+ "</DeviceID>"
							+ "<Device><DeviceID>"
							+ Secure.getString(getContentResolver(), Secure.ANDROID_ID)
							+ "</DeviceID><DeviceManufacturer>"
							+ Build.MANUFACTURER
							+ "</DeviceManufacturer>"
							+ "<DeviceSerialNumber>"
							+ Build.SERIAL
							+ "</DeviceSerialNumber>"
							+ "<DeviceMake>"
							+ Build.BRAND
							+ "</DeviceMake>"
							+ "<DeviceModel>"
							+ Build.MODEL
							+ "</DeviceModel>"
							+ "<CodeVersion>"
							+  String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)
							+"</CodeVersion>"
							+ "</Device></GetDeviceToken></soap:Body></soap:Envelope>";

					// The SOAPAction argument names the same GetDeviceToken operation as the
					// envelope body.
					jsonResultStr = returnServiceData(serverUrl+"/openapi/authdevice.asmx",
							"http://tempuri.org/GetDeviceToken", soapEnv);
					// the response carries the device token, so only its size is logged
					Log.d("Response: ", "> " + (jsonResultStr == null ? 0 : jsonResultStr.length()) + " chars");
				} catch (Exception ex) {
					Log.e("Login Soap Calling in Exception", ex.toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no reply, whether from a failed username write, a thrown call or an empty
			// result, the screen stays as it was and no message is shown.
			if (jsonResultStr != null && jsonResultStr.length() > 0) {
				String tokenResult = "";
				try {
					JSONObject jsonObject = new JSONObject(jsonResultStr);
					// getString throws JSONException when State is missing, and the catch below
					// shows that in messageText.
					tokenResult = jsonObject.getString("State");

					if (tokenResult != null
							&& !tokenResult.equals("")) {
						// Three fixed State strings are errors, and any other non-empty value is
						// taken as the device token.
						if (tokenResult.equals("Bad Password")) {
							messageText.setText("You have entered an invalid Password.  Please try again!");
						} else if (tokenResult.equals("Trial Expired")) {
							messageText.setText("Your trial period has expired.  Please login online to reactivate your account.");
						} else if (tokenResult.equals("Not Registered")) {
							if (Build.MANUFACTURER.equals("Amazon")) {
								messageText.setText("The username and/or password you entered does not exist on our systems.  Please check them again.  If you need to register for a new account please visit http://portal.mediaservice.example/Account/register.aspx to register for a new account.");
							} else {
								messageText.setText("The username and/or password you entered does not exist on our systems.  Please check them again.  If you need to register for a new account please visit http://portal.mediaservice.example/Account/register.aspx or click the Register button to register for a new account.");
							}
						} else {
							// The token is saved before MainActivity starts so the next launch's
							// token check can send it. Unlike the startup path, this intent
							// carries no UserName or Token extras.
							writeToFile(tokenResult, "tokenID.txt");
							isloggedIn = true;

							Intent myIntent = new Intent(
									getApplicationContext(), MainActivity.class);
							startActivity(myIntent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isloggedIn = false;
					messageText.setText(e.toString());
				}

			}
		}

	}

	/**
	 * Startup check that asks the server whether the saved token is still valid for this device.
	 */
	private class GetIsValidToken extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try 
			{
					String soapEnv = "<?xml version='1.0' encoding='utf-8'?>"
							+ "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
							+ "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
							+ "<soap:Body>"
							+ "<AuthWithToken xmlns='http://tempuri.org/'>"
							+ "<authpacket>"
							+ "<DeviceID>"
							+ Secure.getString(getContentResolver(), Secure.ANDROID_ID)
							+ "</DeviceID>"
							+ "<Token>"
							+ readFromFile("tokenID.txt")
							+ "</Token>"
							+ "</authpacket>"
							+ "</AuthWithToken>"
							+ "</soap:Body></soap:Envelope>";

					jsonResultStr = returnServiceData(serverUrl+"/openapi/authdevice.asmx",
							"http://tempuri.org/AuthWithToken", soapEnv);
					Log.d("Response: ", "> " + (jsonResultStr == null ? 0 : jsonResultStr.length()) + " chars");
			
			} catch (final Exception ex) {
					Log.e("Login Soap Calling in Exception", ex.toString());
					// Views may only be changed on the UI thread, so the error text is posted
					// there. jsonResultStr keeps its earlier value.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							messageText.setText(ex.toString());
						}
					});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (jsonResultStr != null && jsonResultStr.length() > 0) {
				String tokenResult = "";
				try {
					JSONObject jsonObject = new JSONObject(jsonResultStr);
					// Only the exact string "true" counts. Any other value, a missing key or a
					// parse error leaves isValidToken false.
					tokenResult = jsonObject.getString("Authenticated");

					if (tokenResult != null
							&& !tokenResult.equals("")
							&& tokenResult.equals("true")) {
						isValidToken=true;
					}
					else
					{
						isValidToken=false;
					}
				} catch (JSONException e) {					
					messageText.setText(e.toString());
					e.printStackTrace();
					isValidToken=false;
				}

			} else {
				isValidToken=false;
			}
			if (isValidToken) 
			{

				Intent myIntent = new Intent( getApplicationContext(), MainActivity.class);

				// UserName is whatever the username field holds at this moment, and the token is
				// read again from the file.
				myIntent.putExtra("UserName",usernameTxt.getText().toString());
				myIntent.putExtra("Token", readFromFile("tokenID.txt"));
				startActivity(myIntent);
				
			} 
			else 
			{
				// Only a failed check reveals the login form.
				loginViewLayout.setVisibility(View.VISIBLE);
			}
		}

	}
}
