package com.zentevex.messagehub.dto.admin;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ChannelSmsTemplateSaveRequest {

    /**
     * Not used on save: a new template gets a generated code, an existing one keeps its own.
     */
    private String templateCode;

    @NotBlank(message = "模板名称不能为空")
    private String templateName;

    private Integer msgType;

    private Integer msgCategory;

    private Long channelId;

    private String externalId;

    @NotBlank(message = "模板内容不能为空")
    private String contentPattern;

    private Boolean enabled = Boolean.TRUE;

    private String description;
}
