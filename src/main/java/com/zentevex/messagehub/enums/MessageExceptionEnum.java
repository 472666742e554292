/*
 * Numbered error codes 1001 to 1007 for message-processing failures, each with a message, plus a
 * reverse lookup from the numeric code back to the constant.
 */
package com.zentevex.messagehub.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * @description 消息处理异常返回类
 */
@Getter
@AllArgsConstructor
public enum MessageExceptionEnum {
    TEMPLATE_NOT_FOUND(1001, "短信模板不存在"),
    SMS_SEND_FAILED(1002, "短信发送失败"),
    INVALID_PARAM(1003, "参数无效"),
    API_CALL_FAILED(1004, "API调用失败"),
    JSON_PARSE_ERROR(1005, "JSON解析错误"),
    NETWORK_ERROR(1006, "网络错误"),
    CONFIG_ERROR(1007, "配置错误");

    private final int code;
    private final String message;

    /**
     * 根据异常编码获取异常枚举
     */
    public static MessageExceptionEnum getByCode(int code) {
        // This is a linear scan over the seven constants. For example, getByCode(1003) returns
        // INVALID_PARAM, and any code outside 1001–1007 throws IllegalArgumentException.
        for (MessageExceptionEnum exception : MessageExceptionEnum.values()) {
            if (exception.getCode() == code) {
                return exception;
            }
        }
        throw new IllegalArgumentException("未知的异常编码: " + code);
    }
}
