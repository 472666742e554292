package com.zentevex.messagehub.model;

import java.util.Map;

import lombok.Data;

/**
 * 发往短信通道的统一发送请求。
 */
@Data
public class SmsDispatchRequest {

    private String receiver;

    private String templateCode;

    private Long channelId;

    private String sourceSystem;

    private Map<String, Object> templateParams;

    /**
     * The rendered text of the template.
     */
    private String content;

    /**
     * The template's id on the provider side.
     */
    private String templateExternalId;
}
