package com.k2.backup.Enum;

/**
 * Two cloud services; the restore dialog only labels DROP_BOX by name.
 */
public enum CloudType{
	GOOGLE_DRIVE, DROP_BOX
}
