/*
 * Consumes SMS messages from the SMS queue with the same flow as the email listener: it decodes
 * the UTF-8 JSON body into an SmsMessageDTO, validates and logs it, sends it through
 * SmsSendService, then marks it successful. Unlike the email path, the whole DTO goes to the
 * sender, and the stored content is rendered only after sending succeeds. Exceptions become
 * push-log status 2 with the exception message, and each delivery is acknowledged in finally
 * regardless of outcome.
 */
package com.zentevex.messagehub.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.zentevex.messagehub.config.RabbitMQConfig;
import com.zentevex.messagehub.dto.SmsMessageDTO;
import com.zentevex.messagehub.service.SmsSendService;
import com.zentevex.messagehub.service.impl.MessageHandleService;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
public class SmsQueueListener {

    private static final Logger logger = LoggerFactory.getLogger(SmsQueueListener.class);

    private final ObjectMapper objectMapper;
    private final SmsSendService smsSendService;
    private final MessageHandleService messageHandleService;

    public SmsQueueListener(ObjectMapper objectMapper, 
                          SmsSendService smsSendService,
                          MessageHandleService messageHandleService) {
        this.objectMapper = objectMapper;
        this.smsSendService = smsSendService;
        this.messageHandleService = messageHandleService;
    }

    @RabbitListener(queues = RabbitMQConfig.SMS_QUEUE)
    public void handleSmsMessage(Message message, Channel channel) {
        String messageId = message.getMessageProperties().getMessageId();
        // Taken before the body is parsed, so the logged send time is when the delivery arrived,
        // not when validation ran.
        LocalDateTime sendTime = LocalDateTime.now();
        
        try {
            String messageBody = new String(message.getBody(), StandardCharsets.UTF_8);
            
            logger.info("========================================");
            logger.info("收到短信消息");
            logger.info("消息ID: {}", messageId);
            logger.info("消息内容: {}", messageBody);
            logger.info("========================================");

            SmsMessageDTO smsMessageDTO = objectMapper.readValue(messageBody, SmsMessageDTO.class);
            
            // An invalid message returns early but still passes through finally, so it is
            // acknowledged and never sent.
            boolean valid = messageHandleService.validateAndSaveLog(smsMessageDTO, messageId, sendTime);
            
            if (!valid) {
                logger.warn("短信消息校验未通过，messageId: {}", messageId);
                return;
            }

            // If sendSms throws, the content below is never built and the push log is marked
            // failed instead of successful.
            smsSendService.sendSms(smsMessageDTO);
            
            // Built after sending from the same template code and parameters, so the success
            // record holds the rendered text rather than the raw template.
            String finalContent = messageHandleService.buildFinalContent(
                smsMessageDTO.getTemplateCode(), 
                smsMessageDTO.getTemplateParams()
            );
            messageHandleService.markSendSuccess(messageId, finalContent);

            logger.info("========================================");
            logger.info("短信消息处理完成");
            logger.info("消息ID: {}", messageId);
            logger.info("手机号: {}", smsMessageDTO.getReceiver());
            logger.info("发送方式: {}", smsMessageDTO.getSendMethod());
            logger.info("========================================");

        } catch (Exception exception) {
            logger.error("处理短信消息时发生异常，消息ID: {}", messageId, exception);
            // Status 2 marks the failure; the exception message is stored as the reason, and it
            // may be null for exceptions without one.
            messageHandleService.updatePushLogStatus(messageId, 2, exception.getMessage());
        } finally {
            acknowledge(message, channel);
        }
    }

    /**
     * Single-message ack (multiple=false); an ack error is only logged, because the push log
     * already records the result.
     */
    private void acknowledge(Message message, Channel channel) {
        try {
            long deliveryTag = message.getMessageProperties().getDeliveryTag();
            channel.basicAck(deliveryTag, false);
        } catch (Exception ackException) {
            logger.error("短信消息确认失败", ackException);
        }
    }
}
