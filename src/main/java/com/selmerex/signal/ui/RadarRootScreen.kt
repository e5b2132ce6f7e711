/*
 * The five root screens that RadarRoot.decide can return.
 */
package com.selmerex.signal.ui

enum class RadarRootScreen { DISCLAIMER, PERMISSIONS, LOADING, ACTIVATION, RADAR }
