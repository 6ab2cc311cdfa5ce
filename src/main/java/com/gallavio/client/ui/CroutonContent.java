/*
 * Describes one crouton message: its text, category, optional colors, image, permanence flag and
 * click action. Each instance gets an id at construction from a class-wide counter. Colors start
 * at DEFAULT_COLOR and the click action at NO_SPECIAL_ACTION, so onClick() returns false until
 * setOnClick supplies a runnable.
 */
package com.gallavio.client.ui;

public class CroutonContent {

    /**
     * NO_IMAGE is null, while DEFAULT_IMAGE is a distinct Box that wraps null, so the two can be
     * told apart by reference.
     */
    public static final Box NO_IMAGE = null;
    public static final Box DEFAULT_IMAGE = new Box(null);
    public static final int DEFAULT_COLOR = -1;
    public static final Runnable NO_SPECIAL_ACTION = null;

    private CroutonCategory category;
    private String text;
    private int backgroundColor = DEFAULT_COLOR;
    private int foregroundColor = DEFAULT_COLOR;
    private Box image;
    private boolean permanent;
    private Long id;
    private Runnable onClick = NO_SPECIAL_ACTION;

    private static Long lastId = 0L;

    /**
     * Creates a CroutonContent instance with the given text and category.
     * The id is generated automatically. After that the default settings are:
     * <pre>
     *    non permanent
     *    no special color for neither the foreground nor background
     * </pre>
     * @param text
     * @param category
     */
    public CroutonContent(String text, CroutonCategory category) {
        this.text = text;
        this.category = category;
        // Ids start at 1 because the counter begins at 0 and is incremented before it is assigned:
        // the first instance gets 1, the second 2.
        synchronized(lastId) {
            this.id = ++lastId;
        }
    }

    public String getText() {
        return text;
    }

    public CroutonCategory getCategory() {
        return category;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setImage(Box imageBox) {
        this.image = imageBox;
    }

    public Long getId() {
        return id;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public Box getImage() {
        return image;
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    public boolean onClick() {
        // The check compares references with null, so setOnClick(null) makes this method return
        // false again.
        if(onClick != NO_SPECIAL_ACTION) {
            onClick.run();
            return true;
        } else {
            return false;
        }
    }

    public static enum CroutonCategory {
        CONNECTIVITY_WARNING,
        ERROR_NOTIFICATION
    }

}
