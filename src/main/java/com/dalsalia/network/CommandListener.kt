/*
 * Callback contract that receives a command's type, content and id as strings.
 */
package com.dalsalia.network

interface CommandListener {
    fun onCommand(type: String, content: String, commandId: String)
}
