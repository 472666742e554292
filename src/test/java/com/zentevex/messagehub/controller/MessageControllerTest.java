/*
 * Drives messages end to end: each test posts to the message endpoints, keeps the returned message
 * id and compares the push log row read back by awaitPushLog with an expected string. Those
 * strings pair status 1 with the rendered content for a sent message, and status 2 with empty
 * content and a reason for a refused or failed one. Setup goes through the admin API and plain SQL
 * on the shared jdbc template. The routing test instead binds its own queue to the real topic
 * exchange and reads raw AMQP messages.
 */
package com.zentevex.messagehub.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.zentevex.messagehub.IntegrationTestSupport;
import com.zentevex.messagehub.config.RabbitMQConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Messages go through the HTTP endpoint, the real exchange and queues, the listeners and the dev
 * mock channels; the test waits for the push log row.
 */
class MessageControllerTest extends IntegrationTestSupport {

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Builds a mutable request body. Map.of rejects null values, so templateCode and
     * templateParams go in with put; this lets callers pass null for either and later add or
     * overwrite keys such as sourceSystem or channelId.
     */
    private Map<String, Object> message(String channelType, String receiver, String templateCode, Map<String, Object> params) {
        Map<String, Object> body = new HashMap<>(Map.of("channelType", channelType, "receiver", receiver,
                "msgType", "VERIFICATION", "sendMethod", "SPUG", "sourceSystem", "crm"));
        body.put("templateCode", templateCode);
        body.put("templateParams", params);
        return body;
    }

    /**
     * Prefixes the path with /api/messages and asserts that the immediate answer is success, whose
     * data field is the message id. Success here means only that the message was accepted; whether
     * it was sent shows up later in the push log.
     */
    private String submit(String path, Map<String, Object> body) {
        JsonNode response = post("/api/messages" + path, body);
        assertThat(response.get("success").asBoolean()).isTrue();
        return response.get("data").asText();
    }

    @Test
    void smsIsQueuedValidatedAndSentWithChineseIntact() throws InterruptedException {
        createSourceSystem("crm");
        // Chinese placeholder values and template text check that non-ASCII content survives HTTP,
        // the broker and the database unchanged.
        String templateCode = createSmsTemplate(null, null, "您的验证码是${code}，${minutes}分钟内有效").get("templateCode").asText();

        String messageId = submit("/sms", message("SMS", "13800138000", templateCode, Map.of("code", "九九八", "minutes", 5)));

        // ${code} and ${minutes} are filled from the params, and the integer 5 is rendered as 5.
        assertThat(awaitPushLog(messageId)).isEqualTo("1|您的验证码是九九八，5分钟内有效|");
        // The push log row is stored under the message id, and its unique_id column holds that
        // same id.
        assertThat(jdbc.queryForObject("SELECT unique_id FROM push_log WHERE id = ?", String.class, messageId)).isEqualTo(messageId);
    }

    @Test
    void emailIsQueuedAndSentWithContentFromMessageParamOrTemplate() throws InterruptedException {
        createSourceSystem("crm");
        String templateCode = createSmsTemplate(null, null, "订单${orderNo}已发货").get("templateCode").asText();

        // With no template code the content is the message param. With a template, placeholders
        // are filled, so orderNo A1 gives the template text with A1 in place.
        String plain = submit("/email", message("EMAIL", "user@example.com", null, Map.of("message", "你好，世界")));
        String templated = submit("/email", message("EMAIL", "user@example.com", templateCode, Map.of("orderNo", "A1")));

        assertThat(awaitPushLog(plain)).isEqualTo("1|你好，世界|");
        assertThat(awaitPushLog(templated)).isEqualTo("1|订单A1已发货|");
    }

    @Test
    void rejectedMessagesAreLoggedAsFailedWithTheReason() throws InterruptedException {
        createSourceSystem("crm");
        // A second source system saved with enabled false, so a disabled source can be told apart
        // from an unregistered code.
        post("/admin/api/source-systems", Map.of("systemCode", "old", "systemName", "旧系统", "enabled", false));
        Map<String, Object> unregistered = message("EMAIL", "user@example.com", null, null);
        unregistered.put("sourceSystem", "nobody");
        Map<String, Object> disabled = message("EMAIL", "user@example.com", null, null);
        disabled.put("sourceSystem", "old");

        // Keys are message ids and values are the expected log strings. Every submit still answers
        // success; each refusal appears only in the log, as status 2 with empty content. The cases
        // are a five-digit phone number, an address without @, an unknown source, a disabled
        // source and a blank receiver.
        Map<String, String> reasons = Map.of(
                submit("/sms", message("SMS", "12345", null, null)), "2||手机号格式不正确",
                submit("/email", message("EMAIL", "not-an-email", null, null)), "2||邮箱格式不正确",
                submit("/email", unregistered), "2||来源系统未登记或已停用: nobody",
                submit("/email", disabled), "2||来源系统未登记或已停用: old",
                submit("/sms", message("SMS", " ", null, null)), "2||接收目标不能为空");

        // HashMap-backed iteration order is arbitrary, which does not matter because each id is
        // checked on its own.
        for (Map.Entry<String, String> entry : reasons.entrySet()) {
            assertThat(awaitPushLog(entry.getKey())).isEqualTo(entry.getValue());
        }
    }

