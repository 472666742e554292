/*
 * Sends email and probes connectivity over SMTP with JavaMail for the GMAIL and QQMAIL provider
 * codes. Each send or health check first runs validate on the stored config: required fields, a
 * positive port and a consistent STARTTLS/SSL choice. It then resolves the host and rejects it if
 * any address falls in the benchmark range, and only then builds a fresh Session from the config.
 * send reports failures as exceptions, while checkHealth turns every failure into an unhealthy
 * result.
 */
package com.zentevex.messagehub.service.channel.email;

import com.zentevex.messagehub.enums.ChannelProviderCodeEnum;
import com.zentevex.messagehub.model.ChannelHealthCheckResult;
import com.zentevex.messagehub.model.ManagedChannelConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 基于 JavaMail 的 SMTP Provider
 */
@Service
public class SmtpEmailChannelProvider implements EmailChannelProvider {

    @Override
    public boolean supports(String providerCode) {
        // Matches either code without regard to case, and a null code gives false.
        return ChannelProviderCodeEnum.GMAIL.getCode().equalsIgnoreCase(providerCode)
                || ChannelProviderCodeEnum.QQMAIL.getCode().equalsIgnoreCase(providerCode);
    }

    @Override
    public void validate(ManagedChannelConfig channelConfig) {
        requireText(channelConfig.getStringConfig("host"), "SMTP 主机不能为空");
        // The default of 0 makes a missing port fail the positive check below.
        int port = channelConfig.getIntConfig("port", 0);
        if (port <= 0) {
            throw new IllegalArgumentException("SMTP 端口不能为空");
        }
        requireText(channelConfig.getStringConfig("username"), "SMTP 用户名不能为空");
        requireText(channelConfig.getStringConfig("fromAddress"), "发件人地址不能为空");
        requireText(channelConfig.getStringSecret("password"), "SMTP 密码不能为空");
        // Runs last, once the port is known to be positive, because it checks the port against the
        // chosen security mode.
        validateSecurityMode(channelConfig, port);
    }

    @Override
    public void send(ManagedChannelConfig channelConfig, String to, String subject, String content) {
        validate(channelConfig);
        // Must follow validate, which ensures the host has text before it is resolved.
        validateResolvedHost(channelConfig);
        requireText(to, "收件人不能为空");
        requireText(subject, "测试邮件主题不能为空");
        requireText(content, "测试邮件内容不能为空");
        try {
            MimeMessage message = new MimeMessage(buildSession(channelConfig));
            message.setFrom(new InternetAddress(channelConfig.getStringConfig("fromAddress")));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            // Subject and body are encoded as UTF-8 so non-ASCII text survives.
            message.setSubject(subject, "UTF-8");
            message.setText(content, "UTF-8");
            Transport.send(message);
        } catch (Exception exception) {
            // Failures inside the try, such as address parse errors and transport errors, become
            // IllegalStateException. Validation errors above it are thrown as
            // IllegalArgumentException before the try is reached.
            throw new IllegalStateException("邮件发送失败: " + exception.getMessage(), exception);
        }
    }

    @Override
    public ChannelHealthCheckResult checkHealth(ManagedChannelConfig channelConfig) {
        try {
            // Validation and resolution errors are caught below as well, so an incomplete config
            // gives an unhealthy result rather than an exception.
            validate(channelConfig);
            validateResolvedHost(channelConfig);
            Session session = buildSession(channelConfig);
            Transport transport = session.getTransport("smtp");
            // Opens and authenticates a connection without sending any mail, which is the whole
            // probe.
            transport.connect(channelConfig.getStringConfig("host"),
                    channelConfig.getIntConfig("port", 25),
                    channelConfig.getStringConfig("username"),
                    channelConfig.getStringSecret("password"));
            transport.close();
            return ChannelHealthCheckResult.healthy("SMTP 连接成功");
        } catch (Exception exception) {
            return ChannelHealthCheckResult.unhealthy("SMTP 连接失败: " + exception.getMessage());
        }
    }

