package com.gallavio.client.services;

/**
 * Pairs a display name with an attribute value; equality uses both fields, while toString shows
 * only the name.
 */
public class ContactShareViaService {

    private String displayName;
    private String attribute;
    
    public ContactShareViaService(String name, String attribute) {
        this.displayName = name;
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String phone) {
        this.attribute = phone;
    }

    public String getName() {
        return displayName;
    }

    public void setName(String name) {
        this.displayName = name;
    }
    
    @Override
    public String toString() {
        return displayName;
    }
    
    @Override
    public boolean equals(Object object) {
        // Casts without a type check, so comparing with a non-instance throws ClassCastException;
        // a null name or attribute on the other object throws NullPointerException.
        ContactShareViaService obj = (ContactShareViaService)object;
        return obj.getName().equals(displayName) && obj.getAttribute().equals(attribute);
    }
    
}
