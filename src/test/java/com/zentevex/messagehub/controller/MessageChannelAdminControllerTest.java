package com.zentevex.messagehub.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.zentevex.messagehub.IntegrationTestSupport;
import com.zentevex.messagehub.config.MessageChannelProperties;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

class MessageChannelAdminControllerTest extends IntegrationTestSupport {

    private static final String CHANNELS = "/admin/api/channels";

    @Autowired
    private MessageChannelProperties properties;

    private JsonNode saveMockSms(Long id, String name, boolean enabled, boolean isDefault, Map<String, String> secrets) {
        Map<String, Object> body = new HashMap<>(Map.of("channelType", "SMS", "providerCode", "MOCK_SMS",
                "channelName", name, "enabled", enabled, "isDefault", isDefault, "config", Map.of("region", "cn")));
        body.put("secretConfig", secrets);
        return id == null ? post(CHANNELS, body) : put(CHANNELS + "/" + id, body);
    }

    private JsonNode setStatus(long id, boolean enabled) {
        return post(CHANNELS + "/" + id + "/status", Map.of("enabled", enabled)).get("data");
    }

    private JsonNode testSend(long channelId, String templateCode, Map<String, Object> params) {
        Map<String, Object> body = new HashMap<>(Map.of("channelId", channelId, "receiver", "13800138000"));
        body.put("templateCode", templateCode);
        body.put("templateParams", params);
        return post(CHANNELS + "/test-send", body);
    }

    @Test
    void listsAndGetsChannels() {
        JsonNode list = get(CHANNELS).get("data");
        assertThat(list).extracting(node -> node.get("providerCode").asText()).containsExactly("MOCK_SMS", "MOCK_EMAIL");

        JsonNode channel = get(CHANNELS + "/" + channelId("MOCK_EMAIL")).get("data");
        assertThat(channel.get("providerName").asText()).isEqualTo("开发Mock邮件");
        assertThat(channel.get("default").asBoolean()).isTrue();
        assertThat(get(CHANNELS + "/999999").get("message").asText()).isEqualTo("通道不存在: 999999");
    }

    @Test
    void createStoresSecretsEncryptedAndShowsThemMasked() {
        JsonNode created = saveMockSms(null, "备用短信", true, false, Map.of("apiKey", "abcdef123456")).get("data");

        assertThat(created.get("secretConfigMask").get("apiKey").asText()).isEqualTo("ab****56");
        assertThat(created.get("config").get("region").asText()).isEqualTo("cn");
        assertThat(created.get("healthStatus").asText()).isEqualTo("HEALTHY");
        String stored = jdbc.queryForObject("SELECT secret_json FROM message_channel_config WHERE id = ?",
                String.class, created.get("id").asLong());
        assertThat(stored).doesNotContain("abcdef123456").isNotBlank();

        // With no encryption key configured, secrets are neither saved nor read.
        String key = properties.getSecurity().getEncryptionKey();
        properties.getSecurity().setEncryptionKey(null);
        try {
            assertThat(saveMockSms(null, "无密钥", true, false, Map.of("apiKey", "abcdef123456")).get("message").asText())
                    .startsWith("未配置通道加密密钥");
            assertThat(get(CHANNELS + "/" + created.get("id").asLong()).get("message").asText()).startsWith("未配置通道加密密钥");
        } finally {
            properties.getSecurity().setEncryptionKey(key);
        }
    }

    @Test
    void updateKeepsStoredSecretWhenBlankAndReplacesItWhenGiven() {
        long id = saveMockSms(null, "备用短信", true, false, Map.of("apiKey", "abcdef123456", "token", "tokenvalue99"))
                .get("data").get("id").asLong();

        JsonNode updated = saveMockSms(id, "备用短信2", true, false, Map.of("apiKey", "", "token", " newtoken1234 ")).get("data");

        assertThat(updated.get("channelName").asText()).isEqualTo("备用短信2");
        assertThat(updated.get("secretConfigMask").get("apiKey").asText()).isEqualTo("ab****56");
        assertThat(updated.get("secretConfigMask").get("token").asText()).isEqualTo("ne****34");
    }

    @Test
    void defaultChannelRules() {
        long mockSms = channelId("MOCK_SMS");
        long second = saveMockSms(null, "备用短信", true, false, null).get("data").get("id").asLong();
        assertThat(get(CHANNELS + "/" + second).get("data").get("default").asBoolean()).isFalse();

        // Saving as default takes the flag from the other channel of the type.
        saveMockSms(second, "备用短信", true, true, null);
        assertThat(get(CHANNELS + "/" + mockSms).get("data").get("default").asBoolean()).isFalse();

        // Disabling clears the flag; re-enabling promotes while no other enabled default exists.
        JsonNode disabled = setStatus(second, false);
        assertThat(disabled.get("default").asBoolean()).isFalse();
        assertThat(disabled.get("healthStatus").asText()).isEqualTo("UNKNOWN");
        assertThat(setStatus(second, true).get("default").asBoolean()).isTrue();

        // With an enabled default present, re-enabling another channel leaves it non-default.
        setStatus(mockSms, false);
        assertThat(setStatus(mockSms, true).get("default").asBoolean()).isFalse();

        // A disabled channel can't be saved as default.
        assertThat(saveMockSms(null, "停用短信", false, true, null).get("data").get("default").asBoolean()).isFalse();
    }

