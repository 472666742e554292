/*
 * Adds a required send method, SPUG or OTHER, to the inherited request fields. Its equals and
 * hashCode compare only that field.
 */
package com.zentevex.messagehub.dto;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 短信消息请求 DTO
 * 继承通用 MessageDTO，仅新增短信特有字段 sendMethod
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class SmsMessageDTO extends MessageDTO {

    @NotBlank(message = "发送方式不能为空")
    @Pattern(regexp = "^(SPUG|OTHER)$", message = "发送方式必须是 SPUG 或 OTHER")
    private String sendMethod;
}
