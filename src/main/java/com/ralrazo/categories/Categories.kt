/*
 * Empty classes that the event store's categorising members take or return.
 */
package com.ralrazo.categories

// Categorising events; no member is read by this program.
class EmbeddingModel

class OwnerQuestionHost

class PartnerName

class SelectorDisambiguationHost
