/*
 * Eight empty classes, each named as a parameter or result type of EventRepository.
 */
package com.ralrazo.data

// Copies of events in other calendars and rule checks; no member is read by this program.
class ConflictChoice

class CopyConflict

class CreateEventRequest

class EventCopy

class PhoneDeleteResult

class RemoteDelete

class RuleLoop

class UnseenReference
