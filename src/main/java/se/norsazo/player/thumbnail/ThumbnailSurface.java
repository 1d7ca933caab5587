package se.norsazo.player.thumbnail;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import se.norsazo.player.model.ThumbnailReference;
import se.norsazo.player.util.ResultCallback;

/**
 * Draws the selected tile of a {@link ThumbnailSprite} over the whole view. It asks to be shown
 * only while a sprite sheet is loaded.
 */
public class ThumbnailSurface extends View {

    public interface OnVisibleRequestListener {
        void onVisibleRequest(boolean visible);
    }

    private ThumbnailSprite spriteSheet;
    private OnVisibleRequestListener listener;
    private volatile boolean loaded;

    public ThumbnailSurface(Context context) {
        super(context);
    }

    public ThumbnailSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpriteSheet(ThumbnailSprite spriteSheet) {
        this.spriteSheet = spriteSheet;
        spriteSheet.setTarget(0, 0, getWidth(), getHeight());
    }

    public void setListener(OnVisibleRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the sheet the metadata points at; a video without thumbnails only clears the old one.
     */
    public void setThumbnailMetadata(ThumbnailReference thumbnailMetadata) {
        clear();
        if (thumbnailMetadata == null) {
            return;
        }
        spriteSheet.setThumbnailMap(thumbnailMetadata, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                loaded = success;
                postInvalidate();
            }
        });
    }

    /**
     * Selects the tile for the position and returns the position snapped to that tile's start, or
     * the position unchanged while no sheet is loaded.
     */
    public int progress(int positionInMillis) {
        int snapped = spriteSheet.progress(positionInMillis);
        invalidate();
        return snapped;
    }

    public void setVisible(boolean visible) {
        if (listener != null) {
            listener.onVisibleRequest(visible && loaded);
        }
    }

    public void clear() {
        loaded = false;
        spriteSheet.release();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        spriteSheet.setTarget(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        spriteSheet.onDraw(canvas);
    }
}
