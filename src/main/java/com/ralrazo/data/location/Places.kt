/*
 * Six empty classes that EventRepository's place and area members take or return.
 */
package com.ralrazo.data.location

// Places for events; no member is read by this program.
class HomeArea

class KnownPlace

class LivePlace

class SavedPlace

class SearchArea

class ZonePlace
