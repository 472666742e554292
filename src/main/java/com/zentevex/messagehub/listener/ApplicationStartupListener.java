/*
 * Runs once the Spring Boot application is ready and logs a startup report. It calls the three
 * dependency checks in order, then seeds mock message channels and runs channel health checks, and
 * finally prints an overall verdict. Only the three dependency checks feed that verdict; a channel
 * setup failure is logged as a warning and does not change it. Nothing here stops the application,
 * so the service keeps running after any failed check.
 */
package com.zentevex.messagehub.listener;

import com.zentevex.messagehub.health.ConnectionHealthChecker;
import com.zentevex.messagehub.service.channel.MessageChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartupListener implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationStartupListener.class);

    @Autowired
    private ConnectionHealthChecker connectionHealthChecker;

    @Autowired
    private MessageChannelService messageChannelService;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        logger.info("========================================");
        logger.info("MessageHub 服务启动完成，开始检查关键依赖...");
        logger.info("========================================");

        // Starts true and is only ever cleared, so a single failed dependency check is enough to
        // produce the error summary.
        boolean allSuccess = true;

        logger.info("");
        logger.info("[1/3] 检查 MySQL 连接...");
        if (connectionHealthChecker.checkMySQL()) {
            logger.info("MySQL 连接检查通过");
        } else {
            logger.error("MySQL 连接检查失败");
            allSuccess = false;
        }

        logger.info("");
        logger.info("[2/3] 检查 RabbitMQ 连接...");
        if (connectionHealthChecker.checkRabbitMQ()) {
            logger.info("RabbitMQ 连接检查通过");
        } else {
            logger.error("RabbitMQ 连接检查失败");
            allSuccess = false;
        }

        logger.info("");
        logger.info("[3/3] 检查 Nacos 连接...");
        if (connectionHealthChecker.checkNacos()) {
            logger.info("Nacos 连接检查通过");
        } else {
            logger.error("Nacos 连接检查失败");
            allSuccess = false;
        }

        // Both channel calls share one try block, so a failure while bootstrapping skips the
        // health checks. Only the exception message is logged, without a stack trace.
        try {
            messageChannelService.bootstrapMockChannelsIfNecessary();
            messageChannelService.runStartupHealthChecks();
            logger.info("消息通道初始化与健康检查完成");
        } catch (Exception exception) {
            logger.warn("消息通道初始化或健康检查失败: {}", exception.getMessage());
        }

        logger.info("");
        logger.info("========================================");
        // Reflects the MySQL, RabbitMQ and Nacos checks only; the channel steps above never affect
        // it.
        if (allSuccess) {
            logger.info("基础依赖连接检查完成，状态：全部成功");
            logger.info("MessageHub 服务已就绪");
        } else {
            logger.error("部分基础依赖连接检查失败，请检查日志与配置");
        }
        logger.info("========================================");
    }
}
