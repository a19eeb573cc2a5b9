/*
 * Empty classes with no members and no equals override, so instances compare by identity only.
 */
package com.ralrazo.models

// Parts of an event that other platforms use; no member is read by this program.
class AppEventDefaults

class EventInstance

class EventLink

class EventOwner

class EventResponse

class EventSlug

class EventTag

class EventTasks

class OccurrenceKey

class PhoneNumber

class SharingMember

class TaskTick

class UserTimeZonePeriod
