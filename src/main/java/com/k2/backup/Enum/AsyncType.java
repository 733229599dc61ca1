/*
 * Twelve operation constants, from FORCE_STOP to RESTORE_DATA, including GENRIC.
 */
package com.k2.backup.Enum;

public enum AsyncType {
	FORCE_STOP, UNINSTALL, CLEAR_CACHE, CLEAR_DATA, FREEZE, UNFREEZE, INSTALL,
	RESTORE_APP_DATA, INSTALL_AS_SYSTEM, RESTORE_APP, GENRIC, RESTORE_DATA
}
