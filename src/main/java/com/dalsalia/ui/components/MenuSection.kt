package com.dalsalia.ui.components

/**
 * Eight menu sections; their declaration order sets each constant's ordinal and the order of
 * values().
 */
internal enum class MenuSection { SETTINGS, DEVICE, CABINET, SPRING, OCTOPUS, QRCODE, SYSTEM, STORE }
