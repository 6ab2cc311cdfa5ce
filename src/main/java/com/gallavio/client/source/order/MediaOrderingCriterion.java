/*
 * Immutable description of a sort: a column to order by and, optionally, a column and value whose
 * matching rows are grouped before or after the rest. ChronologicalOrderedView turns it into SQL,
 * and hasSpecialColumn decides whether the grouping clause is emitted.
 */
package com.gallavio.client.source.order;

public class MediaOrderingCriterion {
    public final String orderColumn;
    public final String specialColumn;
    public final long   specialValue;
    public final boolean specialValueGoesFirst;

    public MediaOrderingCriterion(String orderColumn, String specialColumn, long specialValue, boolean specialValueGoesFirst) {
        this.orderColumn = orderColumn;
        this.specialColumn = specialColumn;
        this.specialValue = specialValue;
        this.specialValueGoesFirst = specialValueGoesFirst;
    }

    /**
     * Sets no special column, so hasSpecialColumn returns false and the 0 and true below are never
     * read by ChronologicalOrderedView or by toString.
     */
    public MediaOrderingCriterion(String orderColumn) {
        this.orderColumn = orderColumn;
        this.specialColumn = null;
        this.specialValue = 0;
        this.specialValueGoesFirst = true;
    }

    public boolean hasSpecialColumn() {
        return specialColumn != null;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(MediaOrderingCriterion.class.getSimpleName()).append(" using ");
        sb.append(orderColumn);
        if (hasSpecialColumn()) {
            // Example: last_modified with upload_content_status=2 placed last renders as
            // "MediaOrderingCriterion using last_modified,upload_content_status=2 last)".
            sb.append(',').append(specialColumn).append("=").append(specialValue);
            if (specialValueGoesFirst) {
                sb.append(" first)");
            } else {
                sb.append(" last)");
            }
        }
        return sb.toString();
    }
}
