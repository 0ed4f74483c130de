/*
 * Runs a full-screen player that shows a video area, two image slideshows and a text panel, all
 * driven by a playlist from a SOAP web service whose response body is JSON. GetWebServiceData and
 * getPodsAsyncTask fetch the playlist and pod list, or read them from cache, and parse them into
 * the shared panel lists. After a successful online fetch, GetWebServiceData starts
 * DownloadMediaAsync, which saves media into fileDirectory and deletes stale files; on the first
 * pass it also starts the video, image and text loops. The flag timerTaskCalled separates that
 * first pass, which shows a progress dialog and fetches only a first batch of videos, from the
 * refresh passes a handler repeats every ten minutes. Playback moves on through playNextVideo,
 * called from the video views' completion and error listeners, which walks packs and pods using
 * the shared index fields.
 */
package com.example.eltanor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.example.eltanor.smvideo.RssFeed;
import com.example.eltanor.smvideo.SMFile;
import com.example.eltanor.smvideo.SMPack;
import com.example.eltanor.smvideo.SMPod;
import com.cybenia.eltanor.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	public boolean myVariable = false;
	/**
	 * Set true in onCreate and false in onPause, so onResume can tell a return from a pause, which
	 * restarts playback, from the first start, which must wait for the playlist.
	 */
	boolean onCreateCalled = false;
	Utilities ut = new Utilities();
	/**
	 * Incremented once per panel A video during a download pass and reset to 0 when that pass
	 * finishes.
	 */
	int noOfVideos = 0;
	/**
	 * Name of the video file downloadVideo2 is writing; onProgressUpdate shows it in the dialog
	 * message.
	 */
	String VideoName = "";
	/**
	 * Bytes expected for the first-pass download; only the panel A items inside the first-pass
	 * length cap are summed here.
	 */
	long totalByteCount = 0;
	/**
	 * Bytes read so far in the current download pass; progress is total * 100 / totalByteCount, so
	 * 50,000,000 of 200,000,000 shows 25.
	 */
	long total=0;
	boolean isFirstVideoDownloaded = false;
	/**
	 * Base address of the playlist service, taken from the system property player.url with a
	 * built-in default; both fetch tasks append the same service path to it.
	 */
	private String serverUrl = System.getProperty("player.url", "https://app.player-service.example");
	/**
	 * True only after GetWebServiceData took its online branch; onPostExecute starts the media
	 * download only when it is set, so an offline start parses the cache but downloads nothing.
	 */
	boolean webServiceAvailable = false;
	/**
	 * One controller shared by both video views; playVideo hides it before each video.
	 */
	MediaController mc;
	/**
	 * Target path of the most recent video download.
	 */
	String path;
	/**
	 * Directory that holds all downloaded media, chosen in initiateApp; every SMFile path except
	 * panel C paths is built as this directory plus "/" plus the item's VideoName.
	 */
	File fileDirectory;
	String fileName;

	/**
	 * Top-panel image items, cycled by topImagesRunnable; replaced by a new list on each playlist
	 * parse.
	 */
	List<SMFile> PanelBList = new ArrayList<SMFile>();
	String imagePath;
	String bottomImagePath;
	/**
	 * Created and shown in initiateApp; both fetch tasks dismiss it when their background work
	 * ends, whether it succeeded or not.
	 */
	ProgressDialog progressDialogInit;
	private ImageSwitcher imageSwitcher;
	private ImageSwitcher imageSwitcherBottom;
	String videoUrl;
	/**
	 * Reduced-size view for panel A videos; it and videoViewFullScreen share videoViewLayout, and
	 * playVideo makes only one of them visible.
	 */
	VideoView videoView;
	/**
	 * Full-screen view used for pod videos.
	 */
	VideoView videoViewFullScreen;
	/**
	 * WebView used as a text ticker, fed from RssFeedList by rssRunnable.
	 */
	WebView RssTextView;

	/**
	 * Panel C items, which are feed addresses or plain messages; getRssXml turns them into
	 * RssFeedList entries.
	 */
	List<SMFile> PanelCList = new ArrayList<SMFile>();
	/**
	 * Bottom-panel image items, cycled by bottomImageRunnable.
	 */
	List<SMFile> PanelDList = new ArrayList<SMFile>();
	String current = null;
	/**
	 * Counts empty or unparsable playlist results; a retry runs only while it is below 2, and
	 * nothing here resets it, so at most one automatic retry happens per activity.
	 */
	int tries = 0;
	int totalKbRead = 0;
	int noOfTries;
	/**
	 * Container for both video views; resized to 75% of the screen for pack videos and to the full
	 * screen for pods.
	 */
	RelativeLayout videoViewLayout;
	int packindex = 0;
	int playlistindex = 0;
	/**
	 * Panel A content as a list of packs, each an ordered list of video files; playNextVideo walks
	 * it with currentPackIndex and currentVideoIndex.
	 */
	List<SMPack> PanelAPacks = new ArrayList<SMPack>();
	/**
	 * Text items for the ticker; each download pass swaps in a new synchronized list because
	 * getRssXml adds from a background thread while rssRunnable reads on the UI thread.
	 */
	List<RssFeed> RssFeedList = new ArrayList<RssFeed>();
	/**
	 * Pods, each a list of videos played full screen between packs; rebuilt by getPodsAsyncTask.
	 */
	List<SMPod> PodsList = new ArrayList<SMPod>();

	String jsonResultStr;
	String podsJsonResultStr;
	/**
	 * Separate player that is given each video's path and prepared in playVideo; playNextVideo
	 * resets and releases it before each new video.
	 */
	MediaPlayer mp;
	/**
	 * Connect and read timeouts for media downloads, 30,000 ms each.
	 */
	private final int TIMEOUT_CONNECTION = 1000 * 30;// 30 seconds
	private final int TIMEOUT_SOCKET = 1000 * 30;// 30 seconds

	/**
	 * Next index into PanelBList; wrapped to 0 when it reaches the list size, so a shorter
	 * refreshed list is safe.
	 */
	int currentIndex = 0;
	int imageBottomIndex = 0;

	/**
	 * Position inside the current pack; playNextVideo increments it before use, so 0 means the
	 * first video has already been played.
	 */
	int currentVideoIndex = 0;
	/**
	 * Current pod; wraps to 0 after the last pod.
	 */
	int currentPodIndex = 0;
	/**
	 * Number of videos of the current pod already started; the video played is at index
	 * currentPodVideoIndex - 1 after the increment.
	 */
	int currentPodVideoIndex = 0;
	int currentRssIndex = 0;
	int currentPanelCIndex = 0;
	int currentPackIndex = 0;
	/**
	 * Path of the first unplayable file met since the last playable one; skipVideo uses it to
	 * notice a full round of failures.
	 */
	String skippedVideo = null;
	/**
	 * Size of the reduced video box, 75% of the screen in each direction.
	 */
	double doubleWidth;
	double doubleHeight;
	/**
	 * Full screen size, used for pod videos.
	 */
	double fullWidth;
	double fullHeight;

	/**
	 * When true, the next GetWebServiceData run reads json.txt instead of calling the service,
	 * then clears the flag, so one request is served from cache.
	 */
	boolean readJsonOnFile = false;
	/**
	 * The same one-shot cache switch for getPodsAsyncTask and podsJson.txt.
	 */
	boolean readPodsJsonOnFile = false;
	boolean firstDownload = false;

	/**
	 * Created when the activity object is built, so its callbacks run on the main thread; carries
	 * the ten-minute refresh and the delayed retry of playback.
	 */
	private Handler handler = new Handler();

	float[] downloadedFileLengths;

	public volatile boolean parsingComplete = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Set before initiateApp so that a failure inside it still counts as a fresh start for
			// onResume.
			onCreateCalled = true;
			initiateApp();
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Error Connecting",
					Toast.LENGTH_SHORT).show();
		}

	}

	int stopPosition = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Focus ids are recorded only while the reduced view is playing; the full-screen check is
		// nested inside, so it is skipped when only the full-screen view plays.
		if (videoView.isPlaying()) {

			View focusedView = getCurrentFocus();
			if (focusedView != null) {
				// The field is set whenever something has focus, even when the focused view is not
				// a VideoView; only the bundle write checks the view type.
				focusID = videoView.getId();
				if (focusedView instanceof VideoView) {
					outState.putInt("focusID", focusID);
				}
			}

			if (videoViewFullScreen.isPlaying()) {

				View focusedPodView = getCurrentFocus();
				if (focusedPodView != null) {

					focusPodID = videoViewFullScreen.getId();
					if (focusedPodView instanceof VideoView) {
						outState.putInt("focusPodID", focusPodID);
					}

				}

			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag makes the next onResume restart playback.
		onCreateCalled = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	Animation in = null;
	Animation out = null;

	int focusID = 0;
	int focusPodID = 0;

	@Override
	protected void onResume() {
		super.onResume();

		// Only a resume after a pause reaches this block; the first onResume after onCreate leaves
		// playback to DownloadMediaAsync.
		if (!onCreateCalled) {

			// Focus goes back to the views whose ids onSaveInstanceState stored in the fields.
			View v = findViewById(focusID);
			if (v != null) {
				v.requestFocus();
			}

			View podView = findViewById(focusPodID);
			if (podView != null) {
				podView.requestFocus();
			}

			try {
				// Playback continues with the next video in the sequence, not at the point where
				// it stopped.
				playNextVideo();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads a private app file and joins its lines with no separator, so "abc" and "def" on two
	 * lines give "abcdef"; a missing or unreadable file yields "" after logging.
	 */
	private String readFromFile(String fileName) {

		String ret = "";
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {

			inputStream = openFileInput(fileName);

			if (inputStream != null) {
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Writes the string to a private app file in MODE_PRIVATE, replacing any earlier content; a
	 * write failure is logged and not rethrown.
	 */
	private void writeToFile(String data, String fileName) throws IOException {
		OutputStreamWriter outputStreamWriter = null;
		try {

			outputStreamWriter = new OutputStreamWriter(openFileOutput(fileName,
					Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		} finally {
			outputStreamWriter.close();
		}
	}

	/**
	 * Same reading as readFromFile, used for the cached playlist and pod JSON; joining lines keeps
	 * the JSON parsable because line breaks between tokens carry no meaning.
	 */
	private String readJsonFromFile(String fileName) {

		String ret = "";
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {

			inputStream = openFileInput(fileName);

			if (inputStream != null) {
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Fetches the playlist in the background and parses it on the UI thread; a successful online
	 * fetch then starts DownloadMediaAsync.
	 */
	private class GetWebServiceData extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				if (CheckConnection() == true) {
					// The cache switch is set by the refresh that follows a partial first download
					// and by playVideo after an incomplete file, so those passes reparse the
					// stored playlist instead of querying the service.
					if (readJsonOnFile == true) {
						jsonResultStr = readJsonFromFile("json.txt");
						readJsonOnFile = false;

					} else {
						String username = readFromFile("username.txt");
						// With no stored username no request is sent and jsonResultStr keeps its
						// earlier content, which onPostExecute parses again.
						if (username != null && !username.equals("")) {
							final String SOAP_ACTION = "http://tempuri.org/GetPlayList";
							final String OPERATION_NAME = "GetPlayList";
							final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
							final String SOAP_ADDRESS = serverUrl
									+ "/openapi/PlayListJson.asmx";

							// The envelope asks for PlayListID 0 for the stored user and carries
							// the device's ANDROID_ID and stored token; username and token are
							// HTML-encoded so characters such as < or & cannot break the XML.
							final String soapEnvelope = "<?xml version='1.0' encoding='utf-8'?>"
									+ "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
									+ "<"
									+ OPERATION_NAME
									+ " xmlns='"
									+ WSDL_TARGET_NAMESPACE
									+ "'>"
									+ "<PlayListID>0</PlayListID><UserName>"
									+ TextUtils.htmlEncode(readFromFile("username.txt"))
									+ "</UserName>"
									+ " <authpacket><DeviceID>"
									+ Settings.Secure.getString(
											getContentResolver(),
											Settings.Secure.ANDROID_ID)
									+ "</DeviceID><Token>"
									+ TextUtils.htmlEncode(readFromFile("tokenID.txt"))
									+ "</Token>"
									+ " </authpacket>"
									+ "</"
									+ OPERATION_NAME
									+ "></soap:Body></soap:Envelope>";

							jsonResultStr = returnServiceData(SOAP_ADDRESS,
									SOAP_ACTION, soapEnvelope);
							// The response is cached to json.txt so an offline start and later
							// cache-only passes can use it.
							writeToFile(jsonResultStr, "json.txt");

							Log.d("Response: ", "> " + jsonResultStr);

						}
					}

					// Reached on both online branches, so a pass served from the cached file still
					// counts as online and still triggers a download.
					webServiceAvailable = true;
					progressDialogInit.dismiss();
				} else {
					// Offline: the cached playlist is parsed but webServiceAvailable becomes
					// false, so no download pass runs.
					jsonResultStr = readJsonFromFile("json.txt");
					progressDialogInit.dismiss();
					webServiceAvailable = false;
				}
			}

			catch (Exception e) {
				// On an exception webServiceAvailable keeps its earlier value, and onPostExecute
				// still parses whatever jsonResultStr holds.
				Log.e("Login Soap Calling in Exception", e.toString());
				progressDialogInit.dismiss();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread; an empty result goes to the retry branch at the end.
			if ((jsonResultStr != null) && (jsonResultStr.length() > 0)) {

				try {
					// Fresh lists replace the old ones, so items dropped from the playlist
					// disappear; the players read these fields on every tick and wrap their
					// indices to the new sizes.
					PanelBList = new ArrayList<SMFile>();
					PanelCList = new ArrayList<SMFile>();
					PanelDList = new ArrayList<SMFile>();
					PanelAPacks = new ArrayList<SMPack>();
					total=0;
					totalByteCount=0;
					JSONObject jsonObj;
					// Expected shape: playlist.Panels with A.packs[].items[] and B, C, D each
					// holding items[]; a missing key throws JSONException and leads to the single
					// retry.
					jsonObj = new JSONObject(jsonResultStr);
					JSONObject playlistobject = jsonObj
							.getJSONObject("playlist");
					JSONObject PanelsObj = playlistobject
							.getJSONObject("Panels");
					JSONObject panelA = PanelsObj.getJSONObject("A");

					// This local array has the same name as the field, which is why the parsed
					// packs are added through MainActivity.this.PanelAPacks.
					JSONArray PanelAPacks = panelA.getJSONArray("packs");

					JSONObject panelB = PanelsObj.getJSONObject("B");
					JSONObject panelC = PanelsObj.getJSONObject("C");
					JSONObject panelD = PanelsObj.getJSONObject("D");
					JSONArray panelBItems = panelB.getJSONArray("items");
					JSONArray panelCItems = panelC.getJSONArray("items");
					JSONArray panelDItems = panelD.getJSONArray("items");

					boolean success = true;
					// If the media directory cannot be created, none of the lists are filled and
					// no download starts.
					if (!fileDirectory.exists()) {

						success = fileDirectory.mkdir();
					}
					if (success) {
						String rootPath = fileDirectory.toString();
						for (int x = 0; x < PanelAPacks.length(); x++) {
							JSONObject packObj = PanelAPacks.getJSONObject(x);
							JSONArray items = packObj.getJSONArray("items");
							List<SMFile> pack = new ArrayList<SMFile>();
							SMPack smPack = new SMPack();
							for (int i = 0; i < items.length(); i++) {
								// Each item is parsed in its own try, so an item without a
								// required field or with a non-numeric number is dropped without
								// stopping the loop.
								try {
									JSONObject panelAJSON = items
											.getJSONObject(i);
									JSONObject assetDetail = panelAJSON
											.getJSONObject("AssetDetail");
									SMFile videoObj = new SMFile();
									videoObj.set_AssetID(Integer
											.parseInt(panelAJSON
													.getString("AssetID")));
									videoObj.set_ID(Integer
											.parseInt(panelAJSON
													.getString("ID")));
									videoObj.set_Duration(Integer
											.parseInt(panelAJSON
													.getString("Duration")));
									videoObj.set_SortOrder(Integer
											.parseInt(panelAJSON
													.getString("SortOrder")));
									// The local path and the VideoName both come from AssetID and
									// Extension: AssetID "42" with Extension "mp4" gives
									// <directory>/42.mp4 and 42.mp4; that name is what
									// doesFileExist and the cleanup compare against the directory
									// listing.
									videoObj.set_Path(rootPath
											+ "/"
											+ panelAJSON.getString("AssetID")
											+ "."
											+ panelAJSON
													.getString("Extension"));

									videoObj.set_Extension(panelAJSON
											.getString("Extension"));

									videoObj.set_VideoName(panelAJSON
											.getString("AssetID")
											+ "."
											+ panelAJSON
													.getString("Extension"));

									// Download details are parsed in a nested try; if one is
									// missing or malformed, the fields already set are kept and
									// the item is still added.
									try {
										videoObj.set_DownLoadUrl(assetDetail
												.getString("URL"));
										videoObj.set_ByteCount(Integer
												.parseInt(assetDetail
														.getString("ByteCount")));
										videoObj.set_Length(Integer
												.parseInt(assetDetail
														.getString("Length")));
										videoObj.set_FileName(assetDetail
												.getString("FileName"));

										videoObj.set_Height(Integer
												.parseInt(assetDetail
														.getString("Height")));
										videoObj.set_Width(Integer
												.parseInt(assetDetail
														.getString("Width")));

									} catch (Exception e) {

									}
									pack.add(videoObj);
								} catch (Exception e) {

								}
							}
							smPack.setPack(pack);
							MainActivity.this.PanelAPacks.add(smPack);
						}

						// Panel B items have the same shape as panel A items but no height or
						// width.
						for (int i = 0; i < panelBItems.length(); i++) {
							try {
								JSONObject panelBJSON = panelBItems
										.getJSONObject(i);
								JSONObject assetDetail = panelBJSON
										.getJSONObject("AssetDetail");
								SMFile panelBObj = new SMFile();
								panelBObj.set_AssetID(Integer
										.parseInt(panelBJSON
												.getString("AssetID")));
								panelBObj.set_ID(Integer.parseInt(panelBJSON
										.getString("ID")));
								panelBObj.set_Duration(Integer
										.parseInt(panelBJSON
												.getString("Duration")));
								panelBObj.set_SortOrder(Integer
										.parseInt(panelBJSON
												.getString("SortOrder")));
								panelBObj.set_Path(rootPath
										+ "/"
										+ panelBJSON.getString("AssetID")
										+ "."
										+ panelBJSON.getString("Extension"));

								panelBObj.set_Extension(panelBJSON
										.getString("Extension"));

								panelBObj.set_VideoName(panelBJSON
										.getString("AssetID")
										+ "."
										+ panelBJSON.getString("Extension"));

								try {
									panelBObj.set_DownLoadUrl(assetDetail
											.getString("URL"));
									panelBObj
											.set_ByteCount(Integer
													.parseInt(assetDetail
															.getString("ByteCount")));
									panelBObj
											.set_Length(Integer
													.parseInt(assetDetail
															.getString("Length")));
									panelBObj.set_FileName(assetDetail
											.getString("FileName"));
								} catch (Exception e) {

								}
								PanelBList.add(panelBObj);
							} catch (Exception e) {

							}
						}

						// Panel C differs: it reads AssetType and keeps the server-given Path as
						// is, because that path is a feed address passed to getRssXml, not a local
						// file.
						for (int i = 0; i < panelCItems.length(); i++) {
							try {
								JSONObject panelCJSON = panelCItems
										.getJSONObject(i);
								JSONObject assetDetail = panelCJSON
										.getJSONObject("AssetDetail");
								SMFile panelCObj = new SMFile();
								panelCObj.set_AssetID(Integer
										.parseInt(panelCJSON
												.getString("AssetID")));
								panelCObj.set_ID(Integer.parseInt(panelCJSON
										.getString("ID")));
								panelCObj.set_Duration(Integer
										.parseInt(panelCJSON
												.getString("Duration")));
								panelCObj.set_AssetType(Integer
										.parseInt(panelCJSON
												.getString("AssetType")));
								panelCObj.set_SortOrder(Integer
										.parseInt(panelCJSON
												.getString("SortOrder")));
								panelCObj
										.set_Path(panelCJSON.getString("Path"));
								panelCObj.set_Extension(panelCJSON
										.getString("Extension"));
								panelCObj.set_VideoName(panelCJSON
										.getString("AssetID")
										+ "."
										+ panelCJSON.getString("Extension"));
								try {
									panelCObj.set_DownLoadUrl(assetDetail
											.getString("URL"));
									panelCObj
											.set_ByteCount(Integer
													.parseInt(assetDetail
															.getString("ByteCount")));
									panelCObj
											.set_Length(Integer
													.parseInt(assetDetail
															.getString("Length")));
									panelCObj.set_FileName(assetDetail
											.getString("FileName"));
									// Description is the message text that getRssXml shows for
									// items of AssetType 2.
									panelCObj.set_Description(assetDetail
											.getString("Description"));
								} catch (Exception e) {
									Log.e("PANEL C ERROR", e.toString());
								}
								PanelCList.add(panelCObj);
							} catch (Exception e) {
								Log.e("PANEL C ERROR FOR LOOP ERROR",
										e.toString());
							}
						}

						// Panel D items are parsed the same way as panel B items.
						for (int i = 0; i < panelDItems.length(); i++) {
							try {
								JSONObject panelDJSON = panelDItems
										.getJSONObject(i);
								JSONObject assetDetail = panelDJSON
										.getJSONObject("AssetDetail");
								SMFile panelDObj = new SMFile();
								panelDObj.set_AssetID(Integer
										.parseInt(panelDJSON
												.getString("AssetID")));
								panelDObj.set_ID(Integer.parseInt(panelDJSON
										.getString("ID")));
								panelDObj.set_Duration(Integer
										.parseInt(panelDJSON
												.getString("Duration")));
								panelDObj.set_SortOrder(Integer
										.parseInt(panelDJSON
												.getString("SortOrder")));
								panelDObj.set_Path(rootPath
										+ "/"
										+ panelDJSON.getString("AssetID")
										+ "."
										+ panelDJSON.getString("Extension"));
								panelDObj.set_Extension(panelDJSON
										.getString("Extension"));
								panelDObj.set_VideoName(panelDJSON
										.getString("AssetID")
										+ "."
										+ panelDJSON.getString("Extension"));
								try {
									panelDObj.set_DownLoadUrl(assetDetail
											.getString("URL"));
									panelDObj
											.set_ByteCount(Integer
													.parseInt(assetDetail
															.getString("ByteCount")));
									panelDObj
											.set_Length(Integer
													.parseInt(assetDetail
															.getString("Length")));
									panelDObj.set_FileName(assetDetail
											.getString("FileName"));
								} catch (Exception e) {

								}
								PanelDList.add(panelDObj);
							} catch (Exception e) {

							}
						}

						// Media is downloaded only when this playlist came from an online pass.
						if (webServiceAvailable) {

							new DownloadMediaAsync().execute();

						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure also counts toward the one-retry limit shared with the
					// empty-result case.
					tries++;
					if (tries < 2) {
						new GetWebServiceData().execute();
					}

				}

			} else {

				Log.e("ServiceHandler", "Couldn't get any data from the url");
				tries++;
				if (tries < 2) {
					new GetWebServiceData().execute();
				}
			}

		}
		
	}

	private String returnServiceData(String SOAP_ADDRESS, String SOAP_ACTION,
			final String soapEnvelope) {
		String responseString;
		if (SOAP_ADDRESS.contains("https://")) {
			responseString = ut.CallWebServicehttps(SOAP_ADDRESS, SOAP_ACTION,
					soapEnvelope);
		} else {
			responseString = ut.CallWebService(SOAP_ADDRESS, SOAP_ACTION,
					soapEnvelope);
		}
		return responseString;
	}

	/**
	 * Plays a downloaded file only when its size on disk equals the byte count from the playlist;
	 * a missing file has length 0 and so fails the check unless 0 bytes were expected.
	 */
	private void playVideo(String vPath, boolean fullscreen, long vLength) {
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		File checkForVideo = new File(vPath);
		long videoFileLength = 0;
		try {
			videoFileLength = checkForVideo.length();
		} catch (Exception e) {
			videoFileLength = 0;
		}
		try {
			// For example, an expected 1,048,576 bytes against 524,288 on disk takes the else
			// branch: the partial file is deleted and a refresh is started.
			if (videoFileLength == vLength) {
				boolean toContinue = false;
				try {
					// Opening the file with MediaMetadataRetriever checks that it holds readable
					// media before it is handed to a view; if it fails, skipVideo moves on.
					metaRetriever.setDataSource(vPath);
					toContinue = true;
				} catch (IllegalArgumentException e) {
					Log.v("MediaMetaDataRetriever", e.toString());
				} catch (Exception e) {
					Log.v("MediaMetaDataRetriever", e.toString());
				}

				if (toContinue) {
					// A playable file ends any run of skipped files, so skipVideo starts counting
					// again.
					skippedVideo = null;
					// The file's own height and width are read so the reduced view can keep the
					// video's aspect ratio.
					String installedVideoHeight = metaRetriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

					String installedVideoWidth = metaRetriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

					mc.setVisibility(View.GONE);
					if (fullscreen) {
						Log.i("FULL SCREEN MODE", "TRUE");
						videoView.setVisibility(View.INVISIBLE);
						videoViewFullScreen.setVisibility(View.VISIBLE);

						RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(
								(int) fullWidth, (int) fullHeight);

						RelativeLayout.LayoutParams vLayout = new RelativeLayout.LayoutParams(
								(int) fullWidth, (int) fullHeight);

						videoViewLayout.setLayoutParams(relativeLayout);
						videoViewFullScreen.setLayoutParams(vLayout);
						// The centering rule is added after the params were first applied, so they
						// are applied a second time to take effect.
						vLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
						videoViewFullScreen.setLayoutParams(vLayout);

						videoViewFullScreen.setMediaController(mc);
						videoViewFullScreen.setVideoPath(vPath);
						videoView.requestFocus();
					} else {
						Log.i("FULL SCREEN MODE", "FALSE");
						videoView.setVisibility(View.VISIBLE);
						videoViewFullScreen.setVisibility(View.INVISIBLE);

						RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(
								(int) doubleWidth, (int) doubleHeight);

						// The box is 75% of the screen, and the view's params come from
						// ut.returnAspectRatio, given the box size and the file's reported height
						// and width.
						RelativeLayout.LayoutParams vLayout = ut
								.returnAspectRatio(doubleHeight, doubleWidth,
										installedVideoHeight,
										installedVideoWidth);

						videoViewLayout.setLayoutParams(relativeLayout);
						vLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
						videoView.setLayoutParams(vLayout);

						videoView.setMediaController(mc);
						// Setting the path prepares the view asynchronously;
						// MyVideoViewPreparedListener then starts playback.
						videoView.setVideoPath(vPath);
						videoView.requestFocus();
					}

					try {
						// If the player was reset or released earlier, this call can throw
						// IllegalStateException; the catch builds a new MediaPlayer and sets the
						// path again.
						mp.setDataSource(vPath);
					} catch (IllegalStateException e) {
						mp = new MediaPlayer();
						mp.setDataSource(vPath);
					}
					mp.prepare();
				} else {

					skipVideo(vPath);
				}
			} else {

				// the stored file is incomplete: drop it and fetch the playlist again
				checkForVideo.delete();

				// These flags turn the next pass into a cache-only refresh in refresh mode, with
				// no progress dialog, so the deleted file is fetched again by DownloadMediaAsync.
				timerTaskCalled = true;
				readJsonOnFile = true;
				readPodsJsonOnFile = true;
				new GetWebServiceData().execute();
				new getPodsAsyncTask().execute();
				skipVideo(vPath);
			}
		} catch (Exception e) {
		} finally {
			try {
				// The retriever is released on every path.
				metaRetriever.release();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Moves on from a file that can't be played. After a whole round of such files it waits for
	 * the downloads instead of going round again at once.
	 */
	private void skipVideo(String vPath) throws IOException {
		// The first skipped path is remembered and playback goes on; reaching that same path again
		// with no playable file in between means a full round failed. For example, if a, b and c
		// are all missing: a is stored, b and c are skipped, a comes back, and playback pauses for
		// 10,000 ms before trying again.
		if (skippedVideo == null) {
			skippedVideo = vPath;
		} else if (skippedVideo.equals(vPath)) {
			skippedVideo = null;
			handler.postDelayed(nextVideoRunnable, 10000);
			return;
		}
		playNextVideo();
	}

	/**
	 * Retries playback after the pause that skipVideo schedules; errors are logged so the handler
	 * callback never throws.
	 */
	private Runnable nextVideoRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				playNextVideo();
			} catch (Exception e) {
				Log.e("VideoView", e.toString());
			}
		}
	};

	/**
	 * Downloads the media named by the panel lists. On the first pass it shows a progress dialog,
	 * fetches only a first batch of videos and then starts the players; refresh passes fetch
	 * everything silently.
	 */
	private class DownloadMediaAsync extends AsyncTask<Void, Integer, Void> {
		ProgressDialog progressDialog;
		/**
		 * Running sums of the panel A Length values, used to cap the first-pass download; the
		 * second sum only sizes totalByteCount and follows the same rule, so both loops pick the
		 * same items.
		 */
		int videoLengths = 0;
		int videoLengths2 = 0;
		private boolean playPanelAFromBeginning = false;
		private boolean playPanelBFromBeginning = false;
		private boolean playPanelDFromBeginning = false;

		/**
		 * True only when doInBackground finished without an exception; it gates the cleanup and
		 * the start of playback.
		 */
		private boolean shouldContinue = false;
		/**
		 * Set after a capped first pass so onPostExecute schedules a refresh that downloads the
		 * rest.
		 */
		private boolean getTheRest = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each pass starts an empty ticker list, which getRssXml refills from panel C.
			RssFeedList = Collections.synchronizedList(new ArrayList<RssFeed>());
			// The progress dialog exists only on the first pass; refresh passes run without one.
			if (timerTaskCalled == false) {
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setTitle("In Process...");
				progressDialog.setMessage("Loading...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

				progressDialog.setCancelable(false);

				progressDialog.setIndeterminate(false);

				progressDialog.setMax(100);

				progressDialog.show();
			}
		}

		private void downloadPictures2(SMFile picture) throws Exception {

			// Items without a download URL are skipped; a malformed URL makes new URL throw, which
			// ends the whole doInBackground through its outer catch.
			if (picture.get_DownLoadUrl() != null
					&& !picture.get_DownLoadUrl().equals("")) {
				String imageName = picture.get_VideoName();
				URL url = new URL(picture.get_DownLoadUrl());
				Log.d("ImageManager", "download begining");
				Log.d("ImageManager", "download image url:" + url);
				downloadFile(picture.get_DownLoadUrl(), imageName);

			}
		}

		/**
		 * Same as downloadPictures2, with extra logging of the file name, for panel D images.
		 */
		private void downloadBottomPictures2(SMFile picture) throws Exception {

			if (picture.get_DownLoadUrl() != null
					&& !picture.get_DownLoadUrl().equals("")) {
				String imageName = picture.get_VideoName();
				URL url = new URL(picture.get_DownLoadUrl());
				Log.d("ImageManager", "download begining");
				Log.d("ImageManager", "download image url:" + url);
				Log.d("ImageManager", "downloaded image name:" + imageName);
				downloadFile(picture.get_DownLoadUrl(), imageName);

			}

		}

		/**
		 * Downloads one video into fileDirectory under its VideoName unless a readable copy is
		 * already there; most failures are logged and only this file is lost.
		 */
		private void downloadVideo2(SMFile v) throws Exception {

			if (v.get_DownLoadUrl() != null && !v.get_DownLoadUrl().equals("")) {
				URL url = new URL(v.get_DownLoadUrl());
				String videoName = v.get_VideoName();
				Log.d("VideoManager", "download begining of file " + videoName);
				Log.d("VideoManager", "download url:" + url);

				try {

					// openConnection does not connect; the transfer starts at getInputStream, so a
					// file that is already present costs no network traffic.
					URLConnection ucon = url.openConnection();
					ucon.setReadTimeout(TIMEOUT_SOCKET);
					ucon.setConnectTimeout(TIMEOUT_CONNECTION);
					path = fileDirectory.toString() + "/" + videoName;
					File f = new File(fileDirectory.toString(), videoName);
					// The canonical-path check stops a name such as "../x" from writing outside
					// the media directory; the exception is caught below and the item is skipped.
					if (!isInsideDirectory(fileDirectory, f)) {
						throw new IOException("File outside storage directory: "
								+ videoName);
					}
					boolean isProper = false;
					MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

					try {
						metaRetriever.setDataSource(path);
						isProper = true;
					} catch (Exception e) {
						isProper = false;
					} finally {
						try {
							metaRetriever.release();
						} catch (IOException e) {
						}
					}

					// A missing file or one the retriever cannot open is fetched again; mkdir
					// followed by delete leaves nothing at that path, whether it held a bad file
					// or mkdir had just made a directory.
					if (!(f.exists() && isProper)) {
						f.mkdir();
						f.delete();
						int uploadSizeBytes = 0;
						FileOutputStream outStream = null;
						InputStream is = null;
						BufferedInputStream inStream = null;
						try {

							// On TV devices the file is written straight to f; otherwise
							// openFileOutput writes f's name into the app files directory, which
							// is where fileDirectory points on those devices.
							if (getPackageManager().hasSystemFeature(
									"com.google.android.tv")) {
								outStream = new FileOutputStream(f);
							} else {

								outStream = getApplicationContext()
										.openFileOutput(f.getName(),
												Context.MODE_PRIVATE);
							}

							is = ucon.getInputStream();
							inStream = new BufferedInputStream(is, 1024 * 1024);
							// The expected size comes from the response header; when the server
							// sends none, getContentLength gives -1, the totals cannot match and
							// the file is deleted.
							uploadSizeBytes = ucon.getContentLength();
							byte[] buff = new byte[1024 * 1024];

							int len;
							int currentTotal = 0;
							VideoName = videoName;
							while ((len = inStream.read(buff)) != -1) {
								total = total + len;
								currentTotal = currentTotal + len;
								outStream.write(buff, 0, len);
								if (timerTaskCalled == false) {
									// Progress counts bytes across all files in this pass, so the
									// bar rises steadily rather than restarting for each file.
									publishProgress((int) (total * 100 / totalByteCount));
								}

							}

							// A short or overlong transfer is deleted so playVideo never meets a
							// partial file under this name.
							if (currentTotal == uploadSizeBytes) {
								Log.d("VideoManager",
										"downloaded file name:" + videoName);
							} else {
								f.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
							f.delete();
						} finally {

							// clean up
							outStream.flush();
							outStream.close();
							is.close();
							inStream.close();
						}
					} else {
						Log.d("VideoManager",
								" file name:" + videoName + " already exists");
					}

				} catch (Exception e) {
					Log.e("VIDEO DOWNLOAD", e.toString());
				}

			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (progressDialog.equals(null)) {
				progressDialog = new ProgressDialog(MainActivity.this);
			}

			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setTitle("In Process...");
			// The message names the video being written, taken from VideoName.
			progressDialog.setMessage("Loading file ..." + VideoName);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Counters start at zero so progress reflects only this pass.
				totalByteCount = 0;
				total = 0;
				// determine if there are parts that are not on the board then
				// download them
				if (timerTaskCalled) {

					for (SMFile v : PanelBList) {
						if (doesFileExist(v) == false) {
							playPanelBFromBeginning = true;
						}
						downloadPictures2(v);
					}
					Log.i("DOWNLOAD STATUS",
							"FINISHED DOWNLOADING ALL PANEL B ITEMS");
					for (SMFile v : PanelDList) {
						if (doesFileExist(v) == false) {
							playPanelDFromBeginning = true;
						}
						downloadBottomPictures2(v);
					}
					Log.i("DOWNLOAD STATUS",
							"FINISHED DOWNLOADING ALL PANEL D ITEMS");
					for (SMPack p : PanelAPacks) {
						for (SMFile v : p.getPack()) {
							if (doesFileExist(v) == false) {
								playPanelAFromBeginning = true;
							}
							noOfVideos = noOfVideos + 1;
						}
					}

					Log.i("DOWNLOAD STATUS",
							"FINISHED DOWNLOADING ALL VIDEOS");

					for (SMFile v : PanelCList) {
						String message = "";
						// An item of AssetType 2 supplies its Description as the ticker text; any
						// other type passes "", and getRssXml fetches the item's Path as a feed
						// instead.
						if (v.get_AssetType() == 2) {
							message = v.get_Description();
						}
						getRssXml(v.get_Path(), message, v.get_Duration());
					}

					for (SMPack p : PanelAPacks) {
						for (SMFile v : p.getPack()) {
							if (doesFileExist(v) == false) {
								playPanelAFromBeginning = true;
							}
							downloadVideo2(v);
						}
					}

					// Pod videos are downloaded only in refresh passes; the first pass leaves them
					// to the refresh it schedules.
					for (SMPod p : PodsList) {
						for (SMFile v : p.getPod()) {
							downloadVideo2(v);
						}
					}

				} else {

					// get stuff from panel b
					for (SMFile v : PanelBList) {
						downloadPictures2(v);
					}

					for (SMFile v : PanelDList) {
						downloadBottomPictures2(v);
					}
					for (SMFile v : PanelCList) {
						String message = "";
						if (v.get_AssetType() == 2) {
							message = v.get_Description();
						}
						getRssXml(v.get_Path(), message, v.get_Duration());
					}

					for (SMPack p : PanelAPacks) {
						for (SMFile v : p.getPack()) {
							if (doesFileExist(v) == false) {
								playPanelAFromBeginning = true;
							}

							// The check runs before adding, so the item that crosses the limit is
							// still counted: lengths 120, 120, 120, 120 give sums 120, 240 and
							// 360, and the fourth item is left out.
							if (videoLengths2 <= 300) {
								videoLengths2 = videoLengths2 + v.get_Length();

								totalByteCount = totalByteCount
										+ v.get_ByteCount();
							}

							noOfVideos = noOfVideos + 1;
						}

					}

					for (SMPack p : PanelAPacks) {
						for (SMFile v : p.getPack()) {
							if (doesFileExist(v) == false) {
								playPanelAFromBeginning = true;
							}
							// The same cap chooses which videos download now; the others wait for
							// the refresh pass.
							if (videoLengths <= 300) {
								videoLengths = videoLengths + v.get_Length();
								downloadVideo2(v);
							}
						}
					}
					playPanelAFromBeginning = true;
					playPanelBFromBeginning = true;
					playPanelDFromBeginning = true;
					getTheRest = true;
				}

				// Reached only when every download step returned without throwing.
				shouldContinue = true;

			} catch (Exception e) {
				Log.e("Login Soap Calling in Exception", e.toString());
				shouldContinue = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (shouldContinue) {

				// DELETE FILES IF THEY ARE NOT IN THE PLAYLIST
				ArrayList<String> listOfFilesOnMachine = new ArrayList<String>();
				ArrayList<String> listOfVideos = new ArrayList<String>();
				try {
					for (SMPack p : PanelAPacks) {
						for (SMFile v : p.getPack()) {
							listOfVideos.add(v.get_VideoName());
						}
					}
				} catch (Exception e) {

				}

				try {
					for (SMPod p : PodsList) {
						for (SMFile v : p.getPod()) {
							listOfVideos.add(v.get_VideoName());
						}
					}
				} catch (Exception e) {

				}

				try {
					for (SMFile v : PanelDList) {
						listOfVideos.add(v.get_VideoName());
					}
				} catch (Exception e) {

				}

				try {
					for (SMFile v : PanelBList) {
						listOfVideos.add(v.get_VideoName());
					}
				} catch (Exception e) {
					Log.e("ERROR DELETING PODS", e.toString());
				}

				try {

					for (File f : fileDirectory.listFiles()) {
						listOfFilesOnMachine.add(f.getName());
					}

					// similar becomes the names both listed and on disk, and different holds every
					// other name from either side. For example, disk {1.mp4, 2.jpg, json.txt} and
					// list {1.mp4, 3.mp4} give different {2.jpg, json.txt, 3.mp4}.
					Collection<String> similar = new HashSet<String>(
							listOfVideos);
					Collection<String> different = new HashSet<String>();
					different.addAll(listOfVideos);
					different.addAll(listOfFilesOnMachine);

					similar.retainAll(listOfFilesOnMachine);
					different.removeAll(similar);

					for (String f : different) {
						// Names containing ".txt" are kept so the cached JSON and login files
						// survive; deleting a listed file that is not on disk simply does nothing.
						if (!(f.contains(".txt"))
								&& isInsideDirectory(fileDirectory, new File(
										fileDirectory + "/" + f))) {
							new File(fileDirectory + "/" + f).delete();
							Log.i("DELETED FILE", f);
						}

					}
				} catch (Exception e) {

				}

				// at this point we check if this is the first download
				if (timerTaskCalled == false) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					new PlayRss().execute();
					new PlayvideosAsync().execute();
					new PlayImagesAsync().execute();
					new PlayBottomImagesAsync().execute();
					// After a capped first pass, a cache-only refresh fetches the remaining videos
					// and the pods. The ten-minute timer is removed before it is posted again so
					// only one timer chain runs.
					if (getTheRest) {
						getTheRest = false;
						timerTaskCalled = true;
						readJsonOnFile = true;
						readPodsJsonOnFile = true;
						new GetWebServiceData().execute();
						new getPodsAsyncTask().execute();
						handler.removeCallbacks(runnable);
						handler.postDelayed(runnable, 600000);

					}

				}

				noOfVideos = 0;
			}

		}
	}

	/**
	 * The empty background step only defers the work; onPostExecute starts the first video of the
	 * first pack on the UI thread.
	 */
	private class PlayvideosAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if ((PanelAPacks != null) && (PanelAPacks.size() > 0)) {
				try {
					playVideo(
							PanelAPacks.get(0).getPack().get(0).get_Path(),
							false,
							PanelAPacks.get(0).getPack().get(0).get_ByteCount());

				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Starts the bottom slideshow on the UI thread once the download pass has ended.
	 */
	private class PlayBottomImagesAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PlayBottomImages();
		}
	}

	/**
	 * Starts the top slideshow on the UI thread once the download pass has ended.
	 */
	private class PlayImagesAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			playImages();
		}
	}

	/**
	 * Starts the ticker on the UI thread once the download pass has ended.
	 */
	private class PlayRss extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			playRss();
		}

		private void playRss() {
			try {
				// Removing pending callbacks first keeps a single ticker chain; the first item
				// shows after 3,000 ms.
				RssTextView.removeCallbacks(rssRunnable);
				RssTextView.postDelayed(rssRunnable, 3000);
				Log.v("PLAYRSS", "calling the play rss ");
			} catch (Exception e) {
				Log.d("PlayRss", e.toString());
			}
		}
	}

	/**
	 * Adds ticker items for one panel C entry: a non-empty message becomes a single item whose
	 * title and text are both that message; otherwise v is fetched through a proxy helper of
	 * Utilities and each entry of the returned feeditems array becomes one item.
	 */
	public void getRssXml(String v, String message, int duration) {
		try {
			if (!(message == null || message == "")) {
				RssFeed rssItem;
				try {
					rssItem = new RssFeed();
					rssItem.set_Title(message);
					rssItem.set_Description(message);
					rssItem.set_Duration(duration);
					RssFeedList.add(rssItem);

				} catch (Exception e) {
					Log.e("RSS ERROR", e.toString());
				}
			} else {
				if (!(v == null || v == "")) {

					JSONObject jObj = null;
					String rssXmlJson = "";
					if (v.contains("https://")) {
						rssXmlJson = ut.CallRssProxyUrlhttps(v);
					} else {
						rssXmlJson = ut.CallRssProxyUrlhttp(v);
					}

					// A response that is not JSON, or has no feeditems array, throws; the outer
					// catch logs it and this source adds nothing.
					jObj = new JSONObject(rssXmlJson);
					JSONArray feeditems = jObj.getJSONArray("feeditems");

					for (int i = 0; i < feeditems.length(); i++) {
						try {
							JSONObject feeditem = feeditems.getJSONObject(i);
							RssFeed rssItem = new RssFeed();
							String title = feeditem.getString("Title");
							String content = feeditem.getString("Content");
							rssItem.set_Title(title);
							rssItem.set_Description(content);
							// Every item from the feed gets the panel C item's duration.
							rssItem.set_Duration(duration);
							RssFeedList.add(rssItem);
						} catch (Exception e) {
							Log.e("RSS ", e.toString());
						}
					}

				}
			}
		} catch (Exception e) {
			Log.e("RSS ERROR", e.toString());
		}
	}

	/**
	 * Shows the next top image and posts itself again after that image's Duration in seconds, for
	 * example 8 gives 8,000 ms. If anything throws, such as on an empty list, the index resets and
	 * nothing is posted, so the cycle stops until playImages runs again.
	 */
	private Runnable topImagesRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (currentIndex >= PanelBList.size()) {
					currentIndex = 0;
				}

				Uri imgUri = Uri.parse(PanelBList.get(currentIndex).get_Path());
				imageSwitcher.setImageURI(imgUri);
				// Removing pending posts first keeps a single chain of this runnable.
				imageSwitcher.removeCallbacks(topImagesRunnable);
				imageSwitcher.postDelayed(this, PanelBList.get(currentIndex)
						.get_Duration() * 1000);
				currentIndex++;

			} catch (Exception e) {

				currentIndex = 0;

			}

		}
	};

	/**
	 * Starts the top slideshow at once.
	 */
	private void playImages() {
		try {
			imageSwitcher.postDelayed(topImagesRunnable, 0);
		} catch (Exception e) {
			Log.d("PlayBottomImages", e.toString());
		}
	}

	/**
	 * Shows one ticker item and schedules the next one after the item's duration; the body runs
	 * through runOnUiThread because it touches the WebView.
	 */
	private Runnable rssRunnable = new Runnable() {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@SuppressLint("DefaultLocale")
				@Override
				public void run() {
					try {
						// While the list is empty the runnable checks again every 5,000 ms, since
						// download passes fill the list later.
						if ((RssFeedList != null) && (RssFeedList.size() > 0)) {

							if (currentRssIndex >= RssFeedList.size()) {
								currentRssIndex = 0;
							}
							// A duration of 0 or less falls back to 10 seconds per item.
							int duration = 10;
							if (!(RssFeedList.get(currentRssIndex)
									.get_Duration() == 0 || RssFeedList
									.get(currentRssIndex).get_Duration() < 0)) {
								duration = RssFeedList.get(currentRssIndex)
										.get_Duration();
							}

							try {
								String title = RssFeedList.get(currentRssIndex)
										.get_Title();

								// A title containing "ashx" in any letter case is used as an image
								// address and drawn at full width; any other title is shown as
								// padded text.
								if (title.toLowerCase().contains("ashx")) {
									title = "<div style=''><img src='" + title
											+ "' style='width:100%'/></div>";
								} else {
									title = "<div style='padding-top:5%'>"
											+ title + "</div>";
								}

								String myHtmlString = "<html><head><style type=\"text/css\">body{background-size:100% 100%;height:95%;background-color:#000;color:#4B6073;/*background-image:url('file:///android_res/drawable/gradientbg.png')*/}a link{color:#fff}</style></head><body>";

								myHtmlString += "<div style=\"text-align:left;padding-left:20px;padding-right:20px;font-size:20pt!important;\"><p>"
										+ title + "</p></div>" + "</body></html>";

								// Software rendering is set before each load, the same way it is
								// set on the image switchers.
								RssTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
								RssTextView.loadDataWithBaseURL(null,
										myHtmlString, "text/html", "UTF-8",
										null);

								RssTextView.setAnimation(in);
								RssTextView.setAnimation(out);

								// The next item is posted after duration * 1000 ms, for example 15
								// gives 15,000 ms.
								RssTextView.postDelayed(rssRunnable, duration * 1000);
								currentRssIndex++;

							} catch (Exception e) {
								Log.e("RSS RUNNABLE", e.toString());
								Log.e("RSS RUNNABLE", "rss current index is= "
										+ currentRssIndex);
								try {
									Log.e("RSS RUNNABLE",
											"rss list size = "
													+ RssFeedList.size());
								} catch (Exception ex) {
									Log.e("RSS RUNNABLE", "rss list is null");
								}
								// After an error the index restarts at 0 and the ticker tries
								// again after 5,000 ms.
								currentRssIndex = 0;
								RssTextView.postDelayed(rssRunnable, 5000);
							}

						} else {
							RssTextView.postDelayed(rssRunnable, 5000);
						}
					} catch (Exception e) {
						Log.e("RSS RUNNABLE", e.toString());
						RssTextView.postDelayed(rssRunnable, 5000);

					}
				}

			});

		}
	};

	/**
	 * Same cycle as topImagesRunnable for the bottom images in PanelDList.
	 */
	private Runnable bottomImageRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (imageBottomIndex >= PanelDList.size()) {
					imageBottomIndex = 0;
				}
				imageSwitcherBottom.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				Uri imgUri = Uri
						.parse(PanelDList.get(imageBottomIndex).get_Path());
				imageSwitcherBottom.setImageURI(imgUri);
				imageSwitcherBottom.removeCallbacks(bottomImageRunnable);
				imageSwitcherBottom.postDelayed(this, PanelDList.get(
						imageBottomIndex).get_Duration() * 1000);
				imageBottomIndex++;

			} catch (Exception e) {
				imageBottomIndex = 0;

			}

		}
	};

	/**
	 * Starts the bottom slideshow at once.
	 */
	private void PlayBottomImages() {
		try {
			imageSwitcherBottom.postDelayed(bottomImageRunnable, 0);
		} catch (Exception e) {
			Log.d("PlayBottomImages", e.toString());
		}
	}

	/**
	 * Fetches the pod list the same way GetWebServiceData fetches the playlist, from the service
	 * or podsJson.txt, and fills PodsList; it downloads nothing, so pod videos arrive with the
	 * next refresh pass.
	 */
	private class getPodsAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (CheckConnection() == true) {
					// The cache switch is one-shot, as for the playlist.
					if (readPodsJsonOnFile == true) {
						podsJsonResultStr = readJsonFromFile("podsJson.txt");
						readPodsJsonOnFile = false;

					} else {
						readFromFile("username.txt");
						final String SOAP_ACTION = "http://tempuri.org/GetPods";
						final String OPERATION_NAME = "GetPods";
						final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
						final String SOAP_ADDRESS = serverUrl
								+ "/openapi/PlayListJson.asmx";

						final String soapEnvelope = "<?xml version='1.0' encoding='utf-8'?>"
								+ "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
								+ "<"
								+ OPERATION_NAME
								+ " xmlns='"
								+ WSDL_TARGET_NAMESPACE
								+ "'>"
								+ "<UserName>"
								+ TextUtils.htmlEncode(readFromFile("username.txt"))
								+ "</UserName>"
								+ " <authpacket><DeviceID>"
								+ Settings.Secure.getString(
										getContentResolver(),
										Settings.Secure.ANDROID_ID)
								+ "</DeviceID><Token>"
								+ TextUtils.htmlEncode(readFromFile("tokenID.txt"))
								+ "</Token>"
								+ " </authpacket>"
								+ "</"
								+ OPERATION_NAME
								+ "></soap:Body></soap:Envelope>";

						podsJsonResultStr = returnServiceData(SOAP_ADDRESS,
								SOAP_ACTION, soapEnvelope);
						writeToFile(podsJsonResultStr, "podsJson.txt");
						Log.d("Response: ", "> " + podsJsonResultStr);
					}
					progressDialogInit.dismiss();

				}

				else {
					// Offline, the cached pod list is used.
					podsJsonResultStr = readJsonFromFile("podsJson.txt");
					progressDialogInit.dismiss();

				}
			}

			catch (Exception e) {
				Log.e("Login Soap Calling in Exception", e.toString());
				progressDialogInit.dismiss();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Expected shape: PODS[] with each entry holding Videos[] of URL, FileId and
			// ByteLength; a pod whose videos all fail to parse is added empty.
			if ((podsJsonResultStr != null) && (podsJsonResultStr.length() > 0)) {

				PodsList = new ArrayList<SMPod>();
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(podsJsonResultStr);
					JSONArray PODSArray = jsonObj.getJSONArray("PODS");
					for (int x = 0; x < PODSArray.length(); x++) {
						SMPod sMPod = new SMPod();
						JSONObject podObj = PODSArray
								.getJSONObject(x);
						JSONArray items = podObj.getJSONArray("Videos");
						List<SMFile> pod = new ArrayList<SMFile>();
						for (int i = 0; i < items.length(); i++) {
							try {
								JSONObject podObject = items.getJSONObject(i);
								SMFile videoObj = new SMFile();

								videoObj.set_DownLoadUrl(podObject
										.getString("URL"));
								videoObj.set_ID(Integer.parseInt(podObject
										.getString("FileId")));
								// The local name comes from FileId parsed as a number plus ".mp4",
								// so "007" becomes 7.mp4; no extension is read from the response.
								videoObj.set_Path(fileDirectory.toString()
										+ "/"
										+ Integer.parseInt(podObject
												.getString("FileId")) + ".mp4");
								videoObj.set_VideoName(Integer
										.parseInt(podObject
												.getString("FileId")) + ".mp4");
								videoObj.set_ByteCount(Integer
										.parseInt(podObject
												.getString("ByteLength")));
								pod.add(videoObj);
							} catch (Exception e) {

								Log.e("PODS OBJECT ERROR", e.toString());
							}

						}
						sMPod.setPod(pod);
					PodsList.add(sMPod);

					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("PODS JSON BUILDER", e.toString());
				}

			}
		}
	}

	/**
	 * Returns true when the active network is connected or still connecting, and false when there
	 * is no active network.
	 */
	private boolean CheckConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
		return isConnected;
	}

	/**
	 * Starts the reduced view once its file is prepared.
	 */
	MediaPlayer.OnPreparedListener MyVideoViewPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer arg0) {
			try {
				videoView.start();
			} catch (Exception e) {
				Log.e("VideoView", e.toString());
			}

		}
	};

	/**
	 * Starts the full-screen view once its file is prepared.
	 */
	MediaPlayer.OnPreparedListener myFullScreenVideoViewPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer arg0) {
			try {
				videoViewFullScreen.start();
			} catch (Exception e) {
				Log.e("VideoView", e.toString());
			}

		}
	};

	/**
	 * Used by both views: a file that fails to play is passed over for the next one, and returning
	 * true marks the error as handled, so VideoView shows no error dialog.
	 */
	MediaPlayer.OnErrorListener MyVideoErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			try {
				playNextVideo();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
	};

	/**
	 * Releases the side player and plays the next item in sequence: the videos of a pack, then, if
	 * pods exist, one whole pod full screen, then the next pack. With packs [v0, v1] and [w0] and
	 * one pod [x0, x1], starting at v0, the order is v1, x0, x1, w0, then the pod again.
	 */
	private void playNextVideo() throws IllegalStateException, IOException {

		if (mp != null) {
			try {

				// The side player is reset and released before the next video; playVideo later
				// builds a new one when setting its path fails.
				mp.reset();
				mp.release();

			} catch (IllegalStateException e) {

				Log.d("mp stateexception", e.toString());
				mp.release();
			} catch (Exception e) {
				Log.d("Nitif Activity", e.toString());

			}
		}

		try {

			if (currentPackIndex < PanelAPacks.size()) {

				// The index is advanced first, so a value equal to the pack size means the pack is
				// finished.
				++currentVideoIndex;
				if (currentVideoIndex < PanelAPacks.get(currentPackIndex)
						.getPack().size()) {
					// play current pack and video

					playVideo(
							PanelAPacks.get(currentPackIndex).getPack()
									.get(currentVideoIndex).get_Path(),
							false,
							PanelAPacks.get(currentPackIndex).getPack()
									.get(currentVideoIndex).get_ByteCount());

				} else {

					if (currentPodIndex < PodsList.size()) {

						// currentVideoIndex keeps rising past the pack size while a pod plays; it
						// is reset to 0 when the pod ends.
						if (currentPodVideoIndex < PodsList.get(currentPodIndex)
								.getPod().size()) {

							++currentPodVideoIndex;
							playVideo(
									PodsList.get(currentPodIndex).getPod()
											.get(currentPodVideoIndex - 1)
											.get_Path(),
									true,
									PodsList.get(currentPodIndex).getPod()
											.get(currentPodVideoIndex - 1)
											.get_ByteCount());

						}

						else {
							// The pod is finished: move to the next pod and the next pack,
							// wrapping each to 0 past its end, and play that pack's first video.
							currentPodVideoIndex = 0;
							++currentPodIndex;

							if (currentPodIndex == PodsList.size()) {
								currentPodIndex = 0;
							}
							currentVideoIndex = 0;
							currentPackIndex++;
							if (currentPackIndex == PanelAPacks.size()) {
								currentPackIndex = 0;
							}
							playVideo(
									PanelAPacks.get(currentPackIndex).getPack()
											.get(currentVideoIndex).get_Path(),
									false,
									PanelAPacks.get(currentPackIndex).getPack()
											.get(currentVideoIndex)
											.get_ByteCount());

						}

					} else {
						// With no pods, the next pack is taken without wrapping; past the last
						// pack, get throws IndexOutOfBoundsException and the catch below restarts
						// from pack 0.
						currentVideoIndex = 0;
						currentPackIndex++;

						playVideo(
								PanelAPacks.get(currentPackIndex).getPack()
										.get(currentVideoIndex).get_Path(),
								false,
								PanelAPacks.get(currentPackIndex).getPack()
										.get(currentVideoIndex)
										.get_ByteCount());
					}

				}

			} else {
				currentVideoIndex = 0;
				currentPackIndex = 0;

				playVideo(
						PanelAPacks.get(currentPackIndex).getPack()
								.get(currentVideoIndex).get_Path(),
						false,
						PanelAPacks.get(currentPackIndex).getPack()
								.get(currentVideoIndex).get_ByteCount());

			}

		} catch (IndexOutOfBoundsException e) {
			Log.e("MEDIA PLAYER ERROR - IndexOutOfBoundsException", e.toString());
			currentVideoIndex = 0;
			currentPackIndex = 0;
			playVideo(
					PanelAPacks.get(currentPackIndex).getPack()
							.get(currentVideoIndex).get_Path(),
					false,
					PanelAPacks.get(currentPackIndex).getPack()
							.get(currentVideoIndex).get_ByteCount());

		} catch (Exception e) {
			Log.e("MEDIA PLAYER ERROR", e.toString());
			e.printStackTrace();
			currentVideoIndex = 0;
			currentPackIndex = 0;
			playVideo(
					PanelAPacks.get(currentPackIndex).getPack()
							.get(currentVideoIndex).get_Path(),
					false,
					PanelAPacks.get(currentPackIndex).getPack()
							.get(currentVideoIndex).get_ByteCount());

		}
		Log.e("VideoView", "Video Ended");
	}

	/**
	 * Moves to the next item each time a video finishes in either view.
	 */
	MediaPlayer.OnCompletionListener myVideoViewCompletionListener = new MediaPlayer.OnCompletionListener() {

		@SuppressLint("UseValueOf")
		@Override
		public void onCompletion(MediaPlayer arg0) {

			try {
				playNextVideo();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Downloads an image file unless one with that name exists already; unlike downloadVideo2 it
	 * does not check whether an existing file is readable. A malformed URL throws to the caller,
	 * while every later failure is swallowed.
	 */
	private void downloadFile(String sDownloadUrl, String fileName)
			throws Exception {

		URL url = new URL(sDownloadUrl);
		URLConnection ucon;
		try {
			ucon = url.openConnection();
			ucon.setReadTimeout(TIMEOUT_SOCKET);
			ucon.setConnectTimeout(TIMEOUT_CONNECTION);
			String rDirectory;
			// Files go to fileDirectory when external storage is mounted and to the internal files
			// directory otherwise.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				rDirectory = fileDirectory.toString();
			} else {
				rDirectory = getFilesDir().getAbsolutePath();
			}
			File f = new File(rDirectory, fileName);
			if (!isInsideDirectory(new File(rDirectory), f)) {
				throw new IOException("File outside storage directory: "
						+ fileName);
			}

			if (!f.exists()) {
				f.mkdir();
				f.delete();
				int uploadSizeBytes = 0;
				FileOutputStream outStream = null;
				InputStream is = null;
				BufferedInputStream inStream = null;
				try {
					is = ucon.getInputStream();
					// Images use a 5 KiB buffer, while videos use 1 MiB.
					inStream = new BufferedInputStream(is, 1024 * 5);
					uploadSizeBytes = ucon.getContentLength();
					byte[] buff = new byte[1024 * 5];
					int len;
					int currentTotal = 0;
					if (getPackageManager().hasSystemFeature(
							"com.google.android.tv")) {
						outStream = new FileOutputStream(f);
					} else {

						outStream = getApplicationContext().openFileOutput(
								f.getName(), Context.MODE_PRIVATE);
					}
					while ((len = inStream.read(buff)) != -1) {
						currentTotal = currentTotal + len;
						outStream.write(buff, 0, len);
					}
					// A size mismatch, including a missing length header (-1), deletes the file so
					// it is fetched again next pass.
					if (currentTotal != uploadSizeBytes) {
						f.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					f.delete();
				} finally {

					// clean up
					outStream.flush();
					outStream.close();
					inStream.close();
				}
			} else {
				Log.d("FileManager",
						" file name:" + fileName + " already exists");
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Resolves both paths with getCanonicalPath, so ".." parts and links are followed, then
	 * requires the target to start with the base plus a separator; this stops /data/files2/x from
	 * matching /data/files.
	 */
	private static boolean isInsideDirectory(File dir, File f)
			throws IOException {
		String base = dir.getCanonicalPath();
		String target = f.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base
				+ File.separator);
	}

	/**
	 * Builds the screen and starts the first fetch. requestWindowFeature has to run before
	 * setContentView, which Android requires, and the views must exist before any task or listener
	 * touches them.
	 */
	private void initiateApp() {
		progressDialogInit = new ProgressDialog(MainActivity.this);
		progressDialogInit.setMessage("Launching App");
		progressDialogInit.setCancelable(false);
		progressDialogInit.show();
		mc = new MediaController(MainActivity.this);

		mp = new MediaPlayer();

		int width = 0;
		int height = 0;

		// getRealSize gives the whole display including system bars; if the method is missing,
		// width and height stay 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point realSize = new Point();
			try {
				getWindowManager().getDefaultDisplay().getRealSize(realSize);
				width = realSize.x;
				height = realSize.y;

			} catch (NoSuchMethodError ex) {
				Log.i("error", "it can't work");

			}

		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}

		// The reduced box is 75% of the screen, for example 1920 x 1080 gives 1440 x 810.
		doubleWidth = width * .75;
		doubleHeight = height * .75;

		fullWidth = width;
		fullHeight = height;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);
		imageSwitcherBottom = (ImageSwitcher) findViewById(R.id.imageSwitcherBottom);
		// Both video views are created in code and added to videoViewLayout below; the full-screen
		// one is added last, so it is drawn on top.
		videoView = new VideoView(getApplicationContext());
		videoViewFullScreen = new VideoView(getApplicationContext());
		videoViewLayout = (RelativeLayout) findViewById(R.id.videoViewLayout);
		RssTextView = (WebView) findViewById(R.id.textView1);

		// Loads an empty black page so the ticker area is dark before the first item.
		String myHtmlString = "<html><head><style type=\"text/css\">body{background-size:100% 100%;height:95%;background-color:#000;color:#fff;/*background-image:url('file:///android_res/drawable/gradientbg.png')*/}</style></head><body>";

		myHtmlString += "<div style=\"width:100%;height:100%;padding-left:40%\"></div>"
				+ "</body></html>";

		RssTextView.loadDataWithBaseURL(null, myHtmlString, "text/html",
				"UTF-8", null);

		// An ImageSwitcher needs a factory to build its two child ImageViews; FIT_XY stretches
		// each image to fill the panel.
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView myView = new ImageView(getApplicationContext());
				myView.setScaleType(ImageView.ScaleType.FIT_XY);
				myView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return myView;
			}
		});

		imageSwitcherBottom.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView myView = new ImageView(getApplicationContext());
				myView.setScaleType(ImageView.ScaleType.FIT_XY);
				myView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return myView;
			}
		});

		in = AnimationUtils.loadAnimation(this, R.layout.fadein);
		out = AnimationUtils.loadAnimation(this, R.layout.fadeout);

		imageSwitcher.setInAnimation(in);
		imageSwitcher.setOutAnimation(out);
		imageSwitcher.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageSwitcherBottom.setInAnimation(in);
		imageSwitcherBottom.setOutAnimation(out);
		imageSwitcherBottom.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(
				(int) doubleWidth, (int) doubleHeight);
		videoViewLayout.setLayoutParams(relativeLayout);
		videoViewLayout.addView(videoView);
		videoViewLayout.addView(videoViewFullScreen);

		try {
			Log.i("SYSINFO", "android.os.Build.VERSION.RELEASE="
					+ android.os.Build.VERSION.RELEASE);
			Log.i("SYSINFO", "android.os.Build.VERSION.INCREMENTAL="
					+ android.os.Build.VERSION.INCREMENTAL);
			Log.i("SYSINFO", "android.os.Build.DEVICE="
					+ android.os.Build.DEVICE);
			Log.i("SYSINFO", "android.os.Build.MODEL="
					+ android.os.Build.MODEL);
			Log.i("SYSINFO", "android.os.Build.PRODUCT="
					+ android.os.Build.PRODUCT);
			Log.i("SYSINFO", "android.os.Build.MANUFACTURER="
					+ android.os.Build.MANUFACTURER);
			Log.i("SYSINFO", "android.os.Build.BRAND="
					+ android.os.Build.BRAND);
			Log.i("SYSINFO", "android.os.Build.SERIAL="
					+ android.os.Build.SERIAL);
			Log.i("SYSINFO",
					"device id="
							+ Settings.Secure.getString(getContentResolver(),
									Settings.Secure.ANDROID_ID));

		} catch (Exception e) {

		}

		try {

			// TV devices store media in the external movies directory, and only when storage is
			// mounted; otherwise fileDirectory stays unset. Other devices use the internal files
			// directory.
			if (getPackageManager().hasSystemFeature(
					"com.google.android.tv")) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					try {
						fileDirectory = new File(getExternalFilesDir(
								Environment.DIRECTORY_MOVIES).getAbsolutePath());
					} catch (Exception e) {
					}
				}

			} else {

				fileDirectory = new File(getFilesDir().getAbsolutePath());
			}
		} catch (Exception e) {
			Log.e("FILE DIRECTORY", e.toString());
		}

		// Completion and error both lead to playNextVideo, which keeps the sequence moving on its
		// own.
		videoView.setOnCompletionListener(myVideoViewCompletionListener);
		videoView.setOnPreparedListener(MyVideoViewPreparedListener);
		videoView.setOnErrorListener(MyVideoErrorListener);

		videoViewFullScreen.setOnCompletionListener(myVideoViewCompletionListener);
		videoViewFullScreen.setOnPreparedListener(myFullScreenVideoViewPreparedListener);
		videoViewFullScreen.setOnErrorListener(MyVideoErrorListener);

		// Both branches start the two fetch tasks, which check the connection again themselves;
		// only an online start schedules the ten-minute refresh.
		if (CheckConnection() == true) {

			new GetWebServiceData().execute();
			new getPodsAsyncTask().execute();
			handler.postDelayed(runnable, 600000);
		}

		else {

			new GetWebServiceData().execute();
			new getPodsAsyncTask().execute();

		}
	}

	/**
	 * Deletes every entry in the media directory, then dismisses the launch dialog and confirms
	 * with a toast; used on logout.
	 */
	private void deleteEverything() {
		File dir = fileDirectory;
		String[] children;
		children = dir.list();
		for (int i = 0; i < children.length; i++) {
			try {

				new File(fileDirectory, "/" + children[i]).delete();
			} catch (Exception e) {
				Log.e("error deleting file", e.toString());
			}
		}
		progressDialogInit.dismiss();
		Toast.makeText(MainActivity.this, "All files Deleted",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * False during the first load and true for every later pass; set by the refresh timer, by
	 * playVideo after an incomplete file and after a capped first pass, and cleared by the restart
	 * menu item.
	 */
	boolean timerTaskCalled = false;

	/**
	 * Every 600,000 ms (ten minutes) it marks refresh mode, fetches the playlist and pods again
	 * and posts itself once more.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			
			timerTaskCalled = true;
			try {
				new GetWebServiceData().execute();
			} catch (Exception e) {

			}
			try {
				new getPodsAsyncTask().execute();
			} catch (Exception e) {

			}
			handler.postDelayed(runnable, 600000);
			total=0;
			totalByteCount=0;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.openOptionsMenu();

			result = true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.openOptionsMenu();

			result = true;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = true;

		switch (id) {
		// Restart: stops playback and the refresh timer, releases the side player, closes this
		// activity and opens LoginActivity.
		case R.id.action_restartApp:
			timerTaskCalled = false;
			videoView.stopPlayback();
			total = 0;
			totalByteCount = 0;
			handler.removeCallbacks(runnable);
			if (mp != null) {
				try {

					mp.reset();
					mp.release();

				} catch (IllegalStateException e) {

				} catch (Exception e) {

				}
			}
			finish();
			System.gc();
			startActivity(new Intent(this.getApplicationContext(),
					LoginActivity.class));

			break;
		case R.id.action_logout:
			// Logout: stops every loop, blanks the stored token, deletes the media directory's
			// contents and ends the process.
			total = 0;
			totalByteCount = 0;
			handler.removeCallbacks(runnable);
			imageSwitcher.removeCallbacks(topImagesRunnable);
			imageSwitcherBottom.removeCallbacks(bottomImageRunnable);
			RssTextView.removeCallbacks(rssRunnable);
			try {
				writeToFile("", "tokenID.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
			deleteEverything();
			finish();

			System.gc();

			System.exit(0);
			break;

		case R.id.action_Close:
			// Close: stops every loop, closes the activity and sends the user to the home screen.
			total = 0;
			totalByteCount = 0;
			handler.removeCallbacks(runnable);
			imageSwitcher.removeCallbacks(topImagesRunnable);
			imageSwitcherBottom.removeCallbacks(bottomImageRunnable);
			RssTextView.removeCallbacks(rssRunnable);
			finish();
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			moveTaskToBack(true);
			System.gc();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;

	}

	/**
	 * Scans the directory listing for an exact match on the item's VideoName; an empty directory
	 * gives false.
	 */
	private boolean doesFileExist(SMFile smFileObj) {
		boolean doesFileExist = false;
		File dir = fileDirectory;
		String[] children;
		children = dir.list();
		for (int i = 0; i < children.length; i++) {
			if (smFileObj.get_VideoName().equals(children[i])) {
				doesFileExist = true;
				break;
			} else {
				doesFileExist = false;
			}
		}
		return doesFileExist;
	}

}
