package com.ralrazo.mac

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
import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.dsl.BoundedRule
import com.ralrazo.ics.DeviceCalendarDestination
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.ics.OSCalendarImportResult
import com.ralrazo.ics.inStableOrder
import com.ralrazo.ics.mergeOsCalendarFields
import com.ralrazo.ics.toEventSeries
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
import com.example.cal.ics.IcsEvent
import javax.swing.SwingUtilities
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing
import kotlinx.datetime.LocalDate

/**
 * Desktop repository that brings this Mac's calendar events into the app.
 *
 * Imported copies (ids starting with `maccal:`) are written either to the
 * shared repository or, when the destination is
 * [DeviceCalendarDestination.ThisDeviceOnly], to the local one.
 *
 * Everything else delegates straight through to the shared repository.
 */
class MacCalendarRepository(
    private val shared: EventRepository,
    /** The private store for events kept on this Mac only. */
    private val local: EventRepository,
    private val native: MacNative?,
    /** Where the store changes made by an import run. */
    private val writeOn: CoroutineDispatcher = Dispatchers.Swing,
) : EventRepository {

    /**
     * Which imported copies stay on this Mac, i.e. live in [local] rather than
     * [shared]. Held in memory only.
     */
    private val macOnlyIds = mutableSetOf<String>()

    // Importing is only possible with a calendar bridge.
    val canImport: Boolean get() = native != null

    /** Whether this Mac's calendars should be shown in the app. */
    override var osSyncEnabled: Boolean
        get() = canImport && DesktopPreferences.calendarImportEnabled
        set(value) {
            // The preference is written even without a bridge. The getter stays false in that case
            // because canImport is checked first.
            DesktopPreferences.calendarImportEnabled = value
        }

    // ── Import ───────────────────────────────────────────────────────────────

    /**
     * Reads the Mac's calendars and brings the result into the store,
     * returning how many events were taken from the read.
     *
     * The pass is a merge, not a replacement. Events added since the last
     * import are read and anything that has gone is taken away, so the copies
     * agree with the Mac, and a copy deleted here is remembered, so a full
     * read never brings it back.
     *
     * A refused permission or a read that fails leaves the store untouched.
     */
    override suspend fun importOsCalendar(): Int {
        // When import is switched off, or there is no bridge, nothing is read and the store is
        // left as it is.
        if (!osSyncEnabled) return 0
        // The read happens off the main thread.
        val result = withContext(Dispatchers.IO) { readCalendar() }
        // Nothing came back (no permission, or Calendar.app did not answer), so
        // leave what is there.
        if (result !is OSCalendarImportResult.Success) return 0

        // Store changes happen on the write dispatcher.
        return withContext(writeOn) {
            // reconcile mutates macOnlyIds, which is a plain mutable set. Running every pass on
            // writeOn, and deleteEventsBySource on the Swing thread, keeps those changes on one
            // thread when writeOn is left at its default.
            reconcile(
                inStableOrder(result.events),
                DesktopPreferences.calendarDestination,
            )
        }
    }

    /**
     * Watches the Mac's calendars and calls [onChange] when they change.
     */
    override fun startOsCalendarObserver(onChange: () -> Unit) {
        // With no bridge nothing is observed, and onChange is never called.
        native?.observeCalendar(onChange)
    }

    override fun stopOsCalendarObserver() {
        // With no bridge this does nothing, matching the start call.
        native?.stopObservingCalendar()
    }

    // ── EventRepository: import store ───────────────────────────────────────

    override fun deleteEventsBySource(sourceId: String) {
        // Only this exact source id takes the path below. Every other source id is handed to the
        // shared repository untouched.
        if (sourceId == OS_CALENDAR_SOURCE) {
            onWriteThread {
                // Each remove() call is routed through macOnlyIds, so the set is cleared only
                // after the loop. Clearing it first would send every Mac-only copy's delete to
                // shared and leave it behind in local.
                imported().forEach { remove(it) }
                // This also drops ids that remove() never reached, so no stale id keeps routing
                // later writes to local.
                macOnlyIds.clear()
            }
        } else shared.deleteEventsBySource(sourceId)
    }

    // ── Library copies ────────────────────────────────────────────────────

    // Every mutation routes to the repository the event lives in: the local
    // one for copies kept on this Mac, the shared one otherwise.
    override fun upsertEvent(series: EventSeries) = routeFor(series.id).upsertEvent(series)

    override fun upsertEvents(series: List<EventSeries>) {
        // Each event goes through upsertEvent, so a mixed list is split per id between local and
        // shared.
        series.forEach { upsertEvent(it) }
    }

    override fun updateEvent(date: LocalDate, id: String, updated: EventSeries) =
        routeFor(id).updateEvent(date, id, updated)

    override fun updateBounds(loaded: EventSeries, bounded: BoundedRule) =
        routeFor(loaded.id).updateBounds(loaded, bounded)

    override fun deleteEvent(date: LocalDate, id: String) {
        // A delete of a Mac Calendar copy must be remembered, so the Mac still
        // holding that event cannot raise it again on the next import. Only
        // Mac Calendar ids are recorded.
        if (id.startsWith(MAC_CALENDAR_ID_PREFIX)) {
            // This record is persistent and reconcile reads it on every pass. A deleted Mac
            // Calendar id is skipped for good, even when a full read returns it again.
            DesktopPreferences.rememberDeletedCalendarEvent(id)
        }
        // The route is taken before the id leaves macOnlyIds. Taken afterwards, a copy kept on
        // this Mac would be routed to shared, and the delete would miss the local store that holds
        // it.
        val route = routeFor(id)
        // The copy leaves with it, so a later import is again free to record it.
        macOnlyIds.remove(id)
        route.deleteEvent(date, id)
    }

    /**
     * Ids not in macOnlyIds go to shared. Because the set is held in memory only, this includes
     * every imported copy until a reconcile pass records it again.
     */
    private fun routeFor(id: String) = if (id in macOnlyIds) local else shared

    private fun readCalendar(): OSCalendarImportResult {
        // With no bridge this is a Failed result, so importOsCalendar returns 0 and changes
        // nothing.
        val bridge = native ?: return OSCalendarImportResult.Failed(
            "This Mac has no calendar bridge",
        )
        // Without calendar access there is nothing to read.
        if (bridge.calendarAccess() != MacNative.Access.Granted) {
            return OSCalendarImportResult.PermissionDenied
        }
        // A year back, three years ahead.
        val now = Clock.System.now()
        // Example window: 365 days is 31,536,000 seconds back and 1095 days is 94,608,000 seconds
        // ahead, 1460 days in all. epochSeconds drops the fraction of a second before the value is
        // widened to Double.
        val json = bridge.calendarEventsJson(
            now.minus(365.days).epochSeconds.toDouble(),
            now.plus(1095.days).epochSeconds.toDouble(),
        ) ?: return OSCalendarImportResult.Failed("Calendar.app did not answer")
        // An empty list is still a Success. reconcile then removes every stored Mac Calendar copy,
        // because none of them is in `seen`.
        return OSCalendarImportResult.Success(parseMacCalendarEvents(json))
    }

    /**
     * Makes the imported copies match [events], and takes away everything else.
     *
     * Nothing here uses [EventRepository.upsertEvents]: that merely brings
     * events in and takes nothing away, so a copy the Mac has since deleted
     * would survive.
     */
    private fun reconcile(
        events: List<IcsEvent>,
        destination: DeviceCalendarDestination,
    ): Int {
        // A single copy goes to one place or the other. Copies stored in the
        // wrong place for this destination are removed first; the loop below
        // writes them again where they belong.
        val toThisMac = destination == DeviceCalendarDestination.ThisDeviceOnly
        val target = if (toThisMac) local else shared
        // Example: the destination changes from ThisDeviceOnly to shared. Every copy whose id is
        // in macOnlyIds no longer matches, so it is removed here. The loop then writes it to
        // shared and does not add it to macOnlyIds.
        imported()
            .filter { (it.id in macOnlyIds) != toThisMac }
            .forEach { remove(it) }

        // Read after the removal pass, so this map lists only copies that survived it.
        val existing = imported().associateBy { it.id }
        val deleted = DesktopPreferences.deletedCalendarEvents
        val seen = mutableSetOf<String>()
        for (event in events) {
            // An event that cannot be converted is skipped.
            val incoming = runCatching { event.toEventSeries() }.getOrNull() ?: continue

            // A copy deleted here stays deleted. Leaving it out of `seen` is
            // what makes any stored version below disappear.
            if (incoming.id in deleted) continue

            // `seen` is a set. When the read returns the same id twice, both are written, each
            // merged against the copy stored before this pass, and the id counts once.
            seen.add(incoming.id)
            // A re-read brings in what the Mac knows, merged into the stored
            // copy where there is one.
            val write = when (val current = existing[incoming.id]) {
                null -> incoming
                else -> mergeOsCalendarFields(current, incoming)
            }
            // Recording the id makes later edits and deletes of this copy route to local. The
            // upsert next to it goes straight to `target` and does not depend on this set.
            if (toThisMac) macOnlyIds.add(incoming.id)
            // A null merge result writes nothing. The id is already in `seen`, so the stored copy
            // is kept as it is.
            write?.let { target.upsertEvent(it) }
        }

        // Stored copies the Mac no longer returns are removed.
        existing.values
            .filter { it.id !in seen }
            .forEach { remove(it) }

        // Counts distinct ids taken from the read. Deleted and unconvertible events are left out,
        // and a null merge still counts even though nothing was written.
        return seen.size
    }

    /** The Mac Calendar copies currently in either store. */
    private fun imported(): List<EventSeries> =
        (local.allRawEvents + shared.allRawEvents).filter { it.id.startsWith(MAC_CALENDAR_ID_PREFIX) }

    private fun remove(series: EventSeries) {
        // Delete it from whichever repository holds it, and forget the
        // recorded deletion in the local store.
        val route = routeFor(series.id)
        // Same order as deleteEvent: routeFor above runs while the id is still in macOnlyIds.
        // Unlike deleteEvent, nothing is added to the remembered deletions here, so a copy removed
        // by a reconcile pass comes back if the Mac returns it later.
        macOnlyIds.remove(series.id)
        route.deleteEvent(series.startDate, series.id)
        local.forgetDeletion(series.id)
    }

    /**
     * Runs [block] on the event dispatch thread and waits for it, or runs it
     * directly when already on that thread.
     */
    private fun onWriteThread(block: () -> Unit) {
        // SwingUtilities.invokeAndWait throws when called on the event dispatch thread, so that
        // case runs the block directly. Off that thread, the caller blocks until the block has
        // finished.
        if (SwingUtilities.isEventDispatchThread()) {
            block()
        } else {
            SwingUtilities.invokeAndWait(block)
        }
    }

    /**
     * Every member from here down uses shared only, reads such as allRawEvents, getEvents and
     * findRawEvents included. Copies kept in local are not returned by them.
     */
    override val tags: List<EventTag> get() = shared.tags
    override fun yourTags(): List<EventTag> = shared.yourTags()
    override fun partnerTagIds(): Set<String> = shared.partnerTagIds()
    override fun upsertPartnerTag(tag: EventTag, owner: EventOwner) = shared.upsertPartnerTag(tag, owner)
    override suspend fun adoptSelfMemberId(memberId: String) = shared.adoptSelfMemberId(memberId)
    override suspend fun getSharingMembers(): List<SharingMember> = shared.getSharingMembers()
    override suspend fun upsertSharingMember(member: SharingMember) = shared.upsertSharingMember(member)
    override suspend fun removeSharingMember(memberId: String) = shared.removeSharingMember(memberId)
    override suspend fun setOccurrenceCompleted(occurrence: OccurrenceKey, completed: Boolean) = shared.setOccurrenceCompleted(occurrence, completed)
    override fun completedOccurrences(): Set<OccurrenceKey> = shared.completedOccurrences()
    override fun applySyncedCompletion(occurrence: OccurrenceKey, completed: Boolean, completedAtEpochMillis: Long?) = shared.applySyncedCompletion(occurrence, completed, completedAtEpochMillis)
    override fun eventResponses(): Map<Pair<String, String>, EventResponse?> = shared.eventResponses()
    override fun setEventResponse(eventId: String, memberId: String, response: EventResponse?) = shared.setEventResponse(eventId, memberId, response)
    override fun rotaCodes(): Map<String, String?> = shared.rotaCodes()
    override fun setRotaCode(eventId: String, code: String) = shared.setRotaCode(eventId, code)
    override fun drafts(): List<StoredDraft> = shared.drafts()
    override fun saveDraft(draft: StoredDraft) = shared.saveDraft(draft)
    override fun deleteDraft(id: String) = shared.deleteDraft(id)
    override var openDraftId: String? get() = shared.openDraftId; set(id) { shared.openDraftId = id }
    override fun selfMemberId(): String? = shared.selfMemberId()
    override fun notesSharedWith(eventId: String): List<String> = shared.notesSharedWith(eventId)
    override fun canEditNote(eventId: String, path: String): Boolean = shared.canEditNote(eventId, path)
    override fun declineEvent(eventId: String) = shared.declineEvent(eventId)
    override fun withdrawDecline(eventId: String) = shared.withdrawDecline(eventId)
    override fun hideEvent(eventId: String) = shared.hideEvent(eventId)
    override fun unhideEvent(eventId: String) = shared.unhideEvent(eventId)
    override fun resendEventTo(eventId: String, memberId: String) = shared.resendEventTo(eventId, memberId)
    override suspend fun getEvents(startDate: LocalDate, endDate: LocalDate): Map<LocalDate, List<EventInstance>> =
        shared.getEvents(startDate, endDate)
    override suspend fun getEvents(month: Month): Map<LocalDate, List<EventInstance>> = shared.getEvents(month)
    override fun addEvent(request: CreateEventRequest): EventSeries = shared.addEvent(request)
    override val allRawEvents: List<EventSeries> get() = shared.allRawEvents
    override fun findRawEvents(ids: Set<String>): List<EventSeries> = shared.findRawEvents(ids)
    override fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean) = shared.replaceLinks(eventId, links, recordHistory)
    override fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>) = shared.replacePhoneNumbers(eventId, numbers)
    override suspend fun replaceTasks(eventId: String, tasks: EventTasks) = shared.replaceTasks(eventId, tasks)
    override suspend fun ticksOn(occurrence: OccurrenceKey): Set<String> = shared.ticksOn(occurrence)
    override suspend fun allTaskTicks(): Set<TaskTick> = shared.allTaskTicks()
    override suspend fun setTaskTicked(taskId: String, occurrence: OccurrenceKey, ticked: Boolean) = shared.setTaskTicked(taskId, occurrence, ticked)
    override fun getEventColoursForTag(tagId: String, theme: ThemeColourTransformer.Theme): Array<Colour> =
        shared.getEventColoursForTag(tagId, theme)
    override fun getEventColoursForTag(tag: EventTag?, theme: ThemeColourTransformer.Theme): Array<Colour> =
        shared.getEventColoursForTag(tag, theme)
    override fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag =
        shared.addTag(name, colour, currentTheme)
    override fun updateTag(tag: EventTag) = shared.updateTag(tag)
    override fun deleteTag(id: String) = shared.deleteTag(id)
    override fun tagHasFutureEvents(tagId: String): Boolean = shared.tagHasFutureEvents(tagId)
    override fun recordedDeletions(): Set<String> = shared.recordedDeletions()
    override fun recordedEdits(): Set<String> = shared.recordedEdits()
    override fun recordEdit(seriesId: String) = shared.recordEdit(seriesId)
    override fun forgetEdit(seriesId: String) = shared.forgetEdit(seriesId)
    override fun forgetAllEdits() = shared.forgetAllEdits()
    override fun forgetDeletion(seriesId: String) = shared.forgetDeletion(seriesId)
    override fun promoteVariantsToStandalone(baseEventId: String) = shared.promoteVariantsToStandalone(baseEventId)
    override fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String) =
        shared.reparentVariant(variantId, fromBaseId, toBaseId)
    override fun promoteVariantToStandalone(variantId: String, baseEventId: String) =
        shared.promoteVariantToStandalone(variantId, baseEventId)
    override fun fillImportedDescription(event: EventSeries, description: String?) = shared.fillImportedDescription(event, description)
    override fun upsertTag(tag: EventTag) = shared.upsertTag(tag)
    override fun insertInnerEventLink(outerEventId: String, innerEventId: String) = shared.insertInnerEventLink(outerEventId, innerEventId)
    override fun insertInnerEventTiming(innerEventId: String, anchor: String, offsetMinutes: Int) =
        shared.insertInnerEventTiming(innerEventId, anchor, offsetMinutes)
    override fun saveVariantExclusions(innerEventId: String, excludedVariantIds: Set<String>) =
        shared.saveVariantExclusions(innerEventId, excludedVariantIds)
    override fun expandRuleForPreview(dslRule: String, startDate: LocalDate, endDate: LocalDate?, windowEnd: LocalDate, of: EventSeries?): List<LocalDate> =
        shared.expandRuleForPreview(dslRule, startDate, endDate, windowEnd, of)
    override fun ruleToNL(dslRule: String, startDate: LocalDate): String = shared.ruleToNL(dslRule, startDate)
    override fun parseNlRule(nl: String): String = shared.parseNlRule(nl)
    override fun warmUpRuleModels() = shared.warmUpRuleModels()
    override fun warmUpEmbeddingModel() = shared.warmUpEmbeddingModel()
    override fun isValidDslRule(dslRule: String): Boolean = shared.isValidDslRule(dslRule)
    override fun ruleLoopThrough(changed: EventSeries): RuleLoop? = shared.ruleLoopThrough(changed)
    override fun ruleLoopThrough(changed: List<EventSeries>, unsaved: List<EventSeries>): RuleLoop? =
        shared.ruleLoopThrough(changed, unsaved)
    override fun unseenReferences(changed: List<EventSeries>, unsaved: List<EventSeries>): List<UnseenReference> =
        shared.unseenReferences(changed, unsaved)
    override fun standingRuleLoop(series: EventSeries): RuleLoop? = shared.standingRuleLoop(series)
    override suspend fun getPartnerNames(): List<PartnerName> = shared.getPartnerNames()
    override suspend fun savePartnerName(name: PartnerName) = shared.savePartnerName(name)
    override suspend fun removePartnerName(name: String) = shared.removePartnerName(name)
    override fun getAllSlugs(): List<EventSlug> = shared.getAllSlugs()
    override fun getSlug(slug: String): EventSlug? = shared.getSlug(slug)
    override fun upsertSlug(slug: EventSlug) = shared.upsertSlug(slug)
    override fun textEmbeddingModel(): EmbeddingModel? = shared.textEmbeddingModel()
    override suspend fun syncRemoteCalendar(sourceId: String, sourceName: String, copies: List<ImportedCopy>, tag: EventTag?): Int? =
        shared.syncRemoteCalendar(sourceId, sourceName, copies, tag)
    override fun forgetEventSource(sourceId: String) = shared.forgetEventSource(sourceId)
    override fun getCopies(eventId: String): List<EventCopy> = shared.getCopies(eventId)
    override fun queueRemoteDeletes(eventId: String, copies: List<EventCopy>, occurrence: LocalDate?) =
        shared.queueRemoteDeletes(eventId, copies, occurrence)
    override fun detachCopies(eventId: String, copies: List<EventCopy>) = shared.detachCopies(eventId, copies)
    override fun canWritePhoneCalendar(): Boolean = shared.canWritePhoneCalendar()
    override fun isPhoneCalendarReadOnly(remoteId: String): Boolean = shared.isPhoneCalendarReadOnly(remoteId)
    override fun pendingRemoteDeletes(sourcePrefix: String): List<RemoteDelete> = shared.pendingRemoteDeletes(sourcePrefix)
    override fun clearRemoteDelete(delete: RemoteDelete) = shared.clearRemoteDelete(delete)
    override val allCopies: Map<String, List<EventCopy>> get() = shared.allCopies
    override fun getExportChoices(eventId: String): Map<String, String> = shared.getExportChoices(eventId)
    override val allExportChoices: Map<String, Map<String, String>> get() = shared.allExportChoices
    override fun setExportChoices(eventId: String, choices: Map<String, String>) = shared.setExportChoices(eventId, choices)
    override val conflicts: List<CopyConflict> get() = shared.conflicts
    override suspend fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice) = shared.resolveConflict(conflict, choice)
    override fun pendingRemoteUpdates(sourcePrefix: String): List<Pair<EventCopy, String>> =
        shared.pendingRemoteUpdates(sourcePrefix)
    override fun clearRemoteUpdate(copy: EventCopy) = shared.clearRemoteUpdate(copy)
    override fun markSent(sourceId: String, eventId: String, fingerprint: String) = shared.markSent(sourceId, eventId, fingerprint)
    override suspend fun carryOutPhoneDeletes(): PhoneDeleteResult = shared.carryOutPhoneDeletes()
    override var setupCompleted: Boolean get() = shared.setupCompleted; set(value) { shared.setupCompleted = value }
    override var defaultAlertsIntroduced: Boolean
        get() = shared.defaultAlertsIntroduced
        set(value) { shared.defaultAlertsIntroduced = value }
    override var backgroundSyncSetting: BackgroundSyncSetting
        get() = shared.backgroundSyncSetting
        set(value) { shared.backgroundSyncSetting = value }
    override fun getLastBackgroundSync(): BackgroundSyncRecord? = shared.getLastBackgroundSync()
    override fun setLastBackgroundSync(record: BackgroundSyncRecord) = shared.setLastBackgroundSync(record)
    override var followsLocation: Boolean get() = shared.followsLocation; set(value) { shared.followsLocation = value }
    override fun getLivePlace(): LivePlace? = shared.getLivePlace()
    override fun saveLivePlace(place: LivePlace?) = shared.saveLivePlace(place)
    override var rotaEntersByDay: Boolean get() = shared.rotaEntersByDay; set(value) { shared.rotaEntersByDay = value }
    override var selectedRegion: String get() = shared.selectedRegion; set(value) { shared.selectedRegion = value }
    override var alphaUnlocked: Boolean get() = shared.alphaUnlocked; set(value) { shared.alphaUnlocked = value }
    override var helpButtonsShown: Boolean get() = shared.helpButtonsShown; set(value) { shared.helpButtonsShown = value }
    override var weekHourWidth: Float? get() = shared.weekHourWidth; set(value) { shared.weekHourWidth = value }
    override var backupMode: BackupMode get() = shared.backupMode; set(value) { shared.backupMode = value }
    override fun getDataSources(): List<FeedDataSource> = shared.getDataSources()
    override fun saveDataSource(source: FeedDataSource) = shared.saveDataSource(source)
    override fun deleteDataSource(id: String) = shared.deleteDataSource(id)
    override suspend fun syncFeedDataSource(source: FeedDataSource) = shared.syncFeedDataSource(source)
    override fun getCalendarAccounts(): List<CalendarAccount> = shared.getCalendarAccounts()
    override fun saveCalendarAccount(account: CalendarAccount) = shared.saveCalendarAccount(account)
    override fun deleteCalendarAccount(id: String) = shared.deleteCalendarAccount(id)
    override fun getPendingSignIn(): PendingSignIn? = shared.getPendingSignIn()
    override fun savePendingSignIn(pending: PendingSignIn?) = shared.savePendingSignIn(pending)
    override fun getRemoteCalendars(accountId: String): List<RemoteCalendar> = shared.getRemoteCalendars(accountId)
    override fun saveRemoteCalendars(accountId: String, calendars: List<RemoteCalendar>) = shared.saveRemoteCalendars(accountId, calendars)
    override val homeRegionBias: GeoLocation get() = shared.homeRegionBias
    override fun recordLocationPick(location: GeoLocation) = shared.recordLocationPick(location)
    override val homeArea: HomeArea get() = shared.homeArea
    override fun getChosenSearchArea(): SearchArea? = shared.getChosenSearchArea()
    override fun saveChosenSearchArea(area: SearchArea?) = shared.saveChosenSearchArea(area)
    override fun getNamedHomeArea(): SearchArea? = shared.getNamedHomeArea()
    override fun saveNamedHomeArea(area: SearchArea) = shared.saveNamedHomeArea(area)
    override fun getKnownPlaces(): List<KnownPlace> = shared.getKnownPlaces()
    override suspend fun getUserTimeZonePeriods(): List<UserTimeZonePeriod> = shared.getUserTimeZonePeriods()
    override suspend fun addUserTimeZonePeriod(period: UserTimeZonePeriod) = shared.addUserTimeZonePeriod(period)
    override suspend fun deleteUserTimeZonePeriod(id: String) = shared.deleteUserTimeZonePeriod(id)
    override fun getSavedPlaces(): List<SavedPlace> = shared.getSavedPlaces()
    override fun saveSavedPlaces(places: List<SavedPlace>) = shared.saveSavedPlaces(places)
    override fun getDeclinedSaveKeys(): Set<String> = shared.getDeclinedSaveKeys()
    override fun saveDeclinedSaveKeys(keys: Set<String>) = shared.saveDeclinedSaveKeys(keys)
    override fun getZonePlaces(): List<ZonePlace> = shared.getZonePlaces()
    override fun saveZonePlaces(places: List<ZonePlace>) = shared.saveZonePlaces(places)
    override val appEventDefaults: AppEventDefaults get() = shared.appEventDefaults
    override suspend fun setAppEventDefaults(defaults: AppEventDefaults) = shared.setAppEventDefaults(defaults)
    override val disambiguationHost: SelectorDisambiguationHost get() = shared.disambiguationHost
    override val ownerQuestionHost: OwnerQuestionHost get() = shared.ownerQuestionHost
    override val semanticEventIndex: SemanticEventIndex? get() = shared.semanticEventIndex
    override fun rearmAlerts() = shared.rearmAlerts()

    /**
     * Only deleteEventsBySource compares against this id. The copies themselves are recognised by
     * the "maccal:" id prefix instead.
     */
    private companion object {
        // The source id of imported Mac Calendar copies, so they can be told
        // apart from events added here.
        const val OS_CALENDAR_SOURCE = "os_calendar"
    }
}