    private Session buildSession(ManagedChannelConfig channelConfig) {
        Properties props = new Properties();
        props.put("mail.smtp.host", channelConfig.getStringConfig("host"));
        props.put("mail.smtp.port", channelConfig.getIntConfig("port", 25));
        props.put("mail.smtp.auth", channelConfig.getBooleanConfig("auth", true));
        // The single starttls flag sets both enable and required. With it on, JavaMail fails the
        // connection when the server offers no STARTTLS instead of going on unencrypted.
        props.put("mail.smtp.starttls.enable", channelConfig.getBooleanConfig("starttls", true));
        props.put("mail.smtp.starttls.required", channelConfig.getBooleanConfig("starttls", true));
        props.put("mail.smtp.ssl.enable", channelConfig.getBooleanConfig("ssl", false));
        props.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");
        // Certificates are checked against the JVM trust store and must name the configured host.
        props.put("mail.smtp.ssl.checkserveridentity", "true");
        // Connect, read and write each time out after 5000 ms, so an unreachable server fails a
        // send or probe within seconds.
        props.put("mail.smtp.connectiontimeout", "5000");
        props.put("mail.smtp.timeout", "5000");
        props.put("mail.smtp.writetimeout", "5000");

        // A new Session is built on each call, and the authenticator reads the username and secret
        // password from the config when JavaMail asks for them.
        return Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(
                        channelConfig.getStringConfig("username"),
                        channelConfig.getStringSecret("password")
                );
            }
        });
    }

    private void requireText(String value, String message) {
        if (!StringUtils.hasText(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    private void validateSecurityMode(ManagedChannelConfig channelConfig, int port) {
        // Worked case: with the defaults, STARTTLS on and SSL off, port 587 passes all three
        // checks. Port 465 fails the third check until STARTTLS is turned off and SSL on.
        boolean starttls = channelConfig.getBooleanConfig("starttls", true);
        boolean ssl = channelConfig.getBooleanConfig("ssl", false);
        String providerCode = channelConfig.entity().getProviderCode();
        String providerLabel = ChannelProviderCodeEnum.fromCode(providerCode).getLabel();

        if (starttls && ssl) {
            throw new IllegalArgumentException(
                    providerLabel + " 配置不正确：STARTTLS 和 SSL 不能同时启用。"
                            + " 如果使用 587 端口，请启用 STARTTLS 并关闭 SSL；如果使用 465 端口，请启用 SSL 并关闭 STARTTLS。"
            );
        }

        if (port == 587 && ssl) {
            throw new IllegalArgumentException(
                    providerLabel + " 配置不正确：587 端口不应启用 SSL。"
                            + " 请改成 STARTTLS=开启、SSL=关闭。"
            );
        }

        if (port == 465 && starttls) {
            throw new IllegalArgumentException(
                    providerLabel + " 配置不正确：465 端口通常使用隐式 SSL。"
                            + " 请改成 SSL=开启、STARTTLS=关闭。"
            );
        }
    }

    private void validateResolvedHost(ManagedChannelConfig channelConfig) {
        String host = channelConfig.getStringConfig("host");
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) {
                if (isSuspiciousBenchmarkAddress(address)) {
                    throw new IllegalArgumentException(
                            "SMTP 主机解析异常：" + host + " 当前被解析为 " + address.getHostAddress()
                                    + "，这不是正常的公网 SMTP 地址。"
                                    + "请检查本机 DNS、代理或网络环境后再重试。"
                    );
                }
            }
        } catch (IllegalArgumentException exception) {
            // Rethrown unchanged so the specific range message is not wrapped by the generic catch
            // below.
            throw exception;
        } catch (Exception exception) {
            // Unknown hosts and other lookup errors become IllegalArgumentException, like the
            // other validation failures.
            throw new IllegalArgumentException("SMTP 主机解析失败: " + host + "，请检查 DNS 或网络环境。", exception);
        }
    }

    /**
     * 判断地址是否落在 198.18.0.0/15 基准测试网段内
     */
    private boolean isSuspiciousBenchmarkAddress(InetAddress address) {
        // IPv6 and other non-IPv4 addresses are never flagged.
        if (!(address instanceof Inet4Address v4)) {
            return false;
        }
        byte[] bytes = v4.getAddress();
        int first = Byte.toUnsignedInt(bytes[0]);
        int second = Byte.toUnsignedInt(bytes[1]);
        return first == 198 && (second == 18 || second == 19);
    }
}
