/*
 * Implements EventRepository for the desktop client with two in-memory collections: a map of
 * series keyed by id, and a set of ids whose deletion was recorded. Only the raw-series and
 * deletion members touch them. Every other member is a stub that ignores its arguments and answers
 * empty, null, false or zero. addEvent and addTag throw, so series reach this store only through
 * upsert and update. Nothing is written to disk.
 */
package com.ralrazo.desktop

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
import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventCopy
import com.ralrazo.data.EventRepository
import com.ralrazo.data.PhoneDeleteResult
import com.ralrazo.data.RemoteDelete
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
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
 * The desktop client's event store, held in memory: it keeps events and their recorded deletions.
 * What it does not keep answers as an empty store; a setting keeps the value last set.
 * [rearmAlerts] calls [onRearm], through which the client hands the alerts on.
 */
class MemoryEventRepository(private val onRearm: () -> Unit = {}) : EventRepository {
    // Insertion-ordered, so allRawEvents lists series in the order they were first added;
    // replacing a key keeps its place, while updateEvent moves the series to the end. Example: add
    // a, then b, then upsert a again, and the order is still a, b.
    private val events = linkedMapOf<String, EventSeries>()
    // Holds ids removed through deleteEvent until forgetDeletion drops them; as a set, deleting
    // the same id again after re-adding it still leaves a single entry.
    private val deletions = mutableSetOf<String>()

    // A snapshot list, so later changes to the store don't show in a list already returned.
    override val allRawEvents: List<EventSeries> get() = events.values.toList()
    // Ids not in the store are skipped, so the result can be shorter than ids, and it follows
    // store order rather than the order of ids.
    override fun findRawEvents(ids: Set<String>): List<EventSeries> = events.values.filter { it.id in ids }
    // The same id replaces the stored series in place, and a recorded deletion of that id is kept.
    override fun upsertEvent(series: EventSeries) { events[series.id] = series }
    // Applied in list order, so when an id repeats, the last series wins.
    override fun upsertEvents(series: List<EventSeries>) = series.forEach(::upsertEvent)

    /** Replaces the whole series, whichever of its days [date] is. */
    override fun updateEvent(date: LocalDate, id: String, updated: EventSeries) {
        // Removing first drops the old entry even when updated carries a different id, and puts
        // the series at the end of the order; date is not used, and any recorded deletion is left
        // as it was.
        events.remove(id)
        events[updated.id] = updated
    }

    // Only the recurrence's until changes, so a series with no recurrence is stored again
    // unchanged. Example: a weekly rule cut at a given day keeps its frequency and days and gains
    // that until.
    override fun updateBounds(loaded: EventSeries, bounded: BoundedRule) =
        upsertEvent(loaded.copy(recurrence = loaded.recurrence?.copy(until = bounded.until)))

    // A deletion is recorded only when the id was stored, so deleting an unknown id leaves
    // recordedDeletions unchanged; date is not used.
    override fun deleteEvent(date: LocalDate, id: String) {
        if (events.remove(id) != null) deletions += id
    }

    // Removes every series from that source through the map's values view without recording
    // deletions, so those ids are not in recordedDeletions afterwards.
    override fun deleteEventsBySource(sourceId: String) { events.values.removeAll { it.sourceId == sourceId } }
    // A copy, so callers can't change the set through it, and later deletions don't appear in a
    // set already returned.
    override fun recordedDeletions(): Set<String> = deletions.toSet()
    override fun forgetDeletion(seriesId: String) { deletions -= seriesId }
    // The only route to onRearm; with the default argument it does nothing.
    override fun rearmAlerts() = onRearm()

    // Throws rather than creating, so a caller must build the EventSeries itself and upsert it.
    override fun addEvent(request: CreateEventRequest): EventSeries =
        throw UnsupportedOperationException("this store takes events from imports only")
    // Throws; with tags always empty there is nothing to add to.
    override fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag =
        throw UnsupportedOperationException("this store keeps no tags")

