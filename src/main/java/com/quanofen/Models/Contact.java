/*
 * Holds one phone book entry as plain fields with a getter and a setter each. It is Serializable,
 * so lists of contacts can be written whole. Equality and hashing use the same three fields, id,
 * phone and name, each compared null-safely.
 */
package com.quanofen.Models;

import java.io.Serializable;

/**
 * A phone book entry. Equality uses id, phone and name; rate (call count) and order (match score)
 * change over time and are left out, so a fresh cursor contact matches its saved copy.
 */
public class Contact implements Serializable {
    /**
     * A fixed serial version lets copies serialized earlier read back while the set of fields
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String phone;
    private String name;
    private int defaultNumber;
    private int rate;
    private double order;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultNumber() {
        return defaultNumber;
    }

    public void setDefaultNumber(int defaultNumber) {
        this.defaultNumber = defaultNumber;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public double getOrder() {
        return order;
    }

    public void setOrder(double order) {
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contact that = (Contact) o;

        // Two null ids count as equal, so contacts without an id still match on phone and name.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (phone != null ? !phone.equals(that.phone) : that.phone != null) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal contacts get equal hashes.
        // When all three fields are null, the hash is 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
