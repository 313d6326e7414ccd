/*
 * Answers authorization callbacks by running the token-server authentication over the given
 * channel with the stored config. onAuthorize ignores its AuthResult and delegates to authorize,
 * which logs any exception's message and returns -10009.
 */
package com.renletro.auth;

import com.renletro.net.AuthCallback;
import com.renletro.channel.Channel;
import com.renletro.protocol.AuthResult;

public class ReaderAuthorizer implements AuthCallback {
    public ReaderConfig settings;
    public ServerAddress userInfo;

    public int authorize(Channel channel){

        try {
            return AuthServerClient.INSTANCE.authenticate(channel, settings);
        } catch (Exception e) {
            Logger.info("authorize",e.getMessage());
        }

        return -10009;
    }

    @Override
    public int onAuthorize(Channel channel, AuthResult authResult) {
        return authorize(channel);
    }

    public ReaderAuthorizer(ReaderConfig config,ServerAddress ui) {
        settings =config;
        userInfo =ui;
    }
}
