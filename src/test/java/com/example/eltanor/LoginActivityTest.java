/*
 * Drives LoginActivity under Robolectric against the stub server whose address the base class puts
 * in portal.url and player.url before each test. Every helper waits on something the app shows:
 * start until the token check ends either way, logIn until the message text changes or an activity
 * is started, and assertStarts then takes that started intent. The tests cover saving a token,
 * reusing a stored one, a refused, unanswered or malformed token check, refused logins, having no
 * network, the register button and the back key. A test that changes portal.url does not undo it,
 * because the base class's @Before sets it again for the next test.
 */
package com.example.eltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cybenia.eltanor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class LoginActivityTest extends AppTest {

	/** Opens the login screen and waits until the token check shows the form or starts MainActivity. */
	static LoginActivity start() throws Exception {
		// setupActivity takes the activity through create, start and resume, but the token check
		// finishes later, so the wait below is needed before the form can be used.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Either outcome ends the wait: a visible form means the check did not pass, and a started
		// activity means it did.
		idleUntil(() -> login.findViewById(R.id.login_container).getVisibility() == View.VISIBLE
				|| shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	static String logIn(LoginActivity login, String name, String password) throws Exception {
		TextView message = login.findViewById(R.id.MessageTxt);
		// The wait below looks for a change from this text, so two logins in a row that give the
		// same message would time out; the tests give successive logins different replies.
		String before = message.getText().toString();
		((EditText) login.findViewById(R.id.userNameTxt)).setText(name);
		((EditText) login.findViewById(R.id.passwordTxt)).setText(password);
		login.findViewById(R.id.button1).performClick();
		// A started activity also ends the wait, because a successful login may leave the message
		// text as it was.
		idleUntil(() -> !message.getText().toString().equals(before) || shadowOf(login).peekNextStartedActivity() != null);
		return message.getText().toString();
	}

	static void assertStarts(LoginActivity login, Class<?> activity) {
		// getNextStartedActivity removes the intent it returns, unlike peekNextStartedActivity, so
		// one started activity can be asserted only once.
		assertEquals(activity.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logInSavesTokenAndStartsMain() throws Exception {
		LoginActivity login = start();
		logIn(login, "demo", "demo123");
		assertStarts(login, MainActivity.class);
		assertEquals("demo", read("username.txt"));
		// Only the length of the saved token is checked, so any token of 36 characters passes.
		assertEquals(36, read("tokenID.txt").length());
	}

	@Test
	public void storedTokenThatTheServerKnowsSkipsTheForm() throws Exception {
		// The first login leaves tokenID.txt behind, and the second start finds it and sends it to
		// the server.
		logIn(start(), "demo", "demo123");
		LoginActivity again = start();
		assertStarts(again, MainActivity.class);
		// The form stays invisible when the stored token is accepted, so it never shows before
		// MainActivity starts.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.login_container).getVisibility());
	}

	@Test
	public void tokenCheckShowsFormOnRefusalNoReplyOrBadJson() throws Exception {
		write("tokenID.txt", "not-a-token");
		LoginActivity refused = start();
		assertNull(shadowOf(refused).peekNextStartedActivity());
		// Nothing listens on port 1 of the loopback address, so the connection fails and the reply
		// is null.
		System.setProperty("portal.url", "http://127.0.0.1:1");
		assertNull(shadowOf(start()).peekNextStartedActivity());
		// The fake server wraps this text in a Result element, whose name ends in "Result", so the
		// text reaches the activity unchanged and fails to parse as JSON.
		System.setProperty("portal.url", fake("not json"));
		LoginActivity bad = start();
		assertNull(shadowOf(bad).peekNextStartedActivity());
		assertTrue(((TextView) bad.findViewById(R.id.MessageTxt)).getText().toString().contains("JSONException"));
	}

	@Test
	public void refusedLoginsShowTheirMessages() throws Exception {
		LoginActivity login = start();
		assertEquals("You have entered an invalid Password.  Please try again!", logIn(login, "demo", "wrong"));
		assertTrue(logIn(login, "lapsed", "lapsed123").startsWith("Your trial period has expired."));
		assertTrue(logIn(login, "nobody", "x").contains("or click the Register button"));
		// Changing the build's manufacturer takes the register hint out of the message; the
		// different password keeps this message from equalling the one before it.
		ShadowBuild.setManufacturer("Amazon");
		assertFalse(logIn(login, "nobody", "y").contains("Register button"));
		assertNull(shadowOf(login).peekNextStartedActivity());
		System.setProperty("portal.url", fake("{}"));
		// A JSON reply with no State field gives the JSON error text in place of a refusal;
		// start() is called again so the new portal.url is used.
		assertTrue(logIn(start(), "demo", "demo123").contains("No value for State"));
	}

	@Test
	public void loginDoesNothingOffline() throws Exception {
		LoginActivity login = start();
		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the activity sees itself as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((EditText) login.findViewById(R.id.userNameTxt)).setText("demo");
		((EditText) login.findViewById(R.id.passwordTxt)).setText("demo123");
		login.findViewById(R.id.button1).performClick();
		// Nothing is expected to change, so there is no condition to wait for; the real sleep and
		// a looper run give any background call the time to act if it had been started.
		Thread.sleep(300);
		shadowOf(login.getMainLooper()).idle();
		assertFalse(file("username.txt").exists());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void registerOpensThePortalPageUnlessAmazon() throws Exception {
		LoginActivity login = start();
		login.findViewById(R.id.registerButton).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url + "/Account/register.aspx", browser.getDataString());
		ShadowBuild.setManufacturer("Amazon");
		// The hiding happens when the activity is created, so it is checked on a newly started
		// screen and not on the one already open.
		assertEquals(View.GONE, start().findViewById(R.id.registerButton).getVisibility());
	}

	@Test
	public void backFinishes() throws Exception {
		LoginActivity login = start();
		// onKeyDown is called directly, without a key event going through the window.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
	}
}
