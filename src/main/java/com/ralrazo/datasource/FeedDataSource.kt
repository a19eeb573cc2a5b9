package com.ralrazo.datasource

/** A subscribed feed of events; no member is read by this program. */
class FeedDataSource
