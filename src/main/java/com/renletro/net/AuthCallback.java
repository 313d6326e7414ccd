package com.renletro.net;

import com.renletro.channel.Channel;
import com.renletro.protocol.AuthResult;

/**
 * Asked to authorize a reader's channel; answers the auth server's result code.
 */
public interface AuthCallback {
    int onAuthorize(Channel channel, AuthResult authResult);
}
