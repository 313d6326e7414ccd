/*
 * Holds a reader's connection, session, identity and app settings as a Serializable set of public
 * fields with defaults, read and written through plain getters and setters. Some setters return
 * this so calls can be chained; others return void; and several fields have only a getter or only
 * a setter. Beyond plain accessors, it keeps a fixed six-entry slot array and a list of unique
 * listeners where new entries go first. It can also read a token file from the app's assets, but
 * only when an app Context is set and autoReconnect is on.
 */
package com.renletro.auth;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Java serialization covers every field not marked transient. Because no serialVersionUID is
 * declared, the runtime computes one from the class structure, so adding or removing fields
 * changes it and stops older serialized copies from loading.
 */
public class ReaderConfig implements Serializable {
    /**
     * These six strings have no initializer, so they start as null, unlike the later strings that
     * start empty; getName, getApiUrl and toString can therefore return null.
     */
    public String apiUrl;
    public String token;
    /**
     * Starts false; read with isDebug and written with setDebug.
     */
    public boolean debug;
    public String title;
    public String name;
    /**
     * Starts at 0 because it has no initializer.
     */
    public int retryCount;
    public String alias;
    public String serial;
    /**
     * Starts at 1; this class gives no meaning to particular values.
     */
    public int mode = 1;
    /**
     * Starts true and has only a chaining setter here, no getter.
     */
    public boolean checkEnabled = true;
    public String label = "";
    public String uuid = "";
    public String remark = "";
    public String salt = "";
    public String sessionKey = "";
    public String lastMessage = "";
    public String language = "";
    public String nonce = "";
    public String sessionId = "";
    public String pin = "";
    public String cardNo = "";
    /**
     * Starts at 0; setStatus returns this for chaining.
     */
    public int status = 0;
    /**
     * Fixed at six entries. resetSlots, getSlot and setSlot all use this same array, and any index
     * outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public int[] slots = {0, 0, 0, 0, 0, 0};
    /**
     * These two preset strings have getters but no setters here, so they change only through
     * direct field access.
     */
    public String sdkVersion = "4.03.16_20_release";
    public String apiVersion = "4.0";
    public boolean verbose = false;
    /**
     * getItems returns this live list, so a caller's changes show up here.
     */
    public List items = new ArrayList<>();
    /**
     * Filled by addListener; getListeners returns the live list and clearListeners empties it in
     * place.
     */
    public List listeners = new ArrayList<>();
    public Map extras = new HashMap<>();
    public String code = "";
    public String locale = "";
    public String bootTag = "";
    public String channel = "";
    public String server = "";
    public String mac = "";
    public boolean autoConnect = true;
    public String appId = "";
    /**
     * Starts null, so getExtraJson can return null until setExtraJson is called.
     */
    public JSONObject extraJson = null;
    public String defaultUrl = "";
    public String backupUrl = "";
    public String hash = "";
    public boolean ready = false;
    /**
     * Starts null, like extraJson, until setRequestJson is called.
     */
    public JSONObject requestJson = null;
    public String sn = "";
    public String secret = "";
    public String pubKey = "";
    public String signature = "";
    public String imei = "";
    public String uid = "";
    public String iv = "";
    public String description = "";
    /**
     * Transient, so it is not serialized; after deserialization it is null, and readAuthToken
     * returns null until setAppContext is called again.
     */
    public transient Context appContext = null;
    /**
     * Besides its own meaning, it gates readAuthToken: when false, that method returns null
     * without touching the assets.
     */
    public boolean autoReconnect = true;

    public String getName() { return name; }

    public void resetSlots() {
        // Clears the values in place rather than replacing the array, so the length stays six.
        for (int i = 0; i < slots.length; i++) { slots[i] = 0; }
    }

    public ReaderConfig setAlias(String alias) { this.alias = alias; return this; }

    public JSONObject getRequestJson() { return requestJson; }

    public String getApiVersion() { return apiVersion; }

    public String getDefaultUrl() { return defaultUrl; }

    public String getBackupUrl() { return backupUrl; }

    public String getApiUrl() { return apiUrl; }

    public int getStatus() { return status; }

    public JSONObject getExtraJson() { return extraJson; }

    public String getSn() { return sn; }

    public void clearListeners() { listeners.clear(); }

    public int getMode() { return mode; }

    public String getSdkVersion() { return sdkVersion; }

    public String getHash() { return hash; }

    public String getUid() { return uid; }

