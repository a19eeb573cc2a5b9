package com.ralrazo.dsl

import kotlinx.datetime.LocalDate

/** A series' recurrence cut off at [until], the last day it may fall on. */
data class BoundedRule(val until: LocalDate)
