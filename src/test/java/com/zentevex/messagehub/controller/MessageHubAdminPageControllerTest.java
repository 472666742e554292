/*
 * Checks that both /messagehub-admin and /messagehub-admin/ answer with a 302 redirect to
 * /messagehub-admin/index.html. It then checks that the page served there mentions the channel and
 * source-system admin APIs.
 */
package com.zentevex.messagehub.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.zentevex.messagehub.IntegrationTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class MessageHubAdminPageControllerTest extends IntegrationTestSupport {

    @Test
    void redirectsToTheServedAdminPage() {
        for (String path : new String[] {"/messagehub-admin", "/messagehub-admin/"}) {
            ResponseEntity<String> redirect = rest.getForEntity(path, String.class);
            assertThat(redirect.getStatusCode()).isEqualTo(HttpStatus.FOUND);
            // hasPath compares only the path, so any scheme, host or port in the Location header
            // passes.
            assertThat(redirect.getHeaders().getLocation()).hasPath("/messagehub-admin/index.html");
        }

        ResponseEntity<String> page = rest.getForEntity("/messagehub-admin/index.html", String.class);
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getBody()).contains("MessageHub 管理", "/admin/api/channels", "/admin/api/source-systems");
    }
}
