/*
 * Calls buildFinalContent on the running service bean to check how message text is produced.
 * Without a template code it uses the message param, with one it fills ${name} placeholders from
 * the params, and an unknown or disabled template throws IllegalArgumentException.
 */
package com.zentevex.messagehub.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zentevex.messagehub.IntegrationTestSupport;
import com.zentevex.messagehub.service.impl.MessageHandleService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MessageHandleServiceTest extends IntegrationTestSupport {

    @Autowired
    private MessageHandleService messageHandleService;

    @Test
    void contentWithoutTemplateFallsBackToMessageParam() {
        assertThat(messageHandleService.buildFinalContent(null, Map.of("message", "正文"))).isEqualTo("正文");
        // A blank or empty template code counts as none. A null, absent or missing message value
        // yields the fixed fallback text; singletonMap is used because Map.of rejects a null
        // value.
        assertThat(messageHandleService.buildFinalContent(" ", Collections.singletonMap("message", null))).isEqualTo("无内容");
        assertThat(messageHandleService.buildFinalContent("", Map.of("other", "x"))).isEqualTo("无内容");
        assertThat(messageHandleService.buildFinalContent(null, null)).isEqualTo("无内容");
    }

    @Test
    void contentFromTemplateReplacesPlaceholders() {
        String code = createSmsTemplate(null, null, "${name}，验证码${code}，${missing}").get("templateCode").asText();
        // LinkedHashMap accepts the null value that the next put stores.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "李雷");
        params.put("code", null);

        // A placeholder whose param is null becomes empty, and one with no param stays as written.
        // A null params map leaves the whole pattern unchanged.
        assertThat(messageHandleService.buildFinalContent(code, params)).isEqualTo("李雷，验证码，${missing}");
        assertThat(messageHandleService.buildFinalContent(code, null)).isEqualTo("${name}，验证码${code}，${missing}");
    }

    @Test
    void missingOrDisabledTemplateFails() {
        long id = createSmsTemplate(null, null, "验证码${code}").get("id").asLong();
        String code = jdbc.queryForObject("SELECT template_code FROM push_template WHERE id = ?", String.class, id);
        // Disabling the template through the admin API makes it fail with the same message as a
        // code that was never created.
        post("/admin/api/channels/sms-templates/" + id + "/status", Map.of("enabled", false));

        assertThatThrownBy(() -> messageHandleService.buildFinalContent(code, Map.of()))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("消息模板不存在或已禁用: " + code);
        assertThatThrownBy(() -> messageHandleService.buildFinalContent("NoSuchTemplate", Map.of()))
                .hasMessage("消息模板不存在或已禁用: NoSuchTemplate");
    }
}
