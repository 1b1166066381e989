/*
 * Holds string keys naming four help sections as compile-time constants, so every caller shares
 * one spelling.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

object HelpSections {
    const val QUICK_START = "quick_start"
    const val DEEP_SCAN = "deep_scan"
    const val ANTI_DPI = "anti_dpi"
    const val TROUBLESHOOT = "troubleshoot"
}
