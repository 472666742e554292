/*
 * Contract for an email backend, picked by provider code through supports, that checks a channel
 * config, sends one message and reports connection health.
 */
package com.zentevex.messagehub.service.channel.email;

import com.zentevex.messagehub.model.ChannelHealthCheckResult;
import com.zentevex.messagehub.model.ManagedChannelConfig;

/**
 * 邮件 Provider 抽象
 */
public interface EmailChannelProvider {

    boolean supports(String providerCode);

    void validate(ManagedChannelConfig channelConfig);

    void send(ManagedChannelConfig channelConfig, String to, String subject, String content);

    ChannelHealthCheckResult checkHealth(ManagedChannelConfig channelConfig);
}
