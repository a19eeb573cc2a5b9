package com.ralrazo.backup

/** How the store is backed up; no member is read by this program. */
class BackupMode
