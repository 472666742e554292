/*
 * Holds an admin request to save a channel configuration, with a validated type, provider, name
 * and flags plus free-form settings.
 */
package com.zentevex.messagehub.dto.admin;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ChannelConfigSaveRequest {

    @NotBlank(message = "通道类型不能为空")
    private String channelType;

    @NotBlank(message = "提供商不能为空")
    private String providerCode;

    @NotBlank(message = "通道名称不能为空")
    private String channelName;

    @NotNull(message = "启用状态不能为空")
    private Boolean enabled = Boolean.TRUE;

    @NotNull(message = "默认通道标记不能为空")
    private Boolean isDefault = Boolean.FALSE;

    /**
     * Starts empty and keeps key insertion order.
     */
    private Map<String, Object> config = new LinkedHashMap<>();

    private Map<String, String> secretConfig = new LinkedHashMap<>();

    private String remark;
}
