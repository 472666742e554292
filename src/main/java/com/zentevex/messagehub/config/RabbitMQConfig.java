/*
 * Declares one durable topic exchange and two durable queues, and binds each queue to the exchange
 * by routing-key prefix. A publisher sends to messageExchange with a key such as "sms.code", which
 * matches "sms.#". "email.a.b" matches "email.#", because # spans zero or more dot-separated
 * words. A key that matches neither pattern reaches neither queue.
 */
package com.zentevex.messagehub.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ 队列、交换机与路由键配置。
 */
@Configuration
public class RabbitMQConfig {

    public static final String SMS_QUEUE = "smsQueue";
    public static final String EMAIL_QUEUE = "emailQueue";
    public static final String MESSAGE_EXCHANGE = "messageExchange";
    public static final String SMS_ROUTING_KEY = "sms.#";
    public static final String EMAIL_ROUTING_KEY = "email.#";

    @Bean
    public Queue smsQueue() {
        return QueueBuilder.durable(SMS_QUEUE).build();
    }

    @Bean
    public Queue emailQueue() {
        return QueueBuilder.durable(EMAIL_QUEUE).build();
    }

    @Bean
    public TopicExchange messageExchange() {
        // durable=true and autoDelete=false: the exchange survives a broker restart and is not
        // removed when no queue is bound to it.
        return new TopicExchange(MESSAGE_EXCHANGE, true, false);
    }

    @Bean
    public Binding smsBinding() {
        // Inside a @Configuration class, calls to smsQueue() and messageExchange() return the
        // container's singleton beans, not new objects.
        return BindingBuilder.bind(smsQueue()).to(messageExchange()).with(SMS_ROUTING_KEY);
    }

    @Bean
    public Binding emailBinding() {
        return BindingBuilder.bind(emailQueue()).to(messageExchange()).with(EMAIL_ROUTING_KEY);
    }
}
