/*
 * Validates a profile-style Android form made of TextInputLayouts, radio buttons, spinners, a
 * consent checkbox and three selectable views, and wires how those widgets behave. Callers fill a
 * FormFields holder through its setters and then pass it to the ProfileFormValidator constructor.
 * The constructor installs listeners that clear error text on focus or selection, and it turns the
 * date, phone, mail and change-password fields into launchers for a picker, a dialog or another
 * activity. Any layout left null is skipped both during setup and in validate(), which checks
 * every configured field, shows an error under each one that fails and records the first failure
 * for getErrorLayout().
 */
package fr.lanrero.lanrero.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.customViews.HiddenFirstItemArrayAdapter;
import fr.lanrero.lanrero.dialogs.ChangeMailDialogFragment;
import fr.lanrero.lanrero.dialogs.ChangePassDialogFragment;
import fr.lanrero.lanrero.models.Distinguish;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.models.HowMMB;
import fr.lanrero.lanrero.views.BasePermissionFragment;
import fr.lanrero.lanrero.views.PhoneValidationActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class ProfileFormValidator
{
	/**
	 * Builder class to use when instantiating ProfileFormValidator with all the fields to validate.
	 */
	public static class FormFields
	{
		/**
		 * Starts the phone validation screen when targetFragment is null. setupPhoneField() wires
		 * nothing unless this is set, even when a target fragment is given.
		 */
		private Activity activity = null;
		/**
		 * Shows the mail and password dialogs. When it is null, setupDateField(), setupMailField()
		 * and setupChangePasswordField() return before touching their layouts, so those fields get
		 * no listeners at all.
		 */
		private FragmentManager fragmentManager = null;
		/**
		 * When set, it starts the phone validation activity in place of activity, and both dialogs
		 * get it as their target fragment with request code 0.
		 */
		private BasePermissionFragment targetFragment = null;
		/**
		 * Takes focus and is used to hide the keyboard before any picker, dialog or phone screen
		 * opens. Those paths use it without a null check, so it must be given whenever they can
		 * run.
		 */
		private EditText focusView = null;

		/**
		 * Radio-button gender group, checked through isChecked() in validateGenderChoice(). It is
		 * separate from the selectable-view gender group below, which validateGenderSelected()
		 * checks.
		 */
		private TextInputLayout genderLayout = null;
		private RadioButton genderMale = null;
		private RadioButton genderFemale = null;
		private RadioButton genderOther = null;

		/**
		 * Yes/no pair; validateRadioPair() passes when either button is checked.
		 */
		private TextInputLayout radioLayout = null;
		private RadioButton radioYes = null;
		private RadioButton radioNo = null;

		private TextInputLayout emailLayout = null;
		/**
		 * Set by whichever of setEmailLayout() or setEmailField() runs last. setEmailLayout()
		 * always resets it to editable.
		 */
		private boolean emailReadOnly = false;
		/**
		 * Checked on its untrimmed text by validateNotEmpty(), unlike the other text fields, which
		 * are trimmed first.
		 */
		private TextInputLayout requiredLayout = null;

		private TextInputLayout passwordLayout = null;
		private TextInputLayout confirmPasswordLayout = null;
		private TextInputLayout changePasswordLayout = null;
		private TextInputLayout firstNameLayout = null;
		private TextInputLayout lastNameLayout = null;
		private TextInputLayout birthDateLayout = null;
		/**
		 * secondaryDateLayout, dateLayout and dateLayout2 all open the picker with the
		 * defaultDate, minDate, maxDate and dateListener below; only birthDateLayout has its own
		 * set.
		 */
		private TextInputLayout secondaryDateLayout = null;
		private TextInputLayout dateLayout = null;
		/**
		 * Optional flag shared by the three date fields other than the birth date; true lets an
		 * empty date pass validateText().
		 */
		private boolean dateFlag = false;
		private boolean hasMinDate = false;
		private Calendar defaultDate = null;
		private Calendar minDate = null;
		private Calendar maxDate = null;
		private com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener dateListener = null;
		/**
		 * When true, an empty birth date passes validation.
		 */
		private boolean birthDateFlag = false;
		private Calendar birthDefaultDate = null;
		private Calendar birthMinDate = null;
		private Calendar birthMaxDate = null;
		private com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener birthDateListener = null;
		private TextInputLayout phoneLayout = null;
		private TextInputLayout optionalPhoneLayout = null;
		/**
		 * When true, an empty secondary phone passes; any text that is entered must still match
		 * the phone pattern.
		 */
		private boolean optionalPhoneFlag = false;
		private TextInputLayout optionalLayout = null;
		private boolean optionalFlag = false;
		private TextInputLayout patternLayout = null;
		/**
		 * Regular expression that the trimmed text of patternLayout must match; it is handed
		 * unchanged to ValidationUtils.matchesPattern().
		 */
		private String pattern = "";
		private TextInputLayout patternLayout2 = null;
		private String pattern2 = "";
		private TextInputLayout patternLayout3 = null;
		private String pattern3 = "";
		private TextInputLayout optionalPatternLayout = null;
		private String optionalPattern = "";

		private TextInputLayout genderGroupLayout = null;
		private View genderMaleView = null;
		private View genderFemaleView = null;
		private View genderOtherView = null;
		private TextInputLayout optionalTextLayout1 = null;
		private TextInputLayout optionalTextLayout2 = null;

		/**
		 * Set only by setDistinguishSpinner(), yet clearErrorOnSelect() forwards the selection
		 * events of every configured spinner to it, not only those of the distinguish spinner.
		 */
		private AdapterView.OnItemSelectedListener spinnerListener = null;
		private TextInputLayout spinnerLayout = null;
		private Spinner spinner = null;
		private HiddenFirstItemArrayAdapter<HowMMB> spinnerAdapter = null;
		/**
		 * Each spinner flag is passed as the optional argument of validateSpinner(); false makes
		 * position 0 count as no choice.
		 */
		private boolean spinnerFlag = false;
		private TextInputLayout categoryLayout = null;
		private Spinner categorySpinner = null;
		private HiddenFirstItemArrayAdapter<String> categoryAdapter = null;
		private boolean categoryFlag = false;
		private TextInputLayout typeLayout = null;
		private Spinner typeSpinner = null;
		private HiddenFirstItemArrayAdapter<String> typeAdapter = null;
		private boolean typeFlag = false;
		private TextInputLayout healthTypeLayout = null;
		private Spinner healthTypeSpinner = null;
		private HiddenFirstItemArrayAdapter<HealthType> healthTypeAdapter = null;
		private boolean healthTypeFlag = false;
		private TextInputLayout distinguishLayout = null;
		private Spinner distinguishSpinner = null;
		private HiddenFirstItemArrayAdapter<Distinguish> distinguishAdapter = null;
		/**
		 * Set to true by setDistinguishSpinner(), so validateSpinner() accepts any position for
		 * that spinner, including 0.
		 */
		private boolean distinguishFlag = false;

		private TextInputLayout consentLayout = null;
		private CheckBox consentCheckBox = null;

		private TextInputLayout ageLayout = null;
		private TextInputLayout numberLayout = null;		
		private TextInputLayout extraLayout1 = null;
		private TextInputLayout dateLayout2 = null;
		private TextInputLayout extraLayout3 = null;
		private TextInputLayout extraLayout4 = null;

		/**
		 * Inclusive bounds for ageLayout; minBound2 and maxBound2 do the same for numberLayout.
		 * All four stay 0 until their setter runs, and with bounds 0 and 0 only the value "0"
		 * passes.
		 */
		private int minBound;
		private int maxBound;
		private int minBound2;
		private int maxBound2;
		
		/**
		 * The constructors differ only in which of focusView, activity, fragmentManager and
		 * targetFragment they fill. Any of them left null turns off the features that need it, as
		 * noted on those fields.
		 */
		public FormFields()
		{
		}

		public FormFields(EditText mFocusView)
		{
			focusView = mFocusView;
		}

		public FormFields(EditText mFocusView, Activity mActivity)
		{
			focusView = mFocusView;
			activity = mActivity;
		}

		public FormFields(EditText mFocusView, Activity mActivity, FragmentManager mFragmentManager,
		                  BasePermissionFragment mTargetFragment)
		{
			focusView = mFocusView;
			activity = mActivity;
			fragmentManager = mFragmentManager;
			targetFragment = mTargetFragment;
		}

		public FormFields(EditText mFocusView, FragmentManager mFragmentManager)
		{
			focusView = mFocusView;
			fragmentManager = mFragmentManager;
		}

		public void setEmailLayout(TextInputLayout mLayout)
		{
			emailLayout = mLayout;
			emailReadOnly = false;
		}

		/**
		 * Bounds are inclusive: with 18 and 99, "18" and "99" pass, while "17" and "100" fail.
		 */
		public void setAgeRange(TextInputLayout mLayout, int mMin, int mMax)
		{
			ageLayout = mLayout;
			minBound = mMin;
			maxBound = mMax;
		}

		public void setPasswordLayouts(TextInputLayout mPassLayout, TextInputLayout mConfirmPassLayout)
		{
			passwordLayout = mPassLayout;
			confirmPasswordLayout = mConfirmPassLayout;
		}

		public void setGenderLayout(TextInputLayout mLayout, View mMale, View mFemale, View mOther)
		{
			genderGroupLayout = mLayout;
			genderMaleView = mMale;
			genderFemaleView = mFemale;
			genderOtherView = mOther;
		}

		public void setConsent(TextInputLayout mLayout, CheckBox mCheckBox)
		{
			consentLayout = mLayout;
			consentCheckBox = mCheckBox;
		}

		public void setRadioLayout(TextInputLayout mLayout, RadioButton mYes, RadioButton mNo)
		{
			radioLayout = mLayout;
			radioYes = mYes;
			radioNo = mNo;
		}

		public void setGenderRadios(TextInputLayout mLayout, RadioButton mMale, RadioButton mFemale,
		                           RadioButton mOther)
		{
			genderLayout = mLayout;
			genderMale = mMale;
			genderFemale = mFemale;
			genderOther = mOther;
		}

		/**
		 * Marks this spinner as required. No listener is stored here, so the only listener ever
		 * forwarded remains the one from setDistinguishSpinner().
		 */
		public void setHowMmbSpinner(TextInputLayout mLayout, Spinner mSpinner,
		                            HiddenFirstItemArrayAdapter<HowMMB> mAdapter)
		{
			spinnerLayout = mLayout;
			spinner = mSpinner;
			spinnerAdapter = mAdapter;
			spinnerFlag = false;
		}

		public void setDistinguishSpinner(TextInputLayout mLayout, Spinner mSpinner,
		                            HiddenFirstItemArrayAdapter<Distinguish> mAdapter,
		                            AdapterView.OnItemSelectedListener mListener)
		{
			distinguishLayout = mLayout;
			distinguishSpinner = mSpinner;
			distinguishAdapter = mAdapter;
			spinnerListener = mListener;
			distinguishFlag = true;
		}

		/**
		 * Unlike the other spinner setters, this one lets the caller choose whether position 0 is
		 * accepted.
		 */
		public void setTypeSpinner(TextInputLayout mLayout, Spinner mSpinner,
		                             HiddenFirstItemArrayAdapter<String> mAdapter, boolean mOptional)
		{
			typeLayout = mLayout;
			typeSpinner = mSpinner;
			typeAdapter = mAdapter;
			typeFlag = mOptional;
		}

		public void setPatternLayout(TextInputLayout mLayout, String mPattern)
		{
			patternLayout = mLayout;
			pattern = mPattern;
		}

		/**
		 * maxDate is taken as the current moment when this setter runs, which caps the picker at
		 * that day. These values overwrite whatever setSecondaryDate() or setDateField2() stored,
		 * since all three share the same fields.
		 */
		public void setDateField(TextInputLayout mLayout, Calendar mDefaultDate, Calendar mMinDate,
		                         com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener mListener)
		{
			dateLayout = mLayout;
			// Clears the shared optional flag, which makes every date field but the birth date
			// required unless a later setter sets it again.
			dateFlag = false;
			hasMinDate = false;
			defaultDate = mDefaultDate;
			minDate = mMinDate;
			maxDate = Calendar.getInstance();
			dateListener = mListener;
		}

		/**
		 * When read-only, the mail field opens the change mail dialog instead of being editable.
		 */
		public void setEmailField(TextInputLayout mLayout, boolean mReadOnly)
		{
			emailLayout = mLayout;
			emailReadOnly = mReadOnly;
		}

		/**
		 * Apart from hasMinDate, this writes only birth-specific fields, so the picker bounds of
		 * the other date fields do not depend on when it runs.
		 */
		public void setBirthDate(TextInputLayout mLayout, boolean mOptional, Calendar mDefaultDate, Calendar mMinDate,
		                         Calendar mMaxDate, com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener mListener)
		{
			birthDateLayout = mLayout;
			birthDateFlag = mOptional;
			hasMinDate = true;
			birthDefaultDate = mDefaultDate;
			birthMinDate = mMinDate;
			birthMaxDate = mMaxDate;
			birthDateListener = mListener;
		}

		public void setRequiredLayout(TextInputLayout mLayout)
		{
			requiredLayout = mLayout;
		}

		public void setNumberRange(TextInputLayout mLayout, int mMin, int mMax)
		{
			numberLayout = mLayout;
			minBound2 = mMin;
			maxBound2 = mMax;
		}

		public void setCategorySpinner(TextInputLayout mLayout, Spinner mSpinner,
		                               HiddenFirstItemArrayAdapter<String> mAdapter)
		{
			categoryLayout = mLayout;
			categorySpinner = mSpinner;
			categoryAdapter = mAdapter;
			categoryFlag = false;
		}

		public void setPattern2Layout(TextInputLayout mLayout, String mPattern)
		{
			patternLayout2 = mLayout;
			pattern2 = mPattern;
		}

		public void setDateField2(TextInputLayout mLayout, Calendar mDefaultDate, Calendar mMinDate,
		                         com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener mListener)
		{
			// Stored as dateLayout2 and validated as a date text field. It reuses, and
			// overwrites, the shared min, max, default date and listener without touching
			// dateFlag.
			dateLayout2 = mLayout;
			defaultDate = mDefaultDate;
			minDate = mMinDate;
			maxDate = Calendar.getInstance();
			dateListener = mListener;
		}

		public void setOptionalPhone(TextInputLayout mLayout, boolean mOptional)
		{
			optionalPhoneLayout = mLayout;
			optionalPhoneFlag = mOptional;
		}
		
		/**
		 * Example: calling setSecondaryDate() with true and then setDateField() leaves dateFlag
		 * false, so the secondary date becomes required as well.
		 */
		public void setSecondaryDate(TextInputLayout mLayout, boolean mOptional, Calendar mDefaultDate, Calendar mMinDate,
		                         Calendar mMaxDate, com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener mListener)
		{
			secondaryDateLayout = mLayout;
			dateFlag = mOptional;
			hasMinDate = false;
			defaultDate = mDefaultDate;
			minDate = mMinDate;
			maxDate = mMaxDate;
			dateListener = mListener;
		}

		/**
		 * Correspond to the TextInputLayout for change password.
		 */
		public void setChangePasswordLayout(TextInputLayout mLayout)
		{
			changePasswordLayout = mLayout;
		}

		public void setHealthTypeSpinner(TextInputLayout mLayout, Spinner mSpinner,
		                             HiddenFirstItemArrayAdapter<HealthType> mAdapter)
		{
			healthTypeLayout = mLayout;
			healthTypeSpinner = mSpinner;
			healthTypeAdapter = mAdapter;
			healthTypeFlag = false;
		}

		public void setPattern3Layout(TextInputLayout mLayout, String mPattern)
		{
			patternLayout3 = mLayout;
			pattern3 = mPattern;
		}

		/**
		 * With false, the field behaves like a required text field in validateOptionalField().
		 */
		public void setOptionalField(TextInputLayout mLayout, boolean mOptional)
		{
			optionalLayout = mLayout;
			optionalFlag = mOptional;
		}

		public void setFirstNameLayout(TextInputLayout mLayout)
		{
			firstNameLayout = mLayout;
		}

		/**
		 * Stores into optionalPatternLayout, which validateOptionalPattern() checks; empty text
		 * passes there.
		 */
		public void setPattern4Layout(TextInputLayout mLayout, String mPattern)
		{
			optionalPatternLayout = mLayout;
			optionalPattern = mPattern;
		}

		public void setLastNameLayout(TextInputLayout mLayout)
		{
			lastNameLayout = mLayout;
		}

		public void setPhoneLayout(TextInputLayout mLayout)
		{
			phoneLayout = mLayout;
		}

		public void setOptionalTextLayout1(TextInputLayout mLayout)
		{
			optionalTextLayout1 = mLayout;
		}

		public void setOptionalTextLayout2(TextInputLayout mLayout)
		{
			optionalTextLayout2 = mLayout;
		}

		/**
		 * extraLayout1, extraLayout3 and extraLayout4 are required text fields, each checked by
		 * validateRequiredLayout().
		 */
		public void setExtraLayout1(TextInputLayout mLayout)
		{
			extraLayout1 = mLayout;
		}

		public void setExtraLayout3(TextInputLayout mLayout)
		{
			extraLayout3 = mLayout;
		}

		public void setExtraLayout4(TextInputLayout mLayout)
		{
			extraLayout4 = mLayout;
		}
	}

	/**
	 * Source of the string resources, the keyboard hiding, the date picker and the
	 * phone-validation intent.
	 */
	private Context context;
	/**
	 * First failing layout of the latest validate() call; null before any call and after a call
	 * that passes.
	 */
	private TextInputLayout errorLayout;
	/**
	 * Kept by reference, so setters called on the holder after construction still change what
	 * validate() checks.
	 */
	private FormFields fields;

	/**
	 * All listeners are installed here, once. A layout given to the holder after construction is
	 * still validated but never gets error clearing or launcher behaviour. Each listener replaces
	 * any listener of the same kind already on that view, since an Android view holds a single
	 * focus, click or item-selected listener.
	 */
	public ProfileFormValidator(Context mContext, FormFields mFields)
	{
		context = mContext;
		fields = mFields;

		clearErrorOnFocus(fields.genderLayout);
		clearErrorOnFocus(fields.radioLayout);
		setupMailField();
		clearErrorOnFocus(fields.requiredLayout);
		setupChangePasswordField();
		setupPasswordFields();
		clearErrorOnFocus(fields.firstNameLayout);
		clearErrorOnFocus(fields.lastNameLayout);
		setupDateField(fields.birthDateLayout);
		setupPhoneField();
		setupSecondaryPhoneField();
		clearErrorOnFocus(fields.optionalLayout);
		clearErrorOnFocus(fields.patternLayout);
		clearErrorOnFocus(fields.patternLayout2);
		clearErrorOnFocus(fields.patternLayout3);
		clearErrorOnFocus(fields.optionalPatternLayout);
		setupGenderChoice();
		clearErrorOnFocus(fields.optionalTextLayout1);
		clearErrorOnFocus(fields.optionalTextLayout2);
		clearErrorOnSelect(fields.spinnerLayout, fields.spinner, fields.spinnerAdapter);
		setupConsentCheckbox();
		clearErrorOnFocus(fields.ageLayout);
		clearErrorOnFocus(fields.numberLayout);
		clearErrorOnSelect(fields.categoryLayout, fields.categorySpinner, fields.categoryAdapter);
		clearErrorOnSelect(fields.typeLayout, fields.typeSpinner, fields.typeAdapter);
		setupDateField(fields.secondaryDateLayout);
		clearErrorOnSelect(fields.healthTypeLayout, fields.healthTypeSpinner, fields.healthTypeAdapter);
		setupDateField(fields.dateLayout);
		clearErrorOnFocus(fields.extraLayout1);
		setupDateField(fields.dateLayout2);
		clearErrorOnFocus(fields.extraLayout3);
		clearErrorOnFocus(fields.extraLayout4);
		clearErrorOnSelect(fields.distinguishLayout, fields.distinguishSpinner, fields.distinguishAdapter);
	}

	/**
	 * Called both by validate() and by the checkbox listener when the box is unchecked, so
	 * unchecking shows the error at once.
	 */
	private boolean validateConsent()
	{
		// Disable error text view
		fields.consentLayout.setErrorEnabled(false);
		fields.consentLayout.setError(null);

		if (!fields.consentCheckBox.isChecked()) {
			/// Enable and activate error text view
			fields.consentLayout.setErrorEnabled(true);
			fields.consentLayout.setError(context.getString(R.string.error_1007));

			return false;
		}

		return true;
	}

	/**
	 * Parses the trimmed text as an int. Empty text, non-digits such as "12a" and values beyond
	 * the int range such as "3000000000" all throw NumberFormatException and get the same message
	 * as a number outside the bounds.
	 */
	private boolean validateNumericRange()
	{
		// Disable error text view
		fields.ageLayout.setErrorEnabled(false);
		fields.ageLayout.setError(null);

		String age = fields.ageLayout.getEditText().getText().toString().trim();

		try {
			int ageNum = Integer.parseInt(age);

			if (ageNum < fields.minBound || ageNum > fields.maxBound) {
				/// Enable and activate error text view
				fields.ageLayout.setErrorEnabled(true);
				fields.ageLayout.setError(context.getString(R.string.error_400_43));

				return false;
			}
		} catch (NumberFormatException e) {
			fields.ageLayout.setErrorEnabled(true);
			fields.ageLayout.setError(context.getString(R.string.error_400_43));

			return false;
		}

		return true;
	}

	/**
	 * Same check as validateNumericRange(), but on numberLayout with minBound2 and maxBound2 and
	 * its own message.
	 */
	private boolean validateNumericRange2()
	{
		// Disable error text view
		fields.numberLayout.setErrorEnabled(false);
		fields.numberLayout.setError(null);

		String age = fields.numberLayout.getEditText().getText().toString().trim();

		try {
			int ageNum = Integer.parseInt(age);

			if (ageNum < fields.minBound2 || ageNum > fields.maxBound2) {
				/// Enable and activate error text view
				fields.numberLayout.setErrorEnabled(true);
				fields.numberLayout.setError(context.getString(R.string.error_400_44));

				return false;
			}
		} catch (NumberFormatException e) {
			fields.numberLayout.setErrorEnabled(true);
			fields.numberLayout.setError(context.getString(R.string.error_400_44));

			return false;
		}

		return true;
	}

	/**
	 * Focus moves to focusView and the keyboard is hidden before the screen opens. The phone error
	 * is cleared here because the result returns to the caller under request code 100, not to this
	 * class.
	 */
	private void openPhoneValidation()
	{
		if (fields.phoneLayout == null) {
			return;
		}

		fields.focusView.requestFocus();

		AppUtils.hideKeyboard(context, fields.focusView);

		fields.phoneLayout.setError(null);
		fields.phoneLayout.setErrorEnabled(false);

		// Redirect to PhoneValidationActivity in order to verify the user phone
		Intent intent = new Intent(context, PhoneValidationActivity.class);
		intent.putExtra("EXTRA_COMES_FROM_PROFILE", true);

		// targetFragment takes precedence over activity when both are set.
		if (fields.targetFragment == null) {
			fields.activity.startActivityForResult(intent, 100);
		} else {
			fields.targetFragment.startActivityForResult(intent, 100);
		}
	}

	/**
	 * Does nothing without a fragment manager or a change-password layout. The dialog is attached
	 * to targetFragment when there is one, so its result can reach that fragment; otherwise the
	 * dialog has no target.
	 */
	private void showChangePasswordDialog()
	{
		if (fields.fragmentManager == null) {
			return;
		}

		if (fields.changePasswordLayout == null) {
			return;
		}

		fields.focusView.requestFocus();

		AppUtils.hideKeyboard(context, fields.focusView);

		fields.changePasswordLayout.setError(null);
		fields.changePasswordLayout.setErrorEnabled(false);

		// Redirect to ChangePassDialogFragment in order to change the user password
		ChangePassDialogFragment changePassDialog = ChangePassDialogFragment.newInstance();

		if (fields.targetFragment != null) {
			changePassDialog.setTargetFragment(fields.targetFragment, 0);
		}

		changePassDialog.show(fields.fragmentManager, "TAG_CHANGE_PASS_DIALOG_FRAGMENT");
	}

	/**
	 * Mirrors showChangePasswordDialog() for the mail field, with its own fragment tag and the
	 * same return conditions.
	 */
	private void showChangeMailDialog()
	{
		if (fields.fragmentManager == null) {
			return;
		}

		if (fields.emailLayout == null) {
			return;
		}

		fields.focusView.requestFocus();

		AppUtils.hideKeyboard(context, fields.focusView);

		fields.emailLayout.setError(null);
		fields.emailLayout.setErrorEnabled(false);

		// Redirect to ChangeMailDialogFragment in order to change the user mail
		ChangeMailDialogFragment changeMailDialog = ChangeMailDialogFragment.newInstance();

		if (fields.targetFragment != null) {
			changeMailDialog.setTargetFragment(fields.targetFragment, 0);
		}

		changeMailDialog.show(fields.fragmentManager, "TAG_CHANGE_MAIL_DIALOG_FRAGMENT");
	}

	/**
	 * Clears any error once at setup, and again each time the inner EditText gains focus. Losing
	 * focus does not revalidate, so errors appear only through validate() or validateConsent().
	 */
	private void clearErrorOnFocus(final TextInputLayout layout)
	{
		if (layout == null) {
			return;
		}

		layout.setError(null);
		layout.setErrorEnabled(false);

		if (layout.getEditText() != null) {
			layout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						layout.setError(null);
						layout.setErrorEnabled(false);
					}
				}
			});
		}
	}

	/**
	 * Returns without wiring when the layout, spinner or adapter is null. Any selection, including
	 * position 0, clears the error, and every event is forwarded to fields.spinnerListener when
	 * one is set.
	 */
	private void clearErrorOnSelect(final TextInputLayout layout, Spinner spinner, HiddenFirstItemArrayAdapter adapter)
	{
		if ((layout == null) || (spinner == null)) {
			return;
		}

		if (adapter == null) {
			return;
		}

		layout.setError(null);
		layout.setErrorEnabled(false);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				layout.setError(null);
				layout.setErrorEnabled(false);

				if (fields.spinnerListener != null) {
					fields.spinnerListener.onItemSelected(parent, view, position, id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				if (fields.spinnerListener != null) {
					fields.spinnerListener.onNothingSelected(parent);
				}
			}
		});
	}

	/**
	 * Position 0 stands for no choice. A required spinner left on it fails with the generic
	 * required message; an optional one always passes.
	 */
	private boolean validateSpinner(TextInputLayout layout, Spinner spinner, boolean optional)
	{
		// Disable error text view
		layout.setErrorEnabled(false);
		layout.setError(null);

		if ((!optional) && (spinner.getSelectedItemPosition() == 0)) {
			/// Enable and activate error text view
			layout.setErrorEnabled(true);
			layout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return true;
	}

	/**
	 * Used for the four date fields. With optional true, empty trimmed text passes; otherwise the
	 * trimmed text must pass ValidationUtils.isNotBlank().
	 */
	private boolean validateText(TextInputLayout layout, boolean optional)
	{
		// Disable error text view
		layout.setErrorEnabled(false);
		layout.setError(null);

		String data = layout.getEditText().getText().toString().trim();

		if ((optional) && (data.isEmpty())) {
			return true;
		}

		if (!ValidationUtils.isNotBlank(data)) {
			/// Enable and activate error text view
			layout.setErrorEnabled(true);
			layout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return true;
	}

	/**
	 * Returns without wiring when there is no fragment manager, even though the picker itself is
	 * built from context alone.
	 */
	private void setupDateField(final TextInputLayout layout)
	{
		if (layout == null) {
			return;
		}

		if (fields.fragmentManager == null) {
			return;
		}

		layout.setError(null);
		layout.setErrorEnabled(false);

		if (layout.getEditText() != null) {
			EditText date = layout.getEditText();
			// The date text is made non-focusable and non-editable, so it changes only through the
			// picker's listener. Both focus and click open the picker.
			date.setFocusable(false);
			date.setCursorVisible(false);
			date.setKeyListener(null);
			date.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						layout.setError(null);
						layout.setErrorEnabled(false);

						/// Shows the date picker dialog
						showDatePicker(layout);
					}
				}
			});
			date.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					/// Shows the date picker dialog
					showDatePicker(layout);
				}
			});
		}
	}

	/**
	 * Both layouts must be set, or neither is wired. On focus, each field switches to the security
	 * hint and clears its own error, and it clears the other field's error when that field has
	 * text; after a mismatch, focusing either field removes both messages as long as the other is
	 * filled. On blur, each field gets its own label back.
	 */
	private void setupPasswordFields()
	{
		if ((fields.passwordLayout == null) || (fields.confirmPasswordLayout == null)) {
			return;
		}

		fields.passwordLayout.setError(null);
		fields.passwordLayout.setErrorEnabled(false);

		if (fields.passwordLayout.getEditText() != null) {
			fields.passwordLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						fields.passwordLayout.setHint(context.getString(R.string.pass_security));
						fields.passwordLayout.setError(null);
						fields.passwordLayout.setErrorEnabled(false);

						/// Disable error text view
						if (!fields.confirmPasswordLayout.getEditText().getText().toString().isEmpty()) {
							fields.confirmPasswordLayout.setError(null);
							fields.confirmPasswordLayout.setErrorEnabled(false);
						}
					} else {
						fields.passwordLayout.setHint(context.getString(R.string.pass));
					}
				}
			});
		}

		fields.confirmPasswordLayout.setError(null);
		fields.confirmPasswordLayout.setErrorEnabled(false);

		if (fields.confirmPasswordLayout.getEditText() != null) {
			fields.confirmPasswordLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						fields.confirmPasswordLayout.setHint(context.getString(R.string.pass_security));
						fields.confirmPasswordLayout.setError(null);
						fields.confirmPasswordLayout.setErrorEnabled(false);

						/// Disable error text view
						if (!fields.passwordLayout.getEditText().getText().toString().isEmpty()) {
							fields.passwordLayout.setError(null);
							fields.passwordLayout.setErrorEnabled(false);
						}
					} else {
						fields.confirmPasswordLayout.setHint(context.getString(R.string.pass_confirm));
					}
				}
			});
		}
	}

	/**
	 * Same rule as validateText() with optional false; serves extraLayout1, extraLayout3 and
	 * extraLayout4.
	 */
	private boolean validateRequiredLayout(TextInputLayout layout)
	{
		// Disable error text view
		layout.setErrorEnabled(false);
		layout.setError(null);

		String data = layout.getEditText().getText().toString().trim();

		if (!ValidationUtils.isNotBlank(data)) {
			/// Enable and activate error text view
			layout.setErrorEnabled(true);
			layout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return true;
	}

	/**
	 * Turns three plain views into a single choice through their selected state. A click selects
	 * that view and deselects the other two, so at most one is selected after any click, and
	 * validateGenderSelected() later reads that state. Nothing is wired unless the layout and all
	 * three views are set.
	 */
	private void setupGenderChoice()
	{
		if ((fields.genderGroupLayout == null) || (fields.genderMaleView == null) || (fields.genderFemaleView == null)
			|| (fields.genderOtherView == null)) {
			return;
		}

		fields.genderGroupLayout.setError(null);
		fields.genderGroupLayout.setErrorEnabled(false);

		if (fields.genderGroupLayout.getEditText() != null) {
			fields.genderGroupLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						/// Disable error text view
						fields.genderGroupLayout.setError(null);
						fields.genderGroupLayout.setErrorEnabled(false);
					}
				}
			});
		}

		/// Choice for male gender
		fields.genderMaleView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/// Disable error text view
				fields.genderGroupLayout.setError(null);
				fields.genderGroupLayout.setErrorEnabled(false);

				fields.genderMaleView.setSelected(true);
				fields.genderFemaleView.setSelected(false);
				fields.genderOtherView.setSelected(false);
			}
		});

		/// Choice for female gender
		fields.genderFemaleView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/// Disable error text view
				fields.genderGroupLayout.setError(null);
				fields.genderGroupLayout.setErrorEnabled(false);

				fields.genderMaleView.setSelected(false);
				fields.genderFemaleView.setSelected(true);
				fields.genderOtherView.setSelected(false);
			}
		});

		/// Choice for other gender
		fields.genderOtherView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/// Disable error text view
				fields.genderGroupLayout.setError(null);
				fields.genderGroupLayout.setErrorEnabled(false);

				fields.genderMaleView.setSelected(false);
				fields.genderFemaleView.setSelected(false);
				fields.genderOtherView.setSelected(true);
			}
		});
	}

	/**
	 * Chooses the birth-date values or the shared values by comparing references. The chosen date
	 * goes only to the caller's listener; this method never writes into the field.
	 */
	private void showDatePicker(TextInputLayout layout)
	{
		if (fields.fragmentManager == null) {
			return;
		}

		if (layout == null) {
			return;
		}

		fields.focusView.requestFocus();

		AppUtils.hideKeyboard(context, fields.focusView);

		layout.setError(null);
		layout.setErrorEnabled(false);

		com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder builder = new com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder();
		builder.context(context);
		builder.dialogTheme(R.style.DatePicker);
		builder.spinnerTheme(R.style.DatePickerSpinnerStyle);
		// The birth date picker takes the birth date's own listener and bounds.
		final boolean birthDate = (layout == fields.birthDateLayout);
		Calendar defaultDate = birthDate ? fields.birthDefaultDate : fields.defaultDate;
		final Calendar minDate = birthDate ? fields.birthMinDate : fields.minDate;
		final Calendar maxDate = birthDate ? fields.birthMaxDate : fields.maxDate;
		builder.callback(birthDate ? fields.birthDateListener : fields.dateListener);

		// If no default date was given, the picker opens on today, which is stored back into the
		// fields, so later pickers keep that date.
		if (defaultDate == null) {
			defaultDate = Calendar.getInstance();
			if (birthDate) {
				fields.birthDefaultDate = defaultDate;
			} else {
				fields.defaultDate = defaultDate;
			}
		}

		// Calendar.MONTH is zero-based, for example 0 for January, and is passed to the builder
		// unchanged.
		builder.defaultDate(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH),
			defaultDate.get(Calendar.DAY_OF_MONTH));

		// A null bound is simply not passed to the builder, so this class imposes no limit on that
		// side.
		if (minDate != null) {
			builder.minDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH),
				minDate.get(Calendar.DAY_OF_MONTH));
		}

		if (maxDate != null) {
			builder.maxDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH),
				maxDate.get(Calendar.DAY_OF_MONTH));
		}

		builder.showDaySpinner(true);
		builder.showTitle(true);

		builder.build().show();
	}

	/**
	 * Makes the phone text non-editable so it cannot be typed into; both focus and click open the
	 * validation screen. Wiring needs both the layout and activity.
	 */
	private void setupPhoneField()
	{
		if (fields.phoneLayout == null) {
			return;
		}

		if (fields.activity == null) {
			return;
		}

		fields.phoneLayout.setError(null);
		fields.phoneLayout.setErrorEnabled(false);

		if (fields.phoneLayout.getEditText() != null) {
			EditText phone = fields.phoneLayout.getEditText();
			phone.setFocusable(false);
			phone.setCursorVisible(false);
			phone.setKeyListener(null);
			phone.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						/// Redirects to phone validation screen
						openPhoneValidation();
					}
				}
			});
			phone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					/// Redirects to phone validation screen
					openPhoneValidation();
				}
			});
		}
	}

	/**
	 * Unlike the main phone field, the secondary phone stays editable and only clears its error on
	 * focus.
	 */
	private void setupSecondaryPhoneField()
	{
		if (fields.optionalPhoneLayout == null) {
			return;
		}

		fields.optionalPhoneLayout.setError(null);
		fields.optionalPhoneLayout.setErrorEnabled(false);

		if (fields.optionalPhoneLayout.getEditText() != null) {
			fields.optionalPhoneLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						fields.optionalPhoneLayout.setError(null);
						fields.optionalPhoneLayout.setErrorEnabled(false);
					}
				}
			});
		}
	}

	/**
	 * Needs a fragment manager even in editable mode, where the only listener it adds clears the
	 * error on focus; without one, the mail field gets no listener at all.
	 */
	private void setupMailField()
	{
		if (fields.emailLayout == null) {
			return;
		}

		if (fields.fragmentManager == null) {
			return;
		}

		fields.emailLayout.setError(null);
		fields.emailLayout.setErrorEnabled(false);

		if (fields.emailLayout.getEditText() != null) {
			EditText mail = fields.emailLayout.getEditText();

			if (fields.emailReadOnly) {
				mail.setFocusable(false);
				mail.setCursorVisible(false);
				mail.setKeyListener(null);
				mail.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus) {
							/// Opens the change mail dialog
							showChangeMailDialog();
						}
					}
				});
				mail.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						/// Opens the change mail dialog
						showChangeMailDialog();
					}
				});
			} else {
				mail.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus) {
							fields.emailLayout.setError(null);
							fields.emailLayout.setErrorEnabled(false);
						}
					}
				});
			}
		}
	}

	/**
	 * Same launcher setup as the phone field, but it opens the change-password dialog.
	 */
	private void setupChangePasswordField()
	{
		if (fields.changePasswordLayout == null) {
			return;
		}

		if (fields.fragmentManager == null) {
			return;
		}

		fields.changePasswordLayout.setError(null);
		fields.changePasswordLayout.setErrorEnabled(false);

		if (fields.changePasswordLayout.getEditText() != null) {
			EditText password = fields.changePasswordLayout.getEditText();
			password.setFocusable(false);
			password.setCursorVisible(false);
			password.setKeyListener(null);
			password.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						/// Redirects to change password screen
						showChangePasswordDialog();
					}
				}
			});
			password.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					/// Redirects to change password screen
					showChangePasswordDialog();
				}
			});
		}
	}

	/**
	 * Checking the box clears the error; unchecking runs validateConsent(), which shows the error
	 * right away.
	 */
	private void setupConsentCheckbox()
	{
		if (fields.consentLayout == null) {
			return;
		}

		if (fields.consentCheckBox == null) {
			return;
		}

		fields.consentLayout.setError(null);
		fields.consentLayout.setErrorEnabled(false);

		fields.consentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				/// Validates or invalidates the consent
				if (isChecked) {
					fields.consentLayout.setError(null);
					fields.consentLayout.setErrorEnabled(false);
				} else {
					validateConsent();
				}
			}
		});
	}

	/**
	 * Radio-button variant: passes when any of the three buttons is checked. All three buttons are
	 * dereferenced whenever genderLayout is set.
	 */
	private boolean validateGenderChoice()
	{
		/// Disable error text view
		fields.genderLayout.setErrorEnabled(false);
		fields.genderLayout.setError(null);

		if (!fields.genderMale.isChecked() && !fields.genderFemale.isChecked() && !fields.genderOther.isChecked()) {
			/// Enable and activate error text view
			fields.genderLayout.setErrorEnabled(true);
			fields.genderLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return true;
	}

	/**
	 * Passes when either the yes or the no button is checked.
	 */
	private boolean validateRadioPair()
	{
		/// Disable error text view
		fields.radioLayout.setErrorEnabled(false);
		fields.radioLayout.setError(null);

		if (!fields.radioYes.isChecked() && !fields.radioNo.isChecked()) {
			/// Enable and activate error text view
			fields.radioLayout.setErrorEnabled(true);
			fields.radioLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return true;
	}

	/**
	 * The format check runs first and the blank check second. Blank text therefore ends with the
	 * required message instead of the format message, while non-blank text with a bad format keeps
	 * the format message.
	 */
	private boolean validateEmail()
	{
		/// Disable error text view
		fields.emailLayout.setErrorEnabled(false);
		fields.emailLayout.setError(null);

		String email = fields.emailLayout.getEditText().getText().toString().trim();

		boolean validEmail = true;

		if (!ValidationUtils.isValidEmail(email)) {
			validEmail = false;

			/// Enable and activate error text view
			fields.emailLayout.setErrorEnabled(true);
			fields.emailLayout.setError(context.getString(R.string.error_400_7));
		}

		if (!ValidationUtils.isNotBlank(email)) {
			/// Enable and activate error text view
			fields.emailLayout.setErrorEnabled(true);
			fields.emailLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return validEmail;
	}

	private boolean validateNotEmpty()
	{
		/// Disable error text view
		fields.requiredLayout.setErrorEnabled(false);
		fields.requiredLayout.setError(null);

		String data = fields.requiredLayout.getEditText().getText().toString();

		if (!ValidationUtils.isNotBlank(data)) {
			/// Enable and activate error text view
			fields.requiredLayout.setErrorEnabled(true);
			fields.requiredLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return true;
	}

	/**
	 * Both texts are checked untrimmed against the same rule: at least 8 characters with no
	 * whitespace, including at least one digit, one lower-case letter and one upper-case letter.
	 * "Abcdefg1" passes; "abcdefg1" fails for lack of an upper-case letter. A mismatch replaces
	 * any rule message on both fields, and validate() records only confirmPasswordLayout as the
	 * failing layout.
	 */
	private boolean validatePasswords()
	{
		/// Disable error text views
		fields.passwordLayout.setErrorEnabled(false);
		fields.passwordLayout.setError(null);
		fields.confirmPasswordLayout.setErrorEnabled(false);
		fields.confirmPasswordLayout.setError(null);

		String password = fields.passwordLayout.getEditText().getText().toString();
		String confirmPassword = fields.confirmPasswordLayout.getEditText().getText().toString();

		boolean validPasswords = true;

		if (!ValidationUtils.matchesPattern(password, "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$")) {
			validPasswords = false;

			/// Enable error text view
			fields.passwordLayout.setErrorEnabled(true);
			fields.passwordLayout.setError(context.getString(R.string.error_1015));
		}

		if (!ValidationUtils.matchesPattern(confirmPassword, "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$")) {
			validPasswords = false;

			/// Enable error text view
			fields.confirmPasswordLayout.setErrorEnabled(true);
			fields.confirmPasswordLayout.setError(context.getString(R.string.error_1015));
		}

		if (!ValidationUtils.areEqual(password, confirmPassword)) {
			/// Enable error text views
			fields.passwordLayout.setErrorEnabled(true);
			fields.passwordLayout.setError(context.getString(R.string.error_1008));
			fields.confirmPasswordLayout.setErrorEnabled(true);
			fields.confirmPasswordLayout.setError(context.getString(R.string.error_1008));

			return false;
		}

		return validPasswords;
	}

	/**
	 * The pattern message is set first, then the blank check replaces it with the required message
	 * when the trimmed name is blank.
	 */
	private boolean validateFirstName()
	{
		/// Disable error text view
		fields.firstNameLayout.setErrorEnabled(false);
		fields.firstNameLayout.setError(null);

		String firstName = fields.firstNameLayout.getEditText().getText().toString().trim();

		boolean validFirstName = true;

		// Matches the whole trimmed name: one letter (accented too), an optional middle of 2 to 52
		// characters that starts with 2 to 50 of letters, space, hyphen, apostrophe, comma or dot
		// and ends with a letter, and then at least one letter. Example: "Jo" passes ("J" then
		// "o"), and so does "Élodie". "J" fails, since the final letter group needs at least one
		// letter.
		if (!ValidationUtils.matchesPattern(firstName,
			"(?i)\\p{L}([- ',.\\p{L}]{2,50}\\p{L})?\\p{L}+")) {
			validFirstName = false;

			/// Enable and activate error text view
			fields.firstNameLayout.setErrorEnabled(true);
			fields.firstNameLayout.setError(context.getString(R.string.error_400_6));
		}

		if (!ValidationUtils.isNotBlank(firstName)) {
			/// Enable and activate error text view
			fields.firstNameLayout.setErrorEnabled(true);
			fields.firstNameLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return validFirstName;
	}

	/**
	 * Applies the same name pattern as validateFirstName(), with its own message and the same
	 * order for blank input.
	 */
	private boolean validateLastName()
	{
		/// Disable error text view
		fields.lastNameLayout.setErrorEnabled(false);
		fields.lastNameLayout.setError(null);

		String lastName = fields.lastNameLayout.getEditText().getText().toString().trim();

		boolean validLastName = true;

		if (!ValidationUtils.matchesPattern(lastName,
			"(?i)\\p{L}([- ',.\\p{L}]{2,50}\\p{L})?\\p{L}+")) {
			validLastName = false;

			/// Enable and activate error text view
			fields.lastNameLayout.setErrorEnabled(true);
			fields.lastNameLayout.setError(context.getString(R.string.error_400_5));
		}

		if (!ValidationUtils.isNotBlank(lastName)) {
			/// Enable and activate error text view
			fields.lastNameLayout.setErrorEnabled(true);
			fields.lastNameLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return validLastName;
	}

	/**
	 * The pattern needs a leading plus, then any single character, then 2 to 50 digits.
	 * "+33612345678" fits, while "0612345678" fails for lack of the plus. Blank text gets the
	 * required message in place of the format message.
	 */
	private boolean validatePhone()
	{
		/// Disable error text view
		fields.phoneLayout.setErrorEnabled(false);
		fields.phoneLayout.setError(null);

		String phone = fields.phoneLayout.getEditText().getText().toString().trim();

		boolean validPhone = true;

		if (!ValidationUtils.matchesPattern(phone,
			"^\\+.[0-9]{2,50}")) {
			validPhone = false;

			/// Enable and activate error text view
			fields.phoneLayout.setErrorEnabled(true);
			fields.phoneLayout.setError(context.getString(R.string.error_400_12));
		}

		if (!ValidationUtils.isNotBlank(phone)) {
			/// Enable and activate error text view
			fields.phoneLayout.setErrorEnabled(true);
			fields.phoneLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return validPhone;
	}

	/**
	 * Empty text passes only when optionalPhoneFlag is true. Otherwise empty text fails with the
	 * format message, not the required one, because the pattern needs a leading plus.
	 */
	private boolean validateOptionalPhone()
	{
		// Disable error text view
		fields.optionalPhoneLayout.setErrorEnabled(false);
		fields.optionalPhoneLayout.setError(null);

		String phone = fields.optionalPhoneLayout.getEditText().getText().toString().trim();

		if ((fields.optionalPhoneFlag) && (phone.isEmpty())) {
			return true;
		}

		if (!ValidationUtils.matchesPattern(phone, "^\\+.[0-9]{2,50}")) {
			/// Enable and activate error text view
			fields.optionalPhoneLayout.setErrorEnabled(true);
			fields.optionalPhoneLayout.setError(context.getString(R.string.error_400_12));

			return false;
		}

		return true;
	}

	/**
	 * Empty text passes when optionalFlag is true; otherwise the trimmed text must pass
	 * isNotBlank().
	 */
	private boolean validateOptionalField()
	{
		/// Disable error text view
		fields.optionalLayout.setErrorEnabled(false);
		fields.optionalLayout.setError(null);

		String data = fields.optionalLayout.getEditText().getText().toString().trim();

		if ((fields.optionalFlag) && (data.isEmpty())) {
			return true;
		}

		if (!ValidationUtils.isNotBlank(data)) {
			/// Enable and activate error text view
			fields.optionalLayout.setErrorEnabled(true);
			fields.optionalLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return true;
	}

	/**
	 * Required field: the text must be non-blank and match fields.pattern. Blank text ends with
	 * the required message instead of the pattern message.
	 */
	private boolean validatePatternField()
	{
		/// Disable error text view
		fields.patternLayout.setErrorEnabled(false);
		fields.patternLayout.setError(null);

		String data = fields.patternLayout.getEditText().getText().toString().trim();

		boolean validData = true;

		if (!ValidationUtils.matchesPattern(data, fields.pattern)) {
			/// Enable and activate error text view
			validData = false;
			fields.patternLayout.setErrorEnabled(true);
			fields.patternLayout.setError(context.getString(R.string.error_social_number));
		}

		if (!ValidationUtils.isNotBlank(data)) {
			/// Enable and activate error text view
			fields.patternLayout.setErrorEnabled(true);
			fields.patternLayout.setError(context.getString(R.string.error_400_1));

			return false;
		}

		return validData;
	}

	private boolean validatePatternField2()
	{
		/// Disable error text view
		fields.patternLayout2.setErrorEnabled(false);
		fields.patternLayout2.setError(null);

		String data = fields.patternLayout2.getEditText().getText().toString().trim();

		// Empty input is accepted, as a pro may hold only some of the codes: the pattern applies
		// only when something was typed.
		if (data.isEmpty()) {
			return true;
		}

		boolean validData = true;

		if (!ValidationUtils.matchesPattern(data, fields.pattern2)) {
			/// Enable and activate error text view
			validData = false;
			fields.patternLayout2.setErrorEnabled(true);
			fields.patternLayout2.setError(context.getString(R.string.error_400_22));
		}

		return validData;
	}

	private boolean validatePatternField3()
	{
		/// Disable error text view
		fields.patternLayout3.setErrorEnabled(false);
		fields.patternLayout3.setError(null);

		String data = fields.patternLayout3.getEditText().getText().toString().trim();

		// Empty input is accepted, as a pro may hold only some of the codes: the pattern applies
		// only when something was typed.
		if (data.isEmpty()) {
			return true;
		}

		boolean validData = true;

		if (!ValidationUtils.matchesPattern(data, fields.pattern3)) {
			/// Enable and activate error text view
			validData = false;
			fields.patternLayout3.setErrorEnabled(true);
			fields.patternLayout3.setError(context.getString(R.string.error_400_25));
		}

		return validData;
	}

	private boolean validateOptionalPattern()
	{
		/// Disable error text view
		fields.optionalPatternLayout.setErrorEnabled(false);
		fields.optionalPatternLayout.setError(null);

		String data = fields.optionalPatternLayout.getEditText().getText().toString().trim();

		// Empty input is accepted, and the pattern applies only when something was typed, as in
		// the second and third pattern fields above.
		if (!data.isEmpty()) {
			if (!ValidationUtils.matchesPattern(data, fields.optionalPattern)) {
				/// Enable and activate error text view
				fields.optionalPatternLayout.setErrorEnabled(true);
				fields.optionalPatternLayout.setError(context.getString(R.string.error_400_21));

				return false;
			}
		}

		return true;
	}

	/**
	 * Reads the selected state that the click listeners of setupGenderChoice() maintain; nothing
	 * selected fails.
	 */
	private boolean validateGenderSelected()
	{
		/// Disable error text view
		fields.genderGroupLayout.setErrorEnabled(false);
		fields.genderGroupLayout.setError(null);

		if (!fields.genderMaleView.isSelected() && !fields.genderFemaleView.isSelected() &&
			!fields.genderOtherView.isSelected()) {
			/// Enable and activate error text view
			fields.genderGroupLayout.setErrorEnabled(true);
			fields.genderGroupLayout.setError(context.getString(R.string.error_1011));

			return false;
		}

		return true;
	}

	/**
	 * Empty text passes; non-empty trimmed text must also pass isNotBlank().
	 */
	private boolean validateOptionalText1()
	{
		/// Disable error text view
		fields.optionalTextLayout1.setErrorEnabled(false);
		fields.optionalTextLayout1.setError(null);

		String data = fields.optionalTextLayout1.getEditText().getText().toString().trim();

		if (!data.isEmpty()) {
			if (!ValidationUtils.isNotBlank(data)) {
				/// Enable and activate error text view
				fields.optionalTextLayout1.setErrorEnabled(true);
				fields.optionalTextLayout1.setError(context.getString(R.string.error_400_1));

				return false;
			}
		}

		return true;
	}

	/**
	 * Same rule as validateOptionalText1(), applied to the second layout.
	 */
	private boolean validateOptionalText2()
	{
		/// Disable error text view
		fields.optionalTextLayout2.setErrorEnabled(false);
		fields.optionalTextLayout2.setError(null);

		String data = fields.optionalTextLayout2.getEditText().getText().toString().trim();

		if (!data.isEmpty()) {
			if (!ValidationUtils.isNotBlank(data)) {
				/// Enable and activate error text view
				fields.optionalTextLayout2.setErrorEnabled(true);
				fields.optionalTextLayout2.setError(context.getString(R.string.error_400_1));

				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if all contained fields are valid.
	 * Use getErrorLayout() to request the field that was invalid.
	 */
	public boolean validate()
	{
		// Every configured check runs even after an earlier one fails, so all invalid fields show
		// their errors in one pass. Failures are listed in the order of the checks here, which
		// differs from the constructor's setup order, and the first entry becomes errorLayout.
		ArrayList<TextInputLayout> errors = new ArrayList<>();

		// Reset so that a passing call leaves getErrorLayout() returning null.
		errorLayout = null;

		if (fields.genderLayout != null) {
			if (!validateGenderChoice()) {
				errors.add(fields.genderLayout);
			}
		}

		if (fields.radioLayout != null) {
			if (!validateRadioPair()) {
				errors.add(fields.radioLayout);
			}
		}

		if (fields.lastNameLayout != null) {
			if (!validateLastName()) {
				errors.add(fields.lastNameLayout);
			}
		}

		if (fields.firstNameLayout != null) {
			if (!validateFirstName()) {
				errors.add(fields.firstNameLayout);
			}
		}

		if (fields.birthDateLayout != null) {
			// The birth date has its own optional flag; the other date fields share dateFlag, set
			// by whichever of setSecondaryDate() or setDateField() was called last.
			if (!validateText(fields.birthDateLayout, fields.birthDateFlag)) {
				errors.add(fields.birthDateLayout);
			}
		}

		if (fields.emailLayout != null) {
			if (!validateEmail()) {
				errors.add(fields.emailLayout);
			}
		}

		if (fields.requiredLayout != null) {
			if (!validateNotEmpty()) {
				errors.add(fields.requiredLayout);
			}
		}

		// Needs both layouts; a failure is recorded against the confirmation field only.
		if ((fields.passwordLayout != null) && (fields.confirmPasswordLayout != null)) {
			if (!validatePasswords()) {
				errors.add(fields.confirmPasswordLayout);
			}
		}

		if (fields.phoneLayout != null) {
			if (!validatePhone()) {
				errors.add(fields.phoneLayout);
			}
		}

		if (fields.optionalPhoneLayout != null) {
			if (!validateOptionalPhone()) {
				errors.add(fields.optionalPhoneLayout);
			}
		}

		if (fields.optionalLayout != null) {
			if (!validateOptionalField()) {
				errors.add(fields.optionalLayout);
			}
		}

		if (fields.patternLayout != null) {
			if (!validatePatternField()) {
				errors.add(fields.patternLayout);
			}
		}

		if (fields.patternLayout2 != null) {
			if (!validatePatternField2()) {
				errors.add(fields.patternLayout2);
			}
		}

		if (fields.patternLayout3 != null) {
			if (!validatePatternField3()) {
				errors.add(fields.patternLayout3);
			}
		}

		if (fields.optionalPatternLayout != null) {
			if (!validateOptionalPattern()) {
				errors.add(fields.optionalPatternLayout);
			}
		}

		if (fields.genderGroupLayout != null) {
			if (!validateGenderSelected()) {
				errors.add(fields.genderGroupLayout);
			}
		}

		if (fields.optionalTextLayout1 != null) {
			if (!validateOptionalText1()) {
				errors.add(fields.optionalTextLayout1);
			}
		}

		if (fields.optionalTextLayout2 != null) {
			if (!validateOptionalText2()) {
				errors.add(fields.optionalTextLayout2);
			}
		}

		// Each spinner check passes its own optional flag, so the required or optional choice made
		// in the matching setter applies here.
		if (fields.spinnerLayout != null) {
			if (!validateSpinner(fields.spinnerLayout, fields.spinner, fields.spinnerFlag)) {
				errors.add(fields.spinnerLayout);
			}
		}

		if (fields.consentLayout != null) {
			if (!validateConsent()) {
				errors.add(fields.consentLayout);
			}
		}

		if (fields.ageLayout != null) {
			if (!validateNumericRange()) {
				errors.add(fields.ageLayout);
			}
		}

		if (fields.numberLayout != null) {
			if (!validateNumericRange2()) {
				errors.add(fields.numberLayout);
			}
		}

		if (fields.categoryLayout != null) {
			if (!validateSpinner(fields.categoryLayout, fields.categorySpinner, fields.categoryFlag)) {
				errors.add(fields.categoryLayout);
			}
		}

		if (fields.typeLayout != null) {
			if (!validateSpinner(fields.typeLayout, fields.typeSpinner, fields.typeFlag)) {
				errors.add(fields.typeLayout);
			}
		}

		if (fields.secondaryDateLayout != null) {
			if (!validateText(fields.secondaryDateLayout, fields.dateFlag)) {
				errors.add(fields.secondaryDateLayout);
			}
		}

		if (fields.healthTypeLayout != null) {
			if (!validateSpinner(fields.healthTypeLayout, fields.healthTypeSpinner, fields.healthTypeFlag)) {
				errors.add(fields.healthTypeLayout);
			}
		}

		// dateLayout and dateLayout2 share dateFlag with secondaryDateLayout, so all three are
		// either optional or required together.
		if (fields.dateLayout != null) {
			if (!validateText(fields.dateLayout, fields.dateFlag)) {
				errors.add(fields.dateLayout);
			}
		}

		if (fields.extraLayout1 != null) {
			if (!validateRequiredLayout(fields.extraLayout1)) {
				errors.add(fields.extraLayout1);
			}
		}

		if (fields.dateLayout2 != null) {
			if (!validateText(fields.dateLayout2, fields.dateFlag)) {
				errors.add(fields.dateLayout2);
			}
		}

		if (fields.extraLayout3 != null) {
			if (!validateRequiredLayout(fields.extraLayout3)) {
				errors.add(fields.extraLayout3);
			}
		}

		if (fields.extraLayout4 != null) {
			if (!validateRequiredLayout(fields.extraLayout4)) {
				errors.add(fields.extraLayout4);
			}
		}

		if (fields.distinguishLayout != null) {
			if (!validateSpinner(fields.distinguishLayout, fields.distinguishSpinner, fields.distinguishFlag)) {
				errors.add(fields.distinguishLayout);
			}
		}

		// Example: if the last name and the phone both fail, errors holds lastNameLayout and then
		// phoneLayout, and lastNameLayout becomes errorLayout.
		if (errors.size() == 0) {
			return true;
		}

		errorLayout = errors.get(0);

		return false;
	}

	/**
	 * Meaningful only after validate(); it is null before the first call and after a call that
	 * passes.
	 */
	public TextInputLayout getErrorLayout()
	{
		return errorLayout;
	}
}
