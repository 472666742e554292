/*
 * Exercises the source-system admin API over HTTP: create, list, get, update, status toggle and
 * validation refusals. Each result is read from the JSON envelope's data field or its message
 * field. Default channels point at the existing mock SMS and email channels, found by provider
 * code through channelId.
 */
package com.zentevex.messagehub.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.zentevex.messagehub.IntegrationTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageSourceSystemAdminControllerTest extends IntegrationTestSupport {

    private static final String SYSTEMS = "/admin/api/source-systems";

    /**
     * Sets both default channels to the mock channels of the matching type, so tests can check
     * that the defaults round-trip.
     */
    private JsonNode createWithDefaults(String code) {
        return post(SYSTEMS, Map.of("systemCode", code, "systemName", "客户系统",
                "defaultSmsChannelId", channelId("MOCK_SMS"), "defaultEmailChannelId", channelId("MOCK_EMAIL")));
    }

    @Test
    void createNormalisesCodeAndStoresDefaultChannels() {
        // Surrounding spaces and upper case are normalised, so "  CRM " is stored as crm. A new
        // system is enabled without being asked, and the response carries the default channel's
        // name as well as its id.
        JsonNode created = createWithDefaults("  CRM ").get("data");

        assertThat(created.get("systemCode").asText()).isEqualTo("crm");
        assertThat(created.get("enabled").asBoolean()).isTrue();
        assertThat(created.get("defaultSmsChannelName").asText()).isEqualTo("开发环境 Mock 短信通道");
        assertThat(created.get("defaultEmailChannelId").asLong()).isEqualTo(channelId("MOCK_EMAIL"));
    }

    @Test
    void listsAndGets() {
        long id = createWithDefaults("crm").get("data").get("id").asLong();
        createSourceSystem("erp");

        // containsExactly also checks order; crm is both created first and first by name, so
        // either ordering gives crm, erp.
        assertThat(get(SYSTEMS).get("data")).extracting(node -> node.get("systemCode").asText()).containsExactly("crm", "erp");
        assertThat(get(SYSTEMS + "/" + id).get("data").get("defaultSmsChannelId").asLong()).isEqualTo(channelId("MOCK_SMS"));
        // An unknown id still gets a JSON answer, whose message names the id.
        assertThat(get(SYSTEMS + "/999999").get("message").asText()).isEqualTo("来源系统不存在: 999999");
    }

    @Test
    void updateReplacesFieldsAndDropsDefaultsLeftOut() {
        long id = createWithDefaults("crm").get("data").get("id").asLong();

        // The update replaces every field. defaultSmsChannelId is left out and comes back null,
        // the remark " 备注 " is trimmed, and CRM normalises to the record's own code crm, so it is
        // no duplicate.
        JsonNode updated = put(SYSTEMS + "/" + id, Map.of("systemCode", "CRM", "systemName", "新名称", "remark", " 备注 ",
                "defaultEmailChannelId", channelId("MOCK_EMAIL"))).get("data");

        assertThat(updated.get("systemName").asText()).isEqualTo("新名称");
        assertThat(updated.get("remark").asText()).isEqualTo("备注");
        assertThat(updated.get("defaultSmsChannelId").isNull()).isTrue();
        assertThat(updated.get("defaultEmailChannelId").asLong()).isEqualTo(channelId("MOCK_EMAIL"));
    }

    @Test
    void enablesAndDisables() {
        long id = createWithDefaults("crm").get("data").get("id").asLong();

        assertThat(post(SYSTEMS + "/" + id + "/status", Map.of("enabled", false)).get("data").get("enabled").asBoolean()).isFalse();
        assertThat(post(SYSTEMS + "/" + id + "/status", Map.of("enabled", true)).get("data").get("enabled").asBoolean()).isTrue();
    }

    @Test
    void refusesDuplicateCodeAndUnusableDefaultChannels() {
        createSourceSystem("crm");
        long mockSms = channelId("MOCK_SMS");

        // The duplicate check runs after normalisation, so " Crm" clashes with crm.
        assertThat(post(SYSTEMS, Map.of("systemCode", " Crm", "systemName", "x")).get("message").asText())
                .isEqualTo("系统标识已存在: crm");
        // Default channels are checked in turn for existence (999999), for type (an SMS channel
        // given as the email default) and for being enabled.
        assertThat(post(SYSTEMS, Map.of("systemCode", "a", "systemName", "x", "defaultSmsChannelId", 999999))
                .get("message").asText()).isEqualTo("默认通道不存在: 999999");
        assertThat(post(SYSTEMS, Map.of("systemCode", "a", "systemName", "x", "defaultEmailChannelId", mockSms))
                .get("message").asText()).isEqualTo("默认通道类型不匹配: " + mockSms);
        // Disabling the mock SMS channel leaves it existing and of the right type but failing the
        // enabled check.
        post("/admin/api/channels/" + mockSms + "/status", Map.of("enabled", false));
        assertThat(post(SYSTEMS, Map.of("systemCode", "a", "systemName", "x", "defaultSmsChannelId", mockSms))
                .get("message").asText()).isEqualTo("默认通道未启用: " + mockSms);
        // The failed creates were rolled back.
        assertThat(get(SYSTEMS).get("data")).hasSize(1);
        // A body with no systemName is refused with a message of its own.
        assertThat(post(SYSTEMS, Map.of("systemCode", "a")).get("message").asText()).isEqualTo("系统名称不能为空");
    }
}
