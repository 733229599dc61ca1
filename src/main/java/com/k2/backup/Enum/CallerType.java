/*
 * Five constants naming which screen or flow made a call.
 */
package com.k2.backup.Enum;

public enum CallerType{
	USER_BACKUP, SYSTEM_BACKUP, RESTORE_ACTIVITY, DROP_BOX_ACTIVITY, DROP_BOX_ERROR
}
