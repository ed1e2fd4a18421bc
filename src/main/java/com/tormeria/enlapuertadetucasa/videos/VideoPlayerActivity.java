package com.tormeria.enlapuertadetucasa.videos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.VideoView;

import com.tormeria.enlapuertadetucasa.Debug;
import com.tormeria.enlapuertadetucasa.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the chapter whose intent data is ytv://<video id>. The video-info service is asked for
 * the streams off the main thread, and the first one plays in the VideoView. Any failure shows an
 * error dialog whose OK finishes the activity.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener, DialogInterface.OnClickListener {

	private static final String TAG = "VIDEO_PLAYER";
	private static final String SCHEME = "ytv://";
	private static final String VIDEO_INFO_URL = "http://www.youtube.com/get_video_info?video_id=";

	private VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_item);

		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnErrorListener(this);
		new StreamUrlTask().execute(getIntent().getDataString().substring(SCHEME.length()));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		showError();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	private void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.videoErrorTitle);
		builder.setMessage(R.string.videoError3g);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * The reply is form-encoded; with status=ok, url_encoded_fmt_stream_map holds comma-separated
	 * form-encoded streams, each with its url. Returns the first stream's url, or null.
	 */
	private class StreamUrlTask extends AsyncTask<String, Integer, Uri> {
		@Override
		protected Uri doInBackground(String... videoId) {
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(VIDEO_INFO_URL + Uri.encode(videoId[0])).openConnection();
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				Uri info = Uri.parse("?" + builder);
				if ("ok".equals(info.getQueryParameter("status"))) {
					String firstStream = info.getQueryParameter("url_encoded_fmt_stream_map").split(",")[0];
					return Uri.parse(Uri.parse("?" + firstStream).getQueryParameter("url"));
				}
			} catch (Exception e) {
				if (Debug.LOG_VIDEO_PLAYER) {
					Log.v(TAG, "video info failed", e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Uri streamUrl) {
			if (streamUrl == null) {
				showError();
			} else {
				videoView.setVideoURI(streamUrl);
				videoView.start();
			}
		}
	}
}
