/*
 * Encrypts and decrypts whole files with AES. The output is a new file with a header in front of
 * the data, and the source is deleted once the new file is closed, unless the run was aborted.
 * encryptFile and decryptFile each check the target and source files, then stream the data in 64
 * KiB chunks through BlockEncrypt or BlockDecrypt. Both methods share m_cipher, which InitCipher
 * sets up, and send progress to the caller's handler. The key is the password widened to 32 bytes,
 * and no IV is passed, so both directions use ECB without padding. Failures return negative codes,
 * and many of them also leave a text in m_lastError.
 */
package dorrevel.com;

import android.content.Context;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptFile
{
	/**
	 * Chunk size for each read and cipher pass; the block count reported to the handler is the
	 * file length divided by this, rounded up.
	 */
	private static final int BLOCK_SIZE = 65536;
	/**
	 * AES block length, used to check the IV length and to round chunk lengths up for the unpadded
	 * cipher.
	 */
	private static final int AES_BLOCK_SIZE = 16;
	
	private SecretKeySpec	m_keySpec = null;
	private IvParameterSpec	m_iv = null;

	/**
	 * The cipher keeps state between update calls, so one file must run through to doFinal before
	 * InitCipher is called again.
	 */
	private Cipher m_cipher = null;
	/**
	 * Used only to look up localized error strings.
	 */
	private Context m_ctx;
	
	/**
	 * Codes sent to EndeContext.handler: PM_START carries the total block count in arg1,
	 * PM_INPROGRESS the number of blocks done, and PM_FINISH nothing.
	 */
	public static final int PM_START = 0;
	public static final int PM_SETTEXT = 1;
	public static final int PM_INPROGRESS = 2;
	public static final int PM_FINISH = 3;
	public static final int PM_ALLFIN = 4;
	public static final int PM_TOAST = 5;
	
	// error
	private String m_lastError;

	/**
	 * This is never cleared on success, so it may still hold the message from an earlier failure.
	 */
	public final String getLastError()
	{
		return m_lastError;
	}
	
	/**
	 * The key must be 16, 24 or 32 bytes (AES-128, -192 or -256) and the IV must be null or 16
	 * bytes; otherwise this returns false and leaves the fields untouched. A non-null IV selects
	 * CBC with PKCS5 padding. A null IV selects ECB with no padding, which accepts only lengths
	 * that are multiples of 16. Any provider exception yields false.
	 */
	public Boolean InitCipher(Boolean	bEnOrDe,		/* true --encrypt; false--decrypt. */
								byte[]	abKey,			
								byte[]	bInitVect)
									
	{
		Boolean bResult = false;
		
		if (abKey != null && (abKey.length == 16 || abKey.length == 24 || abKey.length == 32))
		{
			if (bInitVect == null || bInitVect.length == AES_BLOCK_SIZE)
			{
				try {
					
					// These are cleared first so that a failure partway through does not leave the
					// previous key or IV in place.
					m_keySpec = null;
					m_cipher = null;
					m_iv = null;
					
					if (bEnOrDe == true) 
					{
						// Encrypt.
						if (bInitVect != null)
						{
							// With init vector;
							m_iv = new IvParameterSpec(bInitVect);
							m_keySpec = new SecretKeySpec(abKey, "AES/CBC/NoPadding");
							m_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");  // PKCS5Padding
							m_cipher.init(Cipher.ENCRYPT_MODE, m_keySpec, m_iv);
						}
						else
						{
							// Without init vector;
							m_keySpec = new SecretKeySpec(abKey, "AES/ECB/NoPadding");
							m_cipher = Cipher.getInstance("AES/ECB/NoPadding");
							m_cipher.init(Cipher.ENCRYPT_MODE, m_keySpec);
						}
					} 
					else
					{
						// Decrypt.
						if (bInitVect != null)
						{
							// With init vector;
							m_iv = new IvParameterSpec(bInitVect);
							m_keySpec = new SecretKeySpec(abKey, "AES/CBC/PKCS5Padding");
							m_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
							m_cipher.init(Cipher.DECRYPT_MODE, m_keySpec, m_iv);
						}
						else
						{
							// Without init vector;
							m_keySpec = new SecretKeySpec(abKey, "AES/ECB/NoPadding");
							m_cipher = Cipher.getInstance("AES/ECB/NoPadding");
							m_cipher.init(Cipher.DECRYPT_MODE, m_keySpec);
						}
					}

					bResult = true;
				} catch (Exception ex) {

					bResult = false;
				}
			}
		}
		
		return bResult;
	}
	
	public AESCryptFile(Context c)
	{
		m_ctx = c;
	}
	
	/**
	 * Middle chunks go through update and the last through doFinal, which ends the cipher's run.
	 * On an exception the message goes to writeln, which discards it, and null is returned.
	 */
	public byte[]	BlockEncrypt(	
							byte[]		original, 
							int			nLen, 
							Boolean		bFinal)
	{		
		byte[] bytesResult = null;
				
		try {
			if (bFinal == false)
			{
				bytesResult = m_cipher.update(original, 0, nLen);
			}
			else
			{
				bytesResult = m_cipher.doFinal(original, 0, nLen);
			}			
		}
		catch(Exception ex)
		{
			writeln(ex.getMessage());
		}

		return bytesResult;
	}
	
	/**
	 * This mirrors BlockEncrypt and needs InitCipher(false, ...) to have been called first.
	 */
	public byte[] BlockDecrypt(byte[]		encrypted, 
								int			nLen, 
								Boolean		bFinal)
	{
		byte[] bytesResult = null;
		
		try {
			if (bFinal == false)
			{		
				bytesResult = m_cipher.update(encrypted, 0, nLen);
			}
			else
			{
				bytesResult = m_cipher.doFinal(encrypted, 0, nLen);			
			}
		} 
		catch (Exception ex) 
		{
			writeln(ex.getMessage());
		}			
		
		return bytesResult;
	}
	
	/**
	 * Writes strPath + strCryptExt. Returns 0 on success or when the path is not an existing
	 * regular file, -9 if the output exists, -3 if the file is empty, -1 if already encrypted, -8
	 * on abort, -2 if deletion fails, -10 if permission is denied, -6 on other errors, and -7 if
	 * closing fails.
	 */
	public int encryptFile(EndeContext ctx)
    {
		int nResult = 0;
		BufferedOutputStream OutputStream = null;
		BufferedInputStream inputStream = null;
		
		int nReadCount;
		int nStartPos = 0;
		long nFileLen = 0;
		
		File fileOutput = new File(ctx.strPath + ctx.strCryptExt);
		File fileInput = new File(ctx.strPath);		
		
		try
		{
			if (fileOutput.exists())
			{
				m_lastError = fileOutput.getName() + m_ctx.getResources().getString(R.string.strFileExisted);
				nResult = -9;
				return nResult;
			}
			
			if (fileInput != null && fileInput.exists() && fileInput.isFile())
			{
				nFileLen = fileInput.length();
				if (nFileLen <= 0)
				{
					m_lastError = m_ctx.getResources().getString(R.string.strFileZero);
					nResult = -3;
					return nResult;
				}
				
				inputStream = new BufferedInputStream(new FileInputStream(fileInput));	
				// isEncryptedFile opens its own stream, so inputStream still starts at offset 0.
				if (isEncryptedFile(ctx.strPath))
				{
					m_lastError = m_ctx.getResources().getString(R.string.strAlreadyEncrypted);
					nResult = -1;
					return nResult;
				}
				
				OutputStream = new BufferedOutputStream(new FileOutputStream(fileOutput));				
				
				// Reserve crypt file header;
				CryptFileHeader cfh = new CryptFileHeader(
						ctx.strUserName.getBytes("GB2312"), 
						ctx.strPassword.getBytes(), 
						nFileLen, 
						512, 
						0);				
				
				// The header precedes all ciphertext and stores the original length, which
				// decryptFile uses to trim the last chunk.
				cfh.write(new LEDataOutputStream(OutputStream));
				
				byte[] buf = new byte[BLOCK_SIZE];
				// This is ceiling division: 100000 bytes gives one full chunk plus a remainder, so
				// nBlocks is 2, and exactly 131072 bytes also gives 2.
				int nBlocks = (int) (nFileLen / BLOCK_SIZE);
				if ((nFileLen % BLOCK_SIZE) > 0)
				{
					nBlocks = nBlocks + 1;
				}
				
				// Begin.
				Message msg = new Message();
				msg.what = PM_START;
				msg.arg1 = nBlocks;
				ctx.handler.sendMessage(msg);
				
				// The key is the password bytes zero-padded to 32, which gives AES-256 in ECB
				// without padding.
				this.InitCipher(true, 
						this.String2ByteArray(ctx.strPassword, 32),
						null);
				
				do
				{
					/* read multiple times for file larger than BLOCK_SIZE. end on count=-1. */
					nReadCount = inputStream.read(buf);
					if (nReadCount == (-1))
						break;
					
					// This is checked after each read, so an abort stops between chunks; the
					// partial output stays on disk and the source is kept.
					if (ctx.bContinue == false)
					{
						// Abort.
						m_lastError = m_ctx.getResources().getString(R.string.strEncAbort);
						nResult = -8;
						break;
					}
					
					// Rounds the length up to whole AES blocks because the unpadded cipher rejects
					// partial blocks. For example, a 100-byte tail becomes 112, and the 12 extra
					// bytes come from buf past the bytes just read.
					nReadCount = (nReadCount + AES_BLOCK_SIZE - 1) / AES_BLOCK_SIZE * AES_BLOCK_SIZE;
					
					// nStartPos counts from 0, so chunk nBlocks - 1 is the one passed as final.
					if (nStartPos == (nBlocks - 1) )
					{
						// buf is replaced by the cipher's output array, whose length equals
						// nReadCount in this unpadded mode; the next read fills that array.
						buf = this.BlockEncrypt(buf, nReadCount, true);
					}
					else
					{
						buf = this.BlockEncrypt(buf, nReadCount, false);
					}
					
					// Write.
					OutputStream.write(buf, 0, buf.length);

					msg = new Message();
					msg.what = PM_INPROGRESS;
					msg.arg1 = (nStartPos + 1);
					ctx.handler.sendMessage(msg);
					
					nStartPos++;						
				}while(true);
				
				// On abort the source file is kept.
				if (nResult == 0)
				{
					// Both streams are closed and nulled before the delete, so the source is no
					// longer open and the finally block skips them.
					inputStream.close();
					inputStream = null;
					
					OutputStream.close();
					OutputStream = null;
					
					// Delete the source file.
					if ( fileInput.delete() == false)
					{
						m_lastError = m_ctx.getResources().getString(R.string.strDelFileFailed);
						nResult = -2;
					}
				}
				
				// Finish.
				msg = new Message();
				msg.what = PM_FINISH;
				ctx.handler.sendMessage(msg);
				
			}
			else
			{
				// Skip it.
				nResult = 0;
			}
						
		}
		catch (IOException ex)
		{
			// Permission failures are recognised by the exception text and get -10; neither branch
			// updates m_lastError.
			String strEx = ex.getMessage();
			if (strEx.contains("EACCES (Permission denied)"))
			{
				nResult = -10; 
			}
			else
			{
				nResult = -6;
			}
		}
		catch (Exception ex)
		{
			m_lastError = ex.getLocalizedMessage();
			nResult = -6;
		}
		finally
		{
			// This runs on every exit, including the early returns, and a close failure overrides
			// the earlier result with -7.
			try {
				
				if (OutputStream != null)
				{
					OutputStream.flush();
					OutputStream.close();
				}
				if (inputStream != null)
				{					
					inputStream.close();
				}
				
			} catch (Exception ex) {
				m_lastError = ex.getLocalizedMessage();
				nResult = -7;
			}
		}
		
		return nResult;
    }
	
	/**
	 * Reverses encryptFile: checks the header against ctx.strUserName and ctx.strPassword,
	 * decrypts the data after the header, writes only the original length, then deletes the
	 * encrypted file. Uses the same result codes, with -1 for a missing header or a user mismatch.
	 */
	public int decryptFile(EndeContext ctx)
	{
		int nResult = 0;
		int nReadCount = 0;
		BufferedInputStream inputStream = null;
		BufferedOutputStream OutputStream = null;
		
		String strTmpOutputExt = null;
		File fileOutput = null;
		File fileInput = null;
		
		// Check if filename ends with the crypt extension;
		// - if it's true, then cut the extension;
		// - or else add *.$$ to it;
		strTmpOutputExt = ctx.strPath.substring(ctx.strPath.length() - ctx.strCryptExt.length());
		// A name ending in the crypt extension (case-insensitive) maps back to the name without
		// it, so photo.jpg plus the extension becomes photo.jpg again; any other name gets .$$
		// appended.
		if (0 == strTmpOutputExt.compareToIgnoreCase(ctx.strCryptExt))
		{
			fileOutput = new File(ctx.strPath.substring(0, ctx.strPath.length() - ctx.strCryptExt.length()));
		}
		else
		{
			fileOutput = new File(ctx.strPath + ".$$");
		}
		fileInput = new File(ctx.strPath);
		
		try
		{								
				if (fileOutput.exists())
				{
					m_lastError = fileOutput.getName() + m_ctx.getResources().getString(R.string.strFileExisted);
					nResult = -9;
					return nResult;
				}
				
				// Go.
				if (fileInput == null || fileInput.exists() == false || fileInput.isFile() == false)
				{
					return nResult;
				}

				// File size >0;
				if (fileInput.length() <= 0)
				{
					m_lastError = m_ctx.getResources().getString(R.string.strFileZero);
					nResult = -3;
					return nResult;
				}
				
				inputStream = new BufferedInputStream(new FileInputStream(fileInput));
				if (isEncryptedFile(ctx.strPath) == false)
				{
					// Not encrypted yet.
					inputStream.close();
					m_lastError = m_ctx.getResources().getString(R.string.strNotEncrypted);
					nResult = -1;
					return nResult;
				}
				else
				{
					CryptFileHeader cfh = new CryptFileHeader();
					// Reading the header from the same stream leaves it positioned at the first
					// encrypted chunk.
					cfh.Read(new LEDataInputStream(inputStream));
					long nFileLen = cfh.getFileSize();
					
					// Check for user name and password;
					if (cfh.isEncrypted(ctx.strUserName, ctx.strPassword) == false)
					{
						inputStream.close();
						m_lastError = m_ctx.getResources().getString(R.string.strInvalidUser);
						nResult = -1;
						return nResult;
					}
					
					OutputStream = new BufferedOutputStream(new FileOutputStream(fileOutput));				
					
					byte[] buf = new byte[BLOCK_SIZE];
					// The count comes from the stored original length, and encryption cut chunks
					// at the same 65536-byte boundaries.
					int nBlocks = (int) (nFileLen / BLOCK_SIZE);
					if ((nFileLen % BLOCK_SIZE) > 0)
					{
						nBlocks = nBlocks + 1;
					}
					
					// Begin.
					Message msg = new Message();
					msg.what = PM_START;
					msg.arg1 = nBlocks;
					ctx.handler.sendMessage(msg);				
					
					this.InitCipher(false, 
							this.String2ByteArray(ctx.strPassword, 32),
							null);
					
					int nStartPos = 0;
					do
					{
						/* read multiple times for file larger than BLOCK_SIZE. end on count=-1. */
						nReadCount = inputStream.read(buf);
						if (nReadCount == (-1))
							break;
						
						if (ctx.bContinue == false)
						{
							// Abort.
							m_lastError = m_ctx.getResources().getString(R.string.strDecAbort);
							nResult = -8;
							break;
						}
						
						if (nStartPos == (nBlocks - 1) )
						{
							buf = this.BlockDecrypt(buf, nReadCount, true);
						}
						else
						{
							buf = this.BlockDecrypt(buf, nReadCount, false);
						}
								
						// Write; the last block holds only the rest of the original file.
						if (nStartPos == (nBlocks - 1))
						{
							// This trims the block padding: a 100-byte original was stored as 112
							// bytes, and 100 % 65536 writes back 100. A length that is an exact
							// multiple gives 0, which means a full last chunk.
							nReadCount = (int) (nFileLen % BLOCK_SIZE);
							if (nReadCount == 0)
							{
								nReadCount = BLOCK_SIZE;
							}
							OutputStream.write(buf, 0, nReadCount);
						}
						else
						{
							OutputStream.write(buf, 0, buf.length);
						}
						
						msg = new Message();
						msg.what = PM_INPROGRESS;
						msg.arg1 = (nStartPos + 1);
						ctx.handler.sendMessage(msg);
						
						nStartPos++;
						
					}while(true);
					
					// On abort the encrypted file is kept.
					if (nResult == 0)
					{
						// The streams are closed before the delete, as in encryptFile.
						inputStream.close();
						inputStream = null;
											
						OutputStream.close();
						OutputStream = null;
						
						// --- Del input file ---
						if (fileInput.delete() == false)
						{
							m_lastError = m_ctx.getResources().getString(R.string.strDelFileFailed);
							nResult = -2;								
						}
					}
					
					// Finish.
					msg = new Message();
					msg.what = PM_FINISH;
					ctx.handler.sendMessage(msg);						
				}				
		}
		catch (IOException ex)
		{
			String strEx = ex.getMessage();
			if (strEx.contains("EACCES (Permission denied)"))
			{
				nResult = -10; 
			}
			else
			{
				nResult = -6;
			}
		}		
		catch (Exception ex)
		{
			nResult = -6;
		}
		finally
		{
			try {
				
				if (OutputStream != null)
				{
					OutputStream.flush();
					OutputStream.close();
				}
				if (inputStream != null)
				{					
					inputStream.close();
				}
				
			} catch (Exception ex) {
				m_lastError = ex.getLocalizedMessage();
				nResult = -7;
			}
		}				
		
		return nResult;
	}
	
	private void writeln(String str)
	{
	}

	/**
	 * Opens its own stream on the file, reads just the header, closes the stream, and lets the
	 * header decide whether the file is encrypted.
	 */
	public Boolean isEncryptedFile(String strSourceFileName) throws IOException
	{
		String strFileName = strSourceFileName;
		
		FileInputStream fileInputStream = new FileInputStream(new File(strFileName));
		LEDataInputStream dataInputStream = new LEDataInputStream(fileInputStream);
		CryptFileHeader cfh = new CryptFileHeader();
		cfh.Read(dataInputStream);
		dataInputStream.close();
		
		return cfh.isEncrypted();
	}

	/**
	 * Builds a fixed-length key from the leading bytes of str in the platform default charset, cut
	 * at nlen and zero-filled after; "abc" with nlen 32 gives 3 bytes then 29 zeros.
	 */
	private byte[] String2ByteArray(String str, int nlen)
	{		
		byte[] bResult = new byte[nlen];
		
		int i = 0;
		for (; i<nlen; i++)
		{
			if (i < str.length())
			{
				bResult[i] = str.getBytes()[i];
			}
			else
				break;
		}
		
		// Continues from where the copy stopped.
		for (; i<nlen; i++)
		{
			bResult[i] = 0;
		}
		
		return bResult;
	}
	
}
