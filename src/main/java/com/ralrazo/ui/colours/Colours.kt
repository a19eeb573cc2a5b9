/*
 * Member-less types; Theme is reached as ThemeColourTransformer.Theme.
 */
package com.ralrazo.ui.colours

/** A colour of an event or tag; no member is read by this program. */
class Colour

object ThemeColourTransformer {
    class Theme
}
