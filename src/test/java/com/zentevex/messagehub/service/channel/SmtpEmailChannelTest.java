/*
 * Runs the GMAIL and QQMAIL email channels against a GreenMail SMTP server, started on a free port
 * before each test and stopped after it. Channels are saved through the admin API, and the save
 * answers with a health status, so create and update double as connection checks. smtpConfig
 * points at the local server with the sender account GreenMail knows, and refusal varies one
 * setting at a time to reach each validation message. The last two tests deliver real mail,
 * through the test-send endpoint and through the queued message path.
 */
package com.zentevex.messagehub.service.channel;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zentevex.messagehub.IntegrationTestSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * GMAIL and QQMAIL channels against a real SMTP server, GreenMail.
 */
class SmtpEmailChannelTest extends IntegrationTestSupport {

    /**
     * Recreated for each test, so received messages never carry over between tests.
     */
    private GreenMail greenMail;

    /**
     * Port of the current test's plain SMTP server, read by smtpConfig.
     */
    private int port;

    @BeforeEach
    void startGreenMail() throws IOException {
        port = freePort();
        greenMail = startGreenMail(port, ServerSetup.PROTOCOL_SMTP);
    }

    private static GreenMail startGreenMail(int serverPort, String protocol) {
        GreenMail server = new GreenMail(new ServerSetup(serverPort, "localhost", protocol));
        // This login and password match the username in smtpConfig and the secret passed as the
        // channel password.
        server.setUser("sender@localhost", "sender", "secret");
        server.start();
        return server;
    }

    @AfterEach
    void stopGreenMail() {
        greenMail.stop();
    }

    private Map<String, Object> smtpConfig() {
        // A mutable copy so tests can override or remove keys. starttls and ssl are off because
        // the plain SMTP setup uses neither.
        return new HashMap<>(Map.of("host", "localhost", "port", port, "username", "sender",
                "fromAddress", "sender@localhost", "starttls", false, "ssl", false));
    }

    private JsonNode saveChannel(Long id, String providerCode, Map<String, Object> config, String password) {
        // The password goes into secretConfig, apart from config. A null password sends an empty
        // secretConfig, meaning no password at all.
        Map<String, Object> body = Map.of("channelType", "EMAIL", "providerCode", providerCode, "channelName", "邮件通道",
                "config", config, "secretConfig", password == null ? Map.of() : Map.of("password", password));
        // With an id the channel is updated through PUT; without one it is created through POST.
        return id == null ? post("/admin/api/channels", body) : put("/admin/api/channels/" + id, body);
    }

    private String refusal(Map<String, Object> change, String password) {
        Map<String, Object> config = smtpConfig();
        config.putAll(change);
        // Collection.remove drops one entry whose value is the empty string, so Map.of("host", "")
        // removes host instead of blanking it; each change holds at most one such value.
        config.values().remove("");
        return saveChannel(null, "GMAIL", config, password).get("message").asText();
    }

    @Test
    void createAndUpdateCheckHealthAgainstGreenMail() {
        JsonNode created = saveChannel(null, "QQMAIL", smtpConfig(), "secret").get("data");
        assertThat(created.get("healthStatus").asText()).isEqualTo("HEALTHY");
        assertThat(created.get("healthMessage").asText()).isEqualTo("SMTP 连接成功");

        long id = created.get("id").asLong();
        Map<String, Object> config = smtpConfig();
        // The port is also accepted as a string. The test expects the update with an empty
        // password to stay HEALTHY, so the earlier stored password is kept.
        config.put("port", String.valueOf(port));
        JsonNode updated = saveChannel(id, "GMAIL", config, "").get("data");
        assertThat(updated.get("providerCode").asText()).isEqualTo("GMAIL");
        assertThat(updated.get("healthStatus").asText()).isEqualTo("HEALTHY");

        // With GreenMail stopped, the explicit health check can no longer connect.
        greenMail.stop();
        JsonNode checked = post("/admin/api/channels/" + id + "/health-check", null).get("data");
        assertThat(checked.get("healthStatus").asText()).isEqualTo("UNHEALTHY");
        assertThat(checked.get("healthMessage").asText()).startsWith("SMTP 连接失败");
    }