    // A plain flag: importOsCalendar always reports 0 and reads nothing, whatever this is set to.
    override var osSyncEnabled: Boolean = false
    override suspend fun importOsCalendar(): Int = 0
    // onChange is dropped and never called, so stopping has nothing to undo.
    override fun startOsCalendarObserver(onChange: () -> Unit) {}
    override fun stopOsCalendarObserver() {}
    override val tags: List<EventTag> get() = emptyList()
    override fun yourTags(): List<EventTag> = emptyList()
    override fun partnerTagIds(): Set<String> = emptySet()
    // Partner tags and upserted tags are dropped, so tags, yourTags and partnerTagIds stay empty.
    override fun upsertPartnerTag(tag: EventTag, owner: EventOwner) {}
    override suspend fun adoptSelfMemberId(memberId: String) {}
    // Members are not kept, so an upsert is not seen by a later getSharingMembers.
    override suspend fun getSharingMembers(): List<SharingMember> = emptyList()
    override suspend fun upsertSharingMember(member: SharingMember) {}
    override suspend fun removeSharingMember(memberId: String) {}
    // Completion is not stored, so completedOccurrences stays empty after any set or synced
    // completion.
    override suspend fun setOccurrenceCompleted(occurrence: OccurrenceKey, completed: Boolean) {}
    override fun completedOccurrences(): Set<OccurrenceKey> = emptySet()
    override fun applySyncedCompletion(occurrence: OccurrenceKey, completed: Boolean, completedAtEpochMillis: Long?) {}
    override fun eventResponses(): Map<Pair<String, String>, EventResponse?> = emptyMap()
    override fun setEventResponse(eventId: String, memberId: String, response: EventResponse?) {}
    override fun rotaCodes(): Map<String, String?> = emptyMap()
    override fun setRotaCode(eventId: String, code: String) {}
    // Drafts are not kept, yet openDraftId still holds whatever id is set.
    override fun drafts(): List<StoredDraft> = emptyList()
    override fun saveDraft(draft: StoredDraft) {}
    override fun deleteDraft(id: String) {}
    override var openDraftId: String? = null
    // Stays null even after adoptSelfMemberId.
    override fun selfMemberId(): String? = null
    override fun notesSharedWith(eventId: String): List<String> = emptyList()
    override fun canEditNote(eventId: String, path: String): Boolean = false
    override fun declineEvent(eventId: String) {}
    override fun withdrawDecline(eventId: String) {}
    override fun hideEvent(eventId: String) {}
    override fun unhideEvent(eventId: String) {}
    override fun resendEventTo(eventId: String, memberId: String) {}
    // Neither a range nor a month is expanded, so stored series never appear here as day
    // instances, only through allRawEvents and findRawEvents.
    override suspend fun getEvents(startDate: LocalDate, endDate: LocalDate): Map<LocalDate, List<EventInstance>> = emptyMap()
    override suspend fun getEvents(month: Month): Map<LocalDate, List<EventInstance>> = emptyMap()
    override fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean) {}
    override fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>) {}
    override suspend fun replaceTasks(eventId: String, tasks: EventTasks) {}
    override suspend fun ticksOn(occurrence: OccurrenceKey): Set<String> = emptySet()
    override suspend fun allTaskTicks(): Set<TaskTick> = emptySet()
    override suspend fun setTaskTicked(taskId: String, occurrence: OccurrenceKey, ticked: Boolean) {}
    // Both overloads give a new zero-length array on each call.
    override fun getEventColoursForTag(tagId: String, theme: ThemeColourTransformer.Theme): Array<Colour> = emptyArray()
    override fun getEventColoursForTag(tag: EventTag?, theme: ThemeColourTransformer.Theme): Array<Colour> = emptyArray()
    override fun updateTag(tag: EventTag) {}
    override fun deleteTag(id: String) {}
    override fun tagHasFutureEvents(tagId: String): Boolean = false
    // Edits are not tracked the way deletions are, so recordEdit leaves this empty.
    override fun recordedEdits(): Set<String> = emptySet()
    override fun recordEdit(seriesId: String) {}
    override fun forgetEdit(seriesId: String) {}
    override fun forgetAllEdits() {}
    override fun promoteVariantsToStandalone(baseEventId: String) {}
    override fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String) {}
    override fun promoteVariantToStandalone(variantId: String, baseEventId: String) {}
    override fun fillImportedDescription(event: EventSeries, description: String?) {}
    override fun upsertTag(tag: EventTag) {}
    override fun insertInnerEventLink(outerEventId: String, innerEventId: String) {}
    override fun insertInnerEventTiming(innerEventId: String, anchor: String, offsetMinutes: Int) {}
    override fun saveVariantExclusions(innerEventId: String, excludedVariantIds: Set<String>) {}
    // Rule work does nothing here: previews give no dates, isValidDslRule reports every rule
    // invalid, and the loop checks report no loop.
    override fun expandRuleForPreview(dslRule: String, startDate: LocalDate, endDate: LocalDate?, windowEnd: LocalDate, of: EventSeries?): List<LocalDate> = emptyList()
    override fun ruleToNL(dslRule: String, startDate: LocalDate): String = ""
    override fun parseNlRule(nl: String): String = ""
    override fun warmUpRuleModels() {}
    override fun warmUpEmbeddingModel() {}
    override fun isValidDslRule(dslRule: String): Boolean = false
    override fun ruleLoopThrough(changed: EventSeries): RuleLoop? = null
    override fun ruleLoopThrough(changed: List<EventSeries>, unsaved: List<EventSeries>): RuleLoop? = null
    override fun unseenReferences(changed: List<EventSeries>, unsaved: List<EventSeries>): List<UnseenReference> = emptyList()
    override fun standingRuleLoop(series: EventSeries): RuleLoop? = null
    override suspend fun getPartnerNames(): List<PartnerName> = emptyList()
    override suspend fun savePartnerName(name: PartnerName) {}
    override suspend fun removePartnerName(name: String) {}
    override fun getAllSlugs(): List<EventSlug> = emptyList()
    override fun getSlug(slug: String): EventSlug? = null
    override fun upsertSlug(slug: EventSlug) {}
    override fun textEmbeddingModel(): EmbeddingModel? = null
    // Null rather than a count, because no remote calendar is synced into this store.
    override suspend fun syncRemoteCalendar(sourceId: String, sourceName: String, copies: List<ImportedCopy>, tag: EventTag?): Int? = null
    override fun forgetEventSource(sourceId: String) {}
    // No copies are kept, so queued deletes and updates never come back from the pending lists.
    override fun getCopies(eventId: String): List<EventCopy> = emptyList()
    override fun queueRemoteDeletes(eventId: String, copies: List<EventCopy>, occurrence: LocalDate?) {}
    override fun detachCopies(eventId: String, copies: List<EventCopy>) {}
    override fun canWritePhoneCalendar(): Boolean = false
    override fun isPhoneCalendarReadOnly(remoteId: String): Boolean = false
    override fun pendingRemoteDeletes(sourcePrefix: String): List<RemoteDelete> = emptyList()
    override fun clearRemoteDelete(delete: RemoteDelete) {}
    // A new empty map on each read.
    override val allCopies: Map<String, List<EventCopy>> get() = emptyMap()
    override fun getExportChoices(eventId: String): Map<String, String> = emptyMap()
    override val allExportChoices: Map<String, Map<String, String>> get() = emptyMap()
    override fun setExportChoices(eventId: String, choices: Map<String, String>) {}
    override val conflicts: List<CopyConflict> get() = emptyList()
    override suspend fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice) {}
    override fun pendingRemoteUpdates(sourcePrefix: String): List<Pair<EventCopy, String>> = emptyList()
    override fun clearRemoteUpdate(copy: EventCopy) {}
    override fun markSent(sourceId: String, eventId: String, fingerprint: String) {}
    // A default result built fresh for each call; nothing is deleted.
    override suspend fun carryOutPhoneDeletes(): PhoneDeleteResult = PhoneDeleteResult()
    // These settings live only as long as this object, so a new repository starts again from these
    // initial values.
    override var setupCompleted: Boolean = false
    override var defaultAlertsIntroduced: Boolean = false
    // Built once at construction, unlike the getters below that build a new value on each read.
    // setLastBackgroundSync is dropped, so getLastBackgroundSync stays null.
    override var backgroundSyncSetting: BackgroundSyncSetting = BackgroundSyncSetting()
    override fun getLastBackgroundSync(): BackgroundSyncRecord? = null
    override fun setLastBackgroundSync(record: BackgroundSyncRecord) {}
    override var followsLocation: Boolean = false
    // saveLivePlace drops its argument, so this stays null.
    override fun getLivePlace(): LivePlace? = null
    override fun saveLivePlace(place: LivePlace?) {}
    override var rotaEntersByDay: Boolean = false
    override var selectedRegion: String = ""
    override var alphaUnlocked: Boolean = false
    override var helpButtonsShown: Boolean = false
    override var weekHourWidth: Float? = null
    override var backupMode: BackupMode = BackupMode()
    // Sources, accounts, sign-ins and remote calendars are dropped on save, so every read is empty
    // or null.
    override fun getDataSources(): List<FeedDataSource> = emptyList()
    override fun saveDataSource(source: FeedDataSource) {}
    override fun deleteDataSource(id: String) {}
    override suspend fun syncFeedDataSource(source: FeedDataSource) {}
    override fun getCalendarAccounts(): List<CalendarAccount> = emptyList()
    override fun saveCalendarAccount(account: CalendarAccount) {}
    override fun deleteCalendarAccount(id: String) {}
    override fun getPendingSignIn(): PendingSignIn? = null
    override fun savePendingSignIn(pending: PendingSignIn?) {}
    override fun getRemoteCalendars(accountId: String): List<RemoteCalendar> = emptyList()
    override fun saveRemoteCalendars(accountId: String, calendars: List<RemoteCalendar>) {}
    // A new GeoLocation on each read; because it is a plain class, two reads are never equal, and
    // recordLocationPick changes nothing.
    override val homeRegionBias: GeoLocation get() = GeoLocation()
    override fun recordLocationPick(location: GeoLocation) {}
    override val homeArea: HomeArea get() = HomeArea()
    // Search areas, places and declined keys are dropped on save.
    override fun getChosenSearchArea(): SearchArea? = null
    override fun saveChosenSearchArea(area: SearchArea?) {}
    override fun getNamedHomeArea(): SearchArea? = null
    override fun saveNamedHomeArea(area: SearchArea) {}
    override fun getKnownPlaces(): List<KnownPlace> = emptyList()
    // Time zone periods are not kept.
    override suspend fun getUserTimeZonePeriods(): List<UserTimeZonePeriod> = emptyList()
    override suspend fun addUserTimeZonePeriod(period: UserTimeZonePeriod) {}
    override suspend fun deleteUserTimeZonePeriod(id: String) {}
    override fun getSavedPlaces(): List<SavedPlace> = emptyList()
    override fun saveSavedPlaces(places: List<SavedPlace>) {}
    override fun getDeclinedSaveKeys(): Set<String> = emptySet()
    override fun saveDeclinedSaveKeys(keys: Set<String>) {}
    override fun getZonePlaces(): List<ZonePlace> = emptyList()
    override fun saveZonePlaces(places: List<ZonePlace>) {}
    // Built anew on each read, and setAppEventDefaults drops its argument, so unlike the var
    // settings, a value that is set is never read back.
    override val appEventDefaults: AppEventDefaults get() = AppEventDefaults()
    override suspend fun setAppEventDefaults(defaults: AppEventDefaults) {}
    // Each read builds a new host, so two reads never give the same object, and a caller that
    // wants one host must keep it.
    override val disambiguationHost: SelectorDisambiguationHost get() = SelectorDisambiguationHost()
    override val ownerQuestionHost: OwnerQuestionHost get() = OwnerQuestionHost()
    // Null, so no semantic search is offered.
    override val semanticEventIndex: SemanticEventIndex? get() = null
}
