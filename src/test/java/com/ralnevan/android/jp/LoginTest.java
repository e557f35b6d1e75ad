package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UnityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  @Test
  public void newDeviceIsAskedToLogIn() {
    Activity activity = TestHost.initialize();
    TestHost.Listener listener = new TestHost.Listener();
    Ralnevan.addPlatformListener(activity, listener);

    Ralnevan.checkLoginStatus();

    TestHost.await(() -> listener.last() != null);
    assertEquals("required", listener.last());
  }

  @Test
  public void loginDialogLogsInAndTheNextCheckFindsTheSession() {
    TestHost.Listener listener = TestHost.login();
    String userId = listener.last();
    assertEquals("SB Coin", UnityProxy.GetvcNameStr());

    Ralnevan.checkLoginStatus();

    TestHost.await(() -> listener.events.size() > 1);
    assertEquals(userId, listener.last());
  }
}
