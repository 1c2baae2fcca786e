/*
 * Provides a shared screen frame: setContentView sets a common layout with an app bar, toolbar
 * widgets, a loading overlay and a slide-in banner, then inflates the subclass layout into its
 * container, so every show/hide helper needs setContentView to have run first. Banners go through
 * a Handler that posts a show runnable, which may schedule a hide runnable; onDestroy removes
 * both. The activity observes its own lifecycle: background marks ON_STOP, and foreground on
 * ON_START uses that flag, the current activity, pending blocking operations, launcher status and
 * a notification extra to decide whether to log the user in again or show a dialog. Dismissed
 * dialogs with known tags lead to the connection screen or the store page.
 */
package fr.lanrero.lanrero.views;

import android.animation.Animator;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activité de base abstraite qui inclut des fonctionnalités communes aux écrans,
 * notamment le chargement des données ({@link #loadItems()}) et l'affichage
 * de messages et d'une bannière animée.
 */
public abstract class AbsActivity extends AppCompatActivity implements LifecycleObserver, AlertDialogFragment.ConfirmDialogListener {

    final private static String TAG = "AbsActivity";

    private AppBarLayout appBar;
    private ImageView homeButton;
    private CircleImageView profileIcon;
    private TextView toolbarTitle;
    private ImageView toolbarImage;
    private View rightToolbarButton;
    private TextView rightToolbarText;
    private ImageView rightToolbarImage;
    private FrameLayout loadingFrame;
    private FrameLayout mainContainer;
    private View bannerView;
    private Button bannerButton;
    private TextView bannerText;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * banner runnables run there and can touch views.
     */
    private Handler handler = new Handler();

    /**
     * Set on ON_STOP and cleared by foreground only when its refresh branch runs.
     */
    private boolean isInBackground = false;
    /**
     * Only true is ever added, so a non-empty list means an operation is pending; while one is,
     * returning from background alone does not trigger a refresh.
     */
    private List<Boolean> blockingOperations = new ArrayList<>();

    public abstract void loadItems();

    /**
     * Slides the banner down to its own height, wherever it stood. If bannerDelay is positive, it
     * schedules the hide after that many milliseconds. With 0 the banner stays until something else
     * hides it.
     */
    private Runnable showBannerRunnable = new Runnable() {
        @Override
        public void run() {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.animate().setDuration(250).y(bannerView.getHeight());

            if (bannerDelay > 0) {
                handler.postDelayed(hideBannerRunnable, bannerDelay);
            }
        }
    };
    /**
     * The listener is cleared first so a tap during the slide-up does nothing; on animation end
     * the view goes invisible and the listener is detached, since the view's animator keeps it and
     * would otherwise hide the banner after the next show animation.
     */
    private Runnable hideBannerRunnable = new Runnable() {
        @Override
        public void run() {
            bannerButton.setOnClickListener(null);
            bannerView.animate().setDuration(250).translationYBy(-bannerView.getHeight()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    bannerView.setVisibility(View.INVISIBLE);
                    bannerView.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    };

    /**
     * Read by showBannerRunnable when it runs, not when showBanner stores it, so a later
     * showBanner call inside the 1 s delay decides the hide.
     */
    private int bannerDelay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering itself is what makes foreground and background fire on ON_START and ON_STOP.
        getLifecycle().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycle().removeObserver(this);
        // Pending runnables would otherwise animate views of a destroyed activity.
        handler.removeCallbacks(showBannerRunnable);
        handler.removeCallbacks(hideBannerRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button acts as back, but the item still goes to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // foreground compares this value with the activity when it returns from background.
        LanreRo.instance.setCurrentActivity(this);
    }

    protected void showToolbarImage() {
        toolbarImage.setVisibility(View.VISIBLE);
    }

    protected void hideToolbarImage() {
        toolbarImage.setVisibility(View.GONE);
    }

    protected void showToolbarTitle(int textId) {
        // Clearing the built-in title keeps it from showing next to the centered text view.
        super.setTitle("");
        toolbarTitle.setText(textId);
        toolbarTitle.setVisibility(View.VISIBLE);
    }

    protected void showToolbarTitle(String text) {
        super.setTitle("");
        toolbarTitle.setText(text);
        toolbarTitle.setVisibility(View.VISIBLE);
    }

    protected void hideToolbarTitle() {
        toolbarTitle.setVisibility(View.GONE);
    }

    /**
     * All ids except the listener are resources; colorId is resolved to a color, and the listener
     * goes on the whole button view.
     */
    protected void showRightToolbarButton(int textId, int colorId, int imageId, int bkgdId, View.OnClickListener listener) {
        rightToolbarText.setText(textId);
        rightToolbarText.setTextColor(ContextCompat.getColor(this, colorId));
        rightToolbarImage.setImageResource(imageId);
        rightToolbarImage.setBackgroundResource(bkgdId);
        rightToolbarButton.setVisibility(View.VISIBLE);
        rightToolbarButton.setOnClickListener(listener);
    }

    protected void hideRightToolbarButton() {
        rightToolbarButton.setVisibility(View.GONE);
        rightToolbarButton.setOnClickListener(null);
    }

    protected void showHomeButton(View.OnClickListener listener) {
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(listener);
    }

    protected void hideHomeButton() {
        homeButton.setVisibility(View.GONE);
    }

    protected void showProfileIcon() {
        profileIcon.setVisibility(View.VISIBLE);
        // Asynchronous fetch: only onPhotoLoaded acts, drawing the bytes with their rotation; on
        // error the icon keeps its current image.
        UserSessionManager.getInstance().getProfilePhoto(new UserSessionManager.PhotoCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onPhotoError(ErrorCode error) {
            }

            @Override
            public void onPhotoLoaded(ProfilePhoto p) {
                AppUtils.setImageBytesWithRotation(profileIcon, p.getFile(), p.getRotation());
            }
        });
    }

    protected void hideProfileIcon() {
        profileIcon.setVisibility(View.GONE);
    }

    /**
     * buttonText 0 hides the button, yet the listener is still set. The show runs 1000 ms after
     * the call, so with delay 3000 the hide starts about 4 s after the call.
     */
    protected void showBanner(int bannerText, int buttonText, int delay, View.OnClickListener listener) {
        this.bannerText.setText(bannerText);
        if (buttonText == 0) {
            bannerButton.setVisibility(View.GONE);
        }
        else {
            bannerButton.setText(buttonText);
            bannerButton.setVisibility(View.VISIBLE);
        }
        bannerDelay = delay;
        bannerButton.setOnClickListener(listener);
        // Every call posts another show; a second one before a hide leaves the banner where it is.
        handler.postDelayed(showBannerRunnable, 1000);
    }

    protected void showFormattedError(ErrorCode error, Object... args) {
        // The resource from getStringResId(this) is used as a format string filled with args.
        Snackbar snackbar = Snackbar.make(mainContainer, getString(error.getStringResId(this), args), Snackbar.LENGTH_LONG);
        // Turning off single-line mode lets long messages wrap instead of being cut.
        TextView txtSnack = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        txtSnack.setSingleLine(false);
        snackbar.show();
    }

    protected void showError(ErrorCode error) {
        Snackbar snackbar = Snackbar.make(mainContainer, error.getStringResId(this), Snackbar.LENGTH_LONG);
        TextView txtSnack = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        txtSnack.setSingleLine(false);
        snackbar.show();
    }

    protected void showSnackbar(int textId) {
        // 5000 is a custom duration in milliseconds rather than a LENGTH_ constant.
        Snackbar snackbar = Snackbar.make(mainContainer, textId, 5000);
        TextView txtSnack = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        txtSnack.setSingleLine(false);
        snackbar.show();
    }

    protected void showLoading() {
        loadingFrame.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingFrame.setVisibility(View.GONE);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The common frame is set instead of layoutResID, which is inflated into frameContainer
        // further down; every toolbar widget starts hidden.
        super.setContentView(R.layout.activity_abs);

        appBar = findViewById(R.id.appBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Passing false shows the bar and leaves its elevation as it is.
        setAppBarVisible(false);

        toolbarImage = findViewById(R.id.imgToolbar);
        hideToolbarImage();

        toolbarTitle = findViewById(R.id.txtCenterToolbar);
        hideToolbarTitle();

        homeButton = findViewById(R.id.btnHome);
        hideHomeButton();

        profileIcon = findViewById(R.id.btnIconProfileToolbar);
        // Opens the profile screen matching the user's type; for any other type or no user nothing
        // happens.
        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSessionManager.getInstance().getCurrentUser() instanceof Patient) {
                    startActivity(new Intent(AbsActivity.this, ProfilePatientActivity.class));
                }
                if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
                    startActivity(new Intent(AbsActivity.this, ProfileProActivity.class));
                }
            }
        });
        hideProfileIcon();

        rightToolbarButton = findViewById(R.id.btnRightToolbar);
        rightToolbarText = findViewById(R.id.txtRightToolbar);
        rightToolbarImage = findViewById(R.id.imgRightToolbar);
        hideRightToolbarButton();

        mainContainer = findViewById(R.id.frameContainer);
        getLayoutInflater().inflate(layoutResID, mainContainer);

        loadingFrame = findViewById(R.id.frameLoading);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        // Only before Lollipop is the indeterminate drawable tinted with the accent color through
        // a color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable back = progressBar.getIndeterminateDrawable();
            back.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
        hideLoading();

        bannerView = findViewById(R.id.viewBanner);
        bannerButton = findViewById(R.id.btnBanner);
        bannerText = findViewById(R.id.txtBanner);
        bannerView.setVisibility(View.INVISIBLE);

        // One-shot: after the first layout the banner is put at y 0 and the listener removes
        // itself, so later layouts don't move it; showBannerRunnable then animates y to the
        // banner's height.
        bannerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                bannerView.setY(0);
                bannerView.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * With drawShadow true, Lollipop and later drop the state list animator that drives elevation,
     * older versions set target elevation 0; false only makes the bar visible.
     */
    protected void setAppBarVisible(boolean drawShadow) {
        appBar.setVisibility(View.VISIBLE);
        if (drawShadow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appBar.setStateListAnimator(null);
            } else {
                appBar.setTargetElevation(0);
            }
        }
    }

    protected void hideAppBar() {
        appBar.setVisibility(View.GONE);
    }

    /**
     * Enregistre une opération bloquante, prise en compte lorsque l'activité
     * revient au premier plan.
     */
    protected void beginBlockingOperation() {
        blockingOperations.add(true);
    }

    /**
     * Stops at the first true entry; an empty list gives false.
     */
    private boolean hasBlockingOperation() {
        for (Boolean b : blockingOperations) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void foreground() {
        // The flag is reset before logging out so the dialog appears once, and the early return
        // skips the login attempt; the dialog tag is one onDialogDismissed handles.
        if (AppPreferences.isLogoutFromOtherDevices()) {
            AppPreferences.setLogoutFromOtherDevices(false);
            UserSessionManager.getInstance().logout(false);
            AlertDialogFragment.newInstance(R.style.DialogTheme, false,
                    getString(R.string.alert_title_logout_from_other_devices),
                    getString(R.string.alert_msg_logout_from_other_devices),
                    null, null, getString(android.R.string.ok))
                    .show(getSupportFragmentManager(), "TAG_DIALOG_LOGOUT_FROM_OTHER_DEVICES");
            return;
        }


        // A missing intent or extra leaves this false.
        boolean comesFromNotification = false;
        if (getIntent() != null) {
            comesFromNotification = getIntent().getBooleanExtra("EXTRA_COMES_FROM_NOTIF", false);
        }
        // Refresh when the activity returns from background while still current with nothing
        // blocking, or is the launcher activity, or was opened from a notification, or is
        // HomeProActivity.
        if (    (isInBackground && LanreRo.instance.getCurrentActivity() == this && !hasBlockingOperation()) ||
                        getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName().equals(getComponentName().getClassName()) ||
                        comesFromNotification ||
                        this instanceof HomeProActivity) {
            isInBackground = false;
            // Cleared here; onResume sets it again.
            LanreRo.instance.setCurrentActivity(null);

            // Only a logged-in, verified user is logged in again; offline, the launcher activity
            // shows nothing, other activities show a dialog whose dismissal leads to the
            // connection screen.
            if (UserSessionManager.getInstance().getCurrentUser() != null && UserSessionManager.getInstance().getCurrentUser().isVerified()) {
                if (AppUtils.isNetworkAvailable()) {
                    LanreRo.instance.login();
                }
                else if (!getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName().equals(getComponentName().getClassName())) {
                    AlertDialogFragment.newInstance(R.style.DialogTheme, false, getString(R.string.alert_title_no_internet_on_user_connected), getString(R.string.alert_msg_no_internet_on_user_connected), null, null, getString(android.R.string.ok)).show(getSupportFragmentManager(), "TAG_DIALOG_NO_INTERNET_ON_USER_CONNECTED");
                }
            }

            // Each refresh pass removes at most one entry, the latest.
            if (blockingOperations.size() > 0) {
                blockingOperations.remove(blockingOperations.size() - 1);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void background() {
        isInBackground = true;
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        // True when this activity is the launcher activity.
        boolean isLauncherActivity = getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName().equals(getComponentName().getClassName());

        // The three logout tags share one path: the launcher activity stays, any other finishes
        // and starts ConnectionActivity with NEW_TASK and CLEAR_TASK, which empties the back
        // stack.
        if (dialog.getTag().equals("TAG_DIALOG_LOGOUT_BECAUSE_PASS_OR_MAIL_CHANGE") || dialog.getTag().equals("TAG_DIALOG_LOGOUT_SESSION_EXPIRED") || dialog.getTag().equals("TAG_DIALOG_LOGOUT_FROM_OTHER_DEVICES")) {
            if (!isLauncherActivity) {
                finish();
                Intent i = new Intent(this, ConnectionActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
        else if (dialog.getTag().equals("TAG_DIALOG_NO_INTERNET_ON_USER_CONNECTED")) {
            if (!isLauncherActivity) {
                finish();
                Intent i = new Intent(this, ConnectionActivity.class);
                // Same path as logout, plus an extra passed to ConnectionActivity.
                i.putExtra("EXTRA_NO_INTERNET_ON_USER_CONNECTED", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
        else if (dialog.getTag().equals("TAG_DIALOG_UPDATE_APP")) {
            Intent i = new Intent(Intent.ACTION_VIEW);

            String packageName = getPackageName();

            // ".dev" is 4 characters and ".preprod" 8, so for a name ending in one of them the cut
            // drops the suffix, as x.y.dev becomes x.y.
            if (packageName.contains(".dev")) {
                packageName = packageName.substring(0, packageName.length() - 4);
            }
            else if (packageName.contains(".preprod")) {
                packageName = packageName.substring(0, packageName.length() - 8);
            }

            // The market: scheme opens the store details page for that package id.
            i.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(i);
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {

    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {

    }

    /**
     * Returns true only when a request was sent, on API 23 and up with the permission not granted;
     * the answer then arrives in onRequestPermissionsResult, and below API 23 it is always false.
     */
    protected boolean requestPermissionIfNeeded(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
                return true;
            }
        }

        return false;
    }
}
