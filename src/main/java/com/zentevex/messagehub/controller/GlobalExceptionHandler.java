/*
 * Turns exceptions that escape the controllers into an ApiResponse.error body, so clients get the
 * same envelope as for successful calls. No handler sets a status, so the HTTP status stays the
 * default success status and the failure shows only inside the body. Spring picks the handler
 * whose exception type is closest, so the RuntimeException handler only gets what the narrower
 * handlers do not match.
 */
package com.zentevex.messagehub.controller;

import com.zentevex.messagehub.dto.common.ApiResponse;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;

import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * MessageHub 默认全局异常处理器。
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ApiResponse<Void> handleMethodArgumentNotValid(MethodArgumentNotValidException exception) {
        // Joins each field error's message with a full-width semicolon; a field with no message
        // falls back to its name plus "不合法". For example, errors "名称必填" and a message-less "code"
        // give "名称必填；code不合法".
        String message = exception.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getDefaultMessage() == null ? error.getField() + "不合法" : error.getDefaultMessage())
                .collect(Collectors.joining("；"));
        return ApiResponse.error(message);
    }

    @ExceptionHandler(BindException.class)
    public ApiResponse<Void> handleBindException(BindException exception) {
        // Builds the message the same way as for request-body validation, here for binding
        // failures such as query or form parameters.
        String message = exception.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getDefaultMessage() == null ? error.getField() + "不合法" : error.getDefaultMessage())
                .collect(Collectors.joining("；"));
        return ApiResponse.error(message);
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ApiResponse<Void> handleConstraintViolation(ConstraintViolationException exception) {
        // Passes the validator's combined violation text through unchanged; it comes from
        // constraints checked on @Validated beans.
        return ApiResponse.error(exception.getMessage());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ApiResponse<Void> handleNotReadable(HttpMessageNotReadableException exception) {
        // Returns fixed text, so parser details such as field positions never reach the client.
        return ApiResponse.error("请求体格式不正确");
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ApiResponse<Void> handleIllegalArgument(IllegalArgumentException exception) {
        // The exception message goes to the client verbatim, so any IllegalArgumentException
        // thrown below must carry text fit for users.
        return ApiResponse.error(exception.getMessage());
    }

    @ExceptionHandler(BadSqlGrammarException.class)
    public ApiResponse<Void> handleBadSqlGrammar(BadSqlGrammarException exception) {
        String message = exception.getMessage();
        // Matches on substrings of the exception text, so it fires only when the message names the
        // table and also contains "doesn't exist".
        if (message != null && message.contains("message_channel_config") && message.contains("doesn't exist")) {
            return ApiResponse.error("缺少消息通道配置表，请先执行 2026-03-23_message_channel_management_patch.sql");
        }
        // A missing table of either source-system kind gives the same hint.
        if (message != null && ((message.contains("message_source_system") && message.contains("doesn't exist"))
                || (message.contains("message_source_system_channel") && message.contains("doesn't exist")))) {
            return ApiResponse.error("缺少来源系统配置表，请先执行 2026-03-23_message_source_system_patch.sql");
        }
        // Any other SQL grammar error gets a generic message, and the SQL text is not returned.
        return ApiResponse.error("数据库语句执行失败，请检查 MessageHub 初始化 SQL");
    }

    @ExceptionHandler(RuntimeException.class)
    public ApiResponse<Void> handleRuntime(RuntimeException exception) {
        // Because of closest-type matching, IllegalArgumentException and BadSqlGrammarException
        // never reach this fallback.
        return ApiResponse.error(exception.getMessage());
    }
}
