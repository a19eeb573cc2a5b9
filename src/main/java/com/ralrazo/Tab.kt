package com.ralrazo

/** The tabs of the calendar window. */
enum class Tab { Events, More, About }
