package fr.lanrero.lanrero.utils;

import java.util.Calendar;

import fr.lanrero.lanrero.R;
import okhttp3.MediaType;

/**
 * Shared constants: the JSON request type, the region codes of the phone prefix picker, the date
 * bound of the date pickers and the enums whose ordinals travel in intents.
 */
public class CountryCodes {

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * ISO 3166 region codes offered by the phone prefix picker; CountryCodeAdapter sorts this
     * array in place.
     */
    public static final String[] countries = {"FR", "BE", "CH", "LU", "MC", "DE", "ES", "IT", "PT", "GB",
            "IE", "NL", "AT", "PL", "US", "CA", "MA", "DZ", "TN", "SN", "CI", "RE", "GP", "MQ", "GF",
            "YT", "PF", "NC"};

    /**
     * Today, the date a date picker opens on (ProfileFormValidator.FormFields' default date).
     */
    public static Calendar getMaxDate() {
        // Calendar.getInstance gives a new object on each call, so a caller may change it without
        // affecting other pickers.
        return Calendar.getInstance();
    }

    /**
     * Keys of the ACCESS_TYPE table are the lower-case constant names.
     */
    public enum AccessMode {
        PERMANENT,
        PROVISIONAL;

        public static AccessMode fromKey(String key) {
            for (AccessMode mode : values()) {
                // A null or unmatched key returns null, so callers must check the result.
                if (mode.name().toLowerCase().equals(key)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * code is what Imc stores, label what the spinner shows; only UNKNOWN has them differ.
     */
    public enum BloodGroup {
        UNKNOWN("unknown", "Inconnu"),
        A_POSITIVE("A+", "A+"),
        A_NEGATIVE("A-", "A-"),
        B_POSITIVE("B+", "B+"),
        B_NEGATIVE("B-", "B-"),
        AB_POSITIVE("AB+", "AB+"),
        AB_NEGATIVE("AB-", "AB-"),
        O_POSITIVE("O+", "O+"),
        O_NEGATIVE("O-", "O-");

        public final String code;
        public final String label;

        BloodGroup(String code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * A code that matches no group gives UNKNOWN.
         */
        public static BloodGroup fromValue(String code) {
            for (BloodGroup bloodGroup : values()) {
                // A null code matches no group, so it also gives UNKNOWN.
                if (bloodGroup.code.equals(code)) {
                    return bloodGroup;
                }
            }
            return UNKNOWN;
        }
    }

    public enum CategoryType {
        DISEASES,
        ALLERGIES,
        TREATMENTS,
        TRANSPLANTS,
        VACCINES,
        HISTORIES
    }

    /**
     * WHO body mass index classes; each covers the values below its upper bound.
     */
    public enum ImcCategory {
        /**
         * Constants must stay in ascending bound order, since fromImc takes the first bound above
         * the value. Bounds are exclusive: 24.9 gives NORMAL, 25.0 gives OVERWEIGHT.
         */
        UNDERWEIGHT(18.5f, R.string.imc_underweight, R.color.imc_underweight),
        NORMAL(25f, R.string.imc_normal, R.color.imc_normal),
        OVERWEIGHT(30f, R.string.imc_overweight, R.color.imc_overweight),
        OBESE(Float.MAX_VALUE, R.string.imc_obese, R.color.imc_obese);

        private final float upperBound;
        public final int labelRes;
        public final int colorRes;

        ImcCategory(float upperBound, int labelRes, int colorRes) {
            this.upperBound = upperBound;
            this.labelRes = labelRes;
            this.colorRes = colorRes;
        }

        public static ImcCategory fromImc(float imc) {
            for (ImcCategory category : values()) {
                // NaN fails every comparison and falls through to OBESE, as do Float.MAX_VALUE
                // itself and infinity.
                if (imc < category.upperBound) {
                    return category;
                }
            }
            return OBESE;
        }
    }

    /**
     * Tabs of the patient home screen, in bottom navigation order; ordinal 0 is the default.
     */
    public enum PatientMenuSection {
        /**
         * The ordinals travel in intents, so reordering these constants changes which tab an
         * intent opens.
         */
        EMERGENCY,
        HEALTH,
        EVENTS,
        QR
    }

    /**
     * Tabs of the professional home screen, in bottom navigation order.
     */
    public enum ProMenuSection {
        PATIENT,
        QR
    }

    /**
     * Pages of the professional profile, in ProfilePagerAdapter order.
     */
    public enum ProProfileTab {
        /**
         * The order must follow ProfilePagerAdapter's pages; inserting a constant shifts every
         * later page.
         */
        CONTACT_INFO(R.drawable.ic_tab_contact_info, R.string.profile_tab_contact_info),
        SPECIALITY(R.drawable.ic_tab_speciality, R.string.pro_tab_speciality);

        public final int icon;
        public final int label;

        ProProfileTab(int icon, int label) {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Pages of the patient profile, in MainPagerAdapter order; the ordinal is the page index.
     */
    public enum ProfileMenuItem {
        /**
         * The ordinal is used as the page index, so adding or reordering constants moves pages.
         */
        CONTACT_INFO(R.drawable.ic_tab_contact_info, R.string.profile_tab_contact_info),
        EMERGENCY_CONTACT(R.drawable.ic_tab_emergency_contact, R.string.profile_tab_emergency_contact),
        ACCESS(R.drawable.ic_tab_access, R.string.profile_tab_access),
        ACTIVITY(R.drawable.ic_tab_activity, R.string.profile_tab_activity),
        SUBSCRIPTION(R.drawable.ic_tab_subscription, R.string.profile_tab_subscription);

        public final int icon;
        public final int label;

        ProfileMenuItem(int icon, int label) {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Keys of the VISIBILITY table are the lower-case constant names.
     */
    public enum eVisibility {
        /**
         * BaseProfileFragment indexes its radio buttons by this ordinal (public, emergency,
         * private), so this order must stay in step with them.
         */
        PUBLIC,
        EMERGENCY,
        PRIVATE;

        public static eVisibility fromKey(String key) {
            for (eVisibility visibility : values()) {
                if (visibility.name().toLowerCase().equals(key)) {
                    return visibility;
                }
            }
            return null;
        }
    }
}
