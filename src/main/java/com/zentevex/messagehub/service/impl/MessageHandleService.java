/*
 * Validates incoming messages, records each one in the push log, and renders its final text from
 * stored templates. validateAndSaveLog inserts the log row keyed by the message id, with status 0
 * when the message passes or status 2 plus a reason when it fails. markSendSuccess and
 * updatePushLogStatus later update that same row by id. Validation runs the bean constraints, then
 * the receiver format checks for SMS and EMAIL, then asks MessageSourceSystemService whether the
 * source system is registered and enabled.
 */
package com.zentevex.messagehub.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.zentevex.messagehub.dto.MessageDTO;
import com.zentevex.messagehub.entity.PushLogDO;
import com.zentevex.messagehub.entity.PushTemplateDO;
import com.zentevex.messagehub.mapper.PushLogMapper;
import com.zentevex.messagehub.mapper.PushTemplateMapper;
import com.zentevex.messagehub.service.source.MessageSourceSystemService;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MessageHandleService {

    private static final Logger logger = LoggerFactory.getLogger(MessageHandleService.class);

    private final Validator validator;
    private final PushLogMapper pushLogMapper;
    private final PushTemplateMapper pushTemplateMapper;
    private final MessageSourceSystemService sourceSystemService;

    public MessageHandleService(Validator validator, PushLogMapper pushLogMapper,
                                PushTemplateMapper pushTemplateMapper,
                                MessageSourceSystemService sourceSystemService) {
        this.validator = validator;
        this.pushLogMapper = pushLogMapper;
        this.pushTemplateMapper = pushTemplateMapper;
        this.sourceSystemService = sourceSystemService;
    }

    /**
     * Inserts one log row on every call, whether or not validation passes. The returned flag only
     * tells the caller whether to go on and send; the failure reason is kept only in the row and
     * the warning log.
     */
    public boolean validateAndSaveLog(MessageDTO messageDTO, String messageId, LocalDateTime sendTime) {
        PushLogDO pushLog = buildPushLog(messageDTO, messageId, sendTime);
        String failReason = validateMessage(messageDTO);
        if (failReason != null) {
            // 2 = failed
            pushLog.setStatus(2);
            pushLog.setFailReason(failReason);
            pushLogMapper.insert(pushLog);
            logger.warn("消息校验失败，messageId: {}, reason: {}", messageId, failReason);
            return false;
        }

        // 0 = waiting to be sent
        pushLog.setStatus(0);
        pushLog.setFailReason(null);
        pushLogMapper.insert(pushLog);
        logger.info("消息校验通过，messageId: {}, sourceSystem: {}, channelType: {}",
                messageId, messageDTO.getSourceSystem(), messageDTO.getChannelType());
        return true;
    }

    /**
     * Matches only templates whose enable flag is 1, so a disabled template gives the same null
     * result as a missing one.
     */
    public PushTemplateDO getTemplateByCode(String templateCode) {
        LambdaQueryWrapper<PushTemplateDO> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(PushTemplateDO::getTemplateCode, templateCode)
                .eq(PushTemplateDO::getIsEnable, 1);
        return pushTemplateMapper.selectOne(wrapper);
    }

    /**
     * Without a template code, the text comes from the "message" parameter. For example,
     * {message=hello} gives "hello", while a null value, a missing key or null params give the
     * default text. With a template code, the template must exist and be enabled, otherwise an
     * IllegalArgumentException is thrown.
     */
    public String buildFinalContent(String templateCode, Map<String, Object> templateParams) {
        if (!StringUtils.hasText(templateCode)) {
            if (templateParams != null && templateParams.containsKey("message")) {
                Object message = templateParams.get("message");
                return message == null ? "无内容" : String.valueOf(message);
            }
            return "无内容";
        }
        PushTemplateDO template = getTemplateByCode(templateCode);
        if (template == null) {
            throw new IllegalArgumentException("消息模板不存在或已禁用: " + templateCode);
        }
        return replaceTemplatePlaceholders(template.getContentPattern(), templateParams);
    }

    /**
     * Updates by id the row that validateAndSaveLog inserted, so messageId must be the same id
     * used there; it sets status 1 and stores the rendered text.
     */
    public void markSendSuccess(String messageId, String finalContent) {
        PushLogDO pushLog = new PushLogDO();
        pushLog.setId(messageId);
        // 1 = sent successfully
        pushLog.setStatus(1);
        pushLog.setFailReason(null);
        pushLog.setFinalContent(finalContent);
        pushLogMapper.updateById(pushLog);
    }

    /**
     * Writes whatever status code the caller passes, for example 2 with a reason after a failed
     * send, onto the row with this id.
     */
    public void updatePushLogStatus(String messageId, Integer status, String failReason) {
        PushLogDO pushLog = new PushLogDO();
        pushLog.setId(messageId);
        pushLog.setStatus(status);
        pushLog.setFailReason(failReason);
        pushLogMapper.updateById(pushLog);
    }

    /**
     * Blank patterns and empty or null parameter maps return the pattern unchanged. Placeholders
     * whose key is not in the map stay in the text literally.
     */
    public String replaceTemplatePlaceholders(String contentPattern, Map<String, Object> templateParams) {
        if (!StringUtils.hasText(contentPattern)) {
            return contentPattern;
        }
        if (templateParams == null || templateParams.isEmpty()) {
            return contentPattern;
        }

        String result = contentPattern;
        for (Map.Entry<String, Object> entry : templateParams.entrySet()) {
            String placeholder = "${" + entry.getKey() + "}";
            // A null value erases its placeholder: pattern "Hi ${name}" with name=null gives "Hi
            // ".
            String value = entry.getValue() != null ? entry.getValue().toString() : "";
            result = result.replace(placeholder, value);
        }
        return result;
    }

    /**
     * Status and fail reason are left unset here; validateAndSaveLog sets them before inserting.
     * The params are stored as the map's toString text, and the retry count starts at 0.
     */
    private PushLogDO buildPushLog(MessageDTO messageDTO, String messageId, LocalDateTime sendTime) {
        PushLogDO pushLog = new PushLogDO();
        pushLog.setId(messageId);
        pushLog.setSourceSystem(messageDTO.getSourceSystem());
        pushLog.setUniqueId(messageDTO.getUniqueId());
        pushLog.setReceiver(messageDTO.getReceiver());
        pushLog.setChannelType(messageDTO.getChannelType());
        pushLog.setMsgType(messageDTO.getMsgType());
        pushLog.setTemplateCode(messageDTO.getTemplateCode());
        pushLog.setTemplateParams(messageDTO.getTemplateParams() != null ? messageDTO.getTemplateParams().toString() : null);
        pushLog.setSendTime(sendTime);
        pushLog.setRetryCount(0);
        return pushLog;
    }

    /**
     * Returns the first failing stage's reason, or null when every stage passes. Constraint
     * violations are all reported together, joined by a full-width semicolon, and the later checks
     * run only when there are no violations.
     */
    private String validateMessage(MessageDTO messageDTO) {
        Set<ConstraintViolation<MessageDTO>> violations = validator.validate(messageDTO);
        if (!violations.isEmpty()) {
            return violations.stream()
                    .map(ConstraintViolation::getMessage)
                    .collect(Collectors.joining("；"));
        }

        // The channel is compared ignoring case, so "sms" is also format-checked; other channel
        // types skip both receiver checks.
        if ("SMS".equalsIgnoreCase(messageDTO.getChannelType())
                && !isValidPhone(messageDTO.getReceiver())) {
            return "手机号格式不正确";
        }

        if ("EMAIL".equalsIgnoreCase(messageDTO.getChannelType())
                && !isValidEmail(messageDTO.getReceiver())) {
            return "邮箱格式不正确";
        }

        // Turns the source-system lookup failure into a reason string, so an unknown or disabled
        // system is logged as a failed message instead of being thrown.
        try {
            sourceSystemService.requireEnabledSourceSystem(messageDTO.getSourceSystem());
            return null;
        } catch (IllegalArgumentException exception) {
            return exception.getMessage();
        }
    }

    private boolean isValidPhone(String receiver) {
        // Accepts 11 digits starting with 1 and a second digit from 3 to 9: "13812345678" passes,
        // while "12812345678" and "1381234567" fail.
        return receiver != null && receiver.matches("^1[3-9]\\d{9}$");
    }

    private boolean isValidEmail(String receiver) {
        return receiver != null && receiver.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$");
    }
}
