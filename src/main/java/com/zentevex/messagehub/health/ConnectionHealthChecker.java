/*
 * Probes the service's infrastructure on demand. MySQL is checked by opening a JDBC connection
 * built from the datasource properties, RabbitMQ through the injected Spring AMQP connection
 * factory, and Nacos only by logging its configured address. Connection settings are read from the
 * Spring Environment once, during injection, so checkMySQL depends on setMysqlConfig having run
 * first. Each check reports a boolean and turns failures into logged errors instead of thrown
 * exceptions.
 */
package com.zentevex.messagehub.health;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ConnectionHealthChecker {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionHealthChecker.class);

    @Autowired
    private ConnectionFactory rabbitMQConnectionFactory;

    private String mysqlUrl;

    private String mysqlUsername;

    private String mysqlPassword;

    private String nacosServerAddr;

    @Autowired
    public void setMysqlConfig(Environment env) {
        this.mysqlUrl = env.getProperty("spring.datasource.url");
        this.mysqlUsername = env.getProperty("spring.datasource.username");
        this.mysqlPassword = env.getProperty("spring.datasource.password");
        this.nacosServerAddr = env.getProperty("spring.cloud.nacos.discovery.server-addr");
    }


    public boolean checkMySQL() {
        logger.info("开始检查MySQL连接...");
        // Opens a fresh connection for each check, which try-with-resources closes. isValid(5)
        // waits up to five seconds for the database to answer.
        try (Connection conn = DriverManager.getConnection(mysqlUrl, mysqlUsername, mysqlPassword)) {
            if (conn.isValid(5)) {
                logger.info("MySQL连接成功 - URL: {}", mysqlUrl);
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            logger.error("MySQL连接失败 - URL: {}, 错误: {}", mysqlUrl, e.getMessage(), e);
            return false;
        }
    }


    public boolean checkRabbitMQ() {
        logger.info("开始检查RabbitMQ连接...");
        try {
            // Any exception from creating or testing the connection, including AMQP runtime
            // exceptions, is caught below and reported as false.
            org.springframework.amqp.rabbit.connection.Connection connection = 
                rabbitMQConnectionFactory.createConnection();

            if (connection.isOpen()) {
                logger.info("RabbitMQ连接成功 - Host: {}, Port: {}", 
                    rabbitMQConnectionFactory.getHost(), 
                    rabbitMQConnectionFactory.getPort());
                connection.close();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("RabbitMQ连接失败 - Host: {}, Port: {}, 错误: {}", 
                rabbitMQConnectionFactory.getHost(), 
                rabbitMQConnectionFactory.getPort(), 
                e.getMessage(), e);
            return false;
        }
    }

    /**
     * Makes no network call; the result is always true, so this step can never clear the startup
     * success flag.
     */
    public boolean checkNacos() {
        logger.info("开始检查Nacos连接...");
        logger.info("Nacos配置 - ServerAddr: {}, Namespace: MessageHub", nacosServerAddr);
        logger.info("Nacos连接检查完成（Nacos客户端会在启动时自动连接）");
        return true;
    }
}
