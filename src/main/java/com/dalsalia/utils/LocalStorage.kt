/*
 * Keeps the app's settings in one Preferences DataStore file. Each value has a typed key, a
 * suspend save that runs one edit transaction, and a Flow that maps every new snapshot of the file
 * to that value. Many values also have a blocking getter that takes the flow's first emission.
 * Values written in the same edit change together, so a reader never sees only half of them.
 * Defaults are applied when reading and are never stored: language falls back to ENGLISH, booleans
 * to false, and everything else to null.
 */
package com.dalsalia.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalsalia.data.StoreInfo
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** The one preferences file of the app; every LocalStorage reads and writes it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Holds no cached values. Every read goes through the shared file's data flow, so a value saved
 * through one instance is seen by every other instance on the same context.
 */
class LocalStorage(private val context: Context) {

    // Converts StoreInfo to JSON and back, so the stored JSON has to match the fields of StoreInfo
    // as Gson maps them.
    val gson = Gson()

    // The string names are what gets persisted. Renaming one leaves the value stored under the old
    // name unread. Changing a key's type while keeping its name makes it disagree with values
    // already stored under that name.
    companion object {
        private val STORE_INFO_KEY = stringPreferencesKey("store_info")
        private val LANGUAGE_KEY = stringPreferencesKey("language")
        private val GATE_IP_KEY = stringPreferencesKey("gate_ip")
        private val GATE_DEVICE_ID_KEY = intPreferencesKey("gate_device_id")
        private val BASE_URL_KEY = stringPreferencesKey("base_url")
        private val DEVICE_MODE_KEY = stringPreferencesKey("device_mode")
        private val SELECTED_STATION_ID_KEY = intPreferencesKey("selected_station_id")
        private val SELECTED_STATION_NAME_KEY = stringPreferencesKey("selected_station_name")
        private val SELECTED_VENDING_GROUP_ID_KEY = intPreferencesKey("selected_vending_group_id")
        private val SELECTED_VENDING_GROUP_NAMES_KEY = stringPreferencesKey("selected_vending_group_names")
        // The suffix is doubled because the stored value is itself what the save method calls a
        // key.
        private val LAST_OCTOPUS_SYNC_KEY_KEY = stringPreferencesKey("last_octopus_sync_key")
        private val OCTOPUS_SYNC_TIME_KEY = stringPreferencesKey("octopus_sync_time")
        private val LAST_RESTART_KEY_KEY = stringPreferencesKey("last_restart_key")
        private val TOKEN_KEY = stringPreferencesKey("user_token")
        private val LAUNCH_ON_STARTUP_KEY = booleanPreferencesKey("launch_on_startup")
        private val STATUS_BAR_HIDDEN_KEY = booleanPreferencesKey("status_bar_hidden")
        private val MAINTENANCE_MODE_KEY = booleanPreferencesKey("maintenance_mode")
    }

    /** The keys, for the Flow classes beside this one. */
    val storeInfoKey get() = STORE_INFO_KEY
    val languageKey get() = LANGUAGE_KEY
    val gateIpKey get() = GATE_IP_KEY
    val gateDeviceIdKey get() = GATE_DEVICE_ID_KEY
    val baseUrlKey get() = BASE_URL_KEY
    val deviceModeKey get() = DEVICE_MODE_KEY
    val selectedStationIdKey get() = SELECTED_STATION_ID_KEY
    val selectedStationNameKey get() = SELECTED_STATION_NAME_KEY
    val selectedVendingGroupIdKey get() = SELECTED_VENDING_GROUP_ID_KEY
    val selectedVendingGroupNamesKey get() = SELECTED_VENDING_GROUP_NAMES_KEY
    val lastOctopusSyncKeyKey get() = LAST_OCTOPUS_SYNC_KEY_KEY
    val octopusSyncTimeKey get() = OCTOPUS_SYNC_TIME_KEY
    val lastRestartKeyKey get() = LAST_RESTART_KEY_KEY
    val tokenKey get() = TOKEN_KEY
    val launchOnStartupKey get() = LAUNCH_ON_STARTUP_KEY
    val statusBarHiddenKey get() = STATUS_BAR_HIDDEN_KEY
    val maintenanceModeKey get() = MAINTENANCE_MODE_KEY

    // Serializes the whole object and replaces any earlier JSON; edit suspends until the change is
    // written.
    suspend fun saveStoreInfo(storeInfo: StoreInfo) {
        context.dataStore.edit { preferences ->
            preferences[STORE_INFO_KEY] = gson.toJson(storeInfo)
        }
    }

