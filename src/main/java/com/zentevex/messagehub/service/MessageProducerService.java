/*
 * Publishes channel messages to the RabbitMQ exchange named by RabbitMQConfig.MESSAGE_EXCHANGE.
 * Every send method runs the same steps: it stamps a fresh UUID into the DTO, serializes the DTO
 * to JSON, wraps the UTF-8 bytes in an AMQP message whose message id is that UUID, and sends it
 * with routing key "<channel>.<lowercased msgType>". Four methods hard-code the channel prefix,
 * while sendMessage derives it from the DTO's channelType. Every failure inside a send is logged
 * and rethrown as a RuntimeException that keeps the cause.
 */
package com.zentevex.messagehub.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentevex.messagehub.config.RabbitMQConfig;
import com.zentevex.messagehub.dto.MessageDTO;
import com.zentevex.messagehub.dto.SmsMessageDTO;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息推送服务
 */
@Service
public class MessageProducerService {
    
    private static final Logger log = LoggerFactory.getLogger(MessageProducerService.class);
    
    /**
     * Field-injected by Spring, so the bean must be created by the container for sends to work.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;
    
    /**
     * The Spring-supplied Jackson mapper, so that bean's settings decide how the DTO fields appear
     * in the message body.
     */
    @Autowired
    private ObjectMapper objectMapper;
    
    
    
