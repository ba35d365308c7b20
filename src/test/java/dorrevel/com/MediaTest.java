package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ZoomControls;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Pictures, audio and video: hidden from the media store and given back, from the home's grid. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTestBase {
	static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	static final int MUSIC = 2, PHOTO = 3, MOVIE = 4;

	/** Puts a file on storage and, as the phone's scanner would, into the media store. */
	static File put(String path, byte[] data, Uri kind) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		ContentValues v = new ContentValues();
		v.put("_data", f.getAbsolutePath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(kind, v);
		return f;
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	/** A PNG of one colour (a few hundred bytes) or of noise (about as big as its pixels). */
	static byte[] png(int w, int h, boolean noise) {
		int[] px = new int[w * h];
		Random r = new Random(w);
		for (int i = 0; i < px.length; i++) px[i] = noise ? 0xFF000000 | r.nextInt() : 0xFF3366CC;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static int rows(Uri kind) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(kind, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static void until(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) settle(50);
		assertTrue(done.getAsBoolean());
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.dataView);
	}

	/** Ticks a row's box, as a tap on it would. */
	static void check(Activity a, int pos) {
		ListView lv = list(a);
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.fileChecked).performClick();
	}

	/** Whether a row shows the lock of an encrypted file. */
	static boolean locked(Activity a, int pos) {
		ListView lv = list(a);
		return lv.getAdapter().getView(pos, null, lv).findViewById(R.id.fileEncrypted).getBackground() != null;
	}

	/** Presses encrypt (or restore), goes on past the hide tip, and waits for the work to end. */
	static void run(Activity a) {
		click(a, R.id.btnEnc);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		if (tip != null && tip.isShowing() && !(tip instanceof ProgressDialog))
			tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForJob();
	}

	static void assertEncrypted(File f) throws Exception {
		assertFalse(f.exists());
		assertEquals("ACEC", new String(Files.readAllBytes(new File(f + ".zj").toPath()), 0, 4, "ISO-8859-1"));
	}

	static Bitmap shown(Activity from) throws Exception {
		click(from, R.id.btnDial);
		ViewPicActivity v = next(from);
		ZoomControls zoom = (ZoomControls) v.findViewById(R.id.zoomcontrol);
		zoom.getChildAt(1).performClick(); // in: no bigger than the picture
		zoom.getChildAt(0).performClick(); // out: no lower than 96 pixels
		return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.ivPic)).getDrawable()).getBitmap();
	}

	@Test
	public void picturesHiddenViewedAndGivenBack() throws Exception {
		SecondPanelActivity home = home();
		SettingInfo.getInstance().MinFileHideSize = 20000; // hiding is on: bigger pictures are hidden, smaller encrypted
		byte[] small = png(400, 100, false), big = png(100, 100, true);
		File a = put("DCIM/Camera/a.png", small, IMAGES), b = put("DCIM/Camera/b.png", big, IMAGES);
		File c = put("Pictures/Trip/c.png", big, IMAGES);
		assertTrue(small.length < 20000 && big.length > 20000);

		ImageTypeActivity types = openKind(home, R.id.btnEncCmd, PHOTO);
		assertEquals(2, list(types).getCount());
		list(types).performItemClick(null, 0, 0);
		PicFileActivity pics = next(types);
		assertEquals(2, list(pics).getCount()); // biggest first: b, a
		check(pics, 1);
		Bitmap plain = shown(pics);
		assertEquals(200, plain.getWidth()); // read at half size, and kept at 50 high
		assertEquals(50, plain.getHeight());
		check(pics, 0);
		run(pics);
		assertEncrypted(a);
		assertTrue(locked(pics, 0));
		assertFalse(b.exists());
		assertEquals(1, rows(IMAGES));
		check(types, 1); // the whole Trip folder
		run(types);
		assertFalse(c.exists());

		DeImageTypeActivity de = openKind(home, R.id.btnDecCmd, PHOTO);
		assertEquals(2, list(de).getCount());
		check(de, 1);
		run(de);
		list(de).performItemClick(null, 0, 0);
		DePicFileActivity dePics = next(de);
		assertEquals(2, list(dePics).getCount());
		int hidden = ((FileData) list(dePics).getAdapter().getItem(0)).isHide() ? 0 : 1;
		check(dePics, hidden);
		assertEquals(100 / 2, shown(dePics).getWidth());
		check(dePics, 1 - hidden);
		run(dePics);
		assertArrayEquals(small, Files.readAllBytes(a.toPath()));
		assertArrayEquals(big, Files.readAllBytes(b.toPath()));
		assertArrayEquals(big, Files.readAllBytes(c.toPath()));
		until(() -> rows(IMAGES) == 3);

		// a folder's picture whose encrypted name is taken keeps the file that took it
		put("Pictures/Trip/d.png", small, IMAGES);
		File taken = new File(c.getParent(), "d.png.zj");
		Files.write(taken.toPath(), small);
		types = openKind(home, R.id.btnEncCmd, PHOTO);
		check(types, "Trip".equals(((ImageTypeInfo) list(types).getAdapter().getItem(0)).getType()) ? 0 : 1);
		run(types);
		assertArrayEquals(small, Files.readAllBytes(taken.toPath()));
	}

	/** Audio or video: plays the first, encrypts the small one and hides the big one, then gives both back. */
	void playHideAndGiveBack(int kind, Uri table, String dir, String ext1, String ext2, String type) throws Exception {
		SecondPanelActivity home = home();
		SettingInfo.getInstance().MinFileHideSize = 1000;
		byte[] small = bytes(500), big = bytes(3000);
		File a = put(dir + "/a." + ext1, small, table), b = put(dir + "/b." + ext2, big, table);
		Activity media = openKind(home, R.id.btnEncCmd, kind);
		assertEquals(2, list(media).getCount());
		check(media, 0);
		check(media, 1);
		click(media, R.id.btnDial);
		Intent play = shadowOf(media).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertTrue(play.getData().equals(Uri.fromFile(a)) || play.getData().equals(Uri.fromFile(b)));
		assertTrue(play.getType().startsWith(type));
		run(media);
		assertEncrypted(a);
		assertTrue(locked(media, 0));
		assertFalse(b.exists());
		assertEquals(0, rows(table));

		Activity priv = openKind(home, R.id.btnDecCmd, kind);
		assertEquals(2, list(priv).getCount());
		check(priv, 0);
		check(priv, 1);
		run(priv);
		assertArrayEquals(small, Files.readAllBytes(a.toPath()));
		assertArrayEquals(big, Files.readAllBytes(b.toPath()));
		until(() -> rows(table) == 2);
	}

	@Test
	public void audioPlayedHiddenAndGivenBack() throws Exception {
		playHideAndGiveBack(MUSIC, AUDIO, "Music", "mp3", "ogg", "audio/");
	}

	@Test
	public void videoPlayedHiddenAndGivenBack() throws Exception {
		playHideAndGiveBack(MOVIE, VIDEO, "Movies", "mp4", "3gp", "video/");
	}

	@Test
	public void privateAudioDeletesTheHiddenCopyAndKeepsAFileThatTookItsName() throws Exception {
		SecondPanelActivity home = home();
		SettingInfo.getInstance().MinFileHideSize = 1000;
		File a = put("Music/a.mp3", bytes(500), AUDIO);
		put("Music/b.ogg", bytes(3000), AUDIO);
		Activity media = openKind(home, R.id.btnEncCmd, MUSIC);
		check(media, 0);
		check(media, 1);
		run(media);
		byte[] taken = bytes(7);
		Files.write(a.toPath(), taken); // a new a.mp3 beside a.mp3.zj

		DeAudioFileActivity priv = openKind(home, R.id.btnDecCmd, MUSIC);
		int hidden = ((FileData) list(priv).getAdapter().getItem(0)).isHide() ? 0 : 1;
		File copy = new File(((FileData) list(priv).getAdapter().getItem(hidden)).getHidePath());
		assertTrue(copy.exists());
		check(priv, hidden);
		priv.onContextItemSelected(new RoboMenuItem(R.id.remove_item));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(0);
		assertFalse(copy.exists());
		assertEquals(1, list(priv).getCount());
		check(priv, 0);
		run(priv);
		assertArrayEquals(taken, Files.readAllBytes(a.toPath()));
		assertTrue(new File(a + ".zj").exists());
	}

	@Test
	public void hiddenBytesReadInPartsComeBack() throws Exception {
		byte[] b = new byte[10];
		PicInputStream in = new PicInputStream(new ByteArrayInputStream(new byte[] { 'P' ^ 0x4c, 'N', 'G' }));
		assertEquals(3, in.read(b, 4, 6));
		assertEquals("PNG", new String(b, 4, 3));
	}

	@Test
	public void actionsWithNothingChosenAsk() throws Exception {
		SecondPanelActivity home = home();
		put("DCIM/Camera/a.png", png(8, 8, false), IMAGES);
		for (int kind : new int[] { MUSIC, PHOTO, MOVIE })
			for (boolean priv : new boolean[] { false, true }) {
				ShadowToast.reset();
				click(openKind(home, priv ? R.id.btnDecCmd : R.id.btnEncCmd, kind), R.id.btnEnc);
				assertEquals(home.getString(R.string.strChooseItem), ShadowToast.getTextOfLatestToast());
			}
	}
}
