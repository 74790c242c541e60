package util;

public class Hex {

	/**
	 * Convierte los bytes en caracteres hexadecimales, dos por byte
	 */
	public static String doHexCharsArray(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<data.length;i++)
			buf.append(DIGITS.charAt((data[i] >> 4) & 0xf)).append(DIGITS.charAt(data[i] & 0xf));
		return buf.toString();
	}
	
	/**
	 * Convierte los caracteres hexadecimales en los bytes que representan
	 */
	public static byte[] doHexBytesArray(String hex) {
		byte[] data = new byte[hex.length()/2];
		for(int i=0;i<data.length;i++)
			data[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
		return data;
	}
	
	private static final String DIGITS = "0123456789ABCDEF";
}
