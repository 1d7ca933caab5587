/*
 * Shows one frame of a remote thumbnail sprite sheet, a grid of equally sized frames, scaled into
 * a target rectangle on a canvas. setThumbnailMap stores the grid geometry, clears the current
 * sheet and fetches the new one over HTTP. The decoded bitmap is handed back through a main-looper
 * Handler. After that, progress maps a playback position to a frame, and selectSprite picks that
 * frame's source rectangle for onDraw. The sheetRequest counter lets late downloads be dropped
 * once a newer request or a release has happened. target stays null until setTarget is called.
 */
package se.norsazo.player.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import se.norsazo.player.model.ThumbnailReference;
import se.norsazo.player.util.HttpClient;
import se.norsazo.player.util.ResultCallback;

public class ThumbnailSprite {

    private static final String TAG = "ThumbnailSprite";
    private OkHttpClient httpClient;
    private Handler handler;
    private Bitmap spriteSheetBitmap;
    private ThumbnailReference thumbnailMetadata;

    private int spriteWidth;
    private int spriteHeight;
    private int noOfCols;
    /**
     * Frame index kept after clamping to maxFrameNumber.
     */
    private int selectedSpriteNo;
    /**
     * Milliseconds of playback covered by one frame; progress divides positions by it.
     */
    private int timeBetween;
    /**
     * Index of the last frame, columns times rows minus one.
     */
    private int maxFrameNumber;
    // Counts sheet requests and releases; a sheet that arrives after either is dropped.
    private int sheetRequest;

    private Rect target;
    /**
     * Source rectangle of the selected frame inside the sheet, updated in place rather than
     * reallocated.
     */
    private Rect selectedSprite;

    public ThumbnailSprite(Context context) {
        this.selectedSprite = new Rect();

        httpClient = HttpClient.instance(context);
        // Handler on the main looper, so download results reach the fields on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    public int getMaxFrameNumber() {
        return maxFrameNumber;
    }

    public void setTarget(int viewLeft, int viewTop, int viewRight, int viewBottom) {
        this.target = new Rect(viewLeft, viewTop, viewRight, viewBottom);
    }

    public int getSelectedSpriteNo() {
        return selectedSpriteNo;
    }

    /**
     * Clamps to the last frame and maps the index to a grid cell in row-major order. With 5
     * columns and 160x90 frames, frame 7 is row 1, column 2, giving the rectangle 320,90 to
     * 480,180. Indices of zero or below, or a grid without columns, fall back to the first cell.
     */
    public void selectSprite(int selected) {
        if (selected > this.maxFrameNumber) {
            selected = this.maxFrameNumber;
        }

        selectedSpriteNo = selected;

        int rowIndex = 0;
        int colIndex = 0;

        if(selected > 0 && noOfCols > 0) {
            rowIndex = selected / noOfCols;
            colIndex = selected % noOfCols;
        }

        int left = colIndex * spriteWidth;
        int top = rowIndex * spriteHeight;
        int right = left + spriteWidth;
        int bottom = top + spriteHeight;
        // Keeps the previous rectangle when the computed width or height would be negative.
        if (left <= right && top <= bottom) {
            selectedSprite.set(left, top, right, bottom);
        }
    }

    public void onDraw(Canvas canvas) {
        if (spriteSheetBitmap != null) {
            canvas.drawBitmap(spriteSheetBitmap, selectedSprite, target, null);
        }
    }

    public void setThumbnailMap(ThumbnailReference thumbnailMetadata, final ResultCallback<Boolean> result) {
        this.thumbnailMetadata = thumbnailMetadata;

        // Update metadata
        spriteWidth    = thumbnailMetadata.getThumbnailWidth();
        spriteHeight   = thumbnailMetadata.getThumbnailHeight();
        noOfCols       = thumbnailMetadata.getNoOfColumns();
        timeBetween    = thumbnailMetadata.getTimeBetweenThumbnailsInMillis();
        // For example, 5 columns and 4 rows give frames 0 to 19.
        maxFrameNumber = (noOfCols * thumbnailMetadata.getNoOfRows()) - 1;

        // Remove old Bitmap
        spriteSheetBitmap = null;
        // Snapshot of the counter that the posted callback compares against, to see whether a
        // newer request or a release came in meanwhile.
        final int request = ++sheetRequest;
        new Thread(new FetchSpriteSheetTask(thumbnailMetadata.getSpriteSheetUrl(), new ResultCallback<Bitmap>() {
            @Override
            public void onResult(final Bitmap bitmap) {
                // The sheet is taken on the main thread, and only if it is still the one asked for.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request != sheetRequest) {
                            return;
                        }
                        boolean success = false;
                        spriteSheetBitmap = bitmap;
                        if (bitmap != null) {
                            success = true;
                            // Shows the first frame as soon as a sheet is available.
                            selectSprite(0);
                        }
                        result.onResult(success);
                    }
                });
            }

        })).start();
    }

    /**
     * Snaps a position down to the start of its frame and returns that time. For example, 12345 ms
     * at 5000 ms per frame gives frame 2 and returns 10000. Without a sheet, the position comes
     * back unchanged.
     */
    public int progress(int positionInMillis) {
        if (spriteSheetBitmap != null) {
            int frameNumber = positionInMillis / timeBetween;
            selectSprite(frameNumber);
            positionInMillis = frameNumber * timeBetween;
        }
        return positionInMillis;
    }

    public ThumbnailReference getThumbnailMetadata() {
        return thumbnailMetadata;
    }

    public void release() {
        // Invalidates any download still in flight, so its bitmap is not stored after this
        // release.
        sheetRequest++;
        if (spriteSheetBitmap != null) {
            spriteSheetBitmap.recycle();
            spriteSheetBitmap = null;
        }
    }

    private class FetchSpriteSheetTask implements Runnable {

        private final String bitmapUrl;
        private final ResultCallback<Bitmap> result;

        public FetchSpriteSheetTask(String bitmapUrl, ResultCallback<Bitmap> result) {
            this.bitmapUrl = bitmapUrl;
            this.result = result;

        }

        @Override
        public void run() {
            try {
                // Building the request inside the try means a malformed URL is caught below and
                // reported as null.
                Request request = new Request.Builder()
                        .url(bitmapUrl)
                        .build();

                // enqueue runs the call on OkHttp's own threads, so these callbacks run off the
                // main thread, and null signals every kind of failure.
                httpClient
                        .newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        result.onResult(null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if(response.isSuccessful()) {
                                result.onResult(BitmapFactory.decodeStream(response.body().byteStream()));
                            } else {
                                result.onResult(null);
                            }
                        } catch (Exception ex) {
                            result.onResult(null);
                        } finally {
                            try {
                                // Closes the body whether decoding worked or not, releasing the
                                // connection.
                                response.body().close();
                            } catch (Exception ex) {
                                // Do nothing
                            }
                        }
                    }
                });

            } catch (Exception ex) {
                result.onResult(null);
            }
        }
    }
}
