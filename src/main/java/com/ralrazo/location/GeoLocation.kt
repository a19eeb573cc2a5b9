package com.ralrazo.location

/** A point on the map; no member is read by this program. */
class GeoLocation
