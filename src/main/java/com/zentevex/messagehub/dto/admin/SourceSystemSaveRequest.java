/*
 * Holds an admin request to save a source system, with a size-limited code, name and remark.
 */
package com.zentevex.messagehub.dto.admin;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class SourceSystemSaveRequest {

    @NotBlank(message = "系统标识不能为空")
    @Size(max = 64, message = "系统标识长度不能超过 64")
    private String systemCode;

    @NotBlank(message = "系统名称不能为空")
    @Size(max = 100, message = "系统名称长度不能超过 100")
    private String systemName;

    /**
     * Defaults to true and has no null check, so an explicit null passes validation.
     */
    private Boolean enabled = Boolean.TRUE;

    @Size(max = 255, message = "备注长度不能超过 255")
    private String remark;

    private Long defaultSmsChannelId;

    private Long defaultEmailChannelId;
}
