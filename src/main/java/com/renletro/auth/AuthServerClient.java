/*
 * Obtains an auth token from a remote server and uses it to run reader authentication over a
 * device channel. fetchToken builds a signed JSON request, encrypts it with the key from
 * getAuthKey, posts it, decrypts the reply and caches it per reader status (0, 1 or 2) in the
 * tokenMode fields. It then copies the token, decode servers, sign key and extra data into the
 * ReaderConfig. authenticate sends an encrypted packet over a Channel; when the reader answers
 * CODE 1 after a cached token was used, it clears the cache and calls fetchToken before retrying.
 * The single enum instance holds the last ReaderConfig, which getAuthKey and clearToken read, so
 * fetchToken must have stored one before they run.
 */
package com.renletro.auth;

import com.renletro.channel.Channel;
import com.renletro.util.HexUtils;
import com.renletro.crypto.CryptoUtil;
import com.renletro.nfc.Reader;
import com.renletro.packet.ApduPacket;
import com.renletro.readerlog.LogSwitch;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance whose fields are shared by every caller of fetchToken and authenticate.
 */
public enum AuthServerClient {
    INSTANCE;
    public final String salt = "SALT_PLACEHOLDER";

    public static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    public static Map hostMap =new HashMap<Object,Object>();
    public static String authPath;

    /**
     * tokenMode1, tokenMode2 and tokenMode0 hold the last decrypted server reply for reader status
     * 1, 2 and 0; an empty string means nothing is cached, which makes fetchToken contact the
     * server.
     */
    public String tokenMode1 = "";
    public String tokenMode2 = "";
    public String tokenMode0 = "";

    /**
     * Last config passed to fetchToken; getAuthKey and clearToken read this field, so they throw a
     * null pointer exception until fetchToken has stored a config.
     */
    public ReaderConfig request;

    /**
     * Fallback key that getAuthKey hex-encodes when the stored token has no usable auth_key.
     */
    public byte[] authServerKey;

    /**
     * True when the last fetchToken reached the server, false when it reused a reply it already
     * had; authenticate refetches on CODE 1 only in the false case.
     */
    public boolean authChecked;
    /**
     * When set, fetchToken ignores any cached reply and contacts the server; it is reset after one
     * use, and also whenever readAuthToken returns a value.
     */
    public boolean forceRefresh;

    static {
        hostMap.put("auth-server.example", "");
        authPath = "/api/sdk/v2/auth";
    }

    AuthServerClient() {
        authChecked = false;
        forceRefresh = false;
        authServerKey = new Reader().getAuthServerKey();
    }

    /**
     * Reads exactly the first 16 bytes, so b needs at least that many; a 16-byte MD5 digest yields
     * 32 lowercase characters, e.g. byte 0xA3 gives 'a' then '3'.
     */
    public static char[] toHex(byte[] b) {
        char[] cas = new char[32];
        for (int nIndex = 0; nIndex < 32; nIndex += 2) {
            // The mask after the shift drops sign extension: 0xA3 becomes int -93, and (-93 >>> 4)
            // & 0xF is 10.
            int nTemp = b[nIndex / 2] >>> 4 & 0xF;
            cas[nIndex] = HEX_DIGITS[nTemp];
            nTemp = b[nIndex / 2] & 0xF;
            cas[nIndex + 1] = HEX_DIGITS[nTemp];

        }
        return cas;
    }

