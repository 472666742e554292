/*
 * Runs the SPUG SMS channel against SpugSmsStub, an HTTP server started once for the class. Its
 * RECEIVED list records the sends it accepted and is cleared before each test. Tests save SPUG
 * channels through the admin API and send through the test-send endpoint or the queued message
 * path. To make Spug unreachable, a channel's config_json is edited directly to point at a port
 * from freePort where no server is started.
 */
package com.zentevex.messagehub.service.channel;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.zentevex.messagehub.IntegrationTestSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SpugSmsStub;

/**
 * The SPUG channel against the Spug stand-in in stubs/.
 */
class SpugSmsChannelTest extends IntegrationTestSupport {

    private static HttpServer spug;

    @BeforeAll
    static void startSpug() throws IOException {
        spug = SpugSmsStub.start(0);
    }

    @AfterAll
    static void stopSpug() {
        spug.stop(0);
    }

    @BeforeEach
    void clearReceived() {
        // RECEIVED outlives each test, so without clearing, earlier sends would break the
        // containsExactly checks.
        SpugSmsStub.RECEIVED.clear();
    }

    /**
     * The URL is built from the port the server is actually bound to, read from its address.
     */
    private static String spugUrl() {
        return "http://localhost:" + spug.getAddress().getPort();
    }

    private JsonNode saveSpug(Long id, String baseUrl) {
        // A null baseUrl sends an empty config, so the missing-base-URL check can be reached. The
        // apiKey never changes, which the masked value checked in the create test relies on.
        Map<String, Object> body = Map.of("channelType", "SMS", "providerCode", "SPUG", "channelName", "Spug短信",
                "config", baseUrl == null ? Map.of() : Map.of("baseUrl", baseUrl), "secretConfig", Map.of("apiKey", "spug-key-0001"));
        return id == null ? post("/admin/api/channels", body) : put("/admin/api/channels/" + id, body);
    }

    private JsonNode testSend(long channelId, String receiver, String templateCode) {
        // The only template param is code, which the stub records next to templateId and to.
        return post("/admin/api/channels/test-send", Map.of("channelId", channelId, "receiver", receiver,
                "templateCode", templateCode, "templateParams", Map.of("code", "八八")));
    }

    @Test
    void createAndUpdateRequireBaseUrlAndCheckHealth() {
        assertThat(saveSpug(null, null).get("message").asText()).isEqualTo("Spug 基础地址不能为空");

        JsonNode created = saveSpug(null, spugUrl()).get("data");
        assertThat(created.get("healthStatus").asText()).isEqualTo("HEALTHY");
        // The secret is masked to its first two and last two characters with four stars between:
        // spug-key-0001 becomes sp****01.
        assertThat(created.get("secretConfigMask").get("apiKey").asText()).isEqualTo("sp****01");

        long id = created.get("id").asLong();
        // A base URL with a trailing path is stored as given. On update an empty string counts as
        // missing, just as no baseUrl does on create.
        assertThat(saveSpug(id, spugUrl() + "/sms/").get("data").get("config").get("baseUrl").asText()).endsWith("/sms/");
        assertThat(saveSpug(id, "").get("message").asText()).isEqualTo("Spug 基础地址不能为空");
    }

    @Test
    void healthCheckIsUnhealthyWhenSpugIsDown() throws IOException {
        long id = saveSpug(null, spugUrl()).get("data").get("id").asLong();
        // Writes config_json directly so the save-time health check is skipped and the channel
        // points at a port with no server started on it.
        jdbc.update("UPDATE message_channel_config SET config_json = ? WHERE id = ?",
                "{\"baseUrl\":\"http://localhost:" + freePort() + "\"}", id);

        JsonNode checked = post("/admin/api/channels/" + id + "/health-check", null).get("data");

        assertThat(checked.get("healthStatus").asText()).isEqualTo("UNHEALTHY");
        assertThat(checked.get("healthMessage").asText()).startsWith("Spug 服务不可达");
        // The mock SMS channel stays healthy, so one failing channel does not affect another
        // channel's check.
        assertThat(post("/admin/api/channels/" + channelId("MOCK_SMS") + "/health-check", null)
                .get("data").get("healthStatus").asText()).isEqualTo("HEALTHY");
    }

    @Test
    void testSendNeedsTemplateExternalIdAndReachesSpug() {
        long id = saveSpug(null, spugUrl()).get("data").get("id").asLong();
        // Both templates are bound to the SPUG channel, but only the first has an externalId,
        // which the send uses as templateId.
        String withExternalId = createSmsTemplate(id, "tpl-01", "验证码${code}").get("templateCode").asText();
        String withoutExternalId = createSmsTemplate(id, null, "验证码${code}").get("templateCode").asText();

        assertThat(testSend(id, "13800138000", withExternalId).get("data").asText()).startsWith("短信测试发送成功，请求ID: ");
        // The stub saw exactly one send: templateId from the externalId, the code param, and the
        // receiver as to.
        assertThat(SpugSmsStub.RECEIVED).containsExactly(Map.of("templateId", "tpl-01", "code", "八八", "to", "13800138000"));
        assertThat(testSend(id, "13800138000", withoutExternalId).get("message").asText())
                .isEqualTo("模板 externalId 为空: " + withoutExternalId);
    }

    @Test
    void testSendFailsWithSpugsOwnRefusal() {
        long id = saveSpug(null, spugUrl()).get("data").get("id").asLong();
        String templateCode = createSmsTemplate(id, "tpl-01", "验证码${code}").get("templateCode").asText();

        // The stub refuses the five-digit number with code 400, and its answer becomes the failure
        // message; nothing is recorded.
        assertThat(testSend(id, "12345", templateCode).get("message").asText())
                .isEqualTo("Spug 短信发送失败: Spug 返回失败，code=400，message=接收手机号无效: 12345");
        assertThat(SpugSmsStub.RECEIVED).isEmpty();
    }

    @Test
    void queuedSmsIsDispatchedThroughSpugOrFailsWhenItIsDown() throws Exception {
        createSourceSystem("crm");
        long id = saveSpug(null, spugUrl()).get("data").get("id").asLong();
        String templateCode = createSmsTemplate(id, "tpl-01", "验证码${code}").get("templateCode").asText();
        // channelId picks the SPUG channel explicitly. The HashMap copy lets the same body be
        // posted twice.
        Map<String, Object> sms = new HashMap<>(Map.of("receiver", "13900139000", "channelType", "SMS",
                "msgType", "VERIFICATION", "sendMethod", "SPUG", "sourceSystem", "crm", "channelId", id,
                "templateCode", templateCode, "templateParams", Map.of("code", "八八")));

        String sent = post("/api/messages/sms", sms).get("data").asText();
        assertThat(awaitPushLog(sent)).isEqualTo("1|验证码八八|");
        assertThat(SpugSmsStub.RECEIVED).containsExactly(Map.of("templateId", "tpl-01", "code", "八八", "to", "13900139000"));

        // Pointing the channel at an unused port makes the second queued send fail with a refused
        // connection, logged as status 2.
        jdbc.update("UPDATE message_channel_config SET config_json = ? WHERE id = ?",
                "{\"baseUrl\":\"http://localhost:" + freePort() + "\"}", id);
        String failed = post("/api/messages/sms", sms).get("data").asText();
        assertThat(awaitPushLog(failed)).startsWith("2||短信发送失败: Spug 短信发送失败: Connection refused");
    }
}
