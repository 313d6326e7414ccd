/*
 * Three connection states: connected, disconnected, or a connection attempt under way.
 */
package com.dalsalia.network

enum class ConnectionState {
    Connected, Disconnected, Connecting
}
