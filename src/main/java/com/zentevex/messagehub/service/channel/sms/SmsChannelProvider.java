/*
 * Contract for each SMS vendor implementation: supports picks an implementation by provider code,
 * validate checks a channel config, send dispatches one request and returns the vendor's result,
 * and checkHealth reports reachability without sending.
 */
package com.zentevex.messagehub.service.channel.sms;

import com.zentevex.messagehub.model.ChannelHealthCheckResult;
import com.zentevex.messagehub.model.ManagedChannelConfig;
import com.zentevex.messagehub.model.SmsDispatchRequest;
import com.zentevex.messagehub.model.SmsSendResult;

/**
 * 短信通道提供器。
 *
 * 通过策略模式隔离不同短信供应商的调用方式。
 */
public interface SmsChannelProvider {

    boolean supports(String providerCode);

    void validate(ManagedChannelConfig channelConfig);

    SmsSendResult send(ManagedChannelConfig channelConfig, SmsDispatchRequest request);

    ChannelHealthCheckResult checkHealth(ManagedChannelConfig channelConfig);
}
