package com.zentevex.messagehub.controller;

import com.zentevex.messagehub.dto.MessageDTO;
import com.zentevex.messagehub.dto.SmsMessageDTO;
import com.zentevex.messagehub.dto.common.ApiResponse;
import com.zentevex.messagehub.service.MessageProducerService;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 来源系统提交消息的接口，消息写入队列后返回消息ID。
 *
 * <p>The bodies are not validated here: the queue listeners validate each message and record a
 * rejected one in the push log.
 */
@RestController
@RequestMapping("/api/messages")
public class MessageController {

    private final MessageProducerService messageProducerService;

    public MessageController(MessageProducerService messageProducerService) {
        this.messageProducerService = messageProducerService;
    }

    @PostMapping("/sms")
    public ApiResponse<String> sendSms(@RequestBody SmsMessageDTO messageDTO) {
        messageProducerService.sendSmsMessage(messageDTO);
        return ApiResponse.success("消息已提交", messageDTO.getUniqueId());
    }

    @PostMapping("/email")
    public ApiResponse<String> sendEmail(@RequestBody MessageDTO messageDTO) {
        messageProducerService.sendEmailMessage(messageDTO);
        return ApiResponse.success("消息已提交", messageDTO.getUniqueId());
    }

    @PostMapping("/wechat")
    public ApiResponse<String> sendWeChat(@RequestBody MessageDTO messageDTO) {
        messageProducerService.sendWeChatMessage(messageDTO);
        return ApiResponse.success("消息已提交", messageDTO.getUniqueId());
    }

    @PostMapping("/push")
    public ApiResponse<String> sendPush(@RequestBody MessageDTO messageDTO) {
        messageProducerService.sendPushMessage(messageDTO);
        return ApiResponse.success("消息已提交", messageDTO.getUniqueId());
    }

    @PostMapping
    public ApiResponse<String> sendMessage(@RequestBody MessageDTO messageDTO) {
        messageProducerService.sendMessage(messageDTO);
        return ApiResponse.success("消息已提交", messageDTO.getUniqueId());
    }
}