    // Every snapshot the file emits is parsed again, including snapshots where only another key
    // changed. If the stored string is not valid JSON, Gson throws and the flow ends with that
    // error.
    val storeInfo: Flow<StoreInfo?>
        get() = context.dataStore.data.map { preferences ->
            preferences[STORE_INFO_KEY]?.let { storedJson ->
                gson.fromJson(storedJson, StoreInfo::class.java)
            }
        }

    // Removes the store and everything tied to it in one transaction. Language, base URL, the sync
    // and restart markers, and the three boolean switches survive.
    suspend fun clearStoreInfo() {
        context.dataStore.edit {
            it.remove(STORE_INFO_KEY)
            it.remove(DEVICE_MODE_KEY)
            it.remove(SELECTED_STATION_ID_KEY)
            it.remove(SELECTED_STATION_NAME_KEY)
            it.remove(SELECTED_VENDING_GROUP_ID_KEY)
            it.remove(SELECTED_VENDING_GROUP_NAMES_KEY)
            it.remove(GATE_IP_KEY)
            it.remove(GATE_DEVICE_ID_KEY)
            it.remove(TOKEN_KEY)
        }
    }

    suspend fun saveToken(token: String) {
        context.dataStore.edit { it[TOKEN_KEY] = token }
    }

    // Emits null until a token has been saved and again after clearStoreInfo.
    val token: Flow<String?>
        get() = context.dataStore.data.map { it[TOKEN_KEY] }

    // Blocks the calling thread until the first snapshot is read; first() then cancels the
    // collection after that single value.
    fun getTokenBlocking(): String? = runBlocking { token.first() }

    // Stores the enum constant's name, so language X is saved as the string "X".
    suspend fun saveLanguage(language: LanguageManager.Language) {
        context.dataStore.edit { it[LANGUAGE_KEY] = language.name }
    }

    // valueOf throws if the stored name no longer matches a constant, for example after one is
    // renamed. An absent value gives ENGLISH.
    val language: Flow<LanguageManager.Language>
        get() = context.dataStore.data.map { preferences ->
            preferences[LANGUAGE_KEY]?.let { LanguageManager.Language.valueOf(it) } ?: LanguageManager.Language.ENGLISH
        }

    fun getLanguageBlocking(): LanguageManager.Language = runBlocking {
        language.first()
    }

    // This and saveGateDeviceId are separate edits; saveGateInfo writes both in a single one.
    suspend fun saveGateIp(ip: String) {
        context.dataStore.edit { it[GATE_IP_KEY] = ip }
    }

    val gateIp: Flow<String?>
        get() = context.dataStore.data.map { it[GATE_IP_KEY] }
    fun getGateIpBlocking(): String? = runBlocking { gateIp.first() }

    suspend fun saveGateDeviceId(deviceId: Int) {
        context.dataStore.edit { it[GATE_DEVICE_ID_KEY] = deviceId }
    }

    val gateDeviceId: Flow<Int?>
        get() = context.dataStore.data.map { it[GATE_DEVICE_ID_KEY] }
    fun getGateDeviceIdBlocking(): Int? = runBlocking { gateDeviceId.first() }

    // Writes IP and device id in one transaction, so readers see either both old values or both
    // new ones.
    suspend fun saveGateInfo(ip: String, deviceId: Int) {
        context.dataStore.edit {
            it[GATE_IP_KEY] = ip
            it[GATE_DEVICE_ID_KEY] = deviceId
        }
    }

    suspend fun saveBaseUrl(baseUrl: String) {
        context.dataStore.edit { it[BASE_URL_KEY] = baseUrl }
    }

    val baseUrl: Flow<String?>
        get() = context.dataStore.data.map { it[BASE_URL_KEY] }
    fun getBaseUrlBlocking(): String? = runBlocking { baseUrl.first() }

    // The mode is stored as given, with no check of its content.
    suspend fun saveDeviceMode(mode: String) {
        context.dataStore.edit { it[DEVICE_MODE_KEY] = mode }
    }

    val deviceMode: Flow<String?>
        get() = context.dataStore.data.map { it[DEVICE_MODE_KEY] }
    fun getDeviceModeBlocking(): String? = runBlocking { deviceMode.first() }

    // Id and name are written together, and clearSelectedStation removes them together, so they
    // stay paired.
    suspend fun saveSelectedStation(stationId: Int, stationName: String) {
        context.dataStore.edit {
            it[SELECTED_STATION_ID_KEY] = stationId
            it[SELECTED_STATION_NAME_KEY] = stationName
        }
    }

