// Stand-in for the Cast framework (Play Services): the full-screen cast controls. Its root is laid out
// as expanded_controller_layout (an id in stubs/cast/res); it shows the title, the receiver, the
// position, play/pause and four button slots, and closes when the session ends.
package com.google.android.gms.cast.framework.media.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class ExpandedControllerActivity extends AppCompatActivity {
    private final ImageView[] buttonImageViews = new ImageView[4];
    private TextView titleTextView;
    private TextView statusTextView;
    private TextView positionTextView;
    private ImageView playPauseButton;
    private ClientBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(getResources().getIdentifier("expanded_controller_layout", "id", getPackageName()));
        root.setBackgroundColor(Color.rgb(32, 32, 48));
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        titleTextView = addText(controls, 24);
        statusTextView = addText(controls, 16);
        positionTextView = addText(controls, 16);
        playPauseButton = new ImageView(this);
        playPauseButton.setOnClickListener(v -> {
            if (binding.session != null) {
                binding.session.getRemoteMediaClient().togglePlayback();
            }
        });
        controls.addView(playPauseButton, dp(64), dp(64));
        LinearLayout buttons = new LinearLayout(this);
        // The four slots get no image or click action here, whereas Play Services fills them with
        // the configured cast buttons.
        for (int i = 0; i < buttonImageViews.length; i++) {
            buttonImageViews[i] = new ImageView(this);
            buttons.addView(buttonImageViews[i], new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        controls.addView(buttons);
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        binding = new ClientBinding(this) {
            @Override
            void onUpdate() {
                update();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.start();
    }

    @Override
    protected void onPause() {
        binding.stop();
        super.onPause();
    }

    public TextView getStatusTextView() {
        return statusTextView;
    }

    public ImageView getButtonImageViewAt(int slotIndex) {
        return buttonImageViews[slotIndex];
    }

    private void update() {
        if (binding.session == null) {
            if (!isFinishing()) {
                finish();
            }
            return;
        }
        RemoteMediaClient client = binding.session.getRemoteMediaClient();
        MediaMetadata metadata = client.getMediaInfo() == null ? null : client.getMediaInfo().getMetadata();
        titleTextView.setText(metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE));
        statusTextView.setText("Castar till " + binding.session.getCastDevice().getFriendlyName());
        MediaStatus status = client.getMediaStatus();
        // Position is plain text here; the Play Services controller shows a seek bar.
        positionTextView.setText(status == null ? "" : time(status.getStreamPosition()) + " / " + time(status.getMediaInfo().getStreamDuration()));
        playPauseButton.setImageResource(client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private TextView addText(LinearLayout parent, int sizeSp) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        parent.addView(view);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String time(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }
}
