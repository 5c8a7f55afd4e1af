/*
 * Returns a new random UUID string on each call, so the value is not stable across calls.
 */
package com.elvalio.kit.util;

import java.util.UUID;

public class UUIDUtil {

	public static String uniqueIdentifierForDevice() {
		return UUID.randomUUID().toString();
	}

}
