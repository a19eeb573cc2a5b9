package com.ralrazo.ui.screens.weblink

/** The wording of the web link screen, per platform. */
enum class LinkWording { Mac }