    @Test
    void runsHealthCheck() {
        jdbc.update("UPDATE message_channel_config SET health_status = 'UNKNOWN', health_message = NULL");

        JsonNode result = post(CHANNELS + "/" + channelId("MOCK_SMS") + "/health-check", null);

        assertThat(result.get("message").asText()).isEqualTo("检测完成");
        assertThat(result.get("data").get("healthStatus").asText()).isEqualTo("HEALTHY");
        assertThat(result.get("data").get("healthMessage").asText()).isEqualTo("开发环境 Mock 短信通道可用");
    }

    @Test
    void testSendsEmailWithDefaultSubjectAndContent() {
        JsonNode result = post(CHANNELS + "/test-send", Map.of("channelId", channelId("MOCK_EMAIL"), "receiver", "ops@example.com"));

        assertThat(result.get("success").asBoolean()).isTrue();
        assertThat(result.get("data").asText()).isEqualTo("邮件测试发送成功");
    }

    @Test
    void testSendsSmsThroughTemplateBoundToChannelOrToNone() {
        long mockSms = channelId("MOCK_SMS");
        String bound = createSmsTemplate(mockSms, null, "验证码${code}").get("templateCode").asText();
        String unbound = createSmsTemplate(null, null, "验证码${code}").get("templateCode").asText();

        assertThat(testSend(mockSms, bound, Map.of("code", "1234")).get("data").asText()).startsWith("短信测试发送成功，请求ID: MOCK-");
        assertThat(testSend(mockSms, unbound, Map.of("code", "1234")).get("success").asBoolean()).isTrue();
    }

    @Test
    void testSendSmsRefusesMissingOrForeignTemplateAndMissingPlaceholder() {
        long mockSms = channelId("MOCK_SMS");
        long other = saveMockSms(null, "备用短信", true, false, null).get("data").get("id").asLong();
        JsonNode template = createSmsTemplate(other, null, "验证码${code}，${minutes}分钟");
        String code = template.get("templateCode").asText();

        assertThat(testSend(mockSms, null, null).get("message").asText()).isEqualTo("短信测试必须选择模板编码");
        assertThat(testSend(mockSms, "NoSuchTemplate", null).get("message").asText()).isEqualTo("模板不存在或已停用: NoSuchTemplate");
        assertThat(testSend(mockSms, code, Map.of("code", "1")).get("message").asText())
                .isEqualTo("短信模板已绑定到其他通道: " + code + " -> 备用短信 / ID:" + other);
        assertThat(testSend(other, code, Map.of("code", "1", "minutes", " ")).get("message").asText())
                .isEqualTo("短信模板缺少占位符参数: minutes");
        post(CHANNELS + "/sms-templates/" + template.get("id").asLong() + "/status", Map.of("enabled", false));
        assertThat(testSend(other, code, Map.of("code", "1", "minutes", "5")).get("message").asText()).startsWith("模板不存在或已停用");
    }

    @Test
    void listsEnabledTemplateOptions() {
        createSmsTemplate(null, null, "验证码${code}");
        long disabled = createSmsTemplate(null, null, "停用${x}").get("id").asLong();
        post(CHANNELS + "/sms-templates/" + disabled + "/status", Map.of("enabled", false));

        JsonNode options = get(CHANNELS + "/templates?channelType=sms").get("data");
        assertThat(options).hasSize(1);
        assertThat(options.get(0).get("placeholders").get(0).asText()).isEqualTo("code");
        assertThat(get(CHANNELS + "/templates").get("data")).hasSize(1);
        assertThat(get(CHANNELS + "/templates?channelType=EMAIL").get("data")).isEmpty();
    }

    @Test
    void errorsComeBackAsApiResponses() {
        assertThat(post(CHANNELS, Map.of("channelType", "SMS", "providerCode", "MOCK_SMS")).get("message").asText())
                .isEqualTo("通道名称不能为空");
        assertThat(post(CHANNELS, Map.of("channelType", "EMAIL", "providerCode", "MOCK_SMS", "channelName", "x"))
                .get("message").asText()).isEqualTo("提供商与通道类型不匹配");
        assertThat(post(CHANNELS + "/1/status", Map.of()).get("message").asText()).isEqualTo("启用状态不能为空");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        JsonNode malformed = rest.postForObject(CHANNELS, new HttpEntity<>("{broken", headers), JsonNode.class);
        assertThat(malformed.get("success").asBoolean()).isFalse();
        assertThat(malformed.get("message").asText()).isEqualTo("请求体格式不正确");
    }
}
