/*
 * Declares the contract of the event store that the desktop client works through.
 * DeviceCalendar.repository wraps a shared and a local MemoryEventRepository into one instance.
 * DesktopClient uses osSyncEnabled, importOsCalendar, startOsCalendarObserver, allRawEvents and
 * rearmAlerts, which it calls after each import and whenever alerts are switched. Members marked
 * suspend must run in a coroutine, which is why the client launches imports on
 * DesktopSharing.scope. The plain members and properties are called directly from menu handlers
 * and from the window.
 */
package com.ralrazo.data

import com.ralrazo.background.BackgroundSyncRecord
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.backup.BackupMode
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.PendingSignIn
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.categories.EmbeddingModel
import com.ralrazo.categories.OwnerQuestionHost
import com.ralrazo.categories.PartnerName
import com.ralrazo.categories.SelectorDisambiguationHost
import com.ralrazo.data.location.HomeArea
import com.ralrazo.data.location.KnownPlace
import com.ralrazo.data.location.LivePlace
import com.ralrazo.data.location.SavedPlace
import com.ralrazo.data.location.SearchArea
import com.ralrazo.data.location.ZonePlace
import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.dsl.BoundedRule
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.location.GeoLocation
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventSlug
import com.ralrazo.models.EventTag
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.SharingMember
import com.ralrazo.models.TaskTick
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.models.units.Month
import com.ralrazo.search.SemanticEventIndex
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalDate

/**
 * The event store that the calendar reads and writes: events, their tags and sharing, imports from
 * other calendars, and the settings kept with them.
 */
