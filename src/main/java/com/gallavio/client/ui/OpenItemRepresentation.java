package com.gallavio.client.ui;

/**
 * Describes what to open for an item: a suggested resource and, optionally, an alternative it also
 * accepts as a match.
 */
public class OpenItemRepresentation {
    Object suggestedVersion = null;
    Object neaterVersion = null;

    public OpenItemRepresentation(Box resource) {
        suggestedVersion = resource;
    }

    public OpenItemRepresentation(String resource) {
        suggestedVersion = resource;
    }

    /**
     * Returns this so calls can be chained after the constructor.
     */
    public OpenItemRepresentation withNeaterVersion(Box resource) {
        neaterVersion = resource;
        return this;
    }

    public OpenItemRepresentation withNeaterVersion(String resource) {
        neaterVersion = resource;
        return this;
    }

    /**
     * The resource that describes the item suggested by the app
     * @return the resource
     */
    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    /**
     * Given the resource handled by the current screen for this representation
     * this method answers if this representation of the content is the same
     * or better than the given one.
     * 
     * @param currentVersion
     * @return true if this the same or better than the given currentVersion
     */
    public boolean isTheSameOrBetterThan(Object currentVersion) {
        // Matches when either version equals the current one; a null current version never
        // matches.
        return (suggestedVersion != null && suggestedVersion.equals(currentVersion)) ||
               (neaterVersion != null && neaterVersion.equals(currentVersion));
    }

    /**
     * Tells if the data that this instance of OpenItemRepresentation carries is
     * valid or not
     *
     * @return true if the data is valid
     */
    public boolean isValid() {
        // Null or empty-string resources are invalid; any Box is valid, whatever it contains.
        if(suggestedVersion == null) {
            return false;
        } else if(suggestedVersion instanceof String ) {
            return ((String)suggestedVersion).length() != 0;
        } else {
            return true;
        }
    }
}
