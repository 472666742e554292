package com.zentevex.messagehub.dto.admin;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class SourceSystemView {

    private Long id;

    private String systemCode;

    private String systemName;

    private boolean enabled;

    private String remark;

    private Long defaultSmsChannelId;

    private String defaultSmsChannelName;

    private Long defaultEmailChannelId;

    private String defaultEmailChannelName;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
