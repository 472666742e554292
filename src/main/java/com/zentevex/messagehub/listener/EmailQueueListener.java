/*
 * Consumes messages from the email queue. Each delivery is decoded as UTF-8 JSON into a
 * MessageDTO, validated and logged through MessageHandleService, sent via EmailSendService, and
 * then marked successful with the rendered content. Any exception along the way is logged and
 * recorded as push-log status 2 with the exception message. Every delivery is passed to basicAck
 * in the finally block, including ones that failed validation or threw, so failures are recorded
 * rather than retried here.
 */
package com.zentevex.messagehub.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.zentevex.messagehub.config.RabbitMQConfig;
import com.zentevex.messagehub.dto.MessageDTO;
import com.zentevex.messagehub.service.EmailSendService;
import com.zentevex.messagehub.service.impl.MessageHandleService;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
public class EmailQueueListener {

    private static final Logger log = LoggerFactory.getLogger(EmailQueueListener.class);

    private final EmailSendService emailSendService;
    private final MessageHandleService messageHandleService;
    private final ObjectMapper objectMapper;

    public EmailQueueListener(
        EmailSendService emailSendService,
        MessageHandleService messageHandleService,
        ObjectMapper objectMapper
    ) {
        this.emailSendService = emailSendService;
        this.messageHandleService = messageHandleService;
        this.objectMapper = objectMapper;
    }

    @RabbitListener(queues = RabbitMQConfig.EMAIL_QUEUE)
    public void handleEmailMessage(Message message, Channel channel) {
        // The id comes from the AMQP message properties, not the body, and keys the push log in
        // every later MessageHandleService call.
        String messageId = message.getMessageProperties().getMessageId();

        try {
            String messageBody = new String(message.getBody(), StandardCharsets.UTF_8);
            log.info("========================================");
            log.info("收到邮件消息");
            log.info("消息ID: {}", messageId);
            log.info("消息内容: {}", messageBody);
            log.info("========================================");

            MessageDTO messageDTO = objectMapper.readValue(messageBody, MessageDTO.class);

            // Returns false for a message that must not be sent. The early return still reaches
            // the finally block, so the delivery is acknowledged without being sent.
            boolean valid = messageHandleService.validateAndSaveLog(
                messageDTO,
                messageId,
                LocalDateTime.now()
            );

            if (!valid) {
                log.warn("邮件消息校验未通过，消息ID: {}", messageId);
                return;
            }

            String subject = buildSubject(messageDTO);
            String content = buildContent(messageDTO);

            // If sending throws, markSendSuccess is skipped and the catch records status 2
            // instead.
            emailSendService.sendEmail(
                messageDTO.getReceiver(),
                subject,
                content,
                messageDTO.getChannelId(),
                messageDTO.getSourceSystem()
            );

            // The content passed here is the same rendered text that was emailed, so the stored
            // record matches what the receiver got.
            messageHandleService.markSendSuccess(messageId, content);

            log.info("========================================");
            log.info("邮件消息处理完成");
            log.info("消息ID: {}", messageId);
            log.info("收件人: {}", messageDTO.getReceiver());
            log.info("主题: {}", subject);
            log.info("========================================");

        } catch (Exception exception) {
            log.error("处理邮件消息时发生异常，消息ID: {}", messageId, exception);
            messageHandleService.updatePushLogStatus(messageId, 2, exception.getMessage());
        } finally {
            acknowledge(message, channel);
        }
    }

    /**
     * With template code "T1" and msgType "NOTICE", the subject is "[T1] NOTICE"; a null or empty
     * template code leaves just the msgType.
     */
    private String buildSubject(MessageDTO messageDTO) {
        if (messageDTO.getTemplateCode() != null && !messageDTO.getTemplateCode().isEmpty()) {
            return "[" + messageDTO.getTemplateCode() + "] " + messageDTO.getMsgType();
        }
        return messageDTO.getMsgType();
    }

    /**
     * Renders the body from the template code and parameters through MessageHandleService, the
     * same renderer the SMS listener uses for its stored content.
     */
    private String buildContent(MessageDTO messageDTO) {
        return messageHandleService.buildFinalContent(
            messageDTO.getTemplateCode(),
            messageDTO.getTemplateParams()
        );
    }

    /**
     * Acknowledges only this delivery (multiple=false). An ack failure is logged and swallowed so
     * it cannot replace the outcome already recorded.
     */
    private void acknowledge(Message message, Channel channel) {
        try {
            long deliveryTag = message.getMessageProperties().getDeliveryTag();
            channel.basicAck(deliveryTag, false);
        } catch (Exception ackException) {
            log.error("邮件消息确认失败", ackException);
        }
    }
}
