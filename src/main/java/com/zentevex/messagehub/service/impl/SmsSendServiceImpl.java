/*
 * Sends one SMS by copying the receiver, template code, channel id, source system and template
 * params from the message into a dispatch request and passing it to MessageChannelService. A
 * successful send is logged. Any exception is logged and rethrown as a RuntimeException whose
 * message carries the original cause text.
 */
package com.zentevex.messagehub.service.impl;

import com.zentevex.messagehub.dto.SmsMessageDTO;
import com.zentevex.messagehub.model.SmsDispatchRequest;
import com.zentevex.messagehub.service.SmsSendService;
import com.zentevex.messagehub.service.channel.MessageChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 短信发送服务实现类
 */
@Service
public class SmsSendServiceImpl implements SmsSendService {

    private static final Logger logger = LoggerFactory.getLogger(SmsSendServiceImpl.class);

    private final MessageChannelService messageChannelService;

    public SmsSendServiceImpl(MessageChannelService messageChannelService) {
        this.messageChannelService = messageChannelService;
    }

    @Override
    public void sendSms(SmsMessageDTO smsMessage) {
        // The whole copy and send runs inside the try, so a failure while building the request is
        // reported the same way as a channel failure.
        try {
            SmsDispatchRequest dispatchRequest = new SmsDispatchRequest();
            dispatchRequest.setReceiver(smsMessage.getReceiver());
            dispatchRequest.setTemplateCode(smsMessage.getTemplateCode());
            dispatchRequest.setChannelId(smsMessage.getChannelId());
            dispatchRequest.setSourceSystem(smsMessage.getSourceSystem());
            dispatchRequest.setTemplateParams(smsMessage.getTemplateParams());
            messageChannelService.sendSms(dispatchRequest);
            logger.info("短信发送成功，模板: {}, 手机号: {}", smsMessage.getTemplateCode(), smsMessage.getReceiver());
        } catch (Exception e) {
            logger.error("短信发送失败: {}", e.getMessage(), e);
            // Wrapping keeps the original exception as the cause, so callers see only an unchecked
            // exception whatever the channel threw.
            throw new RuntimeException("短信发送失败: " + e.getMessage(), e);
        }
    }
}
