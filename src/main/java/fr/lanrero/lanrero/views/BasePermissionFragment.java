package fr.lanrero.lanrero.views;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Base of every fragment of the app: the data hook loadItems() (called by the host activity
 * after a background re-sync), the listener hook bindListeners() (called when a pager page
 * becomes current, so it can take over the shared fab) and the runtime permission helper.
 */
public abstract class BasePermissionFragment extends Fragment {

    /**
     * Called by subclasses and host activities to fill the fragment with its data.
     */
    protected abstract void loadItems();

    /**
     * No-op by default; subclasses override it as needed.
     */
    public void onDataReady() {
    }

    /**
     * No-op by default; a page that drives the shared fab overrides it to take the fab over when
     * it becomes current.
     */
    public void bindListeners() {
    }

    /**
     * Returns true only when a request was actually sent, in which case the caller should wait for
     * the permission result. Below API 23, permissions are granted at install time, so the method
     * returns false.
     */
    protected boolean requestPermissionIfNeeded(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // The answer comes to this fragment's onRequestPermissionsResult with the same
                // requestCode.
                requestPermissions(new String[]{permission}, requestCode);
                return true;
            }
        }

        return false;
    }
}
