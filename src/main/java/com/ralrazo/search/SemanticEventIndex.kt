package com.ralrazo.search

/** Search over events by meaning; no member is read by this program. */
class SemanticEventIndex
