/*
 * Plays a lesson's downloaded video with standard playback controls. The file is found through
 * LessonManager from the lesson id and filename in the launching Intent, and once the media is
 * prepared the VideoView is resized to fit the display without distorting the picture.
 */
package com.privilio.playguitarhits;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class VideoActivity extends AppCompatActivity {

    /**
     * Intent extra keys the caller must set; they locate the local video file.
     */
    public static final String PARAM_LESSON_ID = "lesson_id";
    public static final String PARAM_FILENAME = "filename";

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        String videoId = getIntent().getStringExtra(PARAM_LESSON_ID);
        String filename = getIntent().getStringExtra(PARAM_FILENAME);
        File videoFile = LessonManager.instance(this).localFileForLesson(this, videoId, filename);

        mVideoView = (VideoView) findViewById(R.id.video_preview);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Width over height. For example, 1920x1080 video gives about 1.78, and a
                // 1080x1920 portrait screen gives 0.5625.
                float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
                int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                float screenProportion = (float) screenWidth / (float) screenHeight;

                // Get the SurfaceView layout parameters
                ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
                // A video wider than the screen fills the width. For example, width 1080 and
                // height 1080/1.78, about 607; otherwise it fills the height.
                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) ((float) screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * (float) screenHeight);
                    lp.height = screenHeight;
                }
                // Commit the layout parameters
                mVideoView.setLayoutParams(lp);
            }
        });

        mVideoView.setVideoPath(videoFile.getAbsolutePath());
        // Calling start before preparation is allowed; VideoView begins playback once the file is
        // prepared.
        mVideoView.start();

    }

}
