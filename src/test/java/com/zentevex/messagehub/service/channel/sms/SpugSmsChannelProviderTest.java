/*
 * Unit-tests SpugSmsChannelProvider without a Spring context, against a JDK HttpServer on a port
 * picked at start. The server records each request as method, path, X-API-Key header and body in
 * one string. It answers with whatever the status and answer fields hold, which a test sets before
 * calling. send builds a channel whose baseUrl is the server address plus a path, and sendFailure
 * sets an answer and returns the IllegalStateException message.
 */
package com.zentevex.messagehub.service.channel.sms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zentevex.messagehub.entity.MessageChannelConfigDO;
import com.zentevex.messagehub.model.ManagedChannelConfig;
import com.zentevex.messagehub.model.SmsDispatchRequest;
import com.zentevex.messagehub.model.SmsSendResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * URL building and response rules, against a tiny server whose answer each test sets.
 */
class SpugSmsChannelProviderTest {

    /**
     * Built by hand with a plain ObjectMapper, outside any Spring wiring.
     */
    private final SpugSmsChannelProvider provider = new SpugSmsChannelProvider(new ObjectMapper());

    private final List<String> requests = new ArrayList<>();

    private HttpServer server;

    /**
     * The handler reads status and answer on each request, so a test can change them between
     * calls. The defaults are 200 and an empty body.
     */
    private int status = 200;

    private String answer = "";

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The four parts are joined with spaces, so a GET with no body ends in a trailing
            // space, as in the expected health line.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + exchange.getRequestHeaders().getFirst("X-API-Key")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, while 0 would mean chunked
            // encoding of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private ManagedChannelConfig channel(String path) {
        // An empty MessageChannelConfigDO is enough because baseUrl and apiKey come from the two
        // maps.
        return new ManagedChannelConfig(new MessageChannelConfigDO(),
                Map.of("baseUrl", "http://localhost:" + server.getAddress().getPort() + path), Map.of("apiKey", "key-1"));
    }

    private SmsSendResult send(String path) {
        SmsDispatchRequest request = new SmsDispatchRequest();
        request.setReceiver("13800138000");
        request.setTemplateExternalId("EXT");
        // The recorded body holds only to, with the receiver's number, so this param's to value is
        // replaced. EXT appears in the path, not the body.
        request.setTemplateParams(Map.of("to", "ignored"));
        return provider.send(channel(path), request);
    }

    private String sendFailure(int httpStatus, String body) {
        status = httpStatus;
        answer = body;
        Throwable thrown = catchThrowable(() -> send(""));
        assertThat(thrown).isInstanceOf(IllegalStateException.class);
        return thrown.getMessage();
    }

    @Test
    void buildsSendAndHealthUrlsFromBaseUrl() {
        // Each base leads to a path ending in /sms/EXT: empty or / gives /sms/EXT, /api/sms gets
        // /EXT appended, /api/sms/EXT/ loses its slash, and /api?x=1 gives the path /api/sms/EXT.
        // The health check turns /api/sms/EXT into GET /api.
        for (String base : List.of("", "/", "/api/sms", "/api/sms/EXT/", "/api?x=1")) {
            send(base);
        }
        provider.checkHealth(channel("/api/sms/EXT"));

        assertThat(requests).containsExactly(
                "POST /sms/EXT key-1 {\"to\":\"13800138000\"}",
                "POST /sms/EXT key-1 {\"to\":\"13800138000\"}",
                "POST /api/sms/EXT key-1 {\"to\":\"13800138000\"}",
                "POST /api/sms/EXT key-1 {\"to\":\"13800138000\"}",
                "POST /api/sms/EXT key-1 {\"to\":\"13800138000\"}",
                "GET /api key-1 ");
    }

    @Test
    void acceptsSuccessfulAnswers() {
        // Success is accepted for code 200, the string success or 0, and for a body that is not
        // JSON or is empty. The request id comes from request_id or requestId, and the message
        // from msg or message. A success field holding the string "false" does not fail the send.
        answer = "{\"code\":200,\"msg\":\"ok\",\"request_id\":\"r-1\"}";
        assertThat(send("").getRequestId()).isEqualTo("r-1");
        answer = "{\"code\":\"success\",\"message\":\"done\",\"requestId\":\"r-2\",\"success\":\"false\"}";
        assertThat(send("")).extracting(SmsSendResult::getMessage, SmsSendResult::getRequestId).containsExactly("done", "r-2");
        answer = "{\"code\":0}";
        assertThat(send("").getMessage()).isNull();
        answer = "accepted";
        assertThat(send("").getRawResponse()).isEqualTo("accepted");
        answer = "";
        assertThat(send("").getRequestId()).isNull();
    }

    @Test
    void refusesFailingCodeSuccessFalseAndNon2xx() {
        // Failures are a code outside the success values, a boolean success false even with code
        // 200 (whose message then omits the code), and a non-2xx status, whose body is quoted.
        assertThat(sendFailure(200, "{\"code\":500,\"msg\":\"余额不足\"}"))
                .isEqualTo("Spug 短信发送失败: Spug 返回失败，code=500，message=余额不足");
        assertThat(sendFailure(200, "{\"code\":200,\"success\":false,\"msg\":\"模板未审核\"}"))
                .isEqualTo("Spug 短信发送失败: Spug 返回失败，message=模板未审核");
        assertThat(sendFailure(503, "busy"))
                .isEqualTo("Spug 短信发送失败: Spug 请求失败，HTTP 状态码: 503，响应: busy");
    }

    @Test
    void healthCountsAnyAnswerBelow500AsReachable() {
        // Below 500 counts as reachable, so 404 is HEALTHY, while 500 is reported with the status
        // in the message.
        status = 404;
        assertThat(provider.checkHealth(channel("")).getStatus()).isEqualTo("HEALTHY");
        status = 500;
        assertThat(provider.checkHealth(channel("")).getMessage()).isEqualTo("Spug 服务返回异常状态码: 500");
    }
}
