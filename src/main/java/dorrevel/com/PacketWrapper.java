/*
 * Builds and parses a little-endian binary packet in one byte array, with separate write and read
 * cursors. The 28-byte header holds four fixed bytes followed by six ints: seq, type, cmd, subcmd,
 * length and status. Each push that moves the write cursor rewrites the int at offset 20 with the
 * new write position, so the header length tracks the bytes written so far. The two-argument
 * pushInt writes without moving a cursor or touching that field.
 */
package dorrevel.com;

import java.io.UnsupportedEncodingException;

public class PacketWrapper 
{
	private byte[] m_packetBuf;
	private int m_writePos = 0;
	private int m_readPos = 0;

	PacketWrapper(int dwSeq, int dwType, int dwCmd, int dwSubCmd, int dwStatus)
	{
		// Fixed 64 KB capacity; a push past the end throws ArrayIndexOutOfBoundsException.
		m_packetBuf = new byte[64 * 1024];
		m_readPos = 0;
		m_writePos = 0;
		
		pushHeader(dwSeq, dwType, dwCmd, dwSubCmd, dwStatus);
	}

	PacketWrapper(byte[] buf, int bufLen)
	{
		m_packetBuf = buf.clone();
		m_readPos = 0;
		// Only popString checks reads against this length; the other pops can read past it into
		// the cloned array.
		m_writePos = bufLen;
	}

	byte[] getBytes()
	{
		// Returns the whole backing array, not a trimmed copy; GetLength gives how many bytes are
		// valid.
		return m_packetBuf;
	}

	public int GetLength()
	{
		return m_writePos;
	}

	public byte popByte()
	{
		byte b = m_packetBuf[m_readPos];
		m_readPos++;
		return b;
	}

	public short popShort()
	{
		byte b1 = m_packetBuf[m_readPos];
		byte b2 = m_packetBuf[m_readPos + 1];
		m_readPos += 2;
		// The low byte is masked to unsigned while the high byte keeps its sign, e.g. bytes 0x34,
		// 0x12 give 0x1234.
		short s = (short)((short)(b2 << 8) + (b1 & 0xFF));
		return s;
	}

	public int popInt()
	{
		byte b1 = m_packetBuf[m_readPos];
		byte b2 = m_packetBuf[m_readPos + 1];
		byte b3 = m_packetBuf[m_readPos + 2];
		byte b4 = m_packetBuf[m_readPos + 3];
		m_readPos += 4;
		int i = (b4 << 24) + ((b3 & 0xFF) << 16) + ((b2 & 0xFF) << 8) + (b1 & 0xFF);
		return i;
	}

	public long popLong()
	{
		int low = popInt();
		int high = popInt();

		long l = (((long) high) << 32) + (low & 0xFFFFFFFFL);
		return l;
	}

	public String popString()
	{
		String s = "";
		int len = popInt();
		if(len > 0 && len <= m_writePos - m_readPos)
		{
			try {
				// The bytes before the terminator are decoded as gb2312, matching pushString.
				s = new String(m_packetBuf, m_readPos, len - 1, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			m_readPos += len;
		}
		else {
			// Undoes the length read, so a bad or missing string leaves the read cursor where it
			// was.
			m_readPos -= 4;
		}

		return s;
	}

	public void pushByte(byte b)
	{
		m_packetBuf[m_writePos] = b;
		m_writePos++;
		pushInt(20, m_writePos);
	}

	public void pushShort(short s)
	{
		m_packetBuf[m_writePos] = (byte)(s & 0xFF);
		m_packetBuf[m_writePos + 1] = (byte)(s >> 8);
		m_writePos += 2;
		pushInt(20, m_writePos);
	}

	public void pushInt(int pos, int i)
	{
		m_packetBuf[pos] = (byte)(i & 0xFF);
		m_packetBuf[pos + 1] = (byte)((i >> 8) & 0xFF);
		m_packetBuf[pos + 2] = (byte)((i >> 16) & 0xFF);
		m_packetBuf[pos + 3] = (byte) (i >> 24);
	}	

	public void pushInt(int i)
	{
		m_packetBuf[m_writePos] = (byte)(i & 0xFF);
		m_packetBuf[m_writePos + 1] = (byte)((i >> 8) & 0xFF);
		m_packetBuf[m_writePos + 2] = (byte)((i >> 16) & 0xFF);
		m_packetBuf[m_writePos + 3] = (byte) (i >> 24);
		m_writePos += 4;
		pushInt(20, m_writePos);
	}

	public void pushLong(long l)
	{
		int i = (int)((~0L) & l);
		pushInt(i);
		i = (int)(l >> 32);
		pushInt(i);
		pushInt(20, m_writePos);
	}


	public void pushString(String s)
	{
		try {
			byte[] gb2312 = s.getBytes("gb2312");
			// The length counts the trailing zero byte: "ab" is sent as int 3 then 'a', 'b', 0,
			// seven bytes in all.
			int n = gb2312.length + 1;
			
			pushInt(n);
			for (int i = 0; i < gb2312.length; i++) {
				pushByte(gb2312[i]);
			}
			pushByte((byte) 0);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void pushHeader(int dwSeq, int dwType, int dwCmd, int dwSubCmd, int dwStatus)
	{
		// 4 magic value
		pushByte((byte) 0x7a);
		pushByte((byte) 0x68);
		pushByte((byte) 0x69);
		pushByte((byte) 0x6A);
		pushInt(dwSeq);
		pushInt(dwType);
		pushInt(dwCmd);
		pushInt(dwSubCmd);
		// The next pushInt overwrites offset 20 with 24, and the status push then sets it to 28,
		// the full header size.
		pushInt(28); // len
		pushInt(dwStatus);
	}

	public void popHeader(PacketHeader h)
	{
		h.signature = popInt();
		h.seq = popInt();
		h.type = popInt();
		h.cmd = popInt();
		h.subcmd = popInt();
		h.len = popInt();
		h.status = popInt();

		// popInt already moved the cursor past the 28 header bytes.
	}
};
