package com.gallavio.client.source;

/**
 * A label grouping items of a source. The guid is the server id of the label and stays null until
 * the label exists on the server; the id is the key of its row in the labels table (-1 for a label
 * not yet stored).
 */
public class Label {

    /**
     * Boxed so that setId can clear it, although both constructors always assign a value.
     */
    private Long id;
    private String guid;
    private String name;
    private String displayName;

    /**
     * Leaves the guid null, as for a label that does not exist on the server yet.
     */
    public Label(long id, String name) {
        this(id, null, name);
    }

    public Label(long id, String guid, String name) {
        this.id = id;
        this.guid = guid;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    /**
     * The name shown to the user, for example the name followed by the number of items. Falls back
     * to the name when none was set.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String toString() {
        return "Label[id=" + id + ", guid=" + guid + ", name=" + name + "]";
    }
}
