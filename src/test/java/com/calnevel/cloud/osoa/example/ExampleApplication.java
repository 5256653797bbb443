package com.calnevel.cloud.osoa.example;

import com.calnevel.cloud.osoa.starter.EnableSoaServiceClients;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例: 通过 @SoaServiceClient 代理调用服务, 服务由本应用的 GreetingController 提供
 */
@SpringBootApplication
@EnableSoaServiceClients(baseScanPackage = "com.calnevel.cloud.osoa.example")
public class ExampleApplication {

    /**
     * The context is closed as soon as the runners finish, so the application exits after
     * printing.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args).close();
    }

    @Bean
    public ApplicationRunner greetWords(GreetingClient greetingClient) {
        return args -> {
            for (String word : args.getNonOptionArgs()) {
                // Each argument makes one remote call; for example, "world" prints "Hello, world".
                System.out.println(greetingClient.greet(new Greeting(word)).getText());
            }
        };
    }
}
