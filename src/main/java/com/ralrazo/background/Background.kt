/*
 * Empty classes that the event store's background sync members name as types.
 */
package com.ralrazo.background

/** How often notes and calendars sync in the background; no member is read by this program. */
class BackgroundSyncSetting

class BackgroundSyncRecord
