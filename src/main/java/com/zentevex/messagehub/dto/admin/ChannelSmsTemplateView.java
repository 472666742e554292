package com.zentevex.messagehub.dto.admin;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ChannelSmsTemplateView {

    private Long id;

    private String templateCode;

    private String templateName;

    private String channelType;

    private Integer msgType;

    private Integer msgCategory;

    private Long channelId;

    private String channelName;

    private String externalId;

    private String contentPattern;

    private boolean enabled;

    private String description;

    private List<String> placeholders;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
