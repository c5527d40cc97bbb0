/*
 * Keeps the signed-in user's state and turns it into permission checks for app features. The user
 * is read from Prefs on every call, so each check reflects the latest stored user. setUser writes
 * the user, pushes its id and subscription status to Analytics, and announces the change with a
 * local broadcast. The performActionFor methods pair with the isAllow checks: when a feature is
 * refused, they broadcast an action asking the UI to show the sign-in or subscription screen.
 */
package com.garvotix.music.core.data.legacy;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.core.analytics.Analytics;
import com.garvotix.music.core.data.legacy.entity.SubStatus;
import com.garvotix.music.core.data.legacy.entity.User;
import com.garvotix.music.core.util.NetworkUtils;

import org.koin.java.standalone.KoinJavaComponent;

public class Auth {

	public static final String ACTION_SHOW_AUTH = "ACTION_SHOW_AUTH";
	public static final String ACTION_SHOW_SUBPAUSED = "ACTION_SHOW_SUBPAUSED";
	public static final String ACTION_SHOW_SUBSTOPPED = "ACTION_SHOW_SUBSTOPPED";
	public static final String ACTION_TRY_HE_AUTH = "ACTION_TRY_HE_AUTH";

	public static final String MESSAGE_AUTH_STATE_CHANGED = "MESSAGE_AUTH_STATE_CHANGED";

	public static final String KEY_SHOW_SUBSTATUS_NOTIFICATION = "KEY_SHOW_SUBSTATUS_NOTIFICATION";

	/**
	 * These are resolved from Koin when the class is first loaded, so Koin must be started before
	 * any Auth member is used.
	 */
	private static Prefs prefs = KoinJavaComponent.get(Prefs.class);
	private static LocalBroadcastManager bm = KoinJavaComponent.get(LocalBroadcastManager.class);
	private static NetworkUtils networkUtils = KoinJavaComponent.get(NetworkUtils.class);

	public static boolean isAuth() {
		User user = getUser();
		// A stored user whose token is null or empty counts as signed out.
		return user != null && user.token != null && user.token.length() > 0;
	}

	public static int getSubType() {
		return isAuth() ? getUser().subType : 0;
	}

	public static int getSubStatus() {
		return isAuth() ? getUser().subStatus : 0;
	}

	public static String getToken() {
		return getUser().token;
	}

	public static User getUser() {
		return prefs.getUser();
	}

	public static void setUser(User user, Boolean showSubStatusNotification) {

		prefs.setUser(user);

		if (user != null) {
			Analytics.INSTANCE.setUserId(user.id);
			Analytics.INSTANCE.setUserSubscriptionStatus(user.subStatus);
		} else {
			Analytics.INSTANCE.setUserId(0);
			Analytics.INSTANCE.setUserSubscriptionStatus(0);
			prefs.setMSISDNHash(null);
		}

		Intent intent = new Intent(MESSAGE_AUTH_STATE_CHANGED);
		intent.putExtra(KEY_SHOW_SUBSTATUS_NOTIFICATION, showSubStatusNotification);

		bm.sendBroadcast(intent);

	}

	public static void setSubscriptionStatus(SubStatus subStatus, Boolean showSubStatusNotification) {
		User user = getUser();
		if (user != null) {
			// setUser, and with it the Analytics update and the broadcast, runs only when the user
			// reports that its status actually changed.
			boolean changed = user.setSubscriptionStatus(subStatus);
			if (changed) {
				setUser(user, showSubStatusNotification);
			}
		}
	}


	public static long getTrialEnd() {
		return isAuth() ? getUser().trialEnd : 0;
	}

	public static boolean isAllowPlay() {
		// Play needs a signed-in user, a non-zero subscription type and a subscription status of
		// exactly 1; the download and quality checks reuse this rule.
		return isAuth() && getSubType() != 0 && getSubStatus() == 1;
	}

	public static boolean isAllowPreferences() {
		return isAuth();
	}

	public static boolean isAllowCollection() {
		return isAuth() && getSubType() != 0;
	}

	public static boolean isAllowDownload() {
		return isAllowPlay();
	}

	public static boolean isAllowQuality() {
		return isAllowDownload();
	}

	public static boolean isAllowPlaylists() {
		return isAllowCollection();
	}

	public static boolean isAllowPlayStation() {
		return true;
	}

	public static void performActionForAllowPlay() {
		// Checked in order: no sign-in or a zero subscription type asks for auth; status 2 or 3
		// each sends its own action; any other status sends nothing.
		if (!isAuth() || getSubType() == 0) {
			showAuth();
		} else if (getSubStatus() == 2) {
			bm.sendBroadcast(new Intent(ACTION_SHOW_SUBPAUSED));
		} else if (getSubStatus() == 3) {
			bm.sendBroadcast(new Intent(ACTION_SHOW_SUBSTOPPED));
		}
	}

	public static void performActionForAllowPlayStation() {
	}

	public static void performActionForAllowCollection() {
		if (!isAuth() || getSubType() == 0) {
			showAuth();
		}
	}

	public static void performActionForAllowPreferences() {
		if (!isAuth()) {
			showAuth();
		}
	}

	public static void performActionForAllowDownload() {
		performActionForAllowPlay();
	}

	private static void showAuth() {
		bm.sendBroadcast(new Intent(ACTION_SHOW_AUTH));
	}

}
