/*
 * Top-level shortcuts to the FaceSdkApplication singleton and its Application; both throw until
 * the singleton is initialized.
 */
@file:JvmName("FaceSdkApplicationKt")

package com.zenretra.facesdk

fun globalApplication() = FaceSdkApplication.instance().config.application

fun faceSdkApplication() = FaceSdkApplication.instance()
