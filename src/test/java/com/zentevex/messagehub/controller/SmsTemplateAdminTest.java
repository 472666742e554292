/*
 * Tests the SMS template admin API at /admin/api/channels/sms-templates, reading each result from
 * the JSON data or message field. Templates are made with the shared createSmsTemplate helper or
 * by a direct post. They are bound to the mock SMS channel or to no channel.
 */
package com.zentevex.messagehub.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.zentevex.messagehub.IntegrationTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SmsTemplateAdminTest extends IntegrationTestSupport {

    private static final String TEMPLATES = "/admin/api/channels/sms-templates";

    @Test
    void createGeneratesSixteenLetterCode() {
        // The requested code "mine" is not kept: the server issues a 16-letter code. It fills in
        // the bound channel's name and defaults msgType to 2 and enabled to true.
        JsonNode created = post(TEMPLATES, Map.of("templateCode", "mine", "templateName", "验证码",
                "contentPattern", "验证码${code}", "channelId", channelId("MOCK_SMS"))).get("data");

        assertThat(created.get("templateCode").asText()).matches("[A-Za-z]{16}");
        assertThat(created.get("channelName").asText()).isEqualTo("开发环境 Mock 短信通道");
        assertThat(created.get("msgType").asInt()).isEqualTo(2);
        assertThat(created.get("enabled").asBoolean()).isTrue();
    }

    @Test
    void updateKeepsCodeAndCanClearBinding() {
        JsonNode created = createSmsTemplate(channelId("MOCK_SMS"), "tpl-1", "验证码${code}");

        // The body has no channelId or externalId, and the update clears both. The code fixed at
        // creation survives the requested "other", and the new pattern's two ${} placeholders are
        // listed.
        JsonNode updated = put(TEMPLATES + "/" + created.get("id").asLong(), Map.of("templateCode", "other",
                "templateName", "新名称", "contentPattern", "新内容${a}${b}")).get("data");

        assertThat(updated.get("templateCode").asText()).isEqualTo(created.get("templateCode").asText());
        assertThat(updated.get("templateName").asText()).isEqualTo("新名称");
        assertThat(updated.get("channelId").isNull()).isTrue();
        assertThat(updated.get("externalId").isNull()).isTrue();
        assertThat(updated.get("placeholders")).hasSize(2);
    }

    @Test
    void enablesAndDisables() {
        long id = createSmsTemplate(null, null, "验证码${code}").get("id").asLong();

        assertThat(post(TEMPLATES + "/" + id + "/status", Map.of("enabled", false)).get("data").get("enabled").asBoolean()).isFalse();
        assertThat(post(TEMPLATES + "/" + id + "/status", Map.of("enabled", true)).get("data").get("enabled").asBoolean()).isTrue();
    }

    @Test
    void listsTemplates() {
        createSmsTemplate(null, null, "一${a}");
        createSmsTemplate(null, null, "二${b}");

        // containsExactly also checks order, which here is creation order.
        assertThat(get(TEMPLATES).get("data")).extracting(node -> node.get("contentPattern").asText())
                .containsExactly("一${a}", "二${b}");
    }

    @Test
    void refusesBindingToNonSmsChannelAndBlankFields() {
        long email = channelId("MOCK_EMAIL");

        // An EMAIL channel cannot host an SMS template, and a contentPattern of only spaces is
        // refused as empty.
        assertThat(post(TEMPLATES, Map.of("templateName", "x", "contentPattern", "y", "channelId", email))
                .get("message").asText()).isEqualTo("绑定通道必须是短信通道: " + email);
        assertThat(post(TEMPLATES, Map.of("templateName", "x", "contentPattern", " ")).get("message").asText())
                .isEqualTo("模板内容不能为空");
    }
}
