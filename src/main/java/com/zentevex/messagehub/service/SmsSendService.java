package com.zentevex.messagehub.service;

import com.zentevex.messagehub.dto.SmsMessageDTO;

/**
 * 短信发送服务接口
 */
public interface SmsSendService {
    
    /**
     * 发送短信
     *
     * @param smsMessageDTO 短信消息DTO
     */
    void sendSms(SmsMessageDTO smsMessageDTO);
}
