/*
 * Lists the app's error codes, each tied to an int, and translates in both directions: fromCode
 * turns a number received as an int into a constant, and getStringResId finds the Android string
 * resource named exactly like the constant. Both lookups fall back to error_0 when nothing
 * matches.
 */
package fr.lanrero.lanrero.managers;

import android.content.Context;
import android.content.res.Resources;

import fr.lanrero.lanrero.R;

public enum ErrorCode {
    error_0(0),
    error_1000(1000),
    error_1001(1001),
    error_1002(1002),
    error_1003(1003),
    error_1004(1004),
    error_1005(1005),
    error_1006(1006),
    error_1007(1007),
    error_1008(1008),
    error_1009(1009),
    error_1010(1010),
    error_1011(1011),
    error_1012(1012),
    error_1013(1013),
    error_1014(1014),
    error_1015(1015),
    error_1016(1016),
    error_1017(1017),
    error_1018(1018),
    error_1019(1019),
    error_1020(1020),
    error_1021(1021),
    error_1022(1022),
    error_1023(1023),
    error_1024(1024),
    error_1025(1025),
    error_1026(1026),
    error_1027(1027),
    error_401(401),
    /**
     * error_400 shares code 0 with error_0, so fromCode(0) returns error_0, which comes first in
     * declaration order; error_400 is reachable only by naming it directly.
     */
    error_400(0),
    error_400_1(-1),
    error_400_2(-2),
    error_400_3(-3),
    error_400_4(-4),
    error_400_5(-5),
    error_400_6(-6),
    error_400_7(-7),
    error_400_8(-8),
    error_400_9(-9),
    error_400_10(-10),
    error_400_11(-11),
    error_400_12(-12),
    error_400_13(-13),
    error_400_14(-14),
    error_400_15(-15),
    error_400_16(-16),
    error_400_17(-17),
    error_400_18(-18),
    error_400_19(-19),
    error_400_20(-20),
    error_400_21(-21),
    error_400_22(-22),
    error_400_23(-23),
    error_400_24(-24),
    error_400_25(-25),
    error_400_26(-26),
    error_400_27(-27),
    error_400_28(-28),
    error_400_29(-29),
    error_400_30(-30),
    error_400_31(-31),
    error_400_32(-32),
    error_400_33(-33),
    error_400_34(-34),
    error_400_35(-35),
    error_400_36(-36),
    error_400_37(-37),
    error_400_38(-38),
    error_400_39(-39),
    error_400_40(-40),
    error_400_41(-41),
    error_400_42(-42),
    error_400_43(-43),
    error_400_44(-44),
    error_400_45(-45),
    error_400_46(-46),
    error_400_47(-47),
    error_400_48(-48),
    error_400_49(-49),
    error_400_50(-50),
    error_400_51(-51),
    error_400_52(-52),
    error_400_53(-53),
    error_400_54(-54),
    error_400_55(-55),
    error_400_56(-56),
    error_400_57(-57),
    error_400_58(-58),
    error_400_59(-59),
    error_400_60(-60),
    error_400_61(-61),
    error_400_62(-62),
    error_400_63(-63),
    error_400_64(-64),
    error_400_65(-65),
    error_400_66(-66),
    error_400_67(-67),
    error_400_68(-68),
    error_400_69(-69),
    error_400_70(-70),
    error_400_71(-71),
    error_400_72(-72),
    error_400_73(-73),
    error_400_74(-74),
    error_400_75(-75),
    error_400_76(-76),
    error_400_77(-77),
    error_400_78(-78),
    error_400_79(-79),
    error_400_80(-80),
    error_400_81(-81),
    error_400_82(-82),
    error_400_83(-83),
    error_400_84(-84),
    error_400_85(-85),
    error_400_86(-86),
    error_400_87(-87);

    /**
     * The value fromCode compares against; codes are not unique across constants.
     */
    public int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Linear scan in declaration order, returning the first match; an unlisted code such as 5
     * yields error_0.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode: values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return error_0;
    }

    public int getStringResId(Context context) {
        Resources resources = context.getResources();
        // The resource is looked up by the constant's name, so error_1005 looks for a string named
        // error_1005; getIdentifier returns 0 when none exists, which falls back to error_0's
        // text.
        int resId = resources.getIdentifier(this.name(), "string", context.getPackageName());
        if (resId == 0) {
            return R.string.error_0;
        }
        else {
            return resId;
        }
    }
}
