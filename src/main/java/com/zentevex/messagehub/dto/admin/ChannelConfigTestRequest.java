package com.zentevex.messagehub.dto.admin;

import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ChannelConfigTestRequest {

    @NotNull(message = "通道ID不能为空")
    private Long channelId;

    @NotBlank(message = "接收目标不能为空")
    private String receiver;

    private String subject;

    private String content;

    private String templateCode;

    private Map<String, Object> templateParams;
}