    /**
     * Reads the whole AUTH_TOKEN asset as text in the default charset and adds a newline after
     * every line, so a one-line file "abc" comes back as "abc\n". Any exception, including a
     * missing asset, is logged and returns null, the same result as a missing Context.
     */
    public String readAuthToken() {
        if (appContext == null || !autoReconnect) return null;
        // load assets/AUTH_TOKEN
        try {
            java.io.InputStream is = appContext.getAssets().open("AUTH_TOKEN");
            java.io.InputStreamReader isr = new java.io.InputStreamReader(is);
            java.io.BufferedReader br = new java.io.BufferedReader(isr);
            String line; StringBuffer sb = new StringBuffer("");
            while ((line = br.readLine()) != null) { sb.append(line).append("\n"); }
            br.close(); isr.close(); is.close();
            return sb.toString();
        } catch (Exception e) {
            Logger.log("无令牌文件");
            return null;
        }
    }

    public String getCode() { return code; }

    public String getCardNo() { return cardNo; }

    public String getDescription() { return description; }

    public String getIv() { return iv; }

    public String getBootTag() { return bootTag; }

    public String getSessionId() { return sessionId; }

    public String getLocale() { return locale; }

    public String getSignature() { return signature; }

    public String getSecret() { return secret; }

    public String getPubKey() { return pubKey; }

    public String getImei() { return imei; }

    public void setPubKey(String pubKey) { this.pubKey = pubKey; }

    public void setImei(String imei) { this.imei = imei; }

    /**
     * Falls back to defaultUrl only when alias is null; an empty alias is returned as it is. With
     * alias unset and defaultUrl "x", the result is "x".
     */
    public String getAlias() { return alias != null ? alias : defaultUrl; }

    public ReaderConfig setDefaultUrl(String defaultUrl) { this.defaultUrl = defaultUrl; return this; }

    public ReaderConfig setBackupUrl(String backupUrl) { this.backupUrl = backupUrl; return this; }

    public ReaderConfig setApiUrl(String apiUrl) { this.apiUrl = apiUrl; return this; }

    public ReaderConfig setSn(String sn) { this.sn = sn; return this; }

    public ReaderConfig setName(String name) { this.name = name; return this; }

    public ReaderConfig setSerial(String serial) { this.serial = serial; return this; }

    public ReaderConfig setMac(String mac) { this.mac = mac; return this; }

    public ReaderConfig setAppId(String appId) { this.appId = appId; return this; }

    public ReaderConfig setNonce(String nonce) { this.nonce = nonce; return this; }

    public void setUid(String uid) { this.uid = uid; }

    public void setCardNo(String cardNo) { this.cardNo = cardNo; }

    public void setChannel(String channel) { this.channel = channel; }

    public void setToken(String token) { this.token = token; }