    /**
     * Returns 0 on success, or the server's non-zero result code. It returns -10401 for an empty
     * app key or secret, -10402 when a fetch is needed for status -99, and -10007 when the reply
     * is empty or any step throws.
     */
    public synchronized int fetchToken(ReaderConfig request){
        int rt = -1;
        try {
            String readername = "";
            Logger.info("AuthServerClient", request.getStatus() + "");
            Logger.info("AuthServerClient", "getToken start");
            if (ValueUtil.isEmpty2(request.getLabel())) {
                Logger.error("AuthServerClient", "appKey null");
                return -10401;
            }
            if (ValueUtil.isEmpty2(request.getSecret())) {
                Logger.error("AuthServerClient", "appSecret null");
                return -10401;
            }
            // Stored before getAuthKey runs below, because getAuthKey reads this.request rather
            // than the parameter.
            this.request = request;
            String json = this.request.readAuthToken();
            if (json != null) {
                this.forceRefresh = false;
            } else if (request.getStatus() == 2) {
                json = tokenMode2;
            } else if (request.getStatus() == 0) {
                json = tokenMode0;
            } else if (request.getStatus() == 1) {
                json = tokenMode1;
            }
            // Fetch when forced or when no reply is at hand; otherwise the stored or cached reply
            // is parsed below and authChecked is cleared.
            if (this.forceRefresh == true ||
                    ValueUtil.isEmpty2(json)) {
                this.forceRefresh = false;
                this.authChecked = true;
                // The reader identity that is sent and signed is the boot tag for status 0 and the
                // reader serial otherwise.
                if (request.getStatus() == 0) {
                    readername = request.getBootTag();
                } else if (request.getStatus() == -99) {
                    return -10402;
                } else {
                    readername = request.getReaderSerial();
                }

                JSONObject authReq = new JSONObject();
                authReq.put("reader_serial", readername);
                authReq.put("app_id", request.getApiUrl());
                authReq.put("reader_code", request.getReaderCode());
                authReq.put("reader_type", request.getStatus());
                authReq.put("reader_model", request.getReaderModel());
                authReq.put("terminal", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                authReq.put("terminal_version", android.os.Build.VERSION.RELEASE);
                authReq.put("sdk_version", request.getSdkVersion());
                authReq.put("app_key", request.getLabel());
                authReq.put("busi_serial", request.getSn());
                authReq.put("busi_data", request.getRequestJson());
                authReq.put("terminal_serial", request.getSignature());
                authReq.put("tamper_resistant", request.getTamperResistant());
                authReq.put("factory_code", request.getServer());
                authReq.put("auth_type", request.getRetryCount());
                authReq.put("nfc_reader_id", request.getNfcReaderId());

                // additional_data is sent only for the MPOS model, and only when extra JSON
                // exists.
                if (request.getReaderModel().equals("MPOS")) {
                    if (request.getExtraJson() != null) {
                        authReq.put("additional_data", request.getExtraJson());
                    }
                }

                authReq.put("platform", 1);

                // The comma-separated IMEI string becomes a JSON array, e.g. "a,b" gives ["a","b"]
                // and "" gives [""]; a null string throws, and an empty array is sent instead.
                try {
                    String imeistr = request.getImei();
                    JSONArray imei = new JSONArray();
                    String[] ims = imeistr.split(",");
                    if(ims.length > 0){
                        for (int i = 0; i < ims.length; i++) {
                            imei.put(i,ims[i]);
                        }
                    }
                    authReq.put("terminal_imei", imei);
                } catch (Exception e) {
                    Logger.warn("AuthServerClient", "终端设备信息imei err", e);
                    authReq.put("terminal_imei",new JSONArray());
                }

                // For each optional field, any exception from its getter sends an empty string
                // instead of failing the whole request.
                try {
                    authReq.put("terminal_ip", request.getTerminalIp());
                } catch (Exception e) {
                    authReq.put("terminal_ip", "");
                }

                try {
                    authReq.put("terminal_mac", request.getTerminalMac());
                } catch (Exception e) {
                    authReq.put("terminal_mac", "");
                }

                try {
                    authReq.put("terminal_meid", request.getSalt());
                } catch (Exception e) {
                    authReq.put("terminal_meid", "");
                }

                try {
                    authReq.put("app_name",request.getSessionKey());
                } catch (Exception e) {
                    authReq.put("app_name", "");
                }

                // Gives a 17-character timestamp with milliseconds; sign appends it to the
                // 32-character MD5 hex, so the signature is 49 characters.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

                Date date = new Date();
                String dateStr = dateFormat.format(date);
                // The signed reader info is identity, terminal signature and status concatenated,
                // e.g. "R1" + "T9" + 1 gives "R1T91".
                String sign = sign(request.getLabel(), request.getSecret(), readername+request.getSignature()+request.getStatus(), dateStr);

                authReq.put("signature",sign);

                String reqString = authReq.toString(); // 请求包json格式

                Logger.debug("AuthServerClient", "reqString:" + reqString);
                // Request encryption and reply decryption both call getAuthKey, so they use the
                // same key unless the stored token changes in between.
                String reqEncString = CryptoUtil.encrypt(reqString, getAuthKey()); // 加密请求

                Logger.debug("AuthServerClient", "reqEncString:" + reqEncString);

                // The ciphertext is URL-encoded as UTF-8 before it is posted to authPath.
                String enc = URLEncoder.encode(reqEncString,"UTF-8");

                Logger.trace("req iden s...");
                String responseEncString = DeviceInfo.INSTANCE.request("https", authPath, enc).getBody();
                Logger.trace("rsp iden r...");
                // An empty reply drops the cached token for this status, so the next call fetches
                // again.
                if (ValueUtil.isEmpty2(responseEncString)) {
                    Logger.info("rsp iden null");
                    clearToken();
                    return -10007;
                }

                Logger.debug("AuthServerClient", "responEncodeStr:" + responseEncString);

                json = CryptoUtil.decrypt(responseEncString, getAuthKey());

                Logger.debug("AuthServerClient", "responStr received");

                // Caches the raw decrypted reply even when its result is non-zero; clearToken
                // further down removes it in that case.
                if (request.getStatus() == 2) {
                    tokenMode2 = json;
                } else if (request.getStatus() == 0) {
                    tokenMode0 = json;
                } else if (request.getStatus() == 1) {
                    tokenMode1 = json;
                }

            } else {
                this.authChecked = false;
            }

            Logger.info("AuthServerClient", "got Token");
            // A reply that is not JSON, or that lacks an integer result, throws and takes the
            // -10007 path.
            JSONObject obj = new JSONObject(json);
            int resultcode = obj.getInt("result");
            rt = resultcode;
            if (resultcode == 0) {
                String token = "";
                try {
                    token = obj.getString("token");
                } catch (JSONException e) {
                    Logger.info("Auth", "No value for AUTHTOKEN");
                }
                // A missing token or DECODE_ID sets an empty string on the config rather than
                // keeping the previous value.
                request.setToken(token);
                String decodeId = "";
                try {
                    decodeId = obj.getString("DECODE_ID");
                } catch (JSONException e) {
                    Logger.debug("Auth", "No value for DECODEID");
                }
                request.setAccessId(decodeId);
                // Old listeners are cleared only when the reply carries a non-empty decode_servers
                // array; otherwise nothing is cleared or added.
                if (request.isDecodeServerEnabled()){
                    JSONArray servers = null;
                    try {
                        servers = obj.getJSONArray("decode_servers");
                        if(servers != null && servers.length()>0) {
                            request.clearListeners();
                            Logger.debug("AuthServerClient", "clear servers temp");
                        }
                    } catch (JSONException e) {
                        Logger.info("Auth", "No value for DECODESERVERS");
                    }
                    List<String> decodelist = new ArrayList<String>();
                    if (servers != null) {
                        for(int index = 0;index < servers.length();index++){
                            decodelist.add(servers.get(index).toString());
                        }
                    }
                    storeDecodeServers(decodelist, this.request);
                }
                try {
                    // Reader logging is switched on only when READER_LOG equals 1; any other
                    // value, or a missing key, switches it off.
                    int temp = obj.getInt("READER_LOG");
                    if(temp == 1) {
                        LogSwitch.INSTANCSE.enabled = true;
                        LogSwitch.INSTANCSE.start();
                    } else {
                        LogSwitch.INSTANCSE.enabled = false;
                        LogSwitch.INSTANCSE.stop();
                    }
                } catch (JSONException e) {
                    Logger.debug("Auth", "No value for READERLOG");
                    LogSwitch.INSTANCSE.enabled = false;
                    LogSwitch.INSTANCSE.stop();
                }
                String signkey = "";
                try {
                    signkey = obj.getString("SIGN_KEY");
                } catch (JSONException e) {
                    Logger.debug("Auth", "No value for SIGNKEY");
                }
                if (signkey == null || signkey.equals(""))
                    signkey = "";
                request.setSignKey(signkey);
                JSONObject additionalData = null;
                try {
                    // additional_data must be a string holding JSON; when it is absent or
                    // unparsable, the config keeps its previous extra JSON.
                    additionalData = new JSONObject(obj.getString("additional_data"));
                    request.setExtraJson(additionalData);
                } catch (JSONException e) {
                    Logger.info("Auth", "No value for ADDITIONAL_DATA");
                }
                return 0;
            }
            // For a non-zero result, the cached reply is dropped, MESSAGE is logged, and the
            // server code is returned through rt.
            clearToken();
            try {
                String errMsg = obj.getString("MESSAGE");
                Logger.info("Auth", errMsg);
            } catch (JSONException e) {
                Logger.info("Auth", "No value for MESSAGE");
            }

        } catch (Exception e) {
            Logger.warn("AuthServerClient", "getIdentityFromServerV2 err",e);
            clearToken();
            return -10007;
        } finally {
            Logger.info("AuthServerClient", "getToken end");

        }
        return rt;
    }

    /**
     * Makes at most two attempts. Returns the reader's CODE, a fetchToken error code, or -10009
     * when the reply is null, an exception occurs, or both attempts end in a successful refetch.
     */
    public int authenticate(Channel channel,final ReaderConfig request) throws JSONException {

        int tryAuthCount = 2;

        for (int tag = 0; tag < tryAuthCount; tag++) {
            Logger.info("AuthServerClient", "auth start");

            JSONObject myAuthRequest = new JSONObject();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            Date date = new Date();
            String time = dateFormat.format(date);

            //增加扩展信息 AUTH_TOKEN
            if(request.getChannel()!=null&&!request.getChannel().equals(""))
                myAuthRequest.put("AUTH_TOKEN", request.getChannel());
            // 根据oc状态设定authcode值
            String authCode = "";
            // Uses the same identity rule as fetchToken: boot tag for status 0, reader serial
            // otherwise.
            if (request.getStatus() == 0) {
                authCode = request.getBootTag();
            } else {
                authCode = request.getReaderSerial();
            }
            myAuthRequest.put("APP_ID", request.getApiUrl());
            myAuthRequest.put("READER_TYPE", request.getStatus());
            myAuthRequest.put("READER_SERIAL", authCode);
            myAuthRequest.put("READER_MODEL", request.getReaderModel());
            myAuthRequest.put("READER_CODE", request.getReaderCode());
            myAuthRequest.put("TERMINAL_SERIAL", request.getSignature());

            String terminalStr = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            myAuthRequest.put("TERMINAL", terminalStr);
            String terminalVersionStr = android.os.Build.VERSION.RELEASE;
            if (terminalVersionStr == null)
                terminalVersionStr = "";
            myAuthRequest.put("TERMINAL_VERSION", terminalVersionStr);
            myAuthRequest.put("BUSI_SERIAL", request.getSn());
            myAuthRequest.put("BUSI_DATA", request.getRequestJson());
            myAuthRequest.put("SDK_VERSION", request.getSdkVersion());
            myAuthRequest.put("ACCESS_ID", request.getAccessId());
            myAuthRequest.put("AUTH_CODE", request.getCardNo());
            myAuthRequest.put("TERMINAL_SN", request.getSignature());
            myAuthRequest.put("TIMESTAMP", time);
            myAuthRequest.put("ADDITIONAL_DATA", request.getExtraJson());
            if(request.isWltPhoto()){
                myAuthRequest.put("PHOTO_FORMAT", "wlt");
            }

            Logger.debug("AuthServerClient", myAuthRequest.toString());

            try {
                byte[] sendBytes = null;
                // With no access ID, the packet is sent with null data instead of the encrypted
                // request.
                if (request.getAccessId() != null && !request.getAccessId().equals("")) {
                    String BUSI_DATA = CryptoUtil.encrypt(myAuthRequest.toString(), getAuthKey());
                    sendBytes = BUSI_DATA.getBytes("UTF-8");
                }
                ApduPacket req = new ApduPacket();
                req.setCommand((byte)0xC1);
                req.setData(sendBytes);
                Logger.trace("connected s..");
                channel.send(req);
                Logger.trace("star auth s..");
                ApduPacket resp = channel.receive();
                Logger.trace("end auth s..");
                // A null reply ends authentication at once with -10009, without a retry.
                if(resp==null){
                    return -10009;
                }
                Logger.debug("AuthServerClient", HexUtils.toHexString(resp.toBytes(), 0, 0, resp.toBytes().length));
                // 数据解密
                String AUTH_DATA = CryptoUtil.decrypt(new String(resp.getData()), getAuthKey());
                //认证结果
                JSONObject myAuthResult = new JSONObject(AUTH_DATA);
                int code = myAuthResult.getInt("CODE");
                // CODE 1 drops the cached reply, and a refetch happens only if the token came from
                // cache. Example: a cached token gets CODE 1; fetchToken returns 0 and sets
                // authChecked true; the second attempt gets CODE 1 again and 1 is returned.
                if (code == 1) {
                    clearToken();
                    if (this.authChecked == false) {
                        // Refetches with the stored config, not the request parameter; any
                        // non-zero result is returned as the final code.
                        code = fetchToken(this.request);
                        if (code == 0) {
                            continue;
                        }
                    }

                }
                return code;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return -10009;
    }

    /**
     * Hashes str in the platform default encoding and returns 32 lowercase hex characters, or null
     * if anything throws, such as a null str.
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] b = md.digest();
            return String.valueOf(toHex(b));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hashes appKey + appSecret + dateStr + readAppinfo with MD5, then appends dateStr unhashed to
     * the hex digest.
     */
    public final String sign(String appKey, String appSecret, String readAppinfo, String dateStr) {
        try {
            String str = appKey + appSecret + dateStr + readAppinfo;
            String md5str = md5(str) + dateStr;
            Logger.debug("AuthServerClient", "md5Str:" + md5str);
            return md5str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void storeDecodeServers(List<String> decodeServersAry, ReaderConfig request) {
        ServerAddress temp;
        String tempAddress;
        int tempPort;
        if (decodeServersAry != null && decodeServersAry.size() > 0)
        {
            for (int i = 0; i < decodeServersAry.size(); i++)
            {
                tempAddress = decodeServersAry.get(i).toString();
                tempAddress= tempAddress.split(":")[0];
                tempPort = Integer.valueOf(decodeServersAry.get(i).toString().split(":")[1]);
                temp = new ServerAddress().setHost(tempAddress).setPort(tempPort);
                request.addListener(temp);
            }
        }
    }

    /**
     * Prefers the auth_key field of the stored token JSON. Falls back to the hex form of
     * authServerKey when there is no stored token, it is not JSON, or it lacks auth_key.
     */
    public String getAuthKey(){
        String keyIdentity = this.request.readAuthToken();
        if(keyIdentity != null){
            try {
                JSONObject jobj = new JSONObject(keyIdentity);
                String nkey = jobj.getString("auth_key");
                return nkey;
            } catch (JSONException e) {
                Logger.info("AuthServerClient", "get so key");
                return HexUtils.toHexString(this.authServerKey, 0, 0, this.authServerKey.length);
            }
        } else {
            return HexUtils.toHexString(this.authServerKey, 0, 0, this.authServerKey.length);
        }

    }

    /**
     * Empties the cache slot for this.request's status; other statuses have no slot, so nothing
     * changes for them.
     */
    public final void clearToken() {
        if (request.getStatus() == 2) {
            tokenMode2 = "";
        } else if (request.getStatus() == 0) {
            tokenMode0 = "";
        } else if (request.getStatus() == 1) {
            tokenMode1 = "";
        }
    }


}
