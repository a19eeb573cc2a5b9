package com.ralrazo.models.units

/** A calendar month; no member is read by this program. */
class Month
