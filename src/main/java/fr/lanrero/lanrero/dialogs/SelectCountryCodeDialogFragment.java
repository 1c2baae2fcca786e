/*
 * Shows a scrollable list of country codes in a dialog and passes the picked code to a listener.
 * onCreateView inflates the layout, onViewCreated attaches a CountryCodeAdapter to the
 * RecyclerView, and onResume resizes the window once the dialog exists. The listener is only set
 * through setListener, and it must be set before a row is tapped, because the adapter callback
 * calls it directly.
 */
package fr.lanrero.lanrero.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.dialogs.adapters.CountryCodeAdapter;

public class SelectCountryCodeDialogFragment extends DialogFragment {

    public static SelectCountryCodeDialogFragment newInstance() {
        return new SelectCountryCodeDialogFragment();
    }

    private SelectCountryCodeListener listener;

    /**
     * Nothing in onAttach assigns the listener here, so the caller has to set it after
     * newInstance.
     */
    public void setListener(SelectCountryCodeListener listener) {
        this.listener = listener;
    }

    public interface SelectCountryCodeListener {
        void onCountrySelected(String countryCode);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_country_code, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is only reachable once the dialog exists, so sizing happens in onResume; a
        // null window leaves the default size.
        Window window = getDialog().getWindow();
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        WindowManager wm = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        params.width = size.x;
        // Integer division runs first. A 1920-pixel-tall display gives 1920 / 3 = 640, then 640 *
        // 2 = 1280; a 1000-pixel display gives 333 * 2 = 666.
        params.height = size.y / 3 * 2;
        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.dialog_recycler_country);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(new CountryCodeAdapter(new CountryCodeAdapter.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(String countryCode) {
                // Each tap is relayed unchanged to the listener, and the dialog stays open.
                listener.onCountrySelected(countryCode);
            }
        }));
    }
}
