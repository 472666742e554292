package com.zentevex.messagehub.dto.admin;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ChannelSmsTemplateStatusUpdateRequest {

    @NotNull(message = "启用状态不能为空")
    private Boolean enabled;
}