    val selectedStationId: Flow<Int?>
        get() = context.dataStore.data.map { it[SELECTED_STATION_ID_KEY] }
    fun getSelectedStationIdBlocking(): Int? = runBlocking { selectedStationId.first() }

    val selectedStationName: Flow<String?>
        get() = context.dataStore.data.map { it[SELECTED_STATION_NAME_KEY] }
    fun getSelectedStationNameBlocking(): String? = runBlocking { selectedStationName.first() }

    suspend fun clearSelectedStation() {
        context.dataStore.edit {
            it.remove(SELECTED_STATION_ID_KEY)
            it.remove(SELECTED_STATION_NAME_KEY)
        }
    }

    // The names string is stored as given and is never parsed here, unlike StoreInfo.
    suspend fun saveSelectedVendingGroup(groupId: Int, namesJson: String) {
        context.dataStore.edit {
            it[SELECTED_VENDING_GROUP_ID_KEY] = groupId
            it[SELECTED_VENDING_GROUP_NAMES_KEY] = namesJson
        }
    }

    val selectedVendingGroupId: Flow<Int?>
        get() = context.dataStore.data.map { it[SELECTED_VENDING_GROUP_ID_KEY] }
    fun getSelectedVendingGroupIdBlocking(): Int? = runBlocking { selectedVendingGroupId.first() }

    val selectedVendingGroupNames: Flow<String?>
        get() = context.dataStore.data.map { it[SELECTED_VENDING_GROUP_NAMES_KEY] }
    fun getSelectedVendingGroupNamesBlocking(): String? = runBlocking { selectedVendingGroupNames.first() }

    // Clears both vending group values in one transaction.
    suspend fun clearSelectedVendingGroup() {
        context.dataStore.edit {
            it.remove(SELECTED_VENDING_GROUP_ID_KEY)
            it.remove(SELECTED_VENDING_GROUP_NAMES_KEY)
        }
    }

    // The sync marker, sync time and restart marker have no blocking getters and can only be read
    // through their flows.
    suspend fun saveLastOctopusSyncKey(key: String) {
        context.dataStore.edit { it[LAST_OCTOPUS_SYNC_KEY_KEY] = key }
    }

    val lastOctopusSyncKey: Flow<String?>
        get() = context.dataStore.data.map { it[LAST_OCTOPUS_SYNC_KEY_KEY] }

    // The time is kept as text in whatever format the caller passes.
    suspend fun saveOctopusSyncTime(time: String) {
        context.dataStore.edit { it[OCTOPUS_SYNC_TIME_KEY] = time }
    }

    val octopusSyncTime: Flow<String?>
        get() = context.dataStore.data.map { it[OCTOPUS_SYNC_TIME_KEY] }

    suspend fun saveLastRestartKey(key: String) {
        context.dataStore.edit { it[LAST_RESTART_KEY_KEY] = key }
    }

    val lastRestartKey: Flow<String?>
        get() = context.dataStore.data.map { it[LAST_RESTART_KEY_KEY] }

    suspend fun saveLaunchOnStartup(enabled: Boolean) {
        context.dataStore.edit { it[LAUNCH_ON_STARTUP_KEY] = enabled }
    }

    // A value that was never saved reads as false, the same as a saved false.
    val launchOnStartup: Flow<Boolean>
        get() = context.dataStore.data.map { it[LAUNCH_ON_STARTUP_KEY] ?: false }

    fun getLaunchOnStartupBlocking(): Boolean = runBlocking { launchOnStartup.first() }

    suspend fun saveStatusBarHidden(hidden: Boolean) {
        context.dataStore.edit { it[STATUS_BAR_HIDDEN_KEY] = hidden }
    }

    val statusBarHidden: Flow<Boolean>
        get() = context.dataStore.data.map { it[STATUS_BAR_HIDDEN_KEY] ?: false }

    // @Throws only tells Java callers that runBlocking can throw InterruptedException when the
    // blocked thread is interrupted.
    @Throws(InterruptedException::class)
    fun getStatusBarHiddenBlocking(): Boolean = runBlocking { statusBarHidden.first() }

    suspend fun saveMaintenanceMode(enabled: Boolean) {
        context.dataStore.edit { it[MAINTENANCE_MODE_KEY] = enabled }
    }

    // Defaults to false, the same as the other two switches, when nothing has been saved.
    val maintenanceMode: Flow<Boolean>
        get() = context.dataStore.data.map { it[MAINTENANCE_MODE_KEY] ?: false }

    fun getMaintenanceModeBlocking(): Boolean = runBlocking { maintenanceMode.first() }
}
