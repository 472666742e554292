/*
 * Stands in for a real SMS vendor during development. It answers to the MOCK_SMS provider code. It
 * refuses to validate or send outside the development environment, as reported by
 * ChannelEnvironmentService. On send it only logs the receiver, template code, content and
 * parameters, then returns a fixed success result. Health checks use the same environment test but
 * report unhealthy instead of throwing.
 */
package com.zentevex.messagehub.service.channel.sms;

import com.zentevex.messagehub.enums.ChannelProviderCodeEnum;
import com.zentevex.messagehub.model.ChannelHealthCheckResult;
import com.zentevex.messagehub.model.ManagedChannelConfig;
import com.zentevex.messagehub.model.SmsDispatchRequest;
import com.zentevex.messagehub.model.SmsSendResult;
import com.zentevex.messagehub.service.channel.ChannelEnvironmentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Mock 短信通道提供器。
 *
 * 仅用于开发环境验证短信模板与测试发送链路，不调用真实供应商接口。
 */
@Service
public class MockSmsChannelProvider implements SmsChannelProvider {

    private static final Logger log = LoggerFactory.getLogger(MockSmsChannelProvider.class);

    private final ChannelEnvironmentService environmentService;

    public MockSmsChannelProvider(ChannelEnvironmentService environmentService) {
        this.environmentService = environmentService;
    }

    @Override
    public boolean supports(String providerCode) {
        // Case-insensitive match, so a null provider code simply yields false.
        return ChannelProviderCodeEnum.MOCK_SMS.getCode().equalsIgnoreCase(providerCode);
    }

    @Override
    public void validate(ManagedChannelConfig channelConfig) {
        if (!environmentService.isDevelopmentEnvironment()) {
            throw new IllegalArgumentException("Mock 短信通道仅允许在开发环境使用");
        }
    }

    @Override
    public SmsSendResult send(ManagedChannelConfig channelConfig, SmsDispatchRequest request) {
        // send goes through validate first, so outside development it throws
        // IllegalArgumentException before anything is logged.
        validate(channelConfig);
        log.info("[MockSms] receiver={}, templateCode={}, content={}, params={}",
                request.getReceiver(), request.getTemplateCode(), request.getContent(), request.getTemplateParams());
        SmsSendResult result = new SmsSendResult();
        result.setMessage("Mock 短信发送成功");
        // The request id is the current epoch milliseconds with a MOCK- prefix, so two sends in
        // the same millisecond get the same id.
        result.setRequestId("MOCK-" + System.currentTimeMillis());
        return result;
    }

    @Override
    public ChannelHealthCheckResult checkHealth(ManagedChannelConfig channelConfig) {
        if (!environmentService.isDevelopmentEnvironment()) {
            return ChannelHealthCheckResult.unhealthy("当前环境不是开发环境，Mock 短信通道不可用");
        }
        return ChannelHealthCheckResult.healthy("开发环境 Mock 短信通道可用");
    }
}
