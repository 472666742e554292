package com.zentevex.messagehub.service;

import com.zentevex.messagehub.service.channel.MessageChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 邮件发送服务实现
 */
@Service
public class EmailSendService {
    
    private static final Logger log = LoggerFactory.getLogger(EmailSendService.class);
    
    private final MessageChannelService messageChannelService;
    
    public EmailSendService(MessageChannelService messageChannelService) {
        this.messageChannelService = messageChannelService;
    }
    
    /**
     * 发送邮件消息（不指定渠道配置ID）
     *
     * @param to           收件人邮箱
     * @param subject      邮件主题
     * @param content      邮件内容
     */
    public void sendEmail(String to, String subject, String content) {
        // A null channelId is passed on so the channel service decides which email configuration
        // to use.
        sendEmail(to, subject, content, null);
    }
    
    /**
     * 发送邮件消息（指定邮件渠道配置ID）
     *
     * @param to           收件人邮箱
     * @param subject      邮件主题
     * @param content      邮件内容
     * @param channelId    邮件渠道配置ID
     */
    public void sendEmail(String to, String subject, String content, Long channelId) {
        log.info("Preparing email dispatch, receiver: {}, subject: {}, channelId: {}", to, subject, channelId);
        // Delegates straight to the channel service. Any exception from sending reaches the
        // caller, and the log line is written even when sending later fails.
        messageChannelService.sendEmail(to, subject, content, channelId);
    }
    
    /**
     * 发送邮件消息（同时传入渠道配置ID和发送方标识）
     *
     * @param to           收件人邮箱
     * @param subject      邮件主题
     * @param content      邮件内容
     * @param channelId    邮件渠道配置ID
     * @param sourceSystem 发送方标识
     */
    public void sendEmail(String to, String subject, String content, Long channelId, String sourceSystem) {
        log.info("Preparing email dispatch, receiver: {}, subject: {}, channelId: {}, sourceSystem: {}", to, subject, channelId, sourceSystem);
        // Same as the four-argument form, but sourceSystem is also passed on so the channel
        // service can tie the send to a sending system.
        messageChannelService.sendEmail(to, subject, content, channelId, sourceSystem);
    }
}
