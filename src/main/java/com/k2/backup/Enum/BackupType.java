/*
 * Three constants; RestoreDirModel's own nested BackupType is a separate type.
 */
package com.k2.backup.Enum;

public enum BackupType{
	APP_ONLY, APP_DATA, DATA_ONLY
}
