package com.tormeria.enlapuertadetucasa.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.VideoView;

import com.tormeria.enlapuertadetucasa.EnLaPuertaDeTuCasaActivity;
import com.tormeria.enlapuertadetucasa.R;
import com.tormeria.enlapuertadetucasa.Stubs;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process videoInfo;

	@Before
	public void startVideoInfo() throws Exception {
		Files.write(new File(folder.getRoot(), "elpdtc202.mp4").toPath(), new byte[] { 0 });
		videoInfo = Stubs.start("video/VideoInfo.java", 80, folder.getRoot().getPath());
	}

	@After
	public void stopVideoInfo() throws InterruptedException {
		Stubs.stop(videoInfo);
	}

	@Test
	public void tappedChapterOfSeasonTwoPlaysItsStream() throws Exception {
		EnLaPuertaDeTuCasaActivity main = Robolectric.buildActivity(EnLaPuertaDeTuCasaActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		ListView seasonTwo = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView season = (ListView) pager.getChildAt(i);
			if ("elpdtc201".equals(season.getItemAtPosition(1))) {
				seasonTwo = season;
			}
		}
		// Position 0 is the header: position 2 is the second chapter.
		seasonTwo.performItemClick(null, 2, 2);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("ytv://elpdtc202", play.getDataString());

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
		Stubs.waitFor(() -> video.getVideoURIString() != null);
		assertEquals("http://www.youtube.com/videos/elpdtc202.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void unknownVideoShowsTheErrorAndOkFinishes() throws Exception {
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(null, Uri.parse("ytv://unknown"))).setup().get();
		Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.videoErrorTitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}
}
