package com.ralrazo.drafts

/** An unsaved event being edited; no member is read by this program. */
class StoredDraft
