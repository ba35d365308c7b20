// Stand-in for the app's servers on TCP 7676 of this machine: licence (always refuses), password recovery, run log, and the update check over HTTP.
package dorrevel.stubs;

import dorrevel.com.PacketHeader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Packets are PacketWrapper's: a little-endian 28-byte header (magic, seq, type, cmd, subcmd,
 * total length, status) and strings as a byte count plus one, the gb2312 bytes and a zero. The
 * answer is a header alone that echoes the command with a PacketHeader status. A request that
 * starts with "GET " is HTTP: /update.xml offers version 2, /update.apk is its package.
 */
public class StandInServer {
	public static final int PORT = 7676;
	public static final String VERSION = "2";
	static final Charset GB2312 = Charset.forName("GB2312");
	/** user name: { email, password hint }, as command 7 saved them */
	static final Map<String, String[]> recovery = new HashMap<>();
	/** each run log (command 5) received: "licensed licenceNO sdk version" */
	public static final List<String> runLogs = Collections.synchronizedList(new ArrayList<String>());
	private static ServerSocket server;

	/** Starts the server once for this JVM, on a background thread. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void stop() throws IOException {
		if (server != null)
			server.close();
		server = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server on port " + PORT);
		Thread.currentThread().join();
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[PacketHeader.HEADER_SIZE];
			in.readFully(head, 0, 4);
			if (new String(head, 0, 4, StandardCharsets.ISO_8859_1).equals("GET ")) {
				http(s, in);
				return;
			}
			in.readFully(head, 4, head.length - 4);
			ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			int cmd = h.getInt(12);
			byte[] body = new byte[h.getInt(PacketHeader.LEN_POS) - head.length];
			in.readFully(body);
			int status = answer(cmd, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
			h.putInt(8, PacketHeader.CT_SERVER).putInt(PacketHeader.LEN_POS, head.length).putInt(24, status);
			s.getOutputStream().write(head);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static int answer(int cmd, ByteBuffer b) {
		switch (cmd) {
		case PacketHeader.CMD_REG_EX:
		case PacketHeader.CMD_REG_CONTINUE:
			return PacketHeader.PKT_STATUS_KEY_NOT_EXIST;
		case PacketHeader.CMD_SAVEPWD_EX: {
			String email = str(b), user = str(b), hint = str(b);
			synchronized (recovery) {
				if (recovery.containsKey(user))
					return PacketHeader.PKT_STATUS_PWD_SAVED_ALREADY;
				recovery.put(user, new String[] { email, hint });
			}
			return PacketHeader.PKT_STATUS_SUCCESS;
		}
		case PacketHeader.CMD_GETPWD_EX: {
			String email = str(b), user = str(b);
			String[] saved;
			synchronized (recovery) {
				saved = recovery.get(user);
			}
			if (saved == null)
				return PacketHeader.PKT_STATUS_PWD_NOT_SAVED;
			if (!saved[0].equalsIgnoreCase(email))
				return PacketHeader.PKT_STATUS_ERROR;
			System.out.println("Stand-in server: password hint of " + user + " goes to " + email + ": " + saved[1]);
			return PacketHeader.PKT_STATUS_SUCCESS;
		}
		case PacketHeader.CMD_RUNLOG_EX:
			runLogs.add(b.getInt() + " " + str(b) + " " + str(b) + " " + str(b));
			return PacketHeader.PKT_STATUS_SUCCESS;
		default:
			return PacketHeader.PKT_STATUS_ERROR;
		}
	}

	static String str(ByteBuffer b) {
		byte[] s = new byte[b.getInt()];
		b.get(s);
		return new String(s, 0, s.length - 1, GB2312);
	}

	static void http(Socket s, DataInputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		String path = r.readLine().split(" ")[0];
		for (String line = r.readLine(); line != null && !line.isEmpty(); line = r.readLine())
			;
		String base = "http://update.server.example:" + PORT;
		byte[] body = null;
		String type = "text/xml; charset=utf-8";
		if (path.equals("/update.xml"))
			body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version>" + VERSION + "</version><url>" + base
					+ "/update.apk</url><description>Version " + VERSION + " of the stand-in server</description></update>")
					.getBytes(StandardCharsets.UTF_8);
		else if (path.equals("/update.apk")) {
			body = ("Stand-in package of version " + VERSION + ", not signed").getBytes(StandardCharsets.UTF_8);
			type = "application/vnd.android.package-archive";
		}
		OutputStream os = s.getOutputStream();
		if (body == null)
			os.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		else {
			os.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(body);
		}
		os.flush();
	}
}
