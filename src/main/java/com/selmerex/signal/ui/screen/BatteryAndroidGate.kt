/*
 * Declares a two-value enum, BACKGROUND or UNRESTRICTED, carrying no other data or behavior.
 */
package com.selmerex.signal.ui.screen

enum class BatteryAndroidGate { BACKGROUND, UNRESTRICTED }
