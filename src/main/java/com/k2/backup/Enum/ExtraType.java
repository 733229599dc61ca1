package com.k2.backup.Enum;

public enum ExtraType {
	/**
	 * Five extra item kinds: SMS, WIFI, CALLS, BOOT_ANIMATION and DABBA.
	 */
	SMS, WIFI, CALLS, BOOT_ANIMATION, DABBA
}