    public void setSalt(String salt) { this.salt = salt; }

    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }

    public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }

    public void setServer(String server) { this.server = server; }

    public void setDescription(String description) { this.description = description; }

    public void setIv(String iv) { this.iv = iv; }

    public void setLanguage(String language) { this.language = language; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public void setPin(String pin) { this.pin = pin; }

    public void setLocale(String locale) { this.locale = locale; }

    public void setSignature(String signature) { this.signature = signature; }

    public void setSecret(String secret) { this.secret = secret; }

    public ReaderConfig setRequestJson(JSONObject requestJson) { this.requestJson = requestJson; return this; }

    public ReaderConfig setExtraJson(JSONObject extraJson) { this.extraJson = extraJson; return this; }

    public ReaderConfig setCheckEnabled(boolean checkEnabled) { this.checkEnabled = checkEnabled; return this; }

    public void setDebug(boolean debug) { this.debug = debug; }

    public ReaderConfig setAutoReconnect(boolean autoReconnect) { this.autoReconnect = autoReconnect; return this; }

    public ReaderConfig setStatus(int status) { this.status = status; return this; }

    /**
     * Reads from the shared six-entry array; the index must be 0 to 5.
     */
    public int getSlot(int i) { return slots[i]; }

    public ReaderConfig setRetryCount(int retryCount) { this.retryCount = retryCount; return this; }

    public ReaderConfig setMode(int mode) { this.mode = mode; return this; }

    public ReaderConfig setVerbose(boolean verbose) { this.verbose = verbose; return this; }

    public ReaderConfig setAutoConnect(boolean autoConnect) { this.autoConnect = autoConnect; return this; }

    public ReaderConfig setAppContext(Context appContext) { this.appContext = appContext; return this; }

    /**
     * Stores v without any check on its value; the index must be 0 to 5.
     */
    public void setSlot(int i, int v) { slots[i] = v; }

    // new listeners go to the front of the list
    public ReaderConfig addListener(ServerAddress listener) {
        // Duplicates are found with List.contains, which uses equals, so adding an equal address
        // again leaves the list unchanged.
        if (!listeners.contains(listener)) {
            if (listeners.isEmpty() || listeners.size() <= 0) {
                // On an empty list, the new entry is simply appended, which also makes it the
                // first entry.
                listeners.add(listener);
            } else {
                // Rebuilds through a temporary list holding the new entry first and then the old
                // ones in order, so [A, B] plus C becomes [C, A, B]. Each old element is cast to
                // ServerAddress, so any other type in the list throws ClassCastException.
                List temp = new ArrayList();
                temp.add(listener);
                for (int k = 0; k < listeners.size(); k++) {
                    ServerAddress addr = (ServerAddress) listeners.get(k);
                    temp.add(addr);
                }
                listeners.clear();
                for (Object o : temp) {
                    ServerAddress addr = (ServerAddress) o;
                    listeners.add(addr);
                }
            }
        }
        // Returns this, so calls can be chained with the other fluent setters.
        return this;
    }

    public boolean isAutoConnect() { return autoConnect; }

    public boolean isDebug() { return debug; }

    public String getSerial() { return serial; }

    public List getItems() { return items; }

    public String getMac() { return mac; }

    public String getAppId() { return appId; }

    public String getNonce() { return nonce; }

    public boolean isReady() { return ready; }

    public List getListeners() { return listeners; }

    // Reader identity and terminal details sent to the auth server; only the readers set those
    // that have a setter.
    public String readerSerial = "";
    public String readerId = "";
    public String readerCode = "";
    public String readerModel = "";
    public String nfcReaderId = "";
    public String tamperResistant = "";
    public String terminalIp = "";
    public String terminalMac = "";
    public String alliance = "";
    public String accessId = "";
    public String presetHost = "";
    /**
     * Only a getter exists, so the list is filled by changing the returned live list or the field
     * itself.
     */
    public List presetServers = new ArrayList<>();
    /**
     * Starts true and is written through setAutoDServer, not through a setter named after the
     * field.
     */
    public boolean decodeServerEnabled = true;
    public boolean wltPhoto = false;
    public boolean decryptPhoto = false;
    public boolean authorise = true;
    /**
     * These flags and the credential and app strings below have setters only; nothing in this
     * class reads them.
     */
    public boolean localAtAllowed = false;
    public String password = "";
    public String signKey = "";
    public String appName = "";
    public String appTag = "";
    public String appVersion = "";
    public String deviceId = "";
    public String deviceInfo = "";
    public String deviceTag = "";
    public String networkType = "";
    public String packageName = "";
    public String phoneModel = "";
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getSalt() { return salt; }
    public String getSessionKey() { return sessionKey; }
    public String getChannel() { return channel; }
    public String getServer() { return server; }
    public int getRetryCount() { return retryCount; }
    public String getReaderSerial() { return readerSerial; }
    public void setReaderSerial(String readerSerial) { this.readerSerial = readerSerial; }
    public String getReaderId() { return readerId; }
    public String getReaderCode() { return readerCode; }
    public String getReaderModel() { return readerModel; }
    public String getNfcReaderId() { return nfcReaderId; }
    public String getTamperResistant() { return tamperResistant; }
    public String getTerminalIp() { return terminalIp; }
    public String getTerminalMac() { return terminalMac; }
    public String getAlliance() { return alliance; }
    public String getAccessId() { return accessId; }
    public void setAccessId(String accessId) { this.accessId = accessId; }
    public String getPresetHost() { return presetHost; }
    public List getPresetServers() { return presetServers; }
    public boolean isDecodeServerEnabled() { return decodeServerEnabled; }
    /**
     * Writes decodeServerEnabled, which isDecodeServerEnabled then returns.
     */
    public void setAutoDServer(boolean enabled) { this.decodeServerEnabled = enabled; }
    public boolean isWltPhoto() { return wltPhoto; }
    public void setWltPhoto(boolean wltPhoto) { this.wltPhoto = wltPhoto; }
    public void setDecryptPhoto(boolean decryptPhoto) { this.decryptPhoto = decryptPhoto; }
    public void setAuthorise(boolean authorise) { this.authorise = authorise; }
    public void setLocalAtAllowed(boolean allowed) { this.localAtAllowed = allowed; }
    public void setPassword(String password) { this.password = password; }
    public void setSignKey(String signKey) { this.signKey = signKey; }
    public void setAppName(String appName) { this.appName = appName; }
    public void setAppTag(String appTag) { this.appTag = appTag; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
    public void setDeviceTag(String deviceTag) { this.deviceTag = deviceTag; }
    public void setNetworkType(String networkType) { this.networkType = networkType; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setPhoneModel(String phoneModel) { this.phoneModel = phoneModel; }

    @Override
    public String toString() {
        // Uses title only when it has a non-space character; a title of "  " falls through to
        // name, which may be null.
        if (title != null && title.trim().length() != 0) return title;
        return name;
    }
}