    @Test
    void failedSendIsLoggedWithTheReason() throws InterruptedException {
        createSourceSystem("crm");

        // The template code was never created, so the request is accepted and the send step fails
        // with the lookup error inside the SMS failure prefix.
        String messageId = submit("/sms", message("SMS", "13800138000", "NoSuchTemplate", null));

        assertThat(awaitPushLog(messageId)).isEqualTo("2||短信发送失败: 模板不存在或已停用: NoSuchTemplate");
    }

    @Test
    void dispatchChannelIsExplicitThenSourceDefaultThenActive() throws InterruptedException {
        createSourceSystem("crm");
        // A second SMS channel on the same mock provider. The template is bound to it, so a send
        // succeeds only when dispatch picks this channel.
        long backup = post("/admin/api/channels", Map.of("channelType", "SMS", "providerCode", "MOCK_SMS",
                "channelName", "备用短信")).get("data").get("id").asLong();
        String templateCode = createSmsTemplate(backup, null, "验证码${code}").get("templateCode").asText();
        Map<String, Object> sms = message("SMS", "13800138000", templateCode, Map.of("code", "1"));

        // The active channel is the default mock one, which the template is not bound to.
        assertThat(awaitPushLog(submit("/sms", sms))).startsWith("2||短信发送失败: 短信模板已绑定到其他通道");

        // An explicit channelId on the message overrides the active channel.
        sms.put("channelId", backup);
        assertThat(awaitPushLog(submit("/sms", sms))).isEqualTo("1|验证码1|");

        // With channelId gone, the crm source system's default SMS channel is set to backup
        // through PUT, so the same message now succeeds through that default.
        sms.remove("channelId");
        long systemId = jdbc.queryForObject("SELECT id FROM message_source_system WHERE system_code = 'crm'", Long.class);
        put("/admin/api/source-systems/" + systemId, Map.of("systemCode", "crm", "systemName", "订单系统",
                "defaultSmsChannelId", backup));
        assertThat(awaitPushLog(submit("/sms", sms))).isEqualTo("1|验证码1|");
    }

    @Test
    void wechatPushAndGenericMessagesArePublishedWithTheirRoutingKeys() {
        // A queue that is not durable, exclusive or auto-delete, declared at runtime and deleted
        // in finally so no later test sees it.
        Queue queue = new Queue("messagehub.test.routing", false, false, false);
        amqpAdmin.declareQueue(queue);
        TopicExchange exchange = new TopicExchange(RabbitMQConfig.MESSAGE_EXCHANGE);
        // Each topic pattern matches every routing key that starts with that prefix, so this queue
        // gets a copy of each message the endpoints publish.
        for (String pattern : List.of("wechat.#", "push.#", "unknown.#")) {
            Binding binding = BindingBuilder.bind(queue).to(exchange).with(pattern);
            amqpAdmin.declareBinding(binding);
        }
        try {
            submit("/wechat", message("WECHAT", "openid-1", null, null));
            submit("/push", message("PUSH", "device-1", null, null));
            // The generic endpoint, with an empty path, routes by channelType: PUSH takes the push
            // key, and OTHER matches no channel and falls to unknown.
            submit("", message("PUSH", "device-2", null, null));
            submit("", message("OTHER", "device-3", null, null));

            // Each expected key is the channel prefix plus verification, the msgType of every
            // message, in submit order. receive waits up to 5000 ms per message and returns null
            // on timeout, which the isNotNull check catches.
            for (String routingKey : List.of("wechat.verification", "push.verification", "push.verification", "unknown.verification")) {
                Message received = rabbitTemplate.receive(queue.getName(), 5000);
                assertThat(received).isNotNull();
                assertThat(received.getMessageProperties().getReceivedRoutingKey()).isEqualTo(routingKey);
            }
        } finally {
            amqpAdmin.deleteQueue(queue.getName());
        }
    }
}
