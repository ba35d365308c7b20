/*
 * Plays a local video file whose path arrives in the "videoFile" extra, in a VideoView with
 * standard media controls that starts as soon as the activity is created.
 */
package dorrevel.com;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class ViewVideoActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
        Bundle b = getIntent().getExtras();
        String filePath = b.getString("videoFile");
        VideoView videoView = (VideoView)findViewById(R.id.vwVideo);
        MediaController mediaController = new MediaController(this);
        File f=new File(filePath);
        // When the file is missing nothing is attached or started, so the screen stays as an empty
        // video view.
        if(f.exists()){
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoPath(filePath);
            videoView.start();
            videoView.requestFocus();
        }
	}
}
