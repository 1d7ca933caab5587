/*
 * Plain holder for a sprite sheet as the video API describes it; absent values keep Java's zero or
 * null defaults. Example: with 5000 ms spacing and 4 columns, 12000 ms is tile 2, in row 0 and
 * column 2, at x = 2 × thumbnailWidth.
 */
package se.norsazo.player.model;

/**
 * A sprite sheet of equal thumbnails, row by row, one every timeBetweenThumbnailsInMillis.
 */
public class ThumbnailReference {

    private String spriteSheetUrl;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private int noOfColumns;
    private int noOfRows;
    private int timeBetweenThumbnailsInMillis;

    public String getSpriteSheetUrl() {
        return spriteSheetUrl;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public int getNoOfColumns() {
        return noOfColumns;
    }

    public int getNoOfRows() {
        return noOfRows;
    }

    public int getTimeBetweenThumbnailsInMillis() {
        return timeBetweenThumbnailsInMillis;
    }
}
