package dorrevel.com;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Version information from the update server, read from
 * &lt;update&gt;&lt;version/&gt;&lt;url/&gt;&lt;description/&gt;&lt;/update&gt;, and the download of the
 * package it names.
 */
public class UpdateInfo {
	private String m_strVersion;
	private String m_strUrl;
	private String m_strDescription;

	public String getVersion() {
		return m_strVersion;
	}

	public String getUrl() {
		return m_strUrl;
	}

	public String getDescription() {
		return m_strDescription;
	}

	// 解析服务器返回的版本信息
	public static UpdateInfo getUpdateInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		UpdateInfo info = new UpdateInfo();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				// nextText reads up to the closing tag. A tag that is absent leaves its field
				// null.
				if ("version".equals(parser.getName()))
					info.m_strVersion = parser.nextText();
				else if ("url".equals(parser.getName()))
					info.m_strUrl = parser.nextText();
				else if ("description".equals(parser.getName()))
					info.m_strDescription = parser.nextText();
			}
			type = parser.next();
		}
		return info;
	}

	// 下载安装包到SD卡, 进度显示在对话框中
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		// Fails before any connection is opened.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new IOException("external storage not mounted");

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Only the connect is bounded, to 5 s; no read timeout is set here.
		conn.setConnectTimeout(5000);
		// The server's length sets the bar's maximum. It is -1 when the server sends no length.
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		// Each download overwrites the previous update.apk.
		File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
		FileOutputStream fos = new FileOutputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buffer = new byte[4096];
		int len;
		int total = 0;
		try {
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
		} finally {
			fos.close();
			bis.close();
			conn.disconnect();
		}
		return file;
	}
}
