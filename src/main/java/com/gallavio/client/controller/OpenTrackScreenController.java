/*
 * Controller for audio tracks. Opening the screen starts playback at once, and if the screen does
 * not exist yet, playback waits until it is ready. The details panel is built in a fixed order
 * from two ordered column-to-label maps, with the duration placed between them and the size at the
 * end. The title falls back to the file name without its extension. Instead of an image, the
 * current track is painted with a colour picked from its size, and the action bar always stays
 * visible.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public abstract class OpenTrackScreenController extends OpenFileScreenController implements BusMessageHandler {

    private static final String TAG_LOG = OpenTrackScreenController.class.getSimpleName();

    /**
     * LinkedHashMap keeps insertion order, so details appear exactly in the order they are put
     * below. Each entry maps a tuple column name to the localization key of its label.
     */
    private static final Map<String, String> DETAILS_TO_DISPLAY_BEFORE_DURATION = new LinkedHashMap<String, String>();
    private static final Map<String, String> DETAILS_TO_DISPLAY_AFTER_DURATION = new LinkedHashMap<String, String>();

    static {
        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackArtist", "open_track_artist");
        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackAlbum", "open_track_album");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackGenre", "open_track_genre");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackNumber", "open_track_number");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("name", "open_track_file_name");
    }

    @Override
    protected void restartHideActionBarCountdown() {
        // do nothing
    }

    @Override
    protected String createScreenTitle() {
        return createScreenTitleWithCounter();
    }

    /**
     * Called when the screen is opened.
     */
    @Override
    public void open() {
        super.open();
        // When open() runs before the screen exists, doPlay is postponed, because it hands the
        // screen to the player.
        if (screen == null) {
            postponeUntilScreenReady(new Runnable() {
                public void run() {
                    Log.trace(TAG_LOG, "running postponed play");
                    doPlay();
                }
            });
        } else {
            doPlay();
        }
    }

    private void addDetail(Vector<Object> labels, Vector<String> values, Tuple item, Map.Entry<String, String> entry) {
        String columnName = entry.getKey();
        String labelKey = entry.getValue();
        // getColIndexOrThrow is used for the column lookup; the label and the string value are
        // appended only when the field is defined, which keeps the two vectors aligned.
        int index = item.getColIndexOrThrow(columnName);
        if (!item.isUndefined(index)) {
            labels.add(localization.getLanguage(labelKey));
            values.add(item.getStringField(index));
        }
    }

    @Override
    protected void setDetails(Tuple item) {
        Vector<Object> labels = new Vector<Object>();
        Vector<String> values = new Vector<String>();

        // Resulting order: artist, album, duration, genre, track number, file name, size.
        for (Iterator<Map.Entry<String, String>> i = DETAILS_TO_DISPLAY_BEFORE_DURATION.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> entry = i.next();
            addDetail(labels, values, item, entry);
        }

        addDuration(labels, values, item);

        for (Iterator<Map.Entry<String, String>> i = DETAILS_TO_DISPLAY_AFTER_DURATION.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> entry = i.next();
            addDetail(labels, values, item, entry);
        }

        addSize(labels, values, item);

        // The panel's heading uses the track title when the item has one, not the raw file name.
        String trackName = getTrackName(item);
        Long trackSize = getSize(item);

        String servicesLabel = null;
        String[] servicesValues = getExportsInfoForDetails(item);
        if(servicesValues != null) {
            servicesLabel = localization.getLanguage("open_item_published_to");    
        }
        
        if (screen != null) {
            screen.setDetails(trackName,
                    trackSize,
                    labels,
                    values,
                    servicesLabel,
                    servicesValues,
                    MediaMetadataUtils.isCopyrighted(item));
        }

    }

    protected String getTrackName(Tuple item) {
        String trackName;
        // When trackTitle is undefined, the file name is passed through
        // removeExtensionFromFilename instead.
        if(!item.isUndefined(item.getColIndexOrThrow("trackTitle"))) {
            trackName = item.getStringField(item.getColIndexOrThrow("trackTitle"));
        } else {
            trackName = StringUtil.removeExtensionFromFilename(name);
        }
        return trackName;
    }

    private void addSize(Vector<Object> labels, Vector<String> values, Tuple item) {
        Long size = getSize(item);
        // Bytes are shown as megabytes with two decimals in the default locale: 5,242,880 bytes
        // gives 5.0, written as 5.00 in ${M}. A size of zero or less adds nothing.
        if(size > 0) {
            String sizeValue = localization.getLanguage("open_track_size_value");

            float mb = size.longValue() / 1024f / 1024f;
            String mbString = String.format("%1.2f", mb);

            // replace megabytes placeholder in the size value
            sizeValue = StringUtil.replaceAll(sizeValue, "${M}", mbString);

            values.add(sizeValue);
            labels.add(localization.getLanguage("open_track_size"));
        }
    }

    private void addDuration(Vector<Object> labels, Vector<String> values, Tuple item) {
        if(!item.isUndefined(item.getColIndexOrThrow("trackDuration"))) {
            Long duration = item.getLongField(item.getColIndexOrThrow("trackDuration"));
            // Duration is in milliseconds. For example, 185,000 ms is 185 s, so seconds are 185 %
            // 60 = 5, padded to "05", and minutes are 185 / 60 = 3. Minutes never roll over into
            // hours.
            if(duration > 0) {
                String durationValue = localization.getLanguage("open_track_duration_value");
                
                String seconds = String.valueOf((duration / 1000 % 60));
                if ((duration / 1000 % 60) < 10) {
                    seconds = "0" + seconds;    
                }
                String minutes = String.valueOf((duration / 1000 / 60));
                // replace minutes and seconds placeholders in the duration value
                durationValue = StringUtil.replaceAll(durationValue, "${S}", seconds);
                durationValue = StringUtil.replaceAll(durationValue, "${M}", minutes);

                values.add(durationValue);
                labels.add(localization.getLanguage("open_track_duration"));
            }
        }
    }

    @Override
    protected void pasteItemOnto(Playback.Position position) {        
        // Only the current track is painted, with a colour from pickColorForTrackIcon based on the
        // current item's size. Any other position is logged as an error and left unchanged.
        if (position.getTrack().equals(getCurrentPosition().getTrack())) {
            if (screen != null) {
                screen.setColorAsImage(customization.pickColorForTrackIcon(getSize(currentItemTuple)));
            }
        } else {
            Log.error(TAG_LOG, "Can paste item only on current position");
        }
    }

    @Override
    public boolean isActionBarHidable() {
        // Tracks keep the action bar shown, which is why restartHideActionBarCountdown does
        // nothing.
        return false;
    }
}
