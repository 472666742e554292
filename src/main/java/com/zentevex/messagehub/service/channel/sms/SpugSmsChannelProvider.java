/*
 * Sends one SMS as a JSON POST to a path ending in /sms/{template id}, and probes that service for
 * health. send first validates baseUrl, receiver and template external id. It then builds the
 * target URL from baseUrl and posts the template parameters plus the receiver under "to". The
 * response body is read from the input or error stream, non-2xx statuses are rejected, and the
 * body is parsed into an SmsSendResult, rejecting business failure codes. checkHealth cuts the
 * path at /sms and issues a GET. The injected ObjectMapper handles JSON both ways.
 */
package com.zentevex.messagehub.service.channel.sms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentevex.messagehub.enums.ChannelProviderCodeEnum;
import com.zentevex.messagehub.model.ChannelHealthCheckResult;
import com.zentevex.messagehub.model.ManagedChannelConfig;
import com.zentevex.messagehub.model.SmsDispatchRequest;
import com.zentevex.messagehub.model.SmsSendResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spug 短信通道提供器。
 *
 * 负责将统一短信发送请求转换为 Spug 的 HTTP 接口调用，并校验 Spug 业务响应。
 */
@Service
public class SpugSmsChannelProvider implements SmsChannelProvider {

    private static final Logger log = LoggerFactory.getLogger(SpugSmsChannelProvider.class);

    private final ObjectMapper objectMapper;

    /**
     * 通过构造器注入对象映射器。
     */
    public SpugSmsChannelProvider(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * 判断当前提供器是否支持指定的短信供应商编码。
     *
     * @param providerCode 短信供应商编码
     * @return 如果支持 Spug 则返回 true
     */
    @Override
    public boolean supports(String providerCode) {
        return ChannelProviderCodeEnum.SPUG.getCode().equalsIgnoreCase(providerCode);
    }

    /**
     * 校验 Spug 短信通道配置中的必填字段。
     *
     * @param channelConfig Spug 短信通道配置
     */
    @Override
    public void validate(ManagedChannelConfig channelConfig) {
        // Only baseUrl is mandatory; the apiKey secret is optional and, when blank, no X-API-Key
        // header is sent.
        requireText(channelConfig.getStringConfig("baseUrl"), "Spug 基础地址不能为空");
    }

    /**
     * 调用 Spug HTTP 接口发送短信内容。
     *
     * 该方法仅执行发送请求并校验业务响应码。
     *
     * @param channelConfig Spug 短信通道配置
     * @param request 短信发送请求
     * @return 包含供应商返回结果的短信发送结果
     */
    @Override
    public SmsSendResult send(ManagedChannelConfig channelConfig, SmsDispatchRequest request) {
        // These checks run before the try block, so their IllegalArgumentException reaches the
        // caller unwrapped, unlike failures inside the try.
        validate(channelConfig);
        // 校验短信接收信息是否存在
        requireText(request.getReceiver(), "短信接收手机号不能为空");
        // 校验模板外部ID是否存在
        requireText(request.getTemplateExternalId(), "Spug 模板外部ID不能为空");
        HttpURLConnection connection = null;
        try {
            // 请求地址：/sms/{template_id}
            String url = buildSendUrl(channelConfig.getStringConfig("baseUrl"), request.getTemplateExternalId());
            // LinkedHashMap keeps the template parameters in their original order; "to" is put
            // last, so a template parameter named "to" is overwritten by the receiver.
            Map<String, Object> payload = new LinkedHashMap<>();
            if (request.getTemplateParams() != null) {
                payload.putAll(request.getTemplateParams());
            }
            payload.put("to", request.getReceiver());
            // 发送请求
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (StringUtils.hasText(channelConfig.getStringSecret("apiKey"))) {
                connection.setRequestProperty("X-API-Key", channelConfig.getStringSecret("apiKey"));
            }
            connection.setDoOutput(true);
            // Connect timeout is 5 s and read timeout 10 s; a timeout surfaces as an exception
            // that the catch below wraps.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // 写入请求体
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(objectMapper.writeValueAsBytes(payload));
            }
            // 获取响应
            int responseCode = connection.getResponseCode();
            // Read before the status check so the failure message and the log line can include the
            // vendor's body even for error statuses.
            String responseBody = readResponseBody(connection, responseCode);
            log.info("Spug 短信发送响应，url: {}, receiver: {}, httpCode: {}, body: {}",
                    url, request.getReceiver(), responseCode, responseBody);
            // 校验响应
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("Spug 请求失败，HTTP 状态码: " + responseCode + "，响应: " + responseBody);
            }
            // 校验业务响应
            SmsSendResult sendResult = validateBusinessResponse(responseBody);
            if (sendResult != null && StringUtils.hasText(sendResult.getRequestId())) {
                log.info("Spug 短信发送请求受理成功，receiver: {}, requestId: {}, message: {}",
                        request.getReceiver(), sendResult.getRequestId(), sendResult.getMessage());
            }
            return sendResult;
        } catch (Exception exception) {
            throw new IllegalStateException("Spug 短信发送失败: " + exception.getMessage(), exception);
        } finally {
            // connection stays null if URL building or openConnection fails, hence the guard.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 检查 Spug 短信通道是否已配置且可达。
     *
     * @param channelConfig Spug 短信通道配置
     * @return 健康检查结果
     */
    @Override
    public ChannelHealthCheckResult checkHealth(ManagedChannelConfig channelConfig) {
        try {
            // Validation and URL parsing errors are caught below and turned into an unhealthy
            // result rather than thrown.
            validate(channelConfig);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    buildHealthCheckUrl(channelConfig.getStringConfig("baseUrl"))
            ).openConnection();
            connection.setRequestMethod("GET");
            if (StringUtils.hasText(channelConfig.getStringSecret("apiKey"))) {
                connection.setRequestProperty("X-API-Key", channelConfig.getStringSecret("apiKey"));
            }
            // Shorter 3 s timeouts than send; only the status code is read and the body is never
            // consumed.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Any status from 200 to 499 counts as reachable, so 401 or 404 still reports healthy
            // while 500 or 503 reports unhealthy.
            if (responseCode >= 200 && responseCode < 500) {
                return ChannelHealthCheckResult.healthy("Spug 服务可达，HTTP 状态码: " + responseCode);
            }
            return ChannelHealthCheckResult.unhealthy("Spug 服务返回异常状态码: " + responseCode);
        } catch (Exception exception) {
            return ChannelHealthCheckResult.unhealthy("Spug 服务不可达: " + exception.getMessage());
        }
    }

