package com.zentevex.messagehub;

import static org.assertj.core.api.Assertions.assertThat;

import com.zentevex.messagehub.listener.ApplicationStartupListener;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class ApplicationStartupTest extends IntegrationTestSupport {

    @Autowired
    private ApplicationStartupListener startupListener;

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void startupChecksDependenciesAndBootstrapsHealthyMockChannels(CapturedOutput output) {
        jdbc.update("DELETE FROM message_channel_config");

        startupListener.onApplicationEvent(new ApplicationReadyEvent(
                new SpringApplication(MessageHubApplication.class), new String[0], context, Duration.ZERO));

        assertThat(output).contains("MySQL 连接检查通过", "RabbitMQ 连接检查通过", "Nacos 连接检查通过",
                "消息通道初始化与健康检查完成", "全部成功");
        assertThat(jdbc.queryForList("SELECT CONCAT(provider_code, ' ', enabled, ' ', is_default, ' ', health_status)"
                + " FROM message_channel_config ORDER BY id", String.class))
                .containsExactly("MOCK_SMS 1 1 HEALTHY", "MOCK_EMAIL 1 1 HEALTHY");
        assertThat(get("/admin/api/channels").get("data")).hasSize(2);
    }
}
