package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Professional account, extending User with registry codes and a professional phone.
 */
public class Pro extends User {

    @SerializedName("adeli")
    private String mCodeAdeli;
    @SerializedName("rpps")
    private String mCodeRPPS;
    @SerializedName("finess")
    private String mCodeFiness;
    @SerializedName("pro_phone")
    private String mProPhone;

    /**
     * Used to compare the current object with an other.
     *
     * @param o represents an object to compare with.
     * @return true or false.
     */
    @Override
    public boolean equals(Object o) {
        // Null or another type (a Patient too) is not equal.
        if (!(o instanceof Pro)) {
            return false;
        }
        //First, we compare values in the mother's class.
        boolean equals = super.equals(o);

        // Any of the fields may be null (never set, or absent from the JSON); two nulls are equal.
        Pro pro = (Pro) o;
        if (!Objects.equals(pro.mProPhone, mProPhone)) {
            return false;
        }
        if (!Objects.equals(pro.mCodeAdeli, mCodeAdeli)) {
            return false;
        }
        if (!Objects.equals(pro.mCodeRPPS, mCodeRPPS)) {
            return false;
        }
        if (!Objects.equals(pro.mCodeFiness, mCodeFiness)) {
            return false;
        }

        return equals;
    }

    /**
     * Getters / Setters
     */
    public String getCodeAdeli() {
        return mCodeAdeli;
    }

    public String getCodeFiness() {
        return mCodeFiness;
    }

    public String getCodeRPPS() {
        return mCodeRPPS;
    }

    public String getProPhone() {
        return mProPhone;
    }

    public void setCodeAdeli(String mCodeAdeli) {
        this.mCodeAdeli = mCodeAdeli;
    }

    public void setCodeFiness(String mCodeFiness) {
        this.mCodeFiness = mCodeFiness;
    }

    public void setCodeRPPS(String mCodeRPPS) {
        this.mCodeRPPS = mCodeRPPS;
    }

    public void setProPhone(String mProPhone) {
        this.mProPhone = mProPhone;
    }
}