    /**
     * 去除 URL 结尾处的斜杠。
     *
     * @param value 原始 URL 值
     * @return 去除尾部斜杠后的 URL
     */
    private String trimTrailingSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * 根据 Spug 基础地址和模板外部ID构建完整的 Spug 短信接口地址。
     *
     * @param baseUrl Spug 基础地址
     * @param templateExternalId 模板外部 ID
     * @return 完整的 Spug 短信接口地址
     */
    private String buildSendUrl(String baseUrl, String templateExternalId) {
        try {
            URL parsedUrl = new URL(trimTrailingSlash(baseUrl));
            String path = normalizePath(parsedUrl.getPath());
            if (path.endsWith("/sms/" + templateExternalId)) {
                return rebuildUrl(parsedUrl, path);
            }
            if (path.endsWith("/sms")) {
                return rebuildUrl(parsedUrl, path + "/" + templateExternalId);
            }
            return rebuildUrl(parsedUrl, path + "/sms/" + templateExternalId);
        } catch (Exception exception) {
            // A malformed baseUrl, such as one without a protocol, becomes
            // IllegalArgumentException; send then rewraps it.
            throw new IllegalArgumentException("Spug 基础地址格式不正确: " + baseUrl, exception);
        }
    }

    /**
     * 根据 Spug 短信接口地址构建短信服务根地址。
     *
     * @param baseUrl Spug 短信接口地址
     * @return Spug 短信服务根地址
     */
    private String buildHealthCheckUrl(String baseUrl) {
        try {
            URL parsedUrl = new URL(trimTrailingSlash(baseUrl));
            String path = normalizePath(parsedUrl.getPath());
            int smsIndex = path.indexOf("/sms");
            if (smsIndex >= 0) {
                path = path.substring(0, smsIndex);
            }
            return rebuildUrl(parsedUrl, path);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Spug 基础地址格式不正确: " + baseUrl, exception);
        }
    }

    /**
     * 规范化 URL 路径。
     *
     * @param path URL 路径
     * @return 规范化后的 URL 路径
     */
    private String normalizePath(String path) {
        // Empty and root paths both map to "", so a root baseUrl adds no path to the rebuilt URL;
        // otherwise one trailing slash is dropped.
        if (!StringUtils.hasText(path) || "/".equals(path)) {
            return "";
        }
        return trimTrailingSlash(path);
    }

    /**
     * 使用新的路径重建完整的 URL。
     *
     * @param parsedUrl 解析后的原始 URL
     * @param path 新的路径
     * @return 重建后的完整 URL
     */
    private String rebuildUrl(URL parsedUrl, String path) {
        StringBuilder builder = new StringBuilder();
        // Only protocol, host, port and path are reassembled; the query string, fragment and user
        // info of baseUrl are not carried into the result.
        builder.append(parsedUrl.getProtocol()).append("://").append(parsedUrl.getHost());
        // getPort returns -1 when the URL names no port, so default ports stay implicit.
        if (parsedUrl.getPort() > 0) {
            builder.append(":").append(parsedUrl.getPort());
        }
        if (StringUtils.hasText(path)) {
            if (!path.startsWith("/")) {
                builder.append("/");
            }
            builder.append(path);
        }
        return builder.toString();
    }

