/*
 * Supplies the NAF id for GBA key requests and turns callback operation codes and return codes
 * into log text.
 */
package com.cmcc.proxy;

/**
 * Names for the GBA exchange.
 */
public final class GbaUtil {
	private static final String[] OPERATIONS = { "GBAInitialize", "requestKs_NAF", "respondChall" };

	/** The NAF id of the sign-in server, the application the GBA key is asked for. */
	public static String getNafId() {
		return "sso.naf";
	}

	public static String describeEvent(int operationCode, int returnCode) {
		// Codes 1 to 3 index OPERATIONS. For example, describeEvent(2, 31) gives "requestKs_NAF
		// succeeded" and describeEvent(4, 5) gives "operation 4 failed, code 5".
		String operation = operationCode >= 1 && operationCode <= OPERATIONS.length
				? OPERATIONS[operationCode - 1] : "operation " + operationCode;
		return operation + (returnCode == 31 ? " succeeded" : " failed, code " + returnCode);
	}
}
