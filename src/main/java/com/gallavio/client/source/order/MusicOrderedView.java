package com.gallavio.client.source.order;

import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

/**
 * Sorts tracks by title, falling back to the file name, and searches across the track tags.
 */
public class MusicOrderedView extends BaseOrderedView {

    private static final String TAG_LOG = MusicOrderedView.class.getSimpleName();

    public MusicOrderedView(Table metadataTable,
            LabelMembership labelMembership) {
        super(metadataTable, labelMembership);
    }

    @Override
    public String getSortOrder() {
        StringBuffer sortOrder = new StringBuffer();
        // COALESCE uses name when trackTitle is null, so tracks without a title still sort among
        // the others. Example: "COALESCE(trackTitle,name)COLLATE NOCASE ".
        sortOrder.append("COALESCE(");
        sortOrder.append("trackTitle").append(",");
        sortOrder.append("name").append(")");
        sortOrder.append("COLLATE NOCASE ");

        return sortOrder.toString();
    }

    @Override
    protected SelectionInfo getSearchSelectionInfo(String searchQuery) {
        SelectionInfo si = null;

        // The five LIKE clauses are joined with OR; the caller wraps the whole clause in
        // parentheses so the OR does not bind across its AND conditions.
        if (StringUtil.isNotNullNorEmpty(searchQuery)) {
            StringBuffer sb = new StringBuffer();

            // the search will match the track name, album, artist and genre
            sb.append("trackTitle").append(" LIKE ? OR ");
            sb.append("trackAlbum").append(" LIKE ? OR ");
            sb.append("trackArtist").append(" LIKE ? OR ");
            sb.append("trackGenre").append(" LIKE ? OR ");

            // also include the name column in the search
            sb.append("name").append(" LIKE ?");

            // all the parameters are the same in this case
            String[] args = new String[5];
            for (int i = 0; i < args.length; i++) {
                args[i] = "%" + searchQuery + "%";
            }

            si = new SelectionInfo(sb.toString(), args);
        }

        // returns null if searchQuery is null or empty
        return si;
    }

    @Override
    public MediaOrderingCriterion getMediaOrderingCriterion() {
        return null;
    }

}
