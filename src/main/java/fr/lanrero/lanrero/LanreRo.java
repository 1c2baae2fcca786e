/*
 * Application singleton that follows which activity is on screen and reacts to the results of a
 * background re-login. login() marks a login in progress and hands this object to
 * UserSessionManager as the callback. onPatientLogin, onProLogin, onLoginError and onNoUser each
 * clear that mark before acting: checking the minimum app version, reloading the visible
 * activity's items, or showing a logout or session-expiry dialog. The visible activity comes from
 * the resume and pause callbacks that onCreate registers, and an update dialog that could not be
 * shown is retried on the next resume.
 */
package fr.lanrero.lanrero;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.HealthFileSyncManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.views.AbsActivity;
import fr.lanrero.lanrero.views.ConsultationActivity;

public class LanreRo extends Application implements Application.ActivityLifecycleCallbacks, UserSessionManager.LoginCallback {

	/**
	 * Set in onCreate; null until the Application is created.
	 */
	public static LanreRo instance;
	private static final String TAG = "LanreRo";

	private AbsActivity currentActivity = null;
	/**
	 * Set when an AbsActivity resumes and cleared on pause only if the paused activity is this
	 * one.
	 */
	private AbsActivity visibleActivity = null;
	/**
	 * True from login() until a login callback arrives; while true, the session-expiry dialog is
	 * held back.
	 */
	private boolean loginInProgress = false;
	private boolean upToDate = true;
	/**
	 * Set when checkAppVersion needs an update but has no activity able to show the dialog;
	 * onActivityResumed retries it.
	 */
	private boolean updateDialogPending = false;

	private void showSessionExpiredDialog(AbsActivity activity) {

		// The user is logged out only with a shown activity, no login under way, a verified
		// current user, a screen other than ConsultationActivity and an expired session.
		if (activity != null &&
				!loginInProgress &&
				UserSessionManager.getInstance().getCurrentUser() != null &&
				UserSessionManager.getInstance().getCurrentUser().isVerified() &&
				!(activity instanceof ConsultationActivity) &&
				UserSessionManager.getInstance().isSessionExpired()
				) {
			// logout user
			UserSessionManager.getInstance().logout(false);
			// show dialog informing user that his session has expired
			AlertDialogFragment.newInstance(R.style.DialogTheme, false, getString(R.string.alert_title_logout_session_expired),
					getString(R.string.alert_msg_logout_session_expired), null, null, getString(android.R.string.ok))
					.show(activity.getSupportFragmentManager(), "TAG_DIALOG_LOGOUT_SESSION_EXPIRED");
		}
	}

	public AbsActivity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onLoginError(ErrorCode errorCode) {
		loginInProgress = false;
		showSessionExpiredDialog(visibleActivity);
	}

	public void setCurrentActivity(AbsActivity currentActivity) {
		this.currentActivity = currentActivity;
	}


	@Override
	public void onPatientLogin(String minAppVersion, Patient patient) {

		loginInProgress = false;
		// Any version but 0.0 gives false, and then neither the reload nor the session check runs.
		upToDate = checkAppVersion(minAppVersion, visibleActivity);
		if (upToDate) {

			if (UserSessionManager.getInstance().getCurrentUser() != null) {

				// reload items of current fragment
				if (visibleActivity != null)
					visibleActivity.loadItems();

				HealthFileSyncManager.getInstance().uploadPendingImgs();
			}
			showSessionExpiredDialog(visibleActivity);
		}
	}


	@Override
	public void onProLogin(String minAppVersion, Pro pro) {
		loginInProgress = false;
		upToDate = checkAppVersion(minAppVersion, visibleActivity);
		if (upToDate) {
			// reload items of current fragment
			if (UserSessionManager.getInstance().getCurrentUser() != null) {
				if (visibleActivity != null)
					visibleActivity.loadItems();
			}
			showSessionExpiredDialog(visibleActivity);
		}
	}

	public boolean checkAppVersion(String minAppVersion, AbsActivity activity) {

		// Only the exact string 0.0 counts as up to date. For 1.2 with a resumed activity whose
		// state is not saved, the dialog shows now; with no activity or a saved state,
		// updateDialogPending is set instead.
		boolean ret = minAppVersion.equals("0.0");
		// With no activity shown (none resumed, or its state already saved) the dialog waits for
		// the next activity to resume.
		updateDialogPending = !ret && (activity == null || activity.getSupportFragmentManager().isStateSaved());
		// activity is non-null here, since a null activity would have set updateDialogPending.
		if (!ret && !updateDialogPending) {
			// show dialog asking to update the app
			AlertDialogFragment.newInstance(R.style.DialogTheme, false, getString(R.string.alert_title_update_app),
					getString(R.string.alert_msg_update_app), null, null, getString(android.R.string.ok))
					.show(activity.getSupportFragmentManager(), "TAG_DIALOG_UPDATE_APP");
		}

		return ret;
	}


	public void login() {
		loginInProgress = true;
		// Requires a current user, whose email and getP() value go to loginSimple.
		UserSessionManager.getInstance().loginSimple(
				UserSessionManager.getInstance().getCurrentUser().getEmail(),
				UserSessionManager.getInstance().getCurrentUser().getP(),
				this);
	}


	public boolean isUpToDate() {
		return upToDate;
	}


	@Override
	public void onNoUser() {
		loginInProgress = false;
		UserSessionManager.getInstance().logout(false);
		if (visibleActivity != null) {
			// show dialog informing user that his password or e-mail has changed
			AlertDialogFragment.newInstance(R.style.DialogTheme, false, getString(R.string.alert_title_logout_because_pass_or_mail_change),
					getString(R.string.alert_msg_logout_because_pass_or_mail_change), null, null, getString(android.R.string.ok))
					.show(visibleActivity.getSupportFragmentManager(), "TAG_DIALOG_LOGOUT_BECAUSE_PASS_OR_MAIL_CHANGE");
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Only the recorded activity clears the field; pausing any other activity leaves it.
		if (activity == visibleActivity)
			visibleActivity = null;
	}

	@Override
	public void onActivityResumed(Activity activity) {

		try {
			// A non-AbsActivity throws before the assignment, so visibleActivity keeps its
			// previous value and no dialog runs.
			visibleActivity = (AbsActivity) activity;
			// The update dialog that a login reply could not show (any version but 0.0 shows it)
			if (updateDialogPending)
				checkAppVersion("", visibleActivity);
			showSessionExpiredDialog(visibleActivity);
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Only onActivityResumed and onActivityPaused act on these events; the other callbacks are
		// empty.
		registerActivityLifecycleCallbacks(this);
	}


}
