/*
 * Holds a display name and an attribute string. toString shows only the name, and equals and
 * hashCode compare both fields, treating null values safely.
 */
package com.gallavio.client.services;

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
        // Returns false for null or non-instances; a null name or attribute equals only another
        // null.
        if (!(object instanceof ContactShareViaService)) {
            return false;
        }
        ContactShareViaService obj = (ContactShareViaService)object;
        return same(obj.getName(), displayName) && same(obj.getAttribute(), attribute);
    }

    @Override
    public int hashCode() {
        // Combines both fields as 31 * hash(name) + hash(attribute), counting null as 0, so
        // objects that equals reports equal share a hash.
        int result = displayName == null ? 0 : displayName.hashCode();
        return 31 * result + (attribute == null ? 0 : attribute.hashCode());
    }

    private static boolean same(String a, String b) {
        // Null-safe comparison: two nulls match, null and non-null do not.
        return a == null ? b == null : a.equals(b);
    }
    
}
