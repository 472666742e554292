package com.zentevex.messagehub.model;

import lombok.Data;

/**
 * 短信通道的发送结果。
 */
@Data
public class SmsSendResult {

    private String message;

    private String requestId;

    private String rawResponse;
}
