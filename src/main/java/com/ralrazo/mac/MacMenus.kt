/*
 * Holds one composable lambda that emits NotesDaemonItems into whichever MenuScope runs it.
 */
package com.ralrazo.mac

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

object MacMenus {
  /**
   * Stored once here, so every use shares the same lambda.
   */
  val notesDaemonMenu: @Composable MenuScope.() -> Unit = {
      NotesDaemonItems()
    }
}
