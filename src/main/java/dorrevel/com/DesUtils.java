package dorrevel.com;

import android.util.Base64;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {
	Key key;

	// 根据参数生成KEY
	public void getKey(String strKey) {
		try {
			if (strKey == null || strKey.length() == 0) {
				key = new SecretKeySpec(defaultKey, "DES");
			} else {
				byte[] arKey = new byte[8];
				for (int i = 0; i < strKey.length() && i < 8; i++) {
					arKey[i] = (byte) (strKey.charAt(i));
				}
				key = new SecretKeySpec(arKey, "DES");
			}

			byte[] b = key.getEncoded();
			for( int i = 0; i < b.length ; ++i ) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 根据参数生成KEY
	public void getKey(byte[] arKey) {
		try
		{
			key = new SecretKeySpec(arKey, "DES"); 
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
	}
	
	static final byte[] defaultKey = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
	
	// 使用默认KEY
	public void getKey() {
		try
		{
			key = new SecretKeySpec(defaultKey, "DES"); 
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
	}

	// 加密字符串，返回String的密文
	public String getEncString(String strMing) {
		String strMi = "";
		try {
			if (strMing.length() > 0) {
				byte[] byteMing = strMing.getBytes("UTF8");
				byte[] byteMi = getEncCode(byteMing);
				strMi = Base64.encodeToString(byteMi, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return strMi;
	}

	// 解密字符串
	public String getDesString(String strMi) {
		String strMing = "";
		try {
			if (strMi.length() > 0) {
				byte[] byteMi = Base64.decode(strMi, 0);
				byte[] byteMing = getDesCode(byteMi);
				strMing = new String(byteMing, "UTF8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return strMing;
	}

	// 加密以byte[]明文输入,byte[]密文输出
	private byte[] getEncCode(byte[] byteS) {
		byte[] byteFina = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byteFina = cipher.doFinal(byteS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cipher = null;
		}
		return byteFina;
	}

	// 解密以byte[]密文输入,以byte[]明文输出
	private byte[] getDesCode(byte[] byteD) {
		Cipher cipher;
		byte[] byteFina = null;
		try {
			cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byteFina = cipher.doFinal(byteD);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cipher = null;
		}
		return byteFina;
	}

	public static String encStrEx(String s) {
		DesUtils du = new DesUtils();
		du.getKey();
		return du.getEncString(s);
	}

	public static String decStrEx(String s) {
		DesUtils du = new DesUtils();
		du.getKey();
		return du.getDesString(s);
	}

	public static String encStr(String s) {
		if (s == null || s.length() == 0 ||
			SettingInfo.getInstance().UserName == null || SettingInfo.getInstance().UserName.length() == 0 ||
			SettingInfo.getInstance().Password == null || SettingInfo.getInstance().Password.length() == 0)
			return "";
		else
			return encStr(s, SettingInfo.getInstance().UserName, SettingInfo.getInstance().Password);
	}
	
	public static String decStr(String s) {
		return decStr(s, SettingInfo.getInstance().UserName, SettingInfo.getInstance().Password);
	}

	public static String encStr(String s, String strUser, String strKey) {
		DesUtils du = new DesUtils();
		du.getKey(strKey);

		String strTmp = '\u0001' + strUser + "|"+s;
		String enc_s = du.getEncString(strTmp);
		if ( enc_s.length() > 0 )
			enc_s = enc_s.substring(0, enc_s.length()-1);
		return enc_s;
	}
	
	public static String decStr(String s, String strUser, String strKey) {
		DesUtils du = new DesUtils();
		du.getKey(strKey);

		String dec_s = du.getDesString(s);
		if ( dec_s.length() > 0 && dec_s.charAt(0) == '\u0001' ) {
			dec_s = dec_s.substring(1);
			int nPos = dec_s.indexOf('|');
			if ( nPos >= 0 ) {
				String strU =  dec_s.substring(0, nPos);
				if (strU.compareTo(strUser) == 0)
					dec_s = dec_s.substring(nPos+1);
				else
					dec_s = "";
			} else {
				dec_s = "";
			}
		}
		return dec_s;
	}
	
	public static String encryptStringXor(String str, String key) {
		StringBuffer sb = new StringBuffer(str);

		String s = encStrEx(key);

		int lenStr = str.length();
		int lenKey = s.length();
		for (int i = 0, j = 0; i < lenStr; i++, j++) {
			if (j >= lenKey) {
				j = 0;
			}
			sb.setCharAt(i, (char) (str.charAt(i) ^ s.charAt(j)));
		}
		return sb.toString();
	}

	public static String decryptStringXor(String str, String key) {
		return encryptStringXor(str, key);
	}
	
}
