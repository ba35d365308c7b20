/*
 * Holds the fixed header of an encrypted file and moves it to and from LEDataInputStream and
 * LEDataOutputStream. Read and write use the same field order: tag, version, 32 user bytes, key
 * length, first key byte, file size, CRC, then 128 password bytes only when the version is at
 * least CRYPT_VER, so the two methods must change together. The second constructor stores the user
 * and a password passed through SettingInfo.getEncryptedPwd, and isEncrypted(String, String)
 * reverses that to check the given credentials.
 */
package dorrevel.com;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CryptFileHeader {
	private static final int CRYPT_FILE_TAG = 0x43454341;
	protected static final int CRYPT_VER = 0x200;
	private static final int USER_NAME_LEN = 32;
	private static final int PWD_LEN = 128;
	private int m_tag;
	/*版本号0x200开始支持用户名密码*/
	private int m_ver;
	private int m_keyLen;
	private byte m_firstKeyChar;
	private long m_fileSize;
	private int m_fileCrc;
	/**
	 * Fixed-size buffers; shorter input leaves trailing zeros, which byteArray2String trims.
	 */
	private byte[] m_user = new byte[USER_NAME_LEN];
	private byte[] m_password = new byte[PWD_LEN];

	public CryptFileHeader() {
		m_tag = CRYPT_FILE_TAG;
		m_ver = CRYPT_VER;
		m_keyLen = 0;
		m_firstKeyChar = 0;
		m_fileSize = 0;
		m_fileCrc = 0;
	}

	/**
	 * Copies at most USER_NAME_LEN user bytes and PWD_LEN bytes of the encrypted password,
	 * dropping any excess. The password is stored only when nVer is at least CRYPT_VER; if
	 * getEncryptedPwd throws, the password buffer stays zero.
	 */
	public CryptFileHeader(byte[] szUser, byte[] szPwd, long nFileSize, int nVer, int nFileCrc) {
		m_tag = CRYPT_FILE_TAG;
		m_ver = nVer;
		m_keyLen = 0;
		for (int i = 0; i < szUser.length && i < USER_NAME_LEN; i++) {
			m_user[i] = szUser[i];
		}
		m_firstKeyChar = 0;
		m_fileSize = nFileSize;
		m_fileCrc = nFileCrc;
		if (m_ver >= CRYPT_VER) {
			byte encryptedpwd[] = null;
			try {
				encryptedpwd = SettingInfo.getEncryptedPwd(byteArray2String(szPwd)).getBytes();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (encryptedpwd != null) {
				for (int i = 0; i < encryptedpwd.length && i < PWD_LEN; i++) {
					m_password[i] = encryptedpwd[i];
				}
			}
		}
	}

	public final int getTag() {
		return m_tag;
	}

	public final int getVer() {
		return m_ver;
	}

	public final byte[] getUser() {
		return m_user;
	}

	public final long getFileSize() {
		return m_fileSize;
	}

	public final int getFileCrc() {
		return m_fileCrc;
	}

	public void Read(LEDataInputStream inputStream) throws IOException {
		m_tag = inputStream.readInt();
		m_ver = inputStream.readInt();
		inputStream.read(m_user, 0, USER_NAME_LEN);
		m_keyLen = inputStream.readInt();
		m_firstKeyChar = inputStream.readByte();
		m_fileSize = inputStream.readLong();
		m_fileCrc = inputStream.readInt();
		// Older versions have no password block, so reading one would consume bytes that follow
		// the header.
		if (m_ver >= CRYPT_VER) {
			inputStream.read(m_password, 0, PWD_LEN);
		}
	}

	public void write(LEDataOutputStream outputStream) throws IOException {
		outputStream.writeInt(m_tag);
		outputStream.writeInt(m_ver);
		outputStream.write(m_user, 0, USER_NAME_LEN);
		outputStream.writeInt(m_keyLen);
		outputStream.writeByte(m_firstKeyChar);
		outputStream.writeLong(m_fileSize);
		outputStream.writeInt(m_fileCrc);
		if (m_ver >= CRYPT_VER) {
			outputStream.write(m_password, 0, PWD_LEN);
		}
	}

        public Boolean isEncrypted() {
	        if (m_tag == CRYPT_FILE_TAG && m_ver >= CRYPT_VER)
	            return true;
	        return false;
	}

        /**
         * Trims trailing zero bytes and decodes the rest as GB2312, keeping any zeros inside. For
         * {5, 7, 0, 0} the loop stops at i = 1 and two bytes are decoded.
         */
        private String byteArray2String(byte[] b) {
	    String s = "";
	    int i;

	    for (i = b.length - 1; i >= 0; i --) {
		if (b[i] != 0) {
		    break;
		}
	    }
	    try {
		byte[] c = new byte[i + 1];

		for (int j = 0; j < i + 1; j ++) {
		    c[j] = b[j];
		}
		s = new String(c, "GB2312");
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	
	    return s;
       	}
 
        /**
         * The user name is compared ignoring case and the password exactly, after
         * SettingInfo.getDecryptedPwd; if that call throws, the stored form is compared unchanged.
         */
        public Boolean isEncrypted(String strUser, String strPwd) {
	    String strUserInFile = byteArray2String(m_user);
	    String strPwdInFile = byteArray2String(m_password);

	    if (strUserInFile == null || strPwdInFile == null || strUserInFile.length() == 0 
		|| strPwdInFile.length() == 0) {
	        return false;
	    }

	    try {
	        strPwdInFile = SettingInfo.getDecryptedPwd(strPwdInFile);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    if (isEncrypted() && strUserInFile.compareToIgnoreCase(strUser) == 0 && strPwdInFile.compareTo(strPwd) == 0) {
	        return true;
	    }

	    return false;
	}
}
