/*
 * Carries a send request: bean validation rejects a blank receiver, source system or unique id,
 * and limits the channel and message types to fixed uppercase values. The template fields and
 * channel id are optional.
 */
package com.zentevex.messagehub.dto;

import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * 消息请求 DTO
 */
@Data
public class MessageDTO {
    
    @NotBlank(message = "接收目标不能为空")
    private String receiver;
    
    /**
     * The anchored pattern needs an exact, case-sensitive match, so "email" or "EMAIL " fails.
     */
    @NotBlank(message = "通道类型不能为空")
    @Pattern(regexp = "^(EMAIL|SMS|PUSH|WECHAT)$",
             message = "通道类型必须是 EMAIL、SMS、PUSH 或 WECHAT")
    private String channelType;
    
    @NotBlank(message = "消息类型不能为空")
    @Pattern(regexp = "^(NOTIFICATION|VERIFICATION|PROMOTION|ALERT)$",
             message = "消息类型必须是 NOTIFICATION、VERIFICATION、PROMOTION 或 ALERT")
    private String msgType;
    
    /**
     * A null value passes the size check, so the template code may be omitted.
     */
    @Size(max = 50, message = "模板编码长度不能超过 50")
    private String templateCode;
    
    private Map<String, Object> templateParams;
    
    /**
     * 指定要发送的渠道配置 ID。
     */
    private Long channelId;
    
    /**
     * 来源系统标识。
     */
    @NotBlank(message = "来源系统标识不能为空")
    @Size(max = 64, message = "来源系统标识长度不能超过 64")
    private String sourceSystem;

    /**
     * 调用方业务唯一标识。
     */
    @NotBlank(message = "唯一标识不能为空")
    @Size(max = 100, message = "唯一标识长度不能超过 100")
    private String uniqueId;
}
