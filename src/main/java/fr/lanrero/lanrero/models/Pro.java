package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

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
        //First, we compare values in the mother's class.
        boolean equals = super.equals(o);

        // Casting without a type check throws on non-Pro objects; every string field must be
        // non-null or the equals call throws.
        Pro pro = (Pro) o;
        if (!pro.mProPhone.equals(mProPhone)) {
            return false;
        }
        if (!pro.mCodeAdeli.equals(mCodeAdeli)) {
            return false;
        }
        if (!pro.mCodeRPPS.equals(mCodeRPPS)) {
            return false;
        }
        if (!pro.mCodeFiness.equals(mCodeFiness)) {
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
