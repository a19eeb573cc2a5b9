/*
 * Empty classes that the event store's account and sign-in members name as types.
 */
package com.ralrazo.calendarsync

// Remote calendar accounts; no member is read by this program.
class CalendarAccount

class PendingSignIn

class RemoteCalendar
