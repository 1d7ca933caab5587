// Stand-in for the Cast framework (Play Services): the small cast controller bar. It shows while the
// receiver has media: the thumbnail the ImagePicker picks, the title and play/pause; a tap opens the
// expanded controller that the cast options name.
package com.google.android.gms.cast.framework.media.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.InputStream;
import java.net.URL;

public class MiniControllerFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout bar;
    private ImageView thumbnailView;
    private TextView titleTextView;
    private ImageView playPauseButton;
    private Uri thumbnailUrl;
    private ClientBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bar's look is fixed; attributes set on the fragment in layout XML are not read,
        // unlike in Play Services.
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.rgb(32, 32, 48));
        thumbnailView = new ImageView(getContext());
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bar.addView(thumbnailView, size, size);
        titleTextView = new TextView(getContext());
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setPadding(size / 4, 0, size / 4, 0);
        bar.addView(titleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        playPauseButton = new ImageView(getContext());
        playPauseButton.setOnClickListener(v -> binding.session.getRemoteMediaClient().togglePlayback());
        bar.addView(playPauseButton, size, size);
        bar.setOnClickListener(v -> {
            String className = CastContext.getSharedInstance(requireContext()).getCastOptions()
                    .getCastMediaOptions().getExpandedControllerActivityClassName();
            startActivity(new Intent().setClassName(requireContext(), className));
        });
        binding = new ClientBinding(requireContext()) {
            @Override
            void onUpdate() {
                update();
            }
        };
        return bar;
    }

    @Override
    public void onStart() {
        super.onStart();
        binding.start();
    }

    @Override
    public void onStop() {
        binding.stop();
        super.onStop();
    }

    private void update() {
        RemoteMediaClient client = binding.session == null ? null : binding.session.getRemoteMediaClient();
        if (client == null || !client.hasMediaSession()) {
            bar.setVisibility(View.GONE);
            return;
        }
        bar.setVisibility(View.VISIBLE);
        MediaMetadata metadata = client.getMediaInfo().getMetadata();
        // Only the title is shown here; the Play Services bar also has a subtitle line.
        titleTextView.setText(metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE));
        playPauseButton.setImageResource(client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        ImagePicker picker = CastContext.getSharedInstance(requireContext()).getCastOptions().getCastMediaOptions().getImagePicker();
        WebImage image = picker.onPickImage(metadata, ImagePicker.IMAGE_TYPE_MINI_CONTROLLER_THUMBNAIL);
        showThumbnail(image == null ? null : image.getUrl());
    }

    private void showThumbnail(Uri url) {
        if (url == null ? thumbnailUrl == null : url.equals(thumbnailUrl)) {
            return;
        }
        thumbnailUrl = url;
        thumbnailView.setImageDrawable(null);
        if (url == null) {
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url.toString()).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // No thumbnail then.
            }
            Bitmap loaded = bitmap;
            handler.post(() -> {
                if (url.equals(thumbnailUrl)) {
                    thumbnailView.setImageBitmap(loaded);
                }
            });
        }).start();
    }
}
