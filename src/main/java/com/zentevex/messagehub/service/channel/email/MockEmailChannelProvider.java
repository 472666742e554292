/*
 * Email provider that sends nothing and only writes each message to the log, and only while
 * ChannelEnvironmentService reports a development environment. validate, send and checkHealth each
 * run that check on every call, so changing the active profiles turns the channel on or off at
 * once.
 */
package com.zentevex.messagehub.service.channel.email;

import com.zentevex.messagehub.enums.ChannelProviderCodeEnum;
import com.zentevex.messagehub.model.ChannelHealthCheckResult;
import com.zentevex.messagehub.model.ManagedChannelConfig;
import com.zentevex.messagehub.service.channel.ChannelEnvironmentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 开发环境 Mock 邮件 Provider
 */
@Service
public class MockEmailChannelProvider implements EmailChannelProvider {

    private static final Logger log = LoggerFactory.getLogger(MockEmailChannelProvider.class);
    private final ChannelEnvironmentService environmentService;

    public MockEmailChannelProvider(ChannelEnvironmentService environmentService) {
        this.environmentService = environmentService;
    }

    @Override
    public boolean supports(String providerCode) {
        // The match ignores case, and a null provider code gives false.
        return ChannelProviderCodeEnum.MOCK_EMAIL.getCode().equalsIgnoreCase(providerCode);
    }

    @Override
    public void validate(ManagedChannelConfig channelConfig) {
        // The contents of the channel config are not inspected; only the environment decides.
        if (!environmentService.isDevelopmentEnvironment()) {
            throw new IllegalArgumentException("Mock 邮件通道仅允许在开发环境使用");
        }
    }

    @Override
    public void send(ManagedChannelConfig channelConfig, String to, String subject, String content) {
        validate(channelConfig);
        // Recipient, subject and full body all go to the info log.
        log.info("[MockEmail] to={}, subject={}, content={}", to, subject, content);
    }

    @Override
    public ChannelHealthCheckResult checkHealth(ManagedChannelConfig channelConfig) {
        if (!environmentService.isDevelopmentEnvironment()) {
            // Reports the channel as unavailable with a result instead of throwing, unlike
            // validate.
            return ChannelHealthCheckResult.unhealthy("当前环境不是开发环境，Mock 邮件通道不可用");
        }
        return ChannelHealthCheckResult.healthy("开发环境 Mock 邮件通道可用");
    }
}
