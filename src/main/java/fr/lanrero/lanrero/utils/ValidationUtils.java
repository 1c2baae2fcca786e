/*
 * Maps the Sex enum to and from French display labels and provides small string checks for forms.
 * labelToSex inverts sexToLabel for the three labels sexToLabel produces, and any other label
 * becomes SEX_NEUTRAL.
 */
package fr.lanrero.lanrero.utils;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils
{
    //  -------------------------------------------------
    //  Inner classes
    //  -------------------------------------------------

    public enum Sex
    {
        SEX_M, SEX_F, SEX_NEUTRAL
    }

    //  -------------------------------------------------
    //  Public methods (custom)
    //  -------------------------------------------------

    static public String sexToLabel(Sex sex)
    {
        // A null sex throws NullPointerException at the switch; SEX_NEUTRAL and default share one
        // label.
        switch (sex)
        {
            case SEX_M:
                return "Masculin";

            case SEX_F:
                return "Féminin";

            case SEX_NEUTRAL:
            default:
                return "Indifférent";
        }
    }

    static public Sex labelToSex(String sex)
    {
        // Comparisons are exact and case-sensitive, and a null label throws.
        if (sex.equals("Masculin"))
            return Sex.SEX_M;

        if (sex.equals("Féminin"))
            return Sex.SEX_F;

        return Sex.SEX_NEUTRAL;
    }

    static public boolean isNullOrEmpty(String string)
    {
        return string == null || string.isEmpty();
    }

    static public boolean isNotBlank(String string)
    {
        // Whitespace-only text gives false; unlike isNullOrEmpty, a null string throws here.
        return !string.trim().isEmpty();
    }

    static public boolean isValidEmail(String email)
    {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        return emailPattern.matcher(email).matches();
    }

    static public boolean matchesPattern(String value, String regex)
    {
        // A null or empty regex means no constraint, so any value passes.
        if (regex == null || regex.isEmpty())
            return true;

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        // matches() requires the whole value to match the regex, not just part of it.
        return m.matches();
    }

    static public boolean areEqual(String a, String b)
    {
        // a must be non-null; a null b simply gives false.
        return a.equals(b);
    }
}
