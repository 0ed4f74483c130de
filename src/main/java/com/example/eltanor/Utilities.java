package com.example.eltanor;

import android.util.Log;
import android.util.Xml;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * Calls the web services (SOAP and the RSS proxy) and sizes the video to its aspect ratio.
 */
public class Utilities {
	private final int TIMEOUT = 1000 * 30;// 30 seconds

	/**
	 * Posts the SOAP envelope and returns the text of the reply's result element (the one whose
	 * name ends in "Result", such as GetPlayListResult). Null when the call fails.
	 */
	public String CallWebService(String url, String soapAction, String envelope) {
		String reply = call(url, soapAction, envelope);
		if (reply == null) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(reply));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().endsWith("Result")) {
					return parser.nextText();
				}
			}
		} catch (Exception e) {
			Log.e("Utilities", e.toString());
		}
		return null;
	}

	public String CallWebServicehttps(String url, String soapAction, String envelope) {
		return CallWebService(url, soapAction, envelope);
	}

	/**
	 * Returns the RSS proxy's answer, the JSON holding "feeditems". Null when the call fails.
	 */
	public String CallRssProxyUrlhttp(String url) {
		return call(url, null, null);
	}

	public String CallRssProxyUrlhttps(String url) {
		return call(url, null, null);
	}

	/**
	 * The largest size with the video's aspect ratio that fits the box: both sides are divided by
	 * the larger ratio, as AspectRatioVideoView measures. An unknown video size gives the whole box.
	 */
	public RelativeLayout.LayoutParams returnAspectRatio(double boxHeight, double boxWidth,
			String videoHeight, String videoWidth) {
		if (videoHeight == null || videoWidth == null) {
			return new RelativeLayout.LayoutParams((int) boxWidth, (int) boxHeight);
		}
		double height = Double.parseDouble(videoHeight);
		double width = Double.parseDouble(videoWidth);
		double ratio = Math.max(height / (int) boxHeight, width / (int) boxWidth);
		return new RelativeLayout.LayoutParams((int) Math.round(width / ratio),
				(int) Math.round(height / ratio));
	}

	/**
	 * GETs the url, or POSTs the SOAP envelope when there is one, over http or https alike.
	 */
	private String call(String url, String soapAction, String envelope) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (envelope != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.setRequestProperty("SOAPAction", soapAction);
				OutputStream out = connection.getOutputStream();
				out.write(envelope.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buff = new byte[1024 * 5];
			int len;
			while ((len = in.read(buff)) != -1) {
				body.write(buff, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("Utilities", e.toString());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
