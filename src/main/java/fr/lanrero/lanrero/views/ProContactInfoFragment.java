/*
 * Edits a professional user's contact data, the professional phone and three numeric registry
 * codes, next to the profile fields handled by BaseProfileFragment. Edits go to proCopy, a deep
 * copy of the current Pro made by a Gson round trip, so the session object is untouched until a
 * save succeeds. Each text change is written into the matching proCopy field by afterTextChanged.
 * The activity's shared floating button validates the form and sends proCopy through
 * UserSessionManager.updatePro, whose callbacks hide the loader, report the outcome and, on
 * success, rebuild proCopy from the session. The views must be looked up before loadItems runs,
 * because loadItems fills them.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.google.gson.Gson;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.util.Calendar;

public class ProContactInfoFragment extends BaseProfileFragment
        implements UserSessionManager.ProUpdateCallback {

    private static final String TAG = "ProContactInfoFragment";

    /**
     * Built at the end of onViewCreated from the configured form fields; onClick relies on it
     * being set.
     */
    private ProfileFormValidator validator;
    private ScrollView scrollView;
    private TextInputLayout phoneLayout;
    private TextInputLayout adeliLayout;
    private TextInputLayout rppsLayout;
    private TextInputLayout finessLayout;

    /**
     * The session user as last read; proCopy holds the editable copy.
     */
    private Pro pro = null;

    public static ProContactInfoFragment newInstance() {
        return new ProContactInfoFragment();
    }

    @Override
    protected void loadItems() {
        // With no session user the form is left unfilled and proCopy is not rebuilt.
        pro = (Pro) UserSessionManager.getInstance().getCurrentUser();
        if (pro == null) {
            return;
        }

        Gson gson = new Gson();
        // Serialising to JSON and back yields a separate object graph, so edits to proCopy leave
        // the session user unchanged until updatePro succeeds.
        this.proCopy = gson.fromJson(gson.toJson(pro), Pro.class);

        super.loadItems();

        // Setting text here fires afterTextChanged, which writes the same values back into
        // proCopy, so filling after the copy exists keeps both in step.
        phoneLayout.getEditText().setText(pro.getProPhone());
        adeliLayout.getEditText().setText(pro.getCodeAdeli());
        rppsLayout.getEditText().setText(pro.getCodeRPPS());
        finessLayout.getEditText().setText(pro.getCodeFiness());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_pro_contact_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.scrollView);

        phoneLayout = view.findViewById(R.id.tilTelPro);
        // This fragment is the text watcher; afterTextChanged tells the fields apart by comparing
        // the Editable with each field's own.
        phoneLayout.getEditText().addTextChangedListener(this);

        adeliLayout = view.findViewById(R.id.tilCodeAdeli);
        // Length filters cap input at the digit counts the patterns below demand: 9 for ADELI, 11
        // for RPPS and 14 for FINESS, so a valid entry always fills the field.
        adeliLayout.getEditText().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(9)
        });
        adeliLayout.getEditText().addTextChangedListener(this);

        rppsLayout = view.findViewById(R.id.tilCodeRPPS);
        rppsLayout.getEditText().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(11)
        });
        rppsLayout.getEditText().addTextChangedListener(this);

        finessLayout = view.findViewById(R.id.tilCodeFiness);
        finessLayout.getEditText().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(14)
        });
        finessLayout.getEditText().addTextChangedListener(this);

        // Only the tab currently shown takes the shared button's clicks here; bindListeners
        // rebinds it to this fragment later.
        if (((ProfileProActivity) getActivity()).getCurrentTab() == CountryCodes.ProProfileTab.CONTACT_INFO) {
            ((ProfileProActivity) getActivity()).fab.setOnClickListener(this);
        }
        // Once the button is laid out, its height (bottom - top, e.g. 56 px) becomes bottom
        // padding so the last field can scroll clear of it; the listener removes itself after the
        // first call.
        final View proView = view.findViewById(R.id.viewPro);
        ((ProfileProActivity) getActivity()).fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                proView.setPadding(proView.getPaddingLeft(),
                        proView.getPaddingTop(),
                        proView.getPaddingRight(),
                        bottom - top);
                ((ProfileProActivity) getActivity()).fab.removeOnLayoutChangeListener(this);
            }
        });

        // LOAD DATA
        loadItems();

        // FORM FIELDS
        // Date
        Calendar calendar = Calendar.getInstance();
        // The calendar is moved to 120 years before now before it is handed to the birth date
        // field, with CountryCodes.getMaxDate() as the other bound.
        calendar.add(Calendar.YEAR, -120);
        formFields.setBirthDate(birthDateLayout, true, CountryCodes.getMaxDate(), calendar,
                null, this);

        // Gender
        formFields.setOptionalField(genderLayout, false);

        // Phone
        formFields.setOptionalPhone(phoneLayout, false);

        // ADeli
        formFields.setPattern4Layout(adeliLayout, "[0-9]{9}");

        // RPPS
        formFields.setPattern2Layout(rppsLayout, "[0-9]{11}");

        // FINESS
        formFields.setPattern3Layout(finessLayout, "[0-9]{14}");

        // Created only after every field is configured, since it validates through formFields.
        validator = new ProfileFormValidator(getContext(), formFields);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {

            // A valid form shows the loader and sends proCopy; an invalid one scrolls to the
            // layout the validator reports as in error, and nothing is sent.
            if (validator.validate()) {
                // Focus is moved to inputField before the keyboard is hidden.
                inputField.requestFocus();
                AppUtils.hideKeyboard(getActivity(), inputField);
                ((ProfileProActivity) getActivity()).showLoading();
                UserSessionManager.getInstance().updatePro(this.proCopy, null, this);
            } else {
                AppUtils.scrollToView(this.scrollView, this.validator.getErrorLayout());
            }
            return;
        }
        // Clicks from any other view are handled by the base class.
        super.onClick(v);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        super.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Editables are matched by identity against each field's current text object, so each
        // change reaches the right proCopy setter; unmatched ones go only to the base class.
        if (s == phoneLayout.getEditText().getText()) {
            this.proCopy.setProPhone(s.toString());
        } else if (s == finessLayout.getEditText().getText()) {
            this.proCopy.setCodeFiness(s.toString());
        } else if (s == rppsLayout.getEditText().getText()) {
            this.proCopy.setCodeRPPS(s.toString());
        } else if (s == adeliLayout.getEditText().getText()) {
            this.proCopy.setCodeAdeli(s.toString());
        }
        super.afterTextChanged(s);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result for request code 100 rereads the session user, rebuilds the copy from it
        // and refreshes the inherited mobile field.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            pro = (Pro) UserSessionManager.getInstance().getCurrentUser();

            Gson gson = new Gson();
            this.proCopy = gson.fromJson(gson.toJson(pro), Pro.class);

            this.mobileLayout.getEditText().setText(pro.getPhone());
        }
    }

    @Override
    public void bindListeners() {
        ((ProfileProActivity) getActivity()).fab.setOnClickListener(this);
        // Takes the shared button's clicks first, then lets the base class bind its own listeners.
        super.bindListeners();
    }

    @Override
    public void onSuccess() {
        // The screen was left while the request ran: there is nothing left to update.
        if (getActivity() == null) {
            return;
        }
        ((ProfileProActivity)getActivity()).hideLoading();
        ((ProfileProActivity)getActivity()).showSnackbar(R.string.profile_update_success);

        // After a successful save, the copy is rebuilt from the session user so later edits start
        // from the saved state.
        pro = (Pro) UserSessionManager.getInstance().getCurrentUser();

        Gson gson = new Gson();
        this.proCopy = gson.fromJson(gson.toJson(pro), Pro.class);

        AppUtils.animateFabIcon(((ProfileProActivity) getActivity()).fab, false, 0, null);
    }

    @Override
    public void onError(ErrorCode error) {
        // The screen was left while the request ran: there is nothing left to update.
        if (getActivity() == null) {
            return;
        }
        ((ProfileProActivity)getActivity()).hideLoading();
        ((ProfileProActivity)getActivity()).showError(error);
    }
}