    /**
     * 从 HTTP 连接中读取响应体内容。
     *
     * 根据响应码选择从输入流或错误流中读取内容。
     *
     * @param connection HTTP 连接
     * @param responseCode HTTP 响应码
     * @return 响应体内容字符串
     * @throws Exception 如果读取响应失败
     */
    private String readResponseBody(HttpURLConnection connection, int responseCode) throws Exception {
        // 2xx and 3xx are read from the input stream because getInputStream throws for 4xx and
        // 5xx; those use the error stream, which is null when there is no body.
        if (responseCode >= 200 && responseCode < 400) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return readAll(reader);
            }
        }
        if (connection.getErrorStream() == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
            return readAll(reader);
        }
    }

    /**
     * 从 BufferedReader 中读取所有行内容。
     *
     * @param reader 缓冲读取器
     * @return 所有行内容拼接的字符串，行之间用换行符分隔
     * @throws Exception 如果读取失败
     */
    private String readAll(BufferedReader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are joined with '\n' and their terminators dropped, so CRLF bodies come back
            // with plain newlines and no trailing newline.
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * 验证 Spug 业务响应是否表示成功。
     *
     * 解析 JSON 响应体，检查 code、success 字段并读取 message。
     *
     * @param responseBody 响应体内容
     * @return 解析后的短信发送结果
     * @throws IllegalStateException 如果业务响应表示失败
     */
    private SmsSendResult validateBusinessResponse(String responseBody) {
        SmsSendResult sendResult = new SmsSendResult();
        // The raw body is kept on every returned result; an empty body returns a result with no
        // message or request id and counts as success.
        sendResult.setRawResponse(responseBody);
        if (!StringUtils.hasText(responseBody)) {
            return sendResult;
        }
        try {
            Map<String, Object> response = objectMapper.readValue(responseBody, Map.class);
            Object code = response.get("code");
            // "msg" takes precedence over "message", and "request_id" over "requestId"; message is
            // read before the code check so the exception can quote it.
            String message = readFirstText(response.get("msg"), response.get("message"));
            sendResult.setMessage(message);
            sendResult.setRequestId(readFirstText(response.get("request_id"), response.get("requestId")));
            // Code is checked before success, so {"code":0,"success":false} passes the code test
            // and then fails on success.
            if (!isSuccessfulCode(code)) {
                throw new IllegalStateException("Spug 返回失败，code=" + code + "，message=" + message);
            }
            Object success = response.get("success");
            // Only a real JSON boolean false fails here; a string "false" or a missing field is
            // ignored.
            if (success instanceof Boolean && !((Boolean) success)) {
                throw new IllegalStateException("Spug 返回失败，message=" + message);
            }
            return sendResult;
        } catch (IllegalStateException exception) {
            throw exception;
        } catch (Exception exception) {
            log.warn("Spug 响应不是标准 JSON，保留原始返回体: {}", responseBody);
            return sendResult;
        }
    }

    /**
     * 判断 Spug 返回的 code 是否表示成功。
     *
     * @param code 业务响应码
     * @return 如果表示成功则返回 true
     */
    private boolean isSuccessfulCode(Object code) {
        // A missing code counts as success, leaving the decision to the success flag.
        if (code == null) {
            return true;
        }
        if (code instanceof Number) {
            // intValue truncates, so 200.7 counts as 200 and succeeds.
            int value = ((Number) code).intValue();
            return value == 200 || value == 0;
        }
        String text = String.valueOf(code).trim();
        // String codes are trimmed and compared, so " 0 " and "SUCCESS" succeed while "200 OK"
        // fails.
        return "200".equals(text) || "0".equals(text) || "success".equalsIgnoreCase(text);
    }

    /**
     * 从多个候选值中提取第一个有效的文本。
     *
     * 将非空、去除空格后的文本作为结果。
     *
     * @param values 候选值列表
     * @return 第一个有效文本，如果都无效则返回 null
     */
    private String readFirstText(Object... values) {
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            // Values are stringified, so a numeric request id like 12345 becomes "12345";
            // whitespace-only candidates are skipped.
            String text = String.valueOf(value).trim();
            if (StringUtils.hasText(text)) {
                return text;
            }
        }
        return null;
    }

    /**
     * 校验文本字段非空的辅助方法。
     *
     * @param value 文本值
     * @param message 校验失败时的错误信息
     */
    private void requireText(String value, String message) {
        if (!StringUtils.hasText(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