    /**
     * 发送短信消息
     * @param messageDTO 短信消息参数
     */
    public void sendSmsMessage(SmsMessageDTO messageDTO) {
        // The try block covers ID stamping, serialization, routing-key building and the send, so a
        // failure at any of these steps takes the same catch path.
        try {
            // 生成消息唯一ID
            String messageId = UUID.randomUUID().toString();
            // The ID is set before serialization, so the JSON body carries the same value as the
            // AMQP message id set below.
            messageDTO.setUniqueId(messageId);
            
            // 转换为JSON
            String messageBody = objectMapper.writeValueAsString(messageDTO);
            
            // 构建消息
            Message message = MessageBuilder.withBody(messageBody.getBytes(StandardCharsets.UTF_8))
                    .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                    .setMessageId(messageId)
                    .setTimestamp(new java.util.Date())
                    .build();
            
            // 发送到消息交换机，使用动态路由键
            String routingKey = "sms." + messageDTO.getMsgType().toLowerCase();
            // A msgType of "VERIFY" gives routing key "sms.verify". A null msgType throws
            // NullPointerException above, which the catch wraps.
            rabbitTemplate.send(RabbitMQConfig.MESSAGE_EXCHANGE, routingKey, message);
            
            // Logged only after send returns without throwing.
            log.info("短信消息已发送到队列，消息ID: {}, 手机号: {}, 消息类型: {}", 
                messageId, messageDTO.getReceiver(), messageDTO.getMsgType());
            
        } catch (Exception e) {
            // The stack trace is logged here even though the exception is rethrown, so callers
            // that also log will record it twice.
            log.error("发送短信消息失败", e);
            // The cause is kept, and its message is added to the text after the colon.
            throw new RuntimeException("发送短信消息失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 发送邮件消息
     * @param messageDTO 消息参数
     */
    public void sendEmailMessage(MessageDTO messageDTO) {
        // Same flow as sendSmsMessage, but it takes the general MessageDTO.
        try {
            // 生成消息唯一ID
            String messageId = UUID.randomUUID().toString();
            // The caller's DTO is changed in place, so after the call it holds the generated ID.
            messageDTO.setUniqueId(messageId);
            
            // 转换为JSON
            String messageBody = objectMapper.writeValueAsString(messageDTO);
            
            // 构建消息
            Message message = MessageBuilder.withBody(messageBody.getBytes(StandardCharsets.UTF_8))
                    .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                    .setMessageId(messageId)
                    .setTimestamp(new java.util.Date())
                    .build();
            
            // 发送到消息交换机，使用动态路由键
            String routingKey = "email." + messageDTO.getMsgType().toLowerCase();
            // Same pattern as SMS with the "email." prefix. The body is UTF-8, as the listeners
            // decode it.
            rabbitTemplate.send(RabbitMQConfig.MESSAGE_EXCHANGE, routingKey, message);
            
            // The receiver address is written to the info log.
            log.info("邮件消息已发送到队列，消息ID: {}, 收件人: {}, 消息类型: {}", 
                messageId, messageDTO.getReceiver(), messageDTO.getMsgType());
            
        } catch (Exception e) {
            log.error("发送邮件消息失败", e);
            // Callers must handle the unchecked exception. Here, a serialization error and a
            // broker error look the same.
            throw new RuntimeException("发送邮件消息失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 发送微信消息
     * @param messageDTO 消息参数
     */
    public void sendWeChatMessage(MessageDTO messageDTO) {
        // Same steps as the email flow, using the "wechat." prefix.
        try {
            // 生成消息唯一ID
            String messageId = UUID.randomUUID().toString();
            // Overwrites any uniqueId the caller had already set.
            messageDTO.setUniqueId(messageId);
            
            // 转换为JSON
            String messageBody = objectMapper.writeValueAsString(messageDTO);
            
            // 构建消息
            Message message = MessageBuilder.withBody(messageBody.getBytes(StandardCharsets.UTF_8))
                    .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                    .setMessageId(messageId)
                    .setTimestamp(new java.util.Date())
                    .build();
            
            // 发送到消息交换机，使用动态路由键
            String routingKey = "wechat." + messageDTO.getMsgType().toLowerCase();
            // For msgType "Notice" the routing key is "wechat.notice".
            rabbitTemplate.send(RabbitMQConfig.MESSAGE_EXCHANGE, routingKey, message);
            
            log.info("微信消息已发送到队列，消息ID: {}, 接收者: {}, 消息类型: {}", 
                messageId, messageDTO.getReceiver(), messageDTO.getMsgType());
            
        } catch (Exception e) {
            log.error("发送微信消息失败", e);
            // The rethrow keeps the original exception as its cause.
            throw new RuntimeException("发送微信消息失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 发送推送消息
     * @param messageDTO 消息参数
     */
    public void sendPushMessage(MessageDTO messageDTO) {
        // Same steps again, using the "push." prefix.
        try {
            // 生成消息唯一ID
            String messageId = UUID.randomUUID().toString();
            messageDTO.setUniqueId(messageId);
            
            // 转换为JSON
            String messageBody = objectMapper.writeValueAsString(messageDTO);
            
            // 构建消息
            Message message = MessageBuilder.withBody(messageBody.getBytes(StandardCharsets.UTF_8))
                    .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                    .setMessageId(messageId)
                    .setTimestamp(new java.util.Date())
                    .build();
            
            // 发送到消息交换机，使用动态路由键
            String routingKey = "push." + messageDTO.getMsgType().toLowerCase();
            // The exchange name comes from the shared config constant, so queue bindings must
            // match "push.*" style keys.
            rabbitTemplate.send(RabbitMQConfig.MESSAGE_EXCHANGE, routingKey, message);
            
            log.info("推送消息已发送到队列，消息ID: {}, 接收者: {}, 消息类型: {}", 
                messageId, messageDTO.getReceiver(), messageDTO.getMsgType());
            
        } catch (Exception e) {
            log.error("发送推送消息失败", e);
            // Converts checked Jackson exceptions into an unchecked one.
            throw new RuntimeException("发送推送消息失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 通用发送消息到队列
     * @param messageDTO 消息参数（通用消息）
     */
    public void sendMessage(MessageDTO messageDTO) {
        // Picks the routing prefix at run time from the DTO's channelType instead of a fixed
        // prefix.
        try {
            // 生成消息唯一ID
            String messageId = UUID.randomUUID().toString();
            // Same pre-serialization stamping as the channel-specific methods.
            messageDTO.setUniqueId(messageId);
            
            // 转换为JSON
            String messageBody = objectMapper.writeValueAsString(messageDTO);
            
            // 构建消息
            Message message = MessageBuilder.withBody(messageBody.getBytes(StandardCharsets.UTF_8))
                    .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                    .setMessageId(messageId)
                    .setTimestamp(new java.util.Date())
                    .build();
            
            // 根据渠道类型确定路由键
            String channelType = messageDTO.getChannelType();
            // Each branch below assigns this value, so it is always set before the send.
            String routingKey;
            
            // The comparison is called on the literal, so a null channelType does not throw here.
            // It falls through to the "unknown" branch.
            if ("SMS".equalsIgnoreCase(channelType)) {
                // The comparison ignores case, so "sms" or "Sms" with msgType "CODE" gives
                // "sms.code".
                routingKey = "sms." + messageDTO.getMsgType().toLowerCase();
            } else if ("EMAIL".equalsIgnoreCase(channelType)) {
                // Gives the same key as sendEmailMessage for the same msgType.
                routingKey = "email." + messageDTO.getMsgType().toLowerCase();
            } else if ("WECHAT".equalsIgnoreCase(channelType)) {
                // Matches the prefix used by sendWeChatMessage.
                routingKey = "wechat." + messageDTO.getMsgType().toLowerCase();
            } else if ("PUSH".equalsIgnoreCase(channelType)) {
                // Matches the prefix used by sendPushMessage.
                routingKey = "push." + messageDTO.getMsgType().toLowerCase();
            } else {
                // 未知渠道类型使用 unknown 前缀
                routingKey = "unknown." + messageDTO.getMsgType().toLowerCase();
            }
            
            // 发送到消息交换机
            rabbitTemplate.send(RabbitMQConfig.MESSAGE_EXCHANGE, routingKey, message);
            
            // Logs the raw channelType, which may be null or mixed case, not the chosen prefix.
            log.info("消息已发送到队列，消息ID: {}, 渠道类型: {}, 接收者: {}, 消息类型: {}", 
                messageId, channelType, messageDTO.getReceiver(), messageDTO.getMsgType());
            
        } catch (Exception e) {
            log.error("发送消息失败", e);
            // Wraps every failure, including a null msgType in any branch.
            throw new RuntimeException("发送消息失败: " + e.getMessage(), e);
        }
    }
}
