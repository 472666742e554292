package com.zentevex.messagehub.dto.admin;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

@Data
public class ChannelConfigView {

    private Long id;

    private String channelType;

    private String providerCode;

    private String providerName;

    private String channelName;

    private Map<String, Object> config;

    private Map<String, String> secretConfigMask;

    private boolean enabled;

    /**
     * Lombok names the accessors isDefault/setDefault, so the JSON property is "default".
     */
    private boolean isDefault;

    private String healthStatus;

    private String healthMessage;

    private LocalDateTime lastHealthCheckTime;

    private String remark;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