    @Test
    void refusesServerWhoseCertificateIsNotTrusted() throws IOException {
        // GreenMail's SMTPS server presents its own self-signed certificate.
        int smtpsPort = freePort();
        // The SMTPS server runs on a second free port, while the plain server from setup keeps
        // running.
        GreenMail smtps = startGreenMail(smtpsPort, ServerSetup.PROTOCOL_SMTPS);
        try {
            Map<String, Object> config = smtpConfig();
            // The channel is still saved despite the failed connection; the failure shows only as
            // UNHEALTHY health.
            config.putAll(Map.of("port", smtpsPort, "ssl", true));
            JsonNode created = saveChannel(null, "QQMAIL", config, "secret").get("data");
            assertThat(created.get("healthStatus").asText()).isEqualTo("UNHEALTHY");
            assertThat(created.get("healthMessage").asText()).startsWith("SMTP 连接失败");
        } finally {
            smtps.stop();
        }
    }

    @Test
    void refusesIncompleteOrContradictorySettings() {
        // Each blank setting is removed from config before saving. The password case sends no
        // secretConfig entry.
        assertThat(refusal(Map.of("host", ""), "secret")).isEqualTo("SMTP 主机不能为空");
        assertThat(refusal(Map.of("port", ""), "secret")).isEqualTo("SMTP 端口不能为空");
        assertThat(refusal(Map.of("username", ""), "secret")).isEqualTo("SMTP 用户名不能为空");
        assertThat(refusal(Map.of("fromAddress", ""), "secret")).isEqualTo("发件人地址不能为空");
        assertThat(refusal(Map.of(), null)).isEqualTo("SMTP 密码不能为空");
        // The last three are GMAIL rules on port and TLS consistency. ssl and starttls given as
        // the string "true" count as enabled.
        assertThat(refusal(Map.of("starttls", true, "ssl", true), "secret")).startsWith("Gmail SMTP 配置不正确：STARTTLS 和 SSL 不能同时启用");
        assertThat(refusal(Map.of("port", 587, "ssl", "true"), "secret")).startsWith("Gmail SMTP 配置不正确：587 端口不应启用 SSL");
        assertThat(refusal(Map.of("port", 465, "starttls", "true"), "secret")).startsWith("Gmail SMTP 配置不正确：465 端口通常使用隐式 SSL");
    }

    @Test
    void testSendDeliversMail() throws Exception {
        long id = saveChannel(null, "GMAIL", smtpConfig(), "secret").get("data").get("id").asLong();

        JsonNode result = post("/admin/api/channels/test-send", Map.of("channelId", id, "receiver", "ops@localhost",
                "subject", "测试主题", "content", "中文内容"));

        assertThat(result.get("data").asText()).isEqualTo("邮件测试发送成功");
        // For this plain text message, getContent returns the body as a String, so it can equal
        // the sent text.
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertThat(mail.getSubject()).isEqualTo("测试主题");
        assertThat(mail.getContent()).isEqualTo("中文内容");
    }

    @Test
    void queuedEmailIsDispatchedThroughSourceDefaultChannel() throws Exception {
        long id = saveChannel(null, "QQMAIL", smtpConfig(), "secret").get("data").get("id").asLong();
        // The new channel becomes crm's default email channel. The message below names no
        // channelId, so dispatch has to choose that default.
        post("/admin/api/source-systems", Map.of("systemCode", "crm", "systemName", "订单系统", "defaultEmailChannelId", id));

        String messageId = post("/api/messages/email", Map.of("receiver", "user@localhost", "channelType", "EMAIL",
                "msgType", "NOTIFICATION", "sourceSystem", "crm", "templateParams", Map.of("message", "您的订单已发货"))).get("data").asText();

        // Waits up to 10000 ms for one message, since delivery passes through the broker and a
        // listener.
        assertThat(greenMail.waitForIncomingEmail(10000, 1)).isTrue();
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        // No subject is given, so the subject is the msgType name.
        assertThat(mail.getSubject()).isEqualTo("NOTIFICATION");
        assertThat(mail.getContent()).isEqualTo("您的订单已发货");
        assertThat(awaitPushLog(messageId)).isEqualTo("1|您的订单已发货|");
    }
}
