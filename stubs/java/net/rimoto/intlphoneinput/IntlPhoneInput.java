// Stand-in for net.rimoto:intlphoneinput 1.0.x, class net.rimoto.intlphoneinput.IntlPhoneInput
// (not served). Written from the app's calls (isValid, getNumber) and backed by the served
// libphonenumber 8.8.5; the inner EditText is an ordinary child, so a run can type into it.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * A phone number field. The typed text is read in the region of the default locale (or "FR" when
 * libphonenumber does not know that region), unless it starts with "+" and a country code.
 */
public class IntlPhoneInput extends RelativeLayout {

	private static final String FALLBACK_REGION = "FR";

	private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	private final EditText phoneEdit;
	private final String region;

	public IntlPhoneInput(Context context) {
		this(context, null);
	}

	public IntlPhoneInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The region is fixed here for the view's whole life. This stub has no country picker,
		// unlike the library's view, which lets the user choose one.
		region = defaultRegion();

		phoneEdit = new EditText(context);
		phoneEdit.setId(generateViewId());
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEdit.setSingleLine(true);
		Phonenumber.PhoneNumber example = phoneUtil.getExampleNumberForType(region, PhoneNumberUtil.PhoneNumberType.MOBILE);
		if (example != null) {
			phoneEdit.setHint(phoneUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
		}
		addView(phoneEdit, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private String defaultRegion() {
		String country = Locale.getDefault().getCountry();
		if (country != null && phoneUtil.getSupportedRegions().contains(country.toUpperCase(Locale.ROOT))) {
			return country.toUpperCase(Locale.ROOT);
		}
		return FALLBACK_REGION;
	}

	private Phonenumber.PhoneNumber parse() {
		String text = phoneEdit.getText() == null ? "" : phoneEdit.getText().toString().trim();
		if (text.isEmpty()) return null;
		try {
			return phoneUtil.parse(text, region);
		} catch (NumberParseException e) {
			return null;
		}
	}

	/**
	 * @return true when the typed text is a valid number for its region
	 */
	public boolean isValid() {
		Phonenumber.PhoneNumber number = parse();
		return number != null && phoneUtil.isValidNumber(number);
	}

	/**
	 * @return the typed number in E.164 form (for example +33612345678), or null when the text
	 * is not a phone number
	 */
	public String getNumber() {
		Phonenumber.PhoneNumber number = parse();
		return number == null ? null : phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
	}
}
