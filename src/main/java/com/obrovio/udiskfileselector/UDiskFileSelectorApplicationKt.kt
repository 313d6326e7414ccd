/*
 * Gives callers a short top-level accessor for the initialized holder.
 */
@file:JvmName("UDiskFileSelectorApplicationKt")

package com.obrovio.udiskfileselector

fun sdkApplication() = UDiskFileSelectorApplication.instance()