interface EventRepository {
    /**
     * Read at start to choose between importing with an observer and only rearming alerts. The
     * client sets it to true only after calendar access is granted, and keepImportsOnThisDevice
     * reimports only while it is true.
     */
    var osSyncEnabled: Boolean
    /**
     * The client runs this inside a launched coroutine and calls rearmAlerts as soon as it
     * returns.
     */
    suspend fun importOsCalendar(): Int
    /**
     * The client passes its reimport as onChange, so each reported change launches one more
     * import, followed by rearmAlerts.
     */
    fun startOsCalendarObserver(onChange: () -> Unit)
    fun stopOsCalendarObserver()
    fun deleteEventsBySource(sourceId: String)
    fun upsertEvent(series: EventSeries)
    fun upsertEvents(series: List<EventSeries>)
    fun updateEvent(date: LocalDate, id: String, updated: EventSeries)
    fun updateBounds(loaded: EventSeries, bounded: BoundedRule)
    fun deleteEvent(date: LocalDate, id: String)
    val tags: List<EventTag>
    fun yourTags(): List<EventTag>
    fun partnerTagIds(): Set<String>
    fun upsertPartnerTag(tag: EventTag, owner: EventOwner)
    suspend fun adoptSelfMemberId(memberId: String)
    suspend fun getSharingMembers(): List<SharingMember>
    suspend fun upsertSharingMember(member: SharingMember)
    suspend fun removeSharingMember(memberId: String)
    suspend fun setOccurrenceCompleted(occurrence: OccurrenceKey, completed: Boolean)
    fun completedOccurrences(): Set<OccurrenceKey>
    fun applySyncedCompletion(occurrence: OccurrenceKey, completed: Boolean, completedAtEpochMillis: Long?)
    /**
     * Values are nullable, so a key may be present while its response is null; get alone cannot
     * tell that case from an absent key, but containsKey can.
     */
    fun eventResponses(): Map<Pair<String, String>, EventResponse?>
    fun setEventResponse(eventId: String, memberId: String, response: EventResponse?)
    /**
     * Same shape as eventResponses: a key may map to a null code.
     */
    fun rotaCodes(): Map<String, String?>
    fun setRotaCode(eventId: String, code: String)
    fun drafts(): List<StoredDraft>
    fun saveDraft(draft: StoredDraft)
    fun deleteDraft(id: String)
    var openDraftId: String?
    fun selfMemberId(): String?
    fun notesSharedWith(eventId: String): List<String>
    fun canEditNote(eventId: String, path: String): Boolean
    fun declineEvent(eventId: String)
    fun withdrawDecline(eventId: String)
    fun hideEvent(eventId: String)
    fun unhideEvent(eventId: String)
    fun resendEventTo(eventId: String, memberId: String)
    /**
     * Both overloads group instances by date, one over a start and end date and one over a whole
     * Month; they suspend, so composable code must call them from a coroutine.
     */
    suspend fun getEvents(startDate: LocalDate, endDate: LocalDate): Map<LocalDate, List<EventInstance>>
    suspend fun getEvents(month: Month): Map<LocalDate, List<EventInstance>>
    fun addEvent(request: CreateEventRequest): EventSeries
    /**
     * A property, so each read may yield a new list. The client's rearm reads it from the shared
     * store first, then from the local one, and joins the two lists in that order.
     */
    val allRawEvents: List<EventSeries>
    fun findRawEvents(ids: Set<String>): List<EventSeries>
    fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean)
    fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>)
    suspend fun replaceTasks(eventId: String, tasks: EventTasks)
    suspend fun ticksOn(occurrence: OccurrenceKey): Set<String>
    suspend fun allTaskTicks(): Set<TaskTick>
    suspend fun setTaskTicked(taskId: String, occurrence: OccurrenceKey, ticked: Boolean)
    /**
     * Two overloads: one by tag id, one by tag; the second accepts a null tag where the first
     * needs an id.
     */
    fun getEventColoursForTag(tagId: String, theme: ThemeColourTransformer.Theme): Array<Colour>
    fun getEventColoursForTag(tag: EventTag?, theme: ThemeColourTransformer.Theme): Array<Colour>
    fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag
    fun updateTag(tag: EventTag)
    fun deleteTag(id: String)
    fun tagHasFutureEvents(tagId: String): Boolean
    fun recordedDeletions(): Set<String>
    fun recordedEdits(): Set<String>
    fun recordEdit(seriesId: String)
    fun forgetEdit(seriesId: String)
    fun forgetAllEdits()
    fun forgetDeletion(seriesId: String)
    fun promoteVariantsToStandalone(baseEventId: String)
    fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String)
    fun promoteVariantToStandalone(variantId: String, baseEventId: String)
    fun fillImportedDescription(event: EventSeries, description: String?)
    fun upsertTag(tag: EventTag)
    fun insertInnerEventLink(outerEventId: String, innerEventId: String)
    fun insertInnerEventTiming(innerEventId: String, anchor: String, offsetMinutes: Int)
    fun saveVariantExclusions(innerEventId: String, excludedVariantIds: Set<String>)
    /**
     * Unlike endDate, windowEnd may not be null, and the series given as of is optional; the
     * result is a plain list of dates.
     */
    fun expandRuleForPreview(dslRule: String, startDate: LocalDate, endDate: LocalDate?, windowEnd: LocalDate, of: EventSeries?): List<LocalDate>
    fun ruleToNL(dslRule: String, startDate: LocalDate): String
    fun parseNlRule(nl: String): String
    fun warmUpRuleModels()
    fun warmUpEmbeddingModel()
    fun isValidDslRule(dslRule: String): Boolean
    fun ruleLoopThrough(changed: EventSeries): RuleLoop?
    fun ruleLoopThrough(changed: List<EventSeries>, unsaved: List<EventSeries>): RuleLoop?
    fun unseenReferences(changed: List<EventSeries>, unsaved: List<EventSeries>): List<UnseenReference>
    fun standingRuleLoop(series: EventSeries): RuleLoop?
    suspend fun getPartnerNames(): List<PartnerName>
    suspend fun savePartnerName(name: PartnerName)
    suspend fun removePartnerName(name: String)
    fun getAllSlugs(): List<EventSlug>
    fun getSlug(slug: String): EventSlug?
    fun upsertSlug(slug: EventSlug)
    fun textEmbeddingModel(): EmbeddingModel?
    suspend fun syncRemoteCalendar(sourceId: String, sourceName: String, copies: List<ImportedCopy>, tag: EventTag?): Int?
    fun forgetEventSource(sourceId: String)
    fun getCopies(eventId: String): List<EventCopy>
    fun queueRemoteDeletes(eventId: String, copies: List<EventCopy>, occurrence: LocalDate?)
    fun detachCopies(eventId: String, copies: List<EventCopy>)
    fun canWritePhoneCalendar(): Boolean
    fun isPhoneCalendarReadOnly(remoteId: String): Boolean
    fun pendingRemoteDeletes(sourcePrefix: String): List<RemoteDelete>
    fun clearRemoteDelete(delete: RemoteDelete)
    /**
     * Holds the copies of every event at once, keyed by a string, while getCopies returns the list
     * for one event id; allExportChoices likewise gathers in one map what getExportChoices returns
     * per event.
     */
    val allCopies: Map<String, List<EventCopy>>
    fun getExportChoices(eventId: String): Map<String, String>
    val allExportChoices: Map<String, Map<String, String>>
    fun setExportChoices(eventId: String, choices: Map<String, String>)
    val conflicts: List<CopyConflict>
    suspend fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice)
    /**
     * Each pending update pairs a copy with a string; clearRemoteUpdate takes back just the copy.
     */
    fun pendingRemoteUpdates(sourcePrefix: String): List<Pair<EventCopy, String>>
    fun clearRemoteUpdate(copy: EventCopy)
    fun markSent(sourceId: String, eventId: String, fingerprint: String)
    suspend fun carryOutPhoneDeletes(): PhoneDeleteResult
    /**
     * The settings from here on are plain vars or getter and setter pairs. Among these members,
     * syncFeedDataSource, the time zone period members and setAppEventDefaults suspend.
     */
    var setupCompleted: Boolean
    var defaultAlertsIntroduced: Boolean
    var backgroundSyncSetting: BackgroundSyncSetting
    fun getLastBackgroundSync(): BackgroundSyncRecord?
    fun setLastBackgroundSync(record: BackgroundSyncRecord)
    var followsLocation: Boolean
    fun getLivePlace(): LivePlace?
    fun saveLivePlace(place: LivePlace?)
    var rotaEntersByDay: Boolean
    var selectedRegion: String
    var alphaUnlocked: Boolean
    var helpButtonsShown: Boolean
    /**
     * Nullable, so no width may be stored at all, unlike the non-null settings vars around it.
     */
    var weekHourWidth: Float?
    var backupMode: BackupMode
    fun getDataSources(): List<FeedDataSource>
    fun saveDataSource(source: FeedDataSource)
    fun deleteDataSource(id: String)
    suspend fun syncFeedDataSource(source: FeedDataSource)
    fun getCalendarAccounts(): List<CalendarAccount>
    fun saveCalendarAccount(account: CalendarAccount)
    fun deleteCalendarAccount(id: String)
    fun getPendingSignIn(): PendingSignIn?
    fun savePendingSignIn(pending: PendingSignIn?)
    fun getRemoteCalendars(accountId: String): List<RemoteCalendar>
    fun saveRemoteCalendars(accountId: String, calendars: List<RemoteCalendar>)
    val homeRegionBias: GeoLocation
    fun recordLocationPick(location: GeoLocation)
    val homeArea: HomeArea
    fun getChosenSearchArea(): SearchArea?
    fun saveChosenSearchArea(area: SearchArea?)
    fun getNamedHomeArea(): SearchArea?
    fun saveNamedHomeArea(area: SearchArea)
    fun getKnownPlaces(): List<KnownPlace>
    suspend fun getUserTimeZonePeriods(): List<UserTimeZonePeriod>
    suspend fun addUserTimeZonePeriod(period: UserTimeZonePeriod)
    suspend fun deleteUserTimeZonePeriod(id: String)
    fun getSavedPlaces(): List<SavedPlace>
    fun saveSavedPlaces(places: List<SavedPlace>)
    fun getDeclinedSaveKeys(): Set<String>
    fun saveDeclinedSaveKeys(keys: Set<String>)
    fun getZonePlaces(): List<ZonePlace>
    fun saveZonePlaces(places: List<ZonePlace>)
    /**
     * The interface offers no setter, so changes go through setAppEventDefaults, which suspends.
     */
    val appEventDefaults: AppEventDefaults
    suspend fun setAppEventDefaults(defaults: AppEventDefaults)
    val disambiguationHost: SelectorDisambiguationHost
    val ownerQuestionHost: OwnerQuestionHost
    /**
     * Nullable, so callers must handle a store without a semantic index; textEmbeddingModel may
     * likewise return null.
     */
    val semanticEventIndex: SemanticEventIndex?
    fun rearmAlerts()
}
