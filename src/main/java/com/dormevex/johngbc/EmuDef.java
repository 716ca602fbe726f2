package com.dormevex.johngbc;

public class EmuDef {
	/**
	 * Salt of the licence check's obfuscator: 20 bytes, as the licensing library asks for.
	 */
	public static final byte[] SALT = new byte[] {
		-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};
}
