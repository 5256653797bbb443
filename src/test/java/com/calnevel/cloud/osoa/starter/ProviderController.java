/*
 * Test server that answers ProviderClient calls under /provider with JSON output; each endpoint
 * gives a reply the test can check exactly.
 */
package com.calnevel.cloud.osoa.starter;

import com.calnevel.cloud.osoa.example.Greeting;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 作为远程服务应答 ProviderClient 和 VersionedClient 的路径
 */
@RestController
@RequestMapping(value = "/provider", produces = MediaType.APPLICATION_JSON_VALUE)
public class ProviderController {

    @PostMapping("/echo")
    public Greeting echo(@RequestBody Greeting greeting) {
        return new Greeting("echo " + greeting.getText());
    }

    @GetMapping("/query")
    public String query(@RequestParam("name") String name, @RequestParam("age") int age) {
        return name + " is " + age;
    }

    @PostMapping("/fail")
    public ResponseEntity<String> fail() {
        // Answers 409 with a body, which the test expects the client to return as plain text.
        return ResponseEntity.status(HttpStatus.CONFLICT).body("conflict body");
    }

    @PostMapping("/failWithoutBody")
    public ResponseEntity<Void> failWithoutBody() {
        // Answers 500 with no body at all.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }

    @PostMapping("/slow")
    public String slow() throws InterruptedException {
        // Sleeps one second: longer than the 500 ms class timeout and the 100 ms method timeout,
        // but shorter than 5000 ms.
        Thread.sleep(1000);
        return "slow done";
    }

    /**
     * A post to /provider/v1/version returns "v1".
     */
    @PostMapping("/{version}/version")
    public String version(@PathVariable String version) {
        return version;
    }

    /**
     * Catch-all for any other single path segment. The literal /echo mapping wins over it, while a
     * path such as the MD5 of find(java.lang.String) lands here and comes back as the segment, a
     * space and the raw body.
     */
    @PostMapping("/{path}")
    public String other(@PathVariable String path, @RequestBody String body) {
        return path + " " + body;
    }
}
