package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Hide files, private files, browse and decrypt, and the file explorer, on external storage. */
public class FilesTest extends AppTestBase {

	/**
	 * Every file the test made, by path and content, so the checks can cover all of them.
	 */
	private final Map<String, byte[]> made = new HashMap<String, byte[]>();

	private static File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(file(path).toPath());
	}

	private byte[] put(String path, int size) throws Exception {
		byte[] b = new byte[size];
		// The size seeds the bytes, so a path written again with another size gets different
		// content.
		new Random(size).nextBytes(b);
		// Creates parent folders for nested paths such as "dir/sub/d.txt".
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), b);
		made.put(path, b);
		return b;
	}

	/** The user "tester" with big-file hiding ("1", over 1 MB) or not ("0"), logged in. */
	private static SecondPanelActivity home(String hide) throws Exception {
		createUser("tester", "secret1");
		// The settings are saved before logging in, so the login reads them.
		PrivateDB.GetDB(null).saveOneUserSetting("tester", "HideFile", hide);
		PrivateDB.GetDB(null).saveOneUserSetting("tester", "HideSize", "1");
		return next(login("tester", "secret1"));
	}

	/** The home's "all files" entry in the mode of the given bar button. */
	private static <T extends Activity> T open(SecondPanelActivity home, int mode) throws Exception {
		// Position 5 is the all-files entry.
		T a = openKind(home, mode, 5);
		settle(100);
		return a;
	}

	/** Ticks the check boxes of the rows with these names. */
	private static void tick(Activity a, String... names) {
		settle(50);
		ListView lv = (ListView) a.findViewById(R.id.dataView);
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Child indexes are offset by the first visible position. Only rows on screen can be
			// ticked.
			FileData fd = (FileData) lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
			if (Arrays.asList(names).contains(fd.getAlias()))
				lv.getChildAt(i).findViewById(R.id.fileChecked).performClick();
		}
	}

	/** Taps the folder row with this name. */
	private static void enter(Activity a, String name) {
		ListView lv = (ListView) a.findViewById(R.id.dataView);
		int i = 0;
		// A name that is not in the list runs past its end and throws.
		while (!((FileData) lv.getItemAtPosition(i)).getAlias().equals(name))
			i++;
		lv.performItemClick(null, i, i);
		settle(50);
	}

	/** Opens the screen's menu with its menu button and picks an item. */
	private static void menu(Activity a, int button, int item) {
		click(a, button);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (((MenuItem) d.getListView().getItemAtPosition(i)).getItemId() == item)
				shadowOf(d).clickOnItem(i);
		settle(50);
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle(50);
	}

	/** Encrypts the named rows, past the hide notice shown the first times. */
	private static void encrypt(FileActivity fa, String... names) {
		tick(fa, names);
		click(fa, R.id.btnEnc);
		answer(AlertDialog.BUTTON_NEGATIVE);
		waitForJob();
	}

	@Test
	public void encryptsFilesAndFolder() throws Exception {
		put("a.txt", 70000);
		put("b.bin", 10);
		put("dir/c.txt", 100);
		put("dir/sub/d.txt", 5);
		// Ticking "dir" encrypts everything inside it, dir/sub/d.txt included.
		encrypt(this.<FileActivity>open(home("0"), R.id.btnEncCmd), "a.txt", "b.bin", "dir");
		for (Map.Entry<String, byte[]> e : made.entrySet()) {
			assertFalse(e.getKey(), file(e.getKey()).exists());
			// ISO-8859-1 maps each byte to one char, so bytes compare as strings without loss.
			String zj = new String(read(e.getKey() + ".zj"), "ISO-8859-1");
			assertTrue(zj.startsWith("ACEC"));
			assertFalse(zj.contains(new String(e.getValue(), "ISO-8859-1")));
		}
	}

	@Test
	@Config(qualifiers = "de") // sizes read "1.100.000"
	public void hidesBigFileInHiddenStore() throws Exception {
		byte[] big = put("big.dat", 1100000);
		put("small.txt", 20);
		FileActivity fa = open(home("1"), R.id.btnEncCmd);
		encrypt(fa, "big.dat", "small.txt");
		assertFalse(file("big.dat").exists());
		File[] hidden = file(".zj/.mydat").listFiles();
		assertEquals(1, hidden.length);
		byte[] h = Files.readAllBytes(hidden[0].toPath());
		// The hidden copy differs from the original only in its first byte, which is XORed with a
		// fixed value.
		assertEquals(big[0] ^ 0x4c, h[0]);
		assertArrayEquals(Arrays.copyOfRange(big, 1, big.length), Arrays.copyOfRange(h, 1, h.length));
		// The small file is encrypted in place instead, and its header makes it larger than its 20
		// bytes.
		assertTrue(read("small.txt.zj").length > 20);
		// The hidden file leaves the list; the small one shows under its new name.
		ListView lv = (ListView) fa.findViewById(R.id.dataView);
		assertEquals(1, lv.getCount());
		assertEquals("small.txt.zj", ((FileData) lv.getItemAtPosition(0)).getAlias());
	}

	@Test
	public void privateFilesGiveAllBack() throws Exception {
		put("big.dat", 1100000);
		put("a.txt", 70000);
		put("dir/c.txt", 100);
		SecondPanelActivity home = home("1");
		encrypt(this.<FileActivity>open(home, R.id.btnEncCmd), "big.dat", "a.txt", "dir");
		DeFileActivity de = open(home, R.id.btnDecCmd);
		// On the decrypt screen, the menu opens from btnDial.
		menu(de, R.id.btnDial, R.id.sel_all_item);
		click(de, R.id.btnEnc);
		waitForJob();
		for (Map.Entry<String, byte[]> e : made.entrySet())
			assertArrayEquals(e.getKey(), e.getValue(), read(e.getKey()));
		// Restoring empties the hidden store and removes the database records.
		assertEquals(0, file(".zj/.mydat").list().length);
		assertEquals(0, PrivateDB.GetDB(null).countFile("tester"));
	}

	@Test
	public void browseDecryptsZjAndKeepsWhatItRefuses() throws Exception {
		byte[] b = put("b.txt", 40);
		put("a.txt", 30);
		SecondPanelActivity home = home("0");
		encrypt(this.<FileActivity>open(home, R.id.btnEncCmd), "a.txt", "b.txt");
		// The new a.txt, 5 bytes with a different seed, takes the name that a.txt.zj would restore
		// to.
		byte[] a = put("a.txt", 5); // a new a.txt beside a.txt.zj
		byte[] plain = put("plain.txt", 50);
		DeFileActivity de = open(home, R.id.btnDecCmd);
		menu(de, R.id.btnDial, R.id.browse_item);
		BrFileActivity br = next(de);
		tick(br, "a.txt.zj", "b.txt.zj", "plain.txt");
		click(br, R.id.btnEnc);
		waitForJob();
		assertArrayEquals(b, read("b.txt"));
		assertFalse(file("b.txt.zj").exists());
		// A file without the .zj suffix is left as it was.
		assertArrayEquals(plain, read("plain.txt"));
		// The existing a.txt is kept, and its .zj is not decrypted over it.
		assertArrayEquals(a, read("a.txt"));
		assertTrue(file("a.txt.zj").exists());
	}

	@Test
	public void actionWithNothingChosenAsksForOne() throws Exception {
		FileActivity fa = open(home("0"), R.id.btnEncCmd);
		click(fa, R.id.btnEnc);
		assertEquals(fa.getString(R.string.strChooseItem), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void explorerRenamesDeletesCopiesAndMoves() throws Exception {
		byte[] a = put("a.txt", 10);
		put("b.txt", 20);
		byte[] c = put("c.txt", 30);
		file("sub").mkdir();
		home("0");
		FileExpActivity ex = Robolectric.buildActivity(FileExpActivity.class).setup().get();
		// The explorer starts at the filesystem root and walks down each part of the storage path.
		// substring(1) drops the leading "/", so split yields no empty first part.
		for (String name : Environment.getExternalStorageDirectory().getAbsolutePath().substring(1).split("/"))
			enter(ex, name);

		tick(ex, "a.txt");
		menu(ex, R.id.btnDial, R.id.rename_item);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("r.txt");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file("a.txt").exists());

		tick(ex, "b.txt");
		menu(ex, R.id.btnDial, R.id.remove_item);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file("b.txt").exists());

		tick(ex, "c.txt");
		menu(ex, R.id.btnDial, R.id.copy_item);
		enter(ex, "sub");
		menu(ex, R.id.btnDial, R.id.paste_item);
		// The copy runs as a job with a progress dialog.
		waitForJob();
		// Goes back to the storage root, where r.txt is.
		click(ex, R.id.btnUpFolder);
		tick(ex, "r.txt");
		menu(ex, R.id.btnDial, R.id.cut_item);
		enter(ex, "sub");
		menu(ex, R.id.btnDial, R.id.paste_item);
		assertArrayEquals(c, read("c.txt"));
		assertArrayEquals(c, read("sub/c.txt"));
		assertArrayEquals(a, read("sub/r.txt"));
		assertFalse(file("r.txt").exists());
	}
}
